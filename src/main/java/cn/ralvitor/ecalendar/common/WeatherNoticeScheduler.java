/*
 * Schedules the daily weather-notice broadcast with AlarmManager, under request code -90200, when
 * the daily reminder is on. The reminder time is kept in preferences as minutes since midnight. An
 * alarm is set only if that time is still ahead today and today's date differs from the saved
 * reminder date. handleAlertConfig brings the local on/off setting in line with a server config:
 * it turns the reminder off or on and then cancels or schedules the alarm. A local operation flag
 * can block this.
 */
package cn.ralvitor.ecalendar.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class WeatherNoticeScheduler {
	private static WeatherNoticeScheduler instance = null;
	private Context context;

	public WeatherNoticeScheduler(Context context) {
		this.context = context;
	}

	public static WeatherNoticeScheduler getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the shared instance does not hold on to whatever
			// context the first caller passed.
			instance = new WeatherNoticeScheduler(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 *  开启天气通知提醒
	 */
	public void scheduleWeatherNotice() {
		AppPreferences2 mAppPreferences = AppPreferences2.getInstance(context);
		if(mAppPreferences.isDailyRemind()){
			int dailyRemindTime = mAppPreferences.getDailyRemindTime();
			// The stored value is minutes since midnight; for example, 450 gives 450/60 = 7 and
			// 450%60 = 30, which is 7:30.
			scheduleAlarm(-90200, dailyRemindTime/60, dailyRemindTime%60);
		}
	}

	/**
	 *  设置提醒时间定时器
	 */
	private void scheduleAlarm(int id, int hour, int minite) {
		int[] today = CommonUtils.getCurrentDateTime();
		//仅设置未过期的提醒
		if (hour > today[3] || (hour == today[3] && minite > today[4])) {
			AppPreferences2 mAppPreferences = AppPreferences2.getInstance(context);
			//已保存的日期
			String saveDate = mAppPreferences.getDailyRemindDate();
			// The date key is year-month-day without zero padding. No alarm is set when it equals
			// the saved reminder date.
			String dateStr = today[0] + "-" + today[1] + "-" + today[2];
			if(!saveDate.equals(dateStr)){
				android.app.AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent dailyWeatherNoticeIntent = new Intent("cn.ralvitor.ecalendar_ACTION_CHECK_WEATHER_NOTICE");
				dailyWeatherNoticeIntent.putExtra("id", id);
				dailyWeatherNoticeIntent.putExtra("KEY_SAVED_DATE", dateStr);
				// FLAG_UPDATE_CURRENT with the same request code replaces any pending alarm for
				// the same action. Extras do not affect matching, so cancelAlarm finds this alarm
				// with a bare intent.
				PendingIntent pi = PendingIntent.getBroadcast(context, id, dailyWeatherNoticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minite);
				// Seconds are zeroed, but milliseconds keep their current value.
				c.set(Calendar.SECOND, 0);
				CommonUtils.setAlarm(am, AlarmManager.RTC_WAKEUP,
						c.getTimeInMillis(),pi);
				MLog.d(LogTags.TAG, "★开启每日推送提醒★" + "id-->" + id + "时间--->" + CommonUtils.formatTwoDigits(hour) + ":" + CommonUtils.formatTwoDigits(minite));
			}
		}
	}

	/**
	 * 取消天气通知提醒
	 */
	public void cancelAlarm() {
		android.app.AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent dailyWeatherNoticeIntent = new Intent("cn.ralvitor.ecalendar_ACTION_CHECK_WEATHER_NOTICE");
		PendingIntent pi = PendingIntent.getBroadcast(context, -90200, dailyWeatherNoticeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
	}

	public void handleAlertConfig(JSONObject alert_config){
		AppPreferences2 mAppPreferences = AppPreferences2.getInstance(context);
		int operation = mAppPreferences.getOperationDailyRemind();
		boolean alert = mAppPreferences.isDailyRemind();
		// An operation value of 1 ignores the server config entirely. A value of -1 ignores it
		// while the reminder is off.
		if(operation == 1 || (operation == -1 && !alert)){
			return;
		}
		if(alert_config != null){
			JSONObject weather_config = alert_config.optJSONObject("client_local_alert");
			if(weather_config != null){
				boolean client_open = weather_config.optBoolean("open", true);
				// Nothing changes when the server's "open" (default true) matches the local
				// setting. After a change, an operation value of -1 is reset to 0.
				if(alert != client_open){
					mAppPreferences.setDailyRemind(client_open);
					if(!client_open){
						cancelAlarm();
					}else{
						scheduleWeatherNotice();
					}
					if(operation == -1){
						mAppPreferences.setOperationDailyRemind(0);
					}
				}
			}else if(!alert){
				mAppPreferences.setDailyRemind(true);
				scheduleWeatherNotice();
			}
		}else if(!alert){
			mAppPreferences.setDailyRemind(true);
			scheduleWeatherNotice();
		}
	}
}
