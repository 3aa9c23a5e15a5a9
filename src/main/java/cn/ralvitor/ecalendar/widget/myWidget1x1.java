/*
 * Shows today's day of month and lunar month and day on the 1x1 widget. onReceive removes a
 * deleted widget's stored setting. When instances exist and the action is an update, date change,
 * phone state, screen-on or time-change broadcast, it calls refreshLunarDate and then
 * updateWidgets synchronously on the receiving thread, and updateWidgets reads the three fields
 * the first call sets.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.Calendar;

public class myWidget1x1 extends AppWidgetProvider {
	private String lunarMonthText;
	private String lunarDayText;
	private int day;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Missing extras skip the removal, and an id that does not parse as an integer is caught
		// and logged.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				&& intent.getExtras() != null) {
			String id = "";
			Object obj = intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID);
			if (obj != null) {
				id = obj.toString();
			}

			if (!TextUtils.isEmpty(id)) {
				try {
					int widgetId = Integer.valueOf(id);
					AppPreferences2.getInstance(context).remove("widget" + widgetId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// A delete action also reaches this check, but it matches neither branch below.
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, myWidget1x1.class));
		if (ids.length > 0) {
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				refreshLunarDate();
				updateWidgets(context);
			} else if (action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					|| action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON") || action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged")) {
				refreshLunarDate();
				updateWidgets(context);
			}
		}
	}

	private void refreshLunarDate() {
		CnNongLiManager manager = new CnNongLiManager();
		Calendar mCalendar = Calendar.getInstance();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH) + 1;
		day = mCalendar.get(Calendar.DAY_OF_MONTH);
		long[] tmp = manager.calGongliToNongli(year, month, day);
		int longMonth = (int) tmp[1];
		int longDay = (int) tmp[2];
		// A nonzero index 6 from calGongliToNongli marks a leap month, which gets the 闰 prefix.
		if ((int) tmp[6] == 0) {
			lunarMonthText = CnNongLiManager.lunarMonth[longMonth - 1];
		} else {
			lunarMonthText = "闰" + CnNongLiManager.lunarMonth[longMonth - 1];
		}
		// longDay is 1-based, so it is lowered by one to index lunarDate.
		lunarDayText = CnNongLiManager.lunarDate[longDay - 1];
	}

	public void updateWidgets(Context context) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(
				new ComponentName(context, myWidget1x1.class));
		// One RemoteViews is filled with the same texts for every id.
		for (int i = 0; i < ids.length; i++) {
			view.setTextViewText(
					R.id.tv_widget1x1_gongli,
					Html.fromHtml("<font face='font-family'>"
							+ CommonUtils.formatTwoDigits(day) + "</font>"));
			view.setTextViewText(
					R.id.tv_widget1x1_nongli,
					Html.fromHtml("<font face='font-family'>" + lunarMonthText
							+ lunarDayText + "</font>"));
			Intent intent = new Intent(context, ECalendar.class);
			intent.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The timestamp makes each intent's action unique, so a PendingIntent with request
			// code 0 and no flags is not matched to an older one.
			intent.setAction("mywidget1x1" + System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			view.setOnClickPendingIntent(R.id.tv_widget1x1_click,
					pendingIntent);
			manager.updateAppWidget(ids[i], view);
		}
	}
}
