/*
 * When the daily update broadcast arrives, this receiver starts a network fetch of ad data on a
 * new thread and records today's date as the last update date.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;

public class AdUpdatePerDayReceiver extends BroadcastReceiver {
	public AdUpdatePerDayReceiver() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if ("cn.ralvitor.ecalendar_ACTION_UPDATE_AD_PER_DAY".equals(intent.getAction())) {
			final PeacockManager peacockManager = PeacockManager.getInstance(
					context, AppConfig.PEACOCK_APP_KEY);
			new Thread(new Runnable() {
				@Override
				public void run() {
					peacockManager.getCommonADJSONDataNet(context,
							9);
				}
			}).start();
			// The date is written at once, without waiting for the fetch, as the three getToday
			// values joined with hyphens.
			int[] date = CommonUtils.getToday();
			AppPreferences preferences = AppPreferences.getInstance(context);
			preferences.setAdUpdateDate(date[0] + "-" + date[1]
					+ "-" + date[2]);
		}
	}
}
