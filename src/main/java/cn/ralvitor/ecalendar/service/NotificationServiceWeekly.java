/*
 * Draws an ongoing week-strip notification (id -90300) with seven day cells. Each cell shows a
 * weekday name, a date, a work or holiday badge, a highlight for today, and a festival, solar term
 * or lunar-day label. onStart cancels the notification when the setting is off. Otherwise it asks
 * ApplicationManager to load the week's CalendarDay list on another thread and requests stopSelf
 * straight away. The listener builds and posts the notification when the list arrives.
 * getSmallIcon picks the status-bar icon numbered with today's date.
 */
package cn.ralvitor.ecalendar.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class NotificationServiceWeekly extends Service {

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onStart(Intent i, int startId) {
		super.onStart(i, startId);
		// 展示后,取消掉自己...
		if(!AppSettings.getInstance(this).isWeeklyNotificationOn()){
			cancelNotification(-90300);
		}else {
			showWeeklyNotification();
			// stopSelf is requested right after the load starts, not from the listener, so the
			// notification is posted from the callback after that request.
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	//Handler用作多线程同步
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
	
	public void showWeeklyNotification() {	
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		// Final because the listener uses it. It marks today's cell and picks the small icon.
		final int day = c.get(Calendar.DATE);
		
		final String[] week_str=getResources().getStringArray(R.array.week);
		
		ApplicationManager.getInstance().loadWeekDataInThread(getApplicationContext(), year, month, day, new ApplicationManager.MonthDataListener(){

			@Override
			public void onMonthDataLoaded(ArrayList<CalendarDay> array, boolean successful) {
				NotificationManager notificationManager =
		                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		        final NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationServiceWeekly.this)
		                .setSmallIcon(getSmallIcon(day))
		         		.setContentTitle("中华万年历")  
		          		.setContentText("中华万年历日历通知栏");
		        notification.setOngoing(true);
		        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);//在锁屏界面显示通知栏的内容
		        notification.setGroup("cn.ralvitor.ecalendar Weekly notification");
				Intent notifyIntent = new Intent();
				notifyIntent.setClass(NotificationServiceWeekly.this, ECalendar.class);
				notifyIntent.putExtra(ECalendar.FROM_CLASS_NAME, NotificationServiceWeekly.class.getName());
				notifyIntent.putExtra("notification", true);
				// The fixed action keeps this Intent apart from those of other notifications, so
				// FLAG_UPDATE_CURRENT only updates this one.
				notifyIntent.setAction("notification_weekly");  //区别于其它的Notification的Action
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(NotificationServiceWeekly.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
				notification.setContentIntent(pendingIntent);
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_new);
				notification.setContent(contentView);
				notification.setPriority(NotificationCompat.PRIORITY_MAX);
				
				int mon_text_id[]={R.id.mon_tv,R.id.tue_tv,R.id.wed_tv,R.id.thu_tv,R.id.fri_tv,R.id.stu_tv,R.id.sun_tv};
				int md_text_id[]={R.id.monDate_tv,R.id.tueDate_tv,R.id.wedDate_tv,R.id.thuDate_tv,R.id.friDate_tv,R.id.stuDate_tv,R.id.sunDate_tv};
				int day_text_id[] = {
						R.id.mon_lunarDate_tv,R.id.tue_lunarDate_tv,R.id.wed_lunarDate_tv,
						R.id.thu_lunarDate_tv,R.id.fri_lunarDate_tv,R.id.stu_lunarDate_tv,R.id.sun_lunarDate_tv};
				
				int day_icon_id[] = {
						R.id.mon_iv,R.id.tue_iv,R.id.wed_iv,
						R.id.thu_iv,R.id.fri_iv,R.id.stu_iv,R.id.sun_iv};

				int work_rest_iv[] = {
						R.id.mon_iv1,R.id.tue_iv1,R.id.wed_iv1,
						R.id.thu_iv1,R.id.fri_iv1,R.id.stu_iv1,R.id.sun_iv1};
				
				// A value of -100 means no custom colour, and the layout's colours stay.
				int week_color=CommonUtils.parseTextColor(AppSettings.getInstance(NotificationServiceWeekly.this).getWeeklyNotificationColor());
				int size=array.size();
				for(int num =0;num < size ; num++){
					CalendarDay calendar = array.get(num);
					
					if(week_color!=-100){
						contentView.setTextColor(mon_text_id[num], week_color);
					}
					contentView.setTextViewText(mon_text_id[num], week_str[calendar.weekIndex]);
					contentView.setTextViewText(md_text_id[num], Integer.toString(calendar.day));
					// A dayType of 1 shows the work badge and 0 shows the holiday badge. Any other
					// value hides the badge but keeps its space (INVISIBLE).
					if (calendar.dayType==1) {
						contentView.setInt(work_rest_iv[num], "setVisibility", View.VISIBLE);
						contentView.setImageViewResource(work_rest_iv[num], R.drawable.date_work);
					} else if (calendar.dayType==0) {
						contentView.setInt(work_rest_iv[num], "setVisibility", View.VISIBLE);
						contentView.setImageViewResource(work_rest_iv[num], R.drawable.date_holiday);
					} else {
						contentView.setInt(work_rest_iv[num], "setVisibility", View.INVISIBLE);
					}
					// Today's date is white over the highlight shape drawn below. Otherwise
					// weekIndex 0 or 6 gets the red colour, and other days get the custom colour
					// if one is set.
					if(calendar.day == day){
						contentView.setTextColor(md_text_id[num],getResources().getColor(R.color.white));
					}else if(calendar.weekIndex == 0 || calendar.weekIndex == 6){
						contentView.setTextColor(md_text_id[num],getResources().getColor(R.color.color_bd4545));
					}
					else{
						if(week_color!=-100){
							contentView.setTextColor(md_text_id[num], week_color);
						}
					}
					if(calendar.day == day){
						contentView.setImageViewResource(day_icon_id[num], R.drawable.shape_weekly_today);
						contentView.setInt(day_icon_id[num], "setVisibility", View.VISIBLE);
					}else {
						contentView.setInt(day_icon_id[num], "setVisibility", View.INVISIBLE);
					}
					// 999 is the default when there is no sub_catid. If getInt throws after title
					// was read, festival stays 999 and the title is still shown in red.
					int festival = 999;
					
          			JSONObject obj = calendar.getFestival(false);
          			String title = null;
          			if (obj!=null) {
          				try {
							title = obj.getString("title");
							festival = obj.getInt("sub_catid");
          				} catch (Exception e) {
							e.printStackTrace();
          				}
					}
					
          			//除夕
					if(festival == 999 && !TextUtils.isEmpty(title)){
						contentView.setTextColor(day_text_id[num],getResources().getColor(R.color.color_bd4545));
					}
					else if(!TextUtils.isEmpty(title)&&festival != 998 && festival != 999){
						contentView.setTextColor(day_text_id[num],getResources().getColor(R.color.color_bd4545));
					}
					else if(!TextUtils.isEmpty(calendar.solarTerm)){
						title=calendar.solarTerm;
						contentView.setTextColor(day_text_id[num],getResources().getColor(R.color.color_bd4545));
					}
					else if(!TextUtils.isEmpty(calendar.almanacFestival)){
						title=calendar.almanacFestival;
						if(week_color!=-100){
							contentView.setTextColor(day_text_id[num], week_color);
						}
					}
					else if(festival == 998 && !TextUtils.isEmpty(title)){
						contentView.setTextColor(day_text_id[num],getResources().getColor(R.color.color_bd4545));
					}
					else{
						title= calendar.lunarDay == 1 ? calendar.lunarMonthText
								: calendar.lunarDayText;
						if(week_color!=-100){
							contentView.setTextColor(day_text_id[num], week_color);
						}
					}
					
					// Applied after the branch above, so today's label is always white whatever
					// label it got.
					if(calendar.day == day){
						contentView.setTextColor(day_text_id[num],getResources().getColor(R.color.white));
					}
					
					contentView.setTextViewText(day_text_id[num], title);
				}
				notificationManager.notify(-90300, notification.build());
			}}, handler);
	}
	
	
	 /**
	  * Maps the date 1 to 31 to the matching icon at index day-1, so day 15 uses index 14. Values
	  * above 31 are clamped to the last icon.
	  */
	 private int getSmallIcon(int day) {
	        int[] numbers = new int[] {
	            R.drawable.notif_small_icon_1, R.drawable.notif_small_icon_2,
	            R.drawable.notif_small_icon_3, R.drawable.notif_small_icon_4,
	            R.drawable.notif_small_icon_5, R.drawable.notif_small_icon_6,
	            R.drawable.notif_small_icon_7, R.drawable.notif_small_icon_8,
	            R.drawable.notif_small_icon_9, R.drawable.notif_small_icon_10,
	            R.drawable.notif_small_icon_11, R.drawable.notif_small_icon_12,
	            R.drawable.notif_small_icon_13, R.drawable.notif_small_icon_14,
	            R.drawable.notif_small_icon_15, R.drawable.notif_small_icon_16,
	            R.drawable.notif_small_icon_17, R.drawable.notif_small_icon_18,
	            R.drawable.notif_small_icon_19, R.drawable.notif_small_icon_20,
	            R.drawable.notif_small_icon_21, R.drawable.notif_small_icon_22,
	            R.drawable.notif_small_icon_23, R.drawable.notif_small_icon_24,
	            R.drawable.notif_small_icon_25, R.drawable.notif_small_icon_26,
	            R.drawable.notif_small_icon_27, R.drawable.notif_small_icon_28,
	            R.drawable.notif_small_icon_29, R.drawable.notif_small_icon_30,
	            R.drawable.notif_small_icon_31
	        };
	        if (day > 31) {
	            day = 31;
	        }
	        return numbers[day-1];
	    }

	/**
	 * 
	 * 取消通知
	 */
	public void cancelNotification(int id) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);

		// Stops the service after cancelling, so turning the setting off leaves no service
		// running.
		stopSelf();
	}
}
