/*
 * Opens DailyRemindActivity when the weather-notice check broadcast arrives, and saves the
 * KEY_SAVED_DATE extra as the daily remind date.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.remind.DailyRemindActivity;

public class CheckWeatherNoticeReceiver extends BroadcastReceiver {

	public CheckWeatherNoticeReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("cn.ralvitor.ecalendar_ACTION_CHECK_WEATHER_NOTICE".equals(action)){
            Intent i = new Intent(context, DailyRemindActivity.class);
            // A receiver's context is not an activity, so starting one needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            // Null when the broadcast carries no such extra.
            String savedTime = intent.getStringExtra("KEY_SAVED_DATE");
			//弹出界面后记录时间
			AppPreferences2.getInstance(context).setDailyRemindDate(savedTime);
        }
	}
}
