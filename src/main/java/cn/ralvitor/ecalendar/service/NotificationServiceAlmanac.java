/*
 * Keeps an ongoing almanac notification (id -90600) up to date with today's lunar date, the
 * cyclical year, month and day, the yi/ji texts and, once one is loaded, a fortune score.
 * onStartCommand either cancels the notification and stops, or draws it at once without a score
 * and calls fetchFortune. fetchFortune reads the saved profile on a worker thread and tries a
 * cached fortune first, then a network request, then a second cache lookup. The worker reports
 * back through the handler, which redraws on success and stops the service in every case.
 * fortuneResult, profile and the birth fields are written on the worker thread and read on the
 * main thread after a message arrives.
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
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;

import java.util.Calendar;
import java.util.Hashtable;

public class NotificationServiceAlmanac extends Service{
	/**
	 * Filled by loadProfile from the JSON stored in preferences; requestFortuneData reads its
	 * name, gender, dateType, birthDate and birthTime.
	 */
	private AlmanacData profile=new AlmanacData();
	/**
	 * While this is null, or has no detail, showNotification shows the no-data panel instead of a
	 * score.
	 */
	private FortuneBean fortuneResult;
	private boolean hasProfile;
	/**
	 * Set only when CommonUtils.parseDate succeeds, and read only for lunar birthdays (dateType
	 * other than 1); otherwise they stay 0.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	private final int msgDone=100;
	private final int msgNoProfile=101;
	private final int msgError=102;
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the service.
	 * Worker-thread results therefore redraw on that thread. Every message stops the service, and
	 * only msgDone redraws first.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch(msg.what){
			case msgDone:
				showNotification();
				stopSelf();
				break;
			case msgNoProfile:
				stopSelf();
				break;
			case msgError:
				stopSelf();
				break;
			}

		}

	};
	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (!AppSettings.getInstance(this).isAlmanacNotificationOn()) {
				cancelNotification(-90600);
			} else {
				// Drawn before the fetch so the notification appears at once with the no-data
				// panel; msgDone later redraws it with the score.
				showNotification();
				fetchFortune();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	public void cancelNotification(int id) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);

		stopSelf();
	}

	public void showNotification() {

		// A value of -100 means no custom colour, so the layout's own text colours are kept.
		int text_color = CommonUtils.parseTextColor(AppSettings.getInstance(ApplicationManager.sContext).getAlmanacNotificationColor());

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_notification_huangli).setContentTitle("中华万年历").setContentText("中华万年历黄历通知栏");
		notification.setOngoing(true);
		notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notification.setGroup("cn.ralvitor.ecalendar Almanac notification");
		Intent intent = new Intent(this, ECalendar.class);
		intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 12);
	    intent.putExtra(ECalendar.FROM_CLASS_NAME, NotificationServiceAlmanac.class.getName());
	    // A new action on each call keeps this Intent from matching earlier ones, so
	    // FLAG_UPDATE_CURRENT gets a fresh PendingIntent.
	    intent.setAction(""+System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pi);
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.layout_almanac_notification);
		notification.setContent(contentView);
		// The same RemoteViews serves both the collapsed and the expanded layout, so every change
		// below shows in both.
		notification.setCustomBigContentView(contentView);
		notification.setPriority(NotificationCompat.PRIORITY_MAX);
		if(text_color!=-100){
			contentView.setTextColor(R.id.tv_nongli_2, text_color);
			contentView.setTextColor(R.id.text, text_color);
			contentView.setTextColor(R.id.today, text_color);
			contentView.setTextColor(R.id.tx_yi, text_color);
			contentView.setTextColor(R.id.tx_ji, text_color);
		}
		CnNongLiManager cnm = new CnNongLiManager();
		Calendar cal=Calendar.getInstance();
		// From the result this code uses index 1 as the lunar month, 2 as the lunar day, 3 to 5 as
		// cyclical year, month and day indices, and 6 as the leap-month flag, where 1 means leap.
		long[] date=cnm.calGongliToNongli(cal.get(Calendar.YEAR),(cal
				.get(Calendar.MONTH) + 1), cal
				.get(Calendar.DATE));
		StringBuffer sb=new StringBuffer();
		sb.append(cnm.cyclicalm((int)date[3])+getString(R.string.str_year)).append("  ")
		.append(cnm.cyclicalm((int)date[4])+getString(R.string.str_month)).append("  ")
		.append(cnm.cyclicalm((int)date[5])+getString(R.string.str_day));
		
		// 今日农历
		contentView.setTextViewText(R.id.tv_nongli, (date[6]==1?getString(R.string.run):"")
				+ CnNongLiManager.lunarMonth[(int) date[1] - 1] + CnNongLiManager.lunarDate[(int) date[2] - 1]);
		contentView.setTextViewText(R.id.tv_nongli_2, sb.toString());
		
		// Looked up by cyclical month and day. Only a two-entry result is used as yi and ji, and a
		// blank entry or any other length shows the zanwu string.
		String[] yiji = AlmanacDatabase.getInstance(this).getLunarDayTexts((int)date[4], (int)date[5]);// 放入宜忌数据
		
		String yi=null;
		String ji=null;
		if(yiji.length==2){
			yi=yiji[0].trim().equals("")?getString(R.string.zanwu):yiji[0];
			ji=yiji[1].trim().equals("")?getString(R.string.zanwu):yiji[1];
		}else{
			yi=getString(R.string.zanwu);
			ji=getString(R.string.zanwu);
		}
		
		contentView.setTextViewText(R.id.tx_yi, yi);
		contentView.setTextViewText(R.id.tx_ji, ji);
		
		if(fortuneResult!=null&&fortuneResult.detail!=null){
			contentView.setViewVisibility(R.id.ll_no_data, View.GONE);
			contentView.setViewVisibility(R.id.ll_data, View.VISIBLE);
			contentView.setTextViewText(R.id.tv_score, fortuneResult.detail.score+"");
		}else{
			contentView.setViewVisibility(R.id.ll_no_data, View.VISIBLE);
			contentView.setViewVisibility(R.id.ll_data, View.GONE);
		}
		
		Intent intentLeft = new Intent(this, ECalendar.class);
		intentLeft.setAction(""+System.currentTimeMillis());
		intentLeft.putExtra("tabId", 1);
	    intentLeft.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 12);
	    intentLeft.putExtra(ECalendar.FROM_CLASS_NAME, NotificationServiceAlmanac.class.getName());
		// Request code 1 keeps this PendingIntent apart from the content intent's code 0, so
		// FLAG_UPDATE_CURRENT does not overwrite one with the other.
		contentView.setOnClickPendingIntent(R.id.fl_layout, PendingIntent.getActivity(this, 1, intentLeft,PendingIntent.FLAG_UPDATE_CURRENT));
		
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id that cancelNotification removes, so each redraw replaces the earlier
		// notification.
		nm.notify(-90600, notification.build());
	}
	
	private void fetchFortune() {

		final FortuneLoader loader = new FortuneLoader(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadProfile();

				if (!hasProfile) {
					handler.sendEmptyMessage(msgNoProfile);
				} else {
					// A cache hit shows the score without any network call; only a miss goes on to
					// requestFortuneData.
					fortuneResult = loader.loadCachedFortune(true);
					if (fortuneResult != null) {
						handler.sendEmptyMessage(msgDone);
					} else {
						requestFortuneData(loader);
					}
				}

			}
		}).start();

	}
	
	/**
	 * Builds the request from the profile. For a lunar birthday the date is converted and
	 * formatted as year plus two-digit month and day, so 1990, 5, 3 becomes "19900503". A missing
	 * birthTime, or "-1", is sent as "0000". Status 1000 counts as success. Otherwise it tries
	 * loadCachedFortune(false) before giving up with msgError, and any exception also sends
	 * msgError.
	 */
	private void requestFortuneData(FortuneLoader loader) {
		try {
			Hashtable<String, String> paramsTable = new Hashtable<String, String>();
			paramsTable.put("name", profile.name);
			paramsTable.put("gender", "" + profile.gender);

			if (profile.dateType == 1) {
				paramsTable.put("birthDate", profile.birthDate);

			} else {
				CnNongLiManager cnm = new CnNongLiManager();
				long[] result = cnm.nongliToGongli(birthYear, birthMonth, birthDay, false);
				paramsTable.put("birthDate",
						result[0] + CommonUtils.formatTwoDigits((int) result[1]) + CommonUtils.formatTwoDigits((int) result[2]));
			}

			if (!TextUtils.isEmpty(profile.birthTime) && !TextUtils.equals(profile.birthTime, "-1"))
				paramsTable.put("birthTime", profile.birthTime);
			else
				paramsTable.put("birthTime", "0000");

			fortuneResult = loader.requestFortune(paramsTable);
			
			if (fortuneResult != null && fortuneResult.status == 1000) {
				handler.sendEmptyMessage(msgDone);
			} else {
				
				fortuneResult = loader.loadCachedFortune(false);
				if(fortuneResult != null) {
					handler.sendEmptyMessage(msgDone);
				} else {
					handler.sendEmptyMessage(msgError);
				}
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(msgError);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets hasProfile to false when the stored JSON is empty or lacks a name, gender, dateType or
	 * birthDate. If an exception is thrown, hasProfile keeps its earlier value, which is false on
	 * first use.
	 */
	private void loadProfile() {
		try {
			String json = AppPreferences2.getInstance(this).getHuangLiFeedInfoNew();
			if (TextUtils.isEmpty(json)) {
				hasProfile=false;
			} else {
				profile.parse(json);
				if (TextUtils.isEmpty(profile.name) || profile.gender == -1 || profile.dateType == -1
						|| TextUtils.isEmpty(profile.birthDate)) {
					hasProfile=false;
				} else {
					// split the birth date into year, month and day
					int[] date = CommonUtils.parseDate(profile.birthDate);
					// If parseDate returns null, the profile still counts as present, but the
					// birth fields keep their earlier values.
					if (date != null){
						birthYear = date[0];
						birthMonth = date[1];
						birthDay = date[2];
					}
					hasProfile=true;
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
