/*
 * Receives the app's own broadcast actions and turns them into alarm scheduling, reminder display
 * and status-bar refreshes. For calendar reminders it keeps a time-sorted list of today's ringing
 * notices (loadNotices). checkNotices arms an AlarmManager alarm only for the earliest upcoming
 * time in that list. When that ShowNotice alarm fires, the reminder is shown as an activity or a
 * notification and a GetNextNotice broadcast follows, which runs checkNotices again to arm the
 * next time. Database work runs on new threads or EventCache, while a Handler dispatches numbered
 * messages that start the notification services or send more broadcasts; the notices list shared
 * by those threads is guarded by synchronizing on it.
 */
package cn.ralvitor.ecalendar.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.TimeSlotBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.common.LogTags;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AdUpdateScheduler;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.common.WeatherNoticeScheduler;
import cn.ralvitor.ecalendar.manager.AlarmCalc;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.RecordNoticeBean;
import cn.ralvitor.ecalendar.remind.AlarmRemindActivity;
import cn.ralvitor.ecalendar.remind.DataCallback;
import cn.ralvitor.ecalendar.remind.RemindUtils;
import cn.ralvitor.ecalendar.tools.mc.CycleLimits;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NoticesReceiver处理提醒任务的广播进行提醒
 */

public class NoticesReceiver extends BroadcastReceiver {

	/**
	 * Set while a GetNextNotice pass runs and cleared by a handler post 15 seconds later, so
	 * further GetNextNotice broadcasts handled by this instance inside that window are ignored.
	 */
	boolean isLoading = false;

	/**
	 * Today's ringing notices sorted by hour and minute, rebuilt by loadNotices and read by
	 * checkNotices; both hold its monitor, since they run on separate threads started from
	 * onReceive and from the handler.
	 */
	private ArrayList<CalendarEvent> notices = new ArrayList<CalendarEvent>();

	/**
	 * Raw events fetched by loadNotices before filtering; cleared and refilled on each load.
	 */
	private ArrayList<CalendarEvent> dayNotices = new ArrayList<CalendarEvent>();
	private Context mContext;
	private NotificationManager mNotificationManager;

	/**
	 * Current date and time, overwritten by each refreshDate call; isUpcoming compares against
	 * hour and minute, while loadNotices and the TimeChanged saveDate call use year, month and
	 * day.
	 */
	private int year = 2010;
	private int month = 12;
	private int day = 10;
	private int hour = 0;
	private int minute = 0;
	/**
	 * Index 0 of calGongliToNongli in loadNotices; buildNoticeText uses it instead of year for
	 * 1003 and 1004 entries whose isNormal is not 1.
	 */
	private int mlYear = 2010;
	/**
	 * week, mlMonth, mlDay and tixing are the four strings handed to NotificationService by
	 * handler message 2; refreshDate and loadNotices fill them.
	 */
	private String week = "";
	private String mlMonth = "";
	private String mlDay = "";
	private String tixing = "";
	private CnNongLiManager cnm = null;
	/**
	 * Copies of two AppSettings switches read at the start of checkNotices: noticesdow1 gates
	 * subCatId 999, noticesdow2 gates every type other than 998, 999 and 5001.
	 */
	private boolean noticesdow1 = true;
	private boolean noticesdow2 = true;
	private AppSettings mSp = null;
	/**
	 * Period tip texts, reloaded from resources on every onReceive; the Period action picks one at
	 * random.
	 */
	private String[] sTips;
	/**
	 * Fetched lazily in handleAlarm and marked active there.
	 */
	public AlarmCalc reminderManager;

	@Override
	public synchronized void onReceive(final Context context, final Intent intent) {
		// The application context is kept because the handler and the background threads still use
		// it after onReceive has returned.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		sTips = mContext.getResources().getStringArray(R.array.period_tips_array);
		String action = intent.getAction();
		if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID".equals(action)) {
			// 闹钟提醒的广播
			final PendingResult pendingResult = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? goAsync() : null;
			// On API levels above 10, goAsync keeps the broadcast pending after onReceive returns;
			// it and the wake lock are released in the finally block only once handleAlarm has
			// finished on the EventCache thread.
			final PowerManager.WakeLock wakeLock = WakeLockHelper.getWakeLock(context);
			wakeLock.acquire();
			EventCache.execute(new Runnable() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void run() {
					try {
						handleAlarm(context, intent);
					} finally {
						if (pendingResult != null)
							pendingResult.finish();
						wakeLock.release();
					}
				}
			});
		} else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")) {
			// 更新状态栏通知栏
			int isQiangzhi = intent.getIntExtra("isQiangzhi", 0);

			// arg1 travels through message 2 to the isQianzhi extra of NotificationService; only
			// the value 1 makes it true.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = isQiangzhi;
			handler.sendMessage(msg);
		} else if (action.equals("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification")) {
			// 点击"隐藏"后，重新加载数据
			handler.sendEmptyMessage(2);
		} else if (action.equals("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification")) {
			// 点击通知栏的"隐藏"后，重新加载数据
			handler.sendEmptyMessage(6);
		} else if (action.equals("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification")) {
			// 点击通知栏的"隐藏"后，重新加载数据
			handler.sendEmptyMessage(3);
		} else if (action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_RingStateChanged")) {
			// 闹钟更换了广播
			rescheduleAlarms(mContext);
			// rescheduleAlarms has just cancelled the armed reminder alarms; message 1 reloads the
			// notices and arms the next ones again.
			handler.sendEmptyMessage(1);
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GetNextNotice".equals(action)) {
			// 读取下一条数据
			if (!isLoading) {
				// The flag is set on the receiving thread before the worker starts, so a second
				// GetNextNotice arriving in the meantime is dropped.
				isLoading = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Reloading only when the list is empty lets repeated passes reuse it;
						// checkNotices itself skips times that have passed through isUpcoming.
						if (notices == null || notices.isEmpty()) {
							loadNotices();
						}
						checkNotices();

						// Posted to the handler from the worker, so the flag is cleared on the
						// handler's thread 15 seconds after this pass, not when the pass finishes.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								isLoading = false;
							}
						}, 15 * 1000);
					}
				}).start();
			}
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged".equals(action)) {
			// 时间修改了吧
			AppSettings settings = AppSettings.getInstance(mContext);
			// This receiver handles that broadcast itself as handler message 6, which restarts the
			// almanac notification service.
			context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification"));
			//发送用来更新广告的闹铃
			AdUpdateScheduler.scheduleDailyAdUpdate(context);
			CalendarRepository.refresh(context);
			//发送定时器，提醒是否需要更新天气
			WeatherNoticeScheduler.getInstance(context).scheduleWeatherNotice();

			CycleLimits.schedule(context);
			// 节假日
			if (CommonUtils.isWorkdayNoticeEnabled()) {
				Date d2 = new Date();
				// Year, month and day are joined without padding; 2020, 3 and 5 give "202035". The
				// string must be built the same way wherever slot 65 is compared.
				String str2 = (d2.getYear() + 1900) + "" + (d2.getMonth() + 1) + "" + d2.getDate();
				// Slot 65 holds the last day the holiday check was scheduled, so the 19:00 alarm
				// is set at most once per day. cancelHolidayCheck runs only when the notice is disabled.
				if (!str2.equals(settings.getHolidayCheckDate())) {
					settings.setHolidayCheckDate(str2);
					scheduleHolidayCheck(mContext);
				}
			} else {
				cancelHolidayCheck(mContext);
			}

			// saveDate below reads the year, month and day fields, so refreshDate must run first;
			// rescheduleAlarms later reads that saved value back.
			refreshDate();

			AppSettings.getInstance(mContext).saveDate(year, month, day);
			// 执行日历提醒数据删除操作
			handler.sendEmptyMessage(0);
			// 数据更新
			handler.sendEmptyMessage(10);
			// Runs the load off the receiving thread; message 2 is sent with arg2 set to 1 because
			// the notices were just reloaded here, so the service start skips a second
			// loadNotices.
			new Thread(new Runnable() {
				@Override
				public void run() {

					loadNotices();
					checkNotices();
					Message msg2 = handler.obtainMessage();
					msg2.what = 2;
					msg2.arg2 = 1;
					msg2.sendToTarget();

					handler.sendEmptyMessage(3);

					WidgetUpdater.getInstance(ApplicationManager.appContext).update();
				}
			}).start();

		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice".equals(action)) {
			//AlarmRemindActivity 提醒的广播
			final Bundle bundle = new Bundle();
			final int id = intent.getIntExtra("id", 0);
			boolean isDelay = intent.getBooleanExtra("isDelay", false);
			boolean showAlarm = true;
			// Ids in the 24 values from NOTICE_ID_BASE-23 up to NOTICE_ID_BASE are only shown
			// inside a fixed morning window. At 10:05 timeTmp is 100*10+5 = 1005 and the reminder
			// shows; at 10:11 it is 1011 and the reminder is dropped unless isDelay is set.
			if (id <= CalendarRepository.NOTICE_ID_BASE && id > CalendarRepository.NOTICE_ID_BASE - 24) {
				int[] time = CommonUtils.getCurrentDateTime();
				int timeTmp = 100 * time[3] + time[4];
				// 这类提醒只在9:50到10:10之间弹出
				if (timeTmp > 1010 || timeTmp < 950) {
					showAlarm = false;
				}
			}
			if (!showAlarm && !isDelay) {// 不在上述时间范围内且不是延时提醒，则不提醒
				return;
			}
			//检测窗口类型
			RemindUtils.checkOverlayPermission(context, new RemindUtils.WindowCheckCallback() {
				@Override
				public void onCheckResult(boolean isFullWindow, boolean isDouble) {
					// When the overlay check reports both flags, only a notification is posted;
					// otherwise the reminder activity opens. Every outcome, including an empty
					// load, sends GetNextNotice so the next reminder time gets armed.
					if (isFullWindow && isDouble) {
						//在后台加载提醒信息
						RemindUtils.loadAdInBackground(context, id, false, new DataCallback() {
							@Override
							public void onRemindDataLoaded(Object data) {
								MLog.e("检测到全屏且横屏 只弹通知栏 " + id);
								if (data != null) {
									CalendarEvent data2 = (CalendarEvent) data;
									// The title falls back from title to note to the category
									// name, so an event with neither title nor note still shows
									// its category name.
									String title = "";
									if (!TextUtils.isEmpty(data2.title)) {
										title = data2.title;
									} else if (!TextUtils.isEmpty(data2.note)) {
										title = data2.note;
									} else {
										title = CommonUtils.getCategoryName(context, data2.subCatId);
									}
									//显示通知
									RemindUtils.showNotification(data2.id, title, context, false);
								}
								//读取下一条提醒
								context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GetNextNotice"));
							}

							@Override
							public void onDataEmpty() {
								//读取下一条提醒
								context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GetNextNotice"));
							}
						});
					} else {
						MLog.e("不是全屏且横屏 弹出提醒界面 " + id);
						//弹出界面
						Intent remindIntent = new Intent(context, AlarmRemindActivity.class);
						// The festvial_id key is what carries the notice id to
						// AlarmRemindActivity.
						bundle.putInt("festvial_id", id);
						remindIntent.putExtras(bundle);
						remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The action joins the id and the current time, so every launched Intent
						// carries a distinct action.
						remindIntent.setAction("action_" + id + "_" + System.currentTimeMillis());
						context.startActivity(remindIntent);
						//读取下一条提醒
						context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GetNextNotice"));
					}
				}
			});

		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_AddOneNotice".equals(action)) {
			// 添加一条日程提醒
			handler.sendEmptyMessage(1);
			// Message 1 above reloads and re-arms in the background; the widget refresh runs right
			// away.
			WidgetUpdater.getInstance(ApplicationManager.appContext).update();
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DelOneNotice".equals(action)
				|| "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_UpdateOneNotice".equals(action)) {
			// 删除或修改一条日程提醒
			int noticeId = intent.getIntExtra("noticeId", -1000);
			// Positive ids are mapped to the kind-1 request code that scheduleAlarm uses; zero and
			// negative ids, including the -1000 default when the extra is missing, are used as the
			// request code directly, like the raw codes -1 to -4 cancelled in rescheduleAlarms.
			if (noticeId > 0) {
				cancelAlarm(mContext, CommonUtils.getAlarmRequestCode(mContext, noticeId, 1));
			} else {
				cancelAlarm(mContext, noticeId);
			}
			// After the edited or deleted entry's alarm is cancelled, message 1 reloads the list
			// and arms the next time.
			handler.sendEmptyMessage(1);
			WidgetUpdater.getInstance(ApplicationManager.appContext).update();
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA".equals(action)) {
			// 执行日历提醒数据删除操作
			handler.sendEmptyMessage(0);
			// 数据更新
			handler.sendEmptyMessage(1);

			WidgetUpdater.getInstance(ApplicationManager.appContext).update();

		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Jiaban".equals(action)) {
			// 节假日调休提醒
			showHolidayNotification();
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_NOTICESNOOZE_CANCEL".equals(action)) {//取消提醒
			CommonUtils.showToast(mContext, R.string.cancelNotice);
			int noticeId = intent.getIntExtra("noticeId", -1);
			if (intent.getBooleanExtra("isPublicNotice", false)) {
				// A public notice's snooze is its PUBLIC_NOTICE_SHOW alarm under request-code kind 2.
				AlarmManager mManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				mManager.cancel(PendingIntent.getBroadcast(mContext, CommonUtils.getAlarmRequestCode(mContext, noticeId, 2), new Intent("cn.ralvitor.ecalendar_ACTION_PUBLIC_NOTICE_SHOW"), 0));
			} else if (noticeId > 0) {
				// Same mapping as for DelOneNotice: positive ids go through getAlarmRequestCode
				// with kind 1, others are used as they are.
				cancelAlarm(mContext, CommonUtils.getAlarmRequestCode(mContext, noticeId, 1));
			} else {
				cancelAlarm(mContext, noticeId);
			}
		} else if ("cn.ralvitor.ecalendar_ACTION_WIDGET_NEED_REFRESH_TASK".equals(action)) {
			CommonUtils.log("ACTION_WIDGET_NEED_REFRESH_TASK刷新！！");
			handler.sendEmptyMessage(2);
			WidgetUpdater.getInstance(ApplicationManager.appContext).update();
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Period".equalsIgnoreCase(action)) {
			// Math.random() lies in [0, 1), so the index runs from 0 to length-1; with 5 tips,
			// 0.99 gives index 4.
			int i = (int) (Math.random() * sTips.length);
			showNotification(sTips[i]);
		} else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_PeriodCheck".equalsIgnoreCase(action)) {
			CycleLimits.schedule(context);
		}
	}

	/**
	 * Posts a period tip that opens the main screen when tapped; the fixed id
	 * CycleLimits.NOTIFICATION_ID makes each new tip replace the previous one.
	 */
	private void showNotification(String tips) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, RemindUtils.remindChannel(mContext));
		Intent resultIntent = new Intent(mContext, ECalendar.class);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, resultIntent, 0);
		mBuilder.setContentTitle(mContext.getString(R.string.app_name3)).setContentText(tips).setSmallIcon(CommonUtils.getNotificationIcon()).setAutoCancel(true)
				.setTicker(tips).setContentIntent(pIntent);
		mNotificationManager.notify(CycleLimits.NOTIFICATION_ID, mBuilder.build());

	}

	/**
	 * 提醒明天节假日调休需要正常上班
	 */
	private void showHolidayNotification() {
		Intent intent = new Intent(mContext, ECalendar.class);
		intent.putExtra("action", 1);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, RemindUtils.remindChannel(mContext));
		builder.setContentTitle("注意：明天节假日调休").setContentText("亲，明天要正常上班噢!请检查下你的起床闹钟是否需要调整.").setSmallIcon(CommonUtils.getNotificationIcon()).setAutoCancel(true)
				.setTicker("明天节假日调休").setContentIntent(pi);
		// From 07:00 to 20:59 the notification uses all defaults; at hour 21, for example, it only
		// uses lights.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 7 && hour < 21) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		// The fixed id 100 replaces any earlier holiday notification.
		mNotificationManager.notify(100, builder.build());
	}

	/**
	 * 检查是否有提醒，有则设置提醒信息.
	 */
	public void checkNotices() {
		// Walks the time-sorted list and arms alarms only for the earliest upcoming time that
		// passes the filters; later notices wait for the next pass, which GetNextNotice triggers
		// after that alarm is shown. Example: upcoming 09:00, 09:00 and 10:30 give two alarms at
		// 09:00 and none at 10:30.
		if (notices != null) {
			synchronized (notices) {
				if (!notices.isEmpty()) {
					mSp = AppSettings.getInstance(mContext);
					noticesdow1 = mSp.isSystemFestivalRemindOn();
					noticesdow2 = mSp.isAlwaysEnabled();
					// These locals shadow the hour and minute fields; 25 and 61 match no real time
					// before isFirst is set, and isUpcoming compares against the fields, not
					// these.
					int hour = 25, minute = 61;
					boolean isFirst = false;
					mSp = null;

					MLog.d(LogTags.TAG, "==start==将所有的提醒进行遍历查看===");
					for (CalendarEvent e : notices) {
						MLog.d(LogTags.TAG,
								CommonUtils.formatDate(ApplicationManager.appContext, e.syear,
										e.smonth, e.sdate, true) + "   " + CommonUtils.formatTwoDigits(e.nhour) + ":" + CommonUtils.formatTwoDigits(e.nminute) + "@"
										+ (e.title.equals("") ? CommonUtils.getCategoryName(mContext, e.catId) : e.title) + "@" + e.note);
						// Notices of type 998 never get an alarm. Type 999 depends on isSystemFestivalRemindOn,
						// 5001 is always armed, and every other type depends on isAlwaysEnabled.
						if (e.subCatId != 998) {
							if (e.subCatId == 999) {
								if (noticesdow1 == false) {
									continue;
								}

							} else if (e.subCatId != 5001) {
								if (noticesdow2 == false) {
									continue;
								}
							}
							// Entries with isRing 0 and those not strictly later than now are
							// skipped.
							if (e.isRing != 0 && isUpcoming(e)) { // 有效并且时间没过
								// Entries with lineType 8 are cast to RecordNoticeBean, and their
								// time is taken from their data before the last_happen_date check.
								if (e.lineType == 8) {
									RecordNoticeBean noticeBean = (RecordNoticeBean) e;
									noticeBean.setTimeFromTimes(noticeBean.data);
									if (noticeBean.recordData != null && noticeBean.recordData.last_happen_date != 0
											&& noticeBean.recordData.last_happen_date < Calendar.getInstance().getTimeInMillis()) {
										continue;// 经期提醒 此次提醒的时间以及之后已经有了记录 则不设置
									}
								}
								// The first notice to pass every check fixes the target time;
								// because loadNotices sorted the list ascending, it is the
								// earliest one left.
								if (!isFirst) {
									hour = e.nhour;
									minute = e.nminute;
									isFirst = true;
								}
								if (e.nhour == hour && e.nminute == minute) {
									MLog.d(LogTags.TAG, "★开启后台提醒★" + (e.title.equals("") ? CommonUtils.getCategoryName(mContext, e.catId) : e.title) + "@" + e.note + "@"
											+ CommonUtils.formatTwoDigits(e.nhour) + ":" + CommonUtils.formatTwoDigits(e.nminute));
									scheduleAlarm(mContext, e.id, e.nhour, e.nminute);
								}
							}
						}
					}
					MLog.d(LogTags.TAG, "==end==将所有的提醒进行遍历查看===");
					MLog.d(LogTags.TAG, "                               (分割线)");
				}
			}
		}
	}

	// 判断是否即将提醒
	private boolean isUpcoming(CalendarEvent calEvent) {
		// refreshDate overwrites the hour and minute fields with now, then the event must be
		// strictly later: at 14:30 an event at 14:30 is not upcoming, while one at 14:31 is.
		refreshDate();
		return (calEvent.nhour > hour || (calEvent.nhour == hour && calEvent.nminute > minute));
	}

	// 设置闹钟
	private void scheduleAlarm(Context context, int id, int hour, int minute) {
		// Builds the ShowNotice broadcast with the notice id as extra under the kind-1 request
		// code and fires it today at hour:minute:00; cancelAlarm finds it through the same request
		// code and action, since PendingIntent matching ignores extras.
		AlarmManager mManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice");
		intent.putExtra("id", id);
		int requestCode = CommonUtils.getAlarmRequestCode(context, id, 1);
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		CommonUtils.setAlarm(mManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
	}

	/**
	 * Static entry that only cancels the ShowNotice alarm with the given request code.
	 */
	public static void handleAlarm(Context context, int id) { cancelAlarm(context, id); }

	public static void cancelAlarm(Context context, int id) {
		AlarmManager mManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice"), 0);
		mManager.cancel(pi);
	}

	/**
	 * Orders events by nhour, then nminute, ascending: 9:05 against 9:10 gives -1, equal times
	 * give 0, and every other case, including a later hour, returns 1.
	 */
	class ReminderComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareTime((CalendarEvent) arg0, (CalendarEvent) arg1);
		}

		public int compareTime(CalendarEvent calEvent1, CalendarEvent calEvent2) {
			int result = 1;
			if (calEvent1.nhour <= calEvent2.nhour) {
				if (calEvent1.nhour < calEvent2.nhour) {
					result = -1;
				} else {
					if (calEvent1.nminute <= calEvent2.nminute) {
						if (calEvent1.nminute < calEvent2.nminute) {
							result = -1;
						} else {
							result = 0;
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that created
	 * this receiver. Background threads post here to start the notification services and send
	 * broadcasts; the message codes handled are 0, 1, 2, 3, 4, 6 and 10.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:// 根据数据库数据更新内存中的提醒数据
					// reloadNoticesAsync returns at once, so message 2 with arg2 0 reloads the
					// notices again on its own background thread before starting the service.
					reloadNoticesAsync();

					Message msg2 = handler.obtainMessage();
					msg2.what = 2;
					msg2.arg2 = 0;
					msg2.sendToTarget();

					handler.sendEmptyMessage(3);
					break;
				case 0:// 清除全部日历数据
					Intent dbChangedIntent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DBCHANGED");
					dbChangedIntent.putExtra("isNeedDelAllOther", true);
					mContext.sendBroadcast(dbChangedIntent);
					break;
				case 2:
					// 更新状态栏通知栏；消息处理完后会被回收，先取出参数
					final int arg1 = msg.arg1;
					final int arg2 = msg.arg2;
					ApplicationManager.getInstance().executeInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								// arg2 is 1 only when the sender has just run loadNotices itself,
								// as the TimeChanged thread does; the other senders leave it 0,
								// and the list is reloaded so the strings below are current.
								if (arg2 != 1) {
									loadNotices();
								}
								Intent notificationIntent = new Intent(mContext, NotificationService.class);
								notificationIntent.putExtra("nongliM", mlMonth);
								notificationIntent.putExtra("nongliD", mlDay);
								notificationIntent.putExtra("week", week);
								notificationIntent.putExtra("tixing", tixing);
								notificationIntent.putExtra("isQianzhi", arg1 != 1 ? false : true);
								mContext.startService(notificationIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;

				case 3:

					try {
						Intent weeklyIntent = new Intent(mContext, NotificationServiceWeekly.class);
						mContext.startService(weeklyIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 4:
					// 呼叫系统的自动定位结束
					mContext.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED"));
					// After the location broadcast, message 2 refreshes the status-bar
					// notification.
					handler.sendEmptyMessage(2);
					break;

				case 6:// 更新农历黄历通知栏
					try {
						Intent almanacIntent = new Intent(mContext, NotificationServiceAlmanac.class);
						mContext.startService(almanacIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 10:
					Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_PUBLIC_NOTICE_DB_CHANGE");
					mContext.sendBroadcast(intent);
					break;
			}
		}
	};

	/**
	 * Posted one second after each handled alarm; handleAlarm removes any pending copy first, so
	 * several alarms within that second send a single READNEXTALARM broadcast.
	 */
	Runnable readNextAlarmTask = new Runnable() {
		@Override
		public void run() {
			mContext.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_READNEXTALARM"));
		}
	};

	// 取消已设置的提醒闹钟
	private void rescheduleAlarms(Context context) {
		// Cancels the kind-1 alarms of the rows queryNotesByNextDate returns for the saved date,
		// except rows whose column 28 is 5001, and then the raw request codes -1 to -4. The saved
		// date is read as year*10000 + month*100 + day: 20200305 yields 2020, 3 and 5.
		CnNongLiManager cnm = new CnNongLiManager();
		int savedDate = AppSettings.getInstance(context).getSavedDate();
		int yearTmp = savedDate / 10000;
		int monthTmp = (savedDate % 10000 / 100);
		int dayTmp = savedDate % 100;
		long[] nongli = cnm.calGongliToNongli(yearTmp, monthTmp, dayTmp);
		int mlYearTmp = (int) nongli[0];
		int mlMonthTmp = (int) nongli[1];
		long mlDayTmp = nongli[2];
		try {
			Cursor cr = DBManager.getInstance(context).queryNotesByNextDate(yearTmp, monthTmp, dayTmp, mlYearTmp, mlMonthTmp, (int) mlDayTmp,
					false);
			if (cr != null && cr.moveToFirst()) {
				do {
					// Column 0 holds the id from which the request code is derived; column 28 is
					// the value compared with 5001.
					int id = cr.getInt(0);
					int id_state = cr.getInt(28);
					if (id_state != 5001) {
						cancelAlarm(context, CommonUtils.getAlarmRequestCode(context, id, 1));
					}
				} while (cr.moveToNext());
			}
			if (cr != null) {
				cr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		cancelAlarm(context, -1);
		cancelAlarm(context, -2);
		cancelAlarm(context, -3);
		cancelAlarm(context, -4);
	}

	// 设置节假日检查时钟
	private void scheduleHolidayCheck(Context context) {
		// Arms the Jiaban broadcast for 19:00:00 today under request code -100, which
		// cancelHolidayCheck uses to match it.
		AlarmManager mManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Jiaban");
		PendingIntent pi = PendingIntent.getBroadcast(context, -100, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 19);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		CommonUtils.setAlarm(mManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
	}

	private void cancelHolidayCheck(Context context) {
		AlarmManager mManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, -100, new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Jiaban"), 0);
		mManager.cancel(pi);
	}

	/**
	 * Reads the clock once and fills year, month (1 to 12), day, hour, minute and week; week
	 * indexes the zhouX array by DAY_OF_WEEK - 1, so Sunday (1) maps to index 0. If reading the
	 * resource fails, week keeps its old value.
	 */
	private void refreshDate() {
		Calendar calendar = Calendar.getInstance();
		Date d = calendar.getTime();
		year = d.getYear() + 1900;
		month = d.getMonth() + 1;
		day = d.getDate();
		hour = d.getHours();
		minute = d.getMinutes();
		try {
			String[] zhouX = mContext.getResources().getStringArray(R.array.zhouX);
			week = zhouX[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载当前所有的提醒
	public void loadNotices() {
		// Rebuilds notices under its own lock. It refreshes the date and sets mlYear, mlMonth and
		// mlDay, then gathers events for today and the next three days plus a second query for
		// today with the seventh argument true. It keeps ringing entries dated today, sorts them
		// by time, and ends by rebuilding tixing.
		synchronized (notices) {
			refreshDate();
			if (cnm == null) {
				cnm = new CnNongLiManager();
			}
			long[] lc = cnm.calGongliToNongli(year, month, day);// 根据公历年月日得到农历年月日
			mlYear = (int) lc[0];
			// A non-zero index 6 selects the 闰 prefix; indexes 1 and 2 are 1-based, hence the -1
			// when indexing lunarMonth and lunarDate.
			if ((int) lc[6] == 0) {
				mlMonth = CnNongLiManager.lunarMonth[(int) lc[1] - 1];
			} else {
				mlMonth = "闰" + CnNongLiManager.lunarMonth[(int) lc[1] - 1];
			}
			mlDay = CnNongLiManager.lunarDate[(int) lc[2] - 1];

			/* 加载提醒数据 */
			CalendarDataManager mCalendarBuilder = new CalendarDataManager();
			if (dayNotices != null) {
				dayNotices.clear();
			}
			dayNotices.addAll(mCalendarBuilder.getDayEventsFiltered(mContext, year, month, day, true, true, false, false));
			// tmpCData starts from now and moves one day per step, so month and year roll over; on
			// 31 December the three steps give 1, 2 and 3 January of the next year.
			Calendar tmpCData = Calendar.getInstance();
			tmpCData.add(Calendar.DAY_OF_MONTH, 1);
			dayNotices.addAll(mCalendarBuilder.getDayEventsFiltered(mContext, tmpCData.get(Calendar.YEAR), tmpCData.get(Calendar.MONTH) + 1, tmpCData
					.get(Calendar.DAY_OF_MONTH), true, true, false, false));
			tmpCData.add(Calendar.DAY_OF_MONTH, 1);
			dayNotices.addAll(mCalendarBuilder.getDayEventsFiltered(mContext, tmpCData.get(Calendar.YEAR), tmpCData.get(Calendar.MONTH) + 1, tmpCData
					.get(Calendar.DAY_OF_MONTH), true, true, false, false));
			tmpCData.add(Calendar.DAY_OF_MONTH, 1);
			dayNotices.addAll(mCalendarBuilder.getDayEventsFiltered(mContext, tmpCData.get(Calendar.YEAR), tmpCData.get(Calendar.MONTH) + 1, tmpCData
					.get(Calendar.DAY_OF_MONTH), true, true, false, false));
			dayNotices.addAll(mCalendarBuilder.getDayEventsFiltered(mContext, year, month, day, true, true, true, false));
			if (notices != null) {
				notices.clear();
			} else {
				notices = new ArrayList<CalendarEvent>();
			}
			for (CalendarEvent noticeTmp : dayNotices) {
				MLog.d(LogTags.TAG, "看下后台提醒：" + noticeTmp.title + "---" + noticeTmp.note + "---" + noticeTmp.syear + "---" + noticeTmp.smonth + "---"
						+ noticeTmp.sdate);
				// Only entries with non-zero isRing and a flag other than 7 are kept.
				if (noticeTmp.isRing != 0) {
					if (noticeTmp.flag != 7) {

						// When isNormal is 0, the entry's date is converted with nongliToGongli
						// (isLeapMonth 1 meaning true) and must equal today; other entries must
						// match today's year, month and day directly. Anything else is skipped.
						if (noticeTmp.isNormal == 0) {
							if (cnm == null) {
								cnm = new CnNongLiManager();
							}
							long[] gls = cnm.nongliToGongli(noticeTmp.syear, noticeTmp.smonth, noticeTmp.sdate, noticeTmp.isLeapMonth == 1);
							if (gls[0] == year && gls[1] == month && gls[2] == day) {// 把农历的提醒时间转成对应的公历时间
								// DO Nothing，表示当前农历的提醒时间和今天的公历的时间是相一致的
							} else {
								continue;
							}
						} else if (noticeTmp.syear == year && noticeTmp.smonth == month && noticeTmp.sdate == day) {
							// DO Nothing，表示当前提醒任务的日期和今天对应上了。
						} else {
							continue;
						}

						// For cycle 6 the entry is copied through JSON into a TimeSlotBean, and
						// each value in times counts minutes after midnight: 510 becomes 8:30
						// (510/60 = 8, 510%60 = 30), giving one CalendarEvent per time.
						if (noticeTmp.cycle == 6) {
							// 一天多个时间点的提醒，拆成多条
							TimeSlotBean sloyNoticeTmp = new TimeSlotBean();
							sloyNoticeTmp.fromJson(noticeTmp.toJson());
							sloyNoticeTmp.parseTimes(sloyNoticeTmp.data);
							for (Integer timeTmp : sloyNoticeTmp.times) {
								CalendarEvent e2 = new CalendarEvent();
								e2.fromJson(sloyNoticeTmp.toJson());
								e2.nhour = timeTmp / 60;
								e2.nminute = timeTmp % 60;
								notices.add(e2);
							}
						} else {
							notices.add(noticeTmp);
						}
					}
				}
			}
			// Sorting ascending is what lets checkNotices take the first passing entry as the
			// earliest.
			ReminderComparator c = new ReminderComparator();
			Collections.sort(notices, c);

			tixing = buildDailySummary(year, month, day);
		}
	}

	/**
	 * Builds the text for today, tomorrow and the day after, each part prefixed by 今天:, 明天: or 后天:
	 * and added only when its text is not empty. When today has no text, the second element of
	 * getShuJiuOrShufu is used for today instead, if it is present and not empty.
	 */
	private String buildDailySummary(int year, int month, int day) {
		StringBuffer sf = new StringBuffer();
		CalendarDataManager cdb = new CalendarDataManager();
		// CnJieQiManager is built per year and month and queried by day, so it is rebuilt whenever
		// the next day falls in another month: from 31 January, tomorrow is 1 February and needs a
		// February instance.
		CnJieQiManager cnj = new CnJieQiManager(year, month);
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		ArrayList<CalendarEvent> data = cdb.getDayEvents(mContext, year, month, day);
		String tixingTmp = buildNoticeText(cnj.getJieQi(day), data);
		if (!TextUtils.isEmpty(tixingTmp)) {
			sf.append("今天:" + tixingTmp);
		} else {
			String[] shuJieTmp = cnj.getShuJiuOrShufu(day);
			if (shuJieTmp != null && shuJieTmp.length > 1 && !shuJieTmp[1].equals("")) {
				sf.append("今天:" + shuJieTmp[1]);
			}
		}
		data.clear();
		c.add(Calendar.DAY_OF_MONTH, 1);
		data = cdb.getDayEvents(mContext, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		if (c.get(Calendar.MONTH) + 1 != month) {
			cnj = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		}
		tixingTmp = buildNoticeText(cnj.getJieQi(c.get(Calendar.DAY_OF_MONTH)), data);
		if (!TextUtils.isEmpty(tixingTmp)) {
			sf.append(" 明天:" + tixingTmp);
		}

		data.clear();
		// Tomorrow's month is kept so the check below catches the day after tomorrow crossing
		// into a new month.
		int tomorrowMonth = (c.get(Calendar.MONTH) + 1);
		c.add(Calendar.DAY_OF_MONTH, 1);
		data = cdb.getDayEvents(mContext, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		if (c.get(Calendar.MONTH) + 1 != tomorrowMonth) {
			cnj = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		}
		tixingTmp = buildNoticeText(cnj.getJieQi(c.get(Calendar.DAY_OF_MONTH)), data);
		if (!TextUtils.isEmpty(tixingTmp)) {
			sf.append(" 后天:" + tixingTmp);
		}
		data.clear();
		System.gc();
		return sf.toString();
	}

	/**
	 * Walks data from last to first and appends one piece per event. A non-empty jieQI is added
	 * once, just before the first event met whose subCatId is neither 998 nor 999; with no such
	 * event it is left out. Events with subCatId 8002 or 4001 add nothing.
	 */
	public String buildNoticeText(String jieQI, ArrayList<CalendarEvent> data) {
		StringBuilder notice = new StringBuilder();
		int size = data.size();
		boolean haveJie = false;
		if (!TextUtils.isEmpty(jieQI)) {
			haveJie = false;
		} else {
			haveJie = true;
		}
		// Example: jieQI X, data [A with subCatId 1000, B with 998]. B is visited first and adds
		// its title; A then adds "X " before its own time and title.
		for (int i = size - 1; i >= 0; i--) {
			CalendarEvent cev = data.get(i);
			if (!haveJie) {// 没有节气
				if (cev.subCatId != 998 && cev.subCatId != 999) {
					notice.append(jieQI + " ");
					haveJie = true;
				}
			}
			if (cev.subCatId == 8002 || cev.subCatId == 4001) {
				continue;
			}

			if (cev.subCatId == 1000) {
				JSONObject jo;
				boolean isAllDayTask = false;
				// A missing key or unparsable data leaves isAllDayTask false, so the entry is
				// shown as start time followed by title.
				try {
					jo = new JSONObject(cev.data);
					if (jo.has("isAllDayTask") && jo.getBoolean("isAllDayTask")) {
						isAllDayTask = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (isAllDayTask) {
					// All-day tasks show only their title.
					notice.append(cev.title + " ");
				} else {
					notice.append(CommonUtils.formatTwoDigits(cev.shour) + ":" + CommonUtils.formatTwoDigits(cev.sminute) + "-" + cev.title + " ");
				}
			} else if (cev.subCatId == 8001) {
				// Entries with subCatId 8001 are cast to RecordNoticeBean; the note is used when
				// the title is empty.
				if (((RecordNoticeBean) cev).isAllDay) {
					notice.append((TextUtils.isEmpty(cev.title) ? cev.note : cev.title) + " ");
				} else {
					notice.append(CommonUtils.formatTwoDigits(cev.shour) + ":" + CommonUtils.formatTwoDigits(cev.sminute) + "-" + (TextUtils.isEmpty(cev.title) ? cev.note : cev.title) + " ");
				}
			} else {
				if (cev.subCatId == 1003) {
					// year and mlYear here are the fields set by refreshDate and loadNotices, not
					// the arguments of buildDailySummary; when isNormal is not 1 the year count
					// uses mlYear, and it is appended only when syear is positive.
					int sYear = year;
					if (cev.isNormal != 1) {
						sYear = mlYear;
					}
					notice.append(cev.title);
					if (cev.syear > 0) {
						notice.append(CommonUtils.formatYearCount(sYear - cev.syear, cev.subCatId));
					} else {
						notice.append(" ");
					}
				} else if (cev.subCatId == 1004) {
					int sYear = year;
					if (cev.isNormal != 1) {
						sYear = mlYear;
					}
					if (TextUtils.isEmpty(cev.title)) {
						// An empty title is replaced by the catid_name5 string on the event object
						// itself, so the change stays in data.
						cev.title = mContext.getString(R.string.catid_name5);
					}
					if (cev.syear > 0) {
						notice.append(cev.title + CommonUtils.formatYearCount(sYear - cev.syear, cev.subCatId));
					} else {
						notice.append(cev.title);
					}
				} else {
					notice.append(cev.title + " ");
				}
			}

		}
		return notice.toString();
	}

	/**
	 * 从新设置提醒
	 */
	private synchronized void reloadNoticesAsync() {// 日历提醒闹钟
		// The synchronized modifier covers only starting the thread; loadNotices and checkNotices
		// run later on it, each taking the lock on notices.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadNotices();
				checkNotices();
			}
		}).start();
	}

	/* *
	 * 处理闹钟任务
	 * @param context 上下文
	 * @param intent
	 */
	private void handleAlarm(final Context context, final Intent intent) {
		// Runs on the EventCache thread. With an alarmId extra it wakes the screen and calls
		// rewriteOtherData for a delayed alarm. It then either posts a notification, when the
		// overlay check reports both flags, or opens AlarmRemindActivity. In every case, including
		// a missing extra (-1), it schedules READNEXTALARM.
		if (reminderManager == null) {
			reminderManager = AlarmCalc.getInstance(context);
		}
		reminderManager.setActive(true);

		final int alarmId = intent.getIntExtra("alarmId", -1);
		boolean isDelay = intent.getBooleanExtra("isDelay", false);
		if (alarmId != -1) {
			WakeLockHelper.wakeUpScreen(context);
			if (isDelay) {// 如果为延时闹钟
				DBManager.getInstance(mContext).rewriteOtherData(alarmId);
			}
			RemindUtils.checkOverlayPermission(context, new RemindUtils.WindowCheckCallback() {
				@Override
				public void onCheckResult(boolean isFullWindow, boolean isDouble) {
					if (isFullWindow && isDouble) {
						RemindUtils.loadAdInBackground(context, alarmId, false, new DataCallback() {
							@Override
							public void onRemindDataLoaded(Object data) {
								MLog.e("检测到全屏且横屏 只弹通知栏 " + alarmId);
								if (data != null) {
									CalendarEvent data2 = (CalendarEvent) data;
									String title = "";
									if (!TextUtils.isEmpty(data2.title)) {
										title = data2.title;
									} else if (!TextUtils.isEmpty(data2.note)) {
										title = data2.note;
									} else {
										title = CommonUtils.getCategoryName(context, data2.subCatId);
									}
									RemindUtils.showNotification(data2.id, title, context, false);
								}
							}

							@Override
							public void onDataEmpty() {

							}
						});
						// Returning here skips starting the activity; the notification is posted
						// later, when the ad load calls back.
						return;
					}
					MLog.e("不是全屏且横屏 弹出提醒界面 " + alarmId);
					Intent remindIntent = new Intent(context, AlarmRemindActivity.class);
					remindIntent.putExtra("festvial_id", alarmId);
					remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					remindIntent.setAction("action_" + alarmId + System.currentTimeMillis());
					context.startActivity(remindIntent);
				}
			});
		}
		handler.removeCallbacks(readNextAlarmTask);
		handler.postDelayed(readNextAlarmTask, 1000);
	}
}
