/*
 * Drives a home-screen widget that shows the clock, the Gregorian and lunar date, upcoming
 * reminders, the weather and a row of ad-backed shortcut buttons. onReceive turns each broadcast
 * into an updateWidget call with flags for time, date, weather and ads. A background thread then
 * refreshes the static weatherData model through refreshTime, refreshDate (which calls
 * getTaskNotice) and updateCity, may render a skin bitmap to a timestamped PNG, and posts message
 * 5 to the handler. On the handler's thread, showDefaultWidget or updateLayout builds the
 * RemoteViews. A minute-aligned alarm sends a CHECK action, and checkUpdate picks the smallest
 * refresh that covers what changed. Model, skin, ads and timestamps live in static fields because
 * each broadcast may reach a fresh provider instance.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.SearchAllDataActivityNew;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.manager.ShareImageManager;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.settings.skin.SkinWallpaperBuilder;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.widget.weather.WidgetBitmapRenderer;
import cn.ralvitor.ecalendar.widget.bean.WidgetData;
import cn.ralvitor.ecalendar.widget.weather.WidgetSkin;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class myWidget_weather extends AppWidgetProvider {
	/**
	 * Indexed by two-hour period in refreshTime to build the shiChen label; index 0 covers 23:00
	 * to 00:59.
	 */
	String[] earthlyBranches = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * These shared formatters are used from onReceive and checkUpdate. The worker thread in
	 * updateWidget builds its own formatters with the same patterns. currentDate holds this
	 * yyyy-MM-dd form and currentTime the HH:mm form.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Written by refreshDate and read by formatModelTime for age text: currentYear is used for
	 * events with isNormal 1, lunarYear for the rest. The initial values apply only until the
	 * first refreshDate.
	 */
	private static int currentYear = 2012, lunarYear = 2012;
	/**
	 * Last formatted date and minute. checkUpdate compares them with the present to decide whether
	 * a date, weather or time refresh is due.
	 */
	private static String currentDate = "", currentTime = "";
	/**
	 * Time of the last weather reload. checkUpdate reloads again once more than three hours have
	 * passed since it.
	 */
	private static long lastUpdateTime = 0;
	/**
	 * Static so it survives between broadcasts. updateWidget rebuilds it through
	 * SkinWallpaperBuilder whenever it is null or its name is empty. The skin-change broadcast
	 * clears the name to force that rebuild.
	 */
	private static WidgetSkin skinConfig = new WidgetSkin();
	/**
	 * Shared widget model: refreshTime, refreshDate and updateCity write it, and the renderer,
	 * showDefaultWidget and updateLayout read it. It is static because a fresh receiver object may
	 * handle each broadcast.
	 */
	private static WidgetData weatherData = new WidgetData();
	/**
	 * Set at the top of onReceive. Read by every method that takes no context argument, by the
	 * worker thread and by the handler.
	 */
	private Context context;
	/**
	 * Path of the last rendered PNG. It is sent to the handler when no background path is
	 * configured, and a non-empty value turns on cleanup of older renders in updateWidget.
	 */
	private static String cachedBgPath = "";
	/**
	 * SystemClock.elapsedRealtime of the last CHECK that was processed, used for the 58-second
	 * throttle. Disable and screen-off reset it to 0 so that the next check runs at once.
	 */
	private static long lastCheckTime = 0;
	/**
	 * Set by the screen-off broadcast. While it is true, CHECK broadcasts are ignored unless
	 * CommonUtils.isScreenOn reports the screen as on.
	 */
	private static boolean screenOff = false;
	/**
	 * Filled by refreshTime from CommonUtils.getAmPm. showDefaultWidget shows it only in 12-hour
	 * mode and only on SDK below 17.
	 */
	private String amPmText = "";
	/**
	 * Bitmap from the latest render. updateLayout uses it before falling back to decoding the file
	 * at the given path.
	 */
	private Bitmap cachedBitmap;
    // peacock 需要
    private PeacockManager peacockManager;
    /**
     * Static list of shortcut ads. A null value makes updateWidget request loadAdData even when
     * the ad flag is false.
     */
    private static ArrayList<AdHolder> adList;
    /**
     * Created lazily on first use in loadAdData and then shared by later loads.
     */
    private static ImageLoader imageLoader;
    /**
     * Obtained lazily in several methods. Keys of the form "widget" plus the widget id hold the
     * per-instance skin string read by showDefaultWidget.
     */
    AppPreferences2 prefs;
    
	/** 
	 * 接收广播
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is stored before anything else because update, the worker thread and the
		// handler all read this field rather than a parameter.
		this.context = context;
		final String action = intent.getAction();

		// Removes the per-instance skin string that showDefaultWidget reads and writes. The widget
		// id is read by converting the extra to text and parsing it.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			int widgetId = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString()).intValue();
			if(prefs == null){
			    prefs = AppPreferences2.getInstance(context);
			}
			prefs.remove("widget" + widgetId);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			// Disabled arrives when the last instance is removed: the throttle and screen state
			// are reset and the minute alarm is cancelled.
			lastCheckTime = 0;
			screenOff = false;
			stopTimer(context);
		} else {
			// Every other action is handled only while at least one instance of this provider
			// exists; otherwise it is ignored.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(this.context, myWidget_weather.class);

			if (appWidgetManager.getAppWidgetIds(cn).length > 0) {
				if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
					// 更新
					update(true, true, true);
					// update only starts a thread, and that thread sets currentDate too. This line
					// keeps the value current for checkUpdate even before the thread runs.
					currentDate = dateFormat.format(new Date());
					// Starts the alarm chain, which sends the CHECK broadcast at the next minute
					// boundary.
					startTimer(context);
				} else if (action.equals(Intent.ACTION_DATE_CHANGED)
						|| action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_CHANGE_TIME_SET_24HOUR")
						|| action.equals("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
						|| action.equals(Intent.ACTION_TIME_CHANGED)
						|| action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")
						|| action.equals("cn.ralvitor.ecalendar_ACTION_WIDGET_NEED_REFRESH_TASK")) {
					// 更新
					update(true, true, true);
					// Date, time-format, time-set and data-sync broadcasts redraw everything but
					// leave the alarm as it is.
					currentDate = dateFormat.format(new Date());
				} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
						|| action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON")) {
					// Phone-state and screen-on broadcasts undo the screen-off state and restart
					// the alarm that screen-off cancelled.
					screenOff = false;
					update(true, true, true);
					startTimer(context);
					currentDate = dateFormat.format(new Date());
				} else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETNOTE4X2_STARDIALOG")) {
					update(true, true, true);
					currentDate = dateFormat.format(new Date());
				} else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE") || action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED")) {
					// Weather or location updates redraw everything but do not touch currentDate.
					update(true, true, true);
				} else if (action.equals("cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE")) {
					// 主题切换
					if (skinConfig != null) {
						// An empty name makes updateWidget rebuild skinConfig from the current
						// background path.
						skinConfig.name = "";
					}
					// A skin change redraws time and date but does not reload the weather.
					update(true, true, false);
				} else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK")) {
					// 更新时间
					if (!screenOff || CommonUtils.isScreenOn(context)) {
						// Reaching the check also proves the screen is on, so the flag is cleared
						// here.
						screenOff = false;
						// Throttles duplicate checks: a CHECK 59 s after the last processed one
						// passes, while one 30 s after it is dropped.
						if (SystemClock.elapsedRealtime() - lastCheckTime >= 58000L) {
							lastCheckTime = SystemClock.elapsedRealtime();
							// checkUpdate runs before the alarm is re-armed for the next minute
							// boundary.
							checkUpdate();
							// startTimer cancels and sets the alarm again, so each processed check
							// schedules the following one.
							startTimer(context);
						}
					}
				} else if (action.equals("cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_SDCARD_CHANGE")) {
					// The availability flag is stored in AppSettings before the view changes, so
					// later code sees the new SD-card state.
					if (!ShareImageManager.hasSdCard()) {
						// 无SD卡
						AppSettings.getInstance(context).setSdCardAvailable(false);
						// Without an SD card, a prompt layout replaces the widget content.
						showNoSdCard(context);
					} else {
						// 出现SD卡
						AppSettings.getInstance(context).setSdCardAvailable(true);
						update(true, true, true);
					}
				} else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_OFF")) {
					// Stops minute checks while the screen is off, and zeroes the throttle so the
					// first check after screen-on runs at once.
					lastCheckTime = 0;
					screenOff = true;
					stopTimer(context);
				}else if(action.equals("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_AD_UPDATE")){
				    // Refreshes time and reloads ads with updateAd true, so loadAdData reports
				    // view events again. Date and weather are not reloaded.
				    updateWidget(true, false, false, true);
				}
			}
		}
	}

	// 开始定时器
	public void startTimer(Context context) {
		// On SDK below 17 the alarm is always used. On newer versions it is used only when a
		// widget background path is set, which is the custom-image mode.
		String City = AppSettings.getInstance(context).getWidgetBgPath().trim();
		if (AppConfig.sdkVersion < 17 || !TextUtils.isEmpty(City)) {
			try {
                // The service is started each time the alarm is armed.
                startMyService();
                // The existing alarm is cancelled first so that only one pending CHECK stays
                // scheduled.
                stopTimer(context);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
                // Request code 0 and the same action string give a PendingIntent that stopTimer
                // can match and cancel.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                long firstTime = SystemClock.elapsedRealtime();
                // 对齐到下一个整分钟
                firstTime += (DateUtils.MINUTE_IN_MILLIS - (System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS));
                CommonUtils.setAlarm(am, AlarmManager.ELAPSED_REALTIME, firstTime, pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

	}

	// 停止定时器
	public void stopTimer(Context context) {
		// Uses the same condition as startTimer, so only an alarm that could have been set is
		// cancelled.
		String City = AppSettings.getInstance(context).getWidgetBgPath().trim();
		if (AppConfig.sdkVersion < 17 || !TextUtils.isEmpty(City)) {
			try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                // AlarmManager.cancel matches on an equal PendingIntent, which is built the same
                // way as in startTimer.
                am.cancel(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	private void startMyService() {
		try {
			// Any failure to start the service is logged and ignored, so timer setup continues.
			Intent Service_Intent = new Intent(context, MyService.class);
			context.startService(Service_Intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkUpdate() {
		// Three tiers, from largest to smallest: a new day redraws everything; a changed city or
		// weather older than three hours reloads time and weather; a new minute refreshes time
		// only.
		String sysdate = dateFormat.format(Long.valueOf(System.currentTimeMillis()));

		if (!currentDate.equals(sysdate)) {
			currentDate = sysdate;
			update(true, true, true);
		} else {
			// Compares the configured city key with the one used for the last weather load, so a
			// city change in settings triggers a reload on the next check.
			if (!(AppSettings.getInstance(context).getCityKey().equals(weatherData.cityId))
					|| (System.currentTimeMillis() - lastUpdateTime) > 3 * 60 * 60 * 1000) {
				lastUpdateTime = System.currentTimeMillis();
				update(true, false, true);
			} else {
				// Only a change of the HH:mm string triggers a time-only redraw, so at most one
				// happens per minute.
				if (!currentTime.equals(timeFormat.format(Long.valueOf(System.currentTimeMillis())))) {
					currentTime = timeFormat.format(Long.valueOf(System.currentTimeMillis()));
					update(true, false, false);
				}
			}
		}
	}

	public synchronized void refreshTime() {
		Date nowTime = new Date(System.currentTimeMillis());
		int SystemHours = nowTime.getHours();
		int SystemMinuties = nowTime.getMinutes();
		// Index ((h + 1) / 2) % 12: hour 23 gives 24 / 2 % 12 = 0 (子), hour 1 gives 1 (丑), and
		// hour 13 gives 7 (未).
		weatherData.shiChen = earthlyBranches[((SystemHours + 1) / 2) % 12] + context.getString(R.string.shijian_shi);
		this.amPmText = CommonUtils.getAmPm(ApplicationManager.appContext, SystemHours);
		// amPm is 1 before noon and 2 from noon on, in both modes. Only the stored hour differs.
		if (DateFormat.is24HourFormat(ApplicationManager.appContext)) {
			weatherData.hour = SystemHours;
			weatherData.minute = SystemMinuties;
			if (SystemHours < 12)
				weatherData.amPm = 1;
			else
				weatherData.amPm = 2;
		} else {
			if (SystemHours < 12)
				weatherData.amPm = 1;
			else
				weatherData.amPm = 2;
			// In 12-hour mode hours 0 to 12 are kept and 13 to 23 are reduced mod 12, so 15
			// becomes 3 and 12 stays 12.
			if (SystemHours < 13)
				weatherData.hour = SystemHours;
			else
				weatherData.hour = SystemHours % 12;
			weatherData.minute = SystemMinuties;
		}
	}

	public synchronized void refreshDate() {
		CnNongLiManager cnNongLiManager = new CnNongLiManager();
		Calendar now = Calendar.getInstance();
		int gl_year = now.get(Calendar.YEAR);
		int gl_month = now.get(Calendar.MONTH) + 1;
		int gl_date = now.get(Calendar.DATE);
		// Used fields of the lunar result: [0] lunar year, [1] and [2] one-based month and day,
		// [3] to [5] cyclical indexes passed to cyclicalm for year, month and day, and [6] equal
		// to 1 adds the run prefix to the month.
		long[] lunar = cnNongLiManager.calGongliToNongli(gl_year, gl_month, gl_date);
		weatherData.year = gl_year;
		weatherData.month = gl_month;
		weatherData.day = gl_date;
		weatherData.weekDay = weekDays[now.get(Calendar.DAY_OF_WEEK) - 1];
		// Both years are saved for the age calculation in formatModelTime.
		currentYear = gl_year;
		lunarYear = (int) lunar[0];
		String chinese_month = CnNongLiManager.lunarMonth[(int) lunar[1] - 1];
		if (lunar[6] == 1)
			chinese_month = context.getString(R.string.run) + chinese_month;
		String chinese_day = CnNongLiManager.lunarDate[(int) lunar[2] - 1];
		weatherData.lunarMonth = chinese_month;
		weatherData.lunarDay = chinese_day;
		weatherData.ganZhiYear = cnNongLiManager.cyclicalm((int) lunar[3]);
		weatherData.ganZhiMonth = cnNongLiManager.cyclicalm((int) lunar[4]);
		weatherData.ganZhiDay = cnNongLiManager.cyclicalm((int) lunar[5]);

		// Builds the reminder text for today and the next two days from the Gregorian date.
		weatherData.taskNotice = getTaskNotice(gl_year, gl_month, gl_date);

		// yearText comes from the three values nongliToGongli returns, formatted by
		// CommonUtils.formatDate with style 1, followed by 年.
		long days[] = cnNongLiManager.nongliToGongli(weatherData.year, weatherData.month, weatherData.day, false);
		String gongli_date = CommonUtils.formatDate((int) days[0], (int) days[1], (int) days[2], 1);
		weatherData.yearText = gongli_date + "年";
	}

	/**
	 * 获取今天、明天、后天的事件提醒
	 */
	public String getTaskNotice(int year, int month, int day) {
		// Each of three days adds a segment: the solar term with a day label, then the formatted
		// events, which get the label only when there is no solar term. Today alone falls back to
		// the getShuJiuOrShufu text when it has neither. With solar term 立春 and one event, today
		// yields "今天:立春 " and then the event text.
		StringBuilder task = new StringBuilder();
		// 调用对外的，获取事件接口
		CalendarDataManager builder = new CalendarDataManager();
		CnJieQiManager cjm = new CnJieQiManager(year, month);
		// Base events for today come from CalendarDataManager.getDayEvents with flags true and
		// false. The two later days use the same call.
		ArrayList<CalendarEvent> eventlist = builder.getDayEvents(context, year, month, day, true, false);
		// System calendar events are merged for today only. Converted events with isRing 0 or flag
		// 7 are skipped; the rest are appended to the list.
		if(AppPreferences2.getInstance(context).isShowSystemCalendar()){
		ArrayList<SystemCalendarEvent> sysEventList = MonthDataLoader.getInstance(context).getEvents(year, month, day);
		if (sysEventList != null && sysEventList.size() > 0) {
			for (SystemCalendarEvent event : sysEventList) {
				CalendarEvent ce = CommonUtils.toCalendarEvent(event,context);
				if (ce.isRing == 0) {
				} else if (ce.flag == 7) {
				} else {
					eventlist.add(ce);
				}
			}
		}
		}
		// Trimmed so that a blank solar term counts as none in the checks below.
		String jieQi = cjm.getJieQi(day).trim();

		if (eventlist.isEmpty() && jieQi.equals("")) {
			// 书九相關
			String[] sj_sf = cjm.getShuJiuOrShufu(day);
			// Only element 1 is shown, and only when the array has at least two entries and that
			// entry is not empty.
			if (sj_sf != null && sj_sf.length > 1 && !sj_sf[1].equals("")) {
				task.append("今天:");
				task.append(sj_sf[1]);
				task.append(" ");
			}

		} else {
			String task_notice = formatModelTime(eventlist).trim();
			if (TextUtils.isEmpty(jieQi) == false) {
				task.append("今天:");
				task.append(jieQi);
				task.append(" ");
			}
			if (!task_notice.equals("") && task_notice.length() > 0) {
				if (TextUtils.isEmpty(jieQi) == false) {
					task.append(task_notice);
					task.append(" ");
				} else {
					task.append("今天:");
					task.append(task_notice);
					task.append(" ");
				}
			}
		}

		// Calendar.add rolls over month and year, so the 31st of December advances to the 1st of
		// January of the next year.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		cal.add(Calendar.DATE, 1);
		eventlist = builder.getDayEvents(context, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1),
				cal.get(Calendar.DATE), true, false);
		// CnJieQiManager is built for a single year and month, so it is rebuilt only when the next
		// day falls in a different month.
		if ((cal.get(Calendar.MONTH) + 1) != month)
			cjm = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
		jieQi = cjm.getJieQi(cal.get(Calendar.DATE)).trim();

		if (!eventlist.isEmpty() || !jieQi.equals("")) {
			String task_notice = formatModelTime(eventlist).trim();
			if (jieQi.equals("") == false && jieQi.length() > 0) {
				// Tomorrow's solar-term label is the literal 明天, while tomorrow's events without a
				// solar term use R.string.tomorrow.
				task.append("明天:" + jieQi + " ");
			}
			if (!task_notice.equals("") && task_notice.length() > 0) {
				if (jieQi.equals("") == false && jieQi.length() > 0) {
					task.append(task_notice + " ");
				} else {
					task.append(context.getString(R.string.tomorrow) + ":" + task_notice + " ");
				}
			}
		}

		// 后天
		int next_month = cal.get(Calendar.MONTH) + 1;
		// The same Calendar advances one more day; next_month holds tomorrow's month for the
		// rollover test below.
		cal.add(Calendar.DATE, 1);
		eventlist = builder.getDayEvents(context, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1),
				cal.get(Calendar.DATE), true, false);
		if ((cal.get(Calendar.MONTH) + 1) != next_month)
			cjm = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
		jieQi = cjm.getJieQi(cal.get(Calendar.DATE)).trim();

		if (!eventlist.isEmpty() || !jieQi.equals("")) {
			String task_notice = formatModelTime(eventlist).trim();

			if (!jieQi.equals("") && jieQi.length() > 0) {
				task.append(context.getString(R.string.thedayaftertomorrow) + ":" + jieQi + " ");
			}
			if (!task_notice.equals("") && task_notice.length() > 0) {
				if (!jieQi.equals("") && jieQi.length() > 0) {
					task.append(task_notice + " ");
				} else {
					task.append(context.getString(R.string.thedayaftertomorrow) + ":" + task_notice + " ");
				}
			}
		}

		// With no segment at all for the three days, a single no-notice string is returned instead
		// of an empty one.
		if (task.length() == 0) {
			task.append(context.getString(R.string.no_notice_no_task));
		}

		return task.toString();
	}

	/**
	 * 生成事件字符串
	 */
	public String formatModelTime(ArrayList<CalendarEvent> mList) {
		// Walks the list from last to first, so entries appear in reverse list order. subCatId
		// 8002 adds nothing; 1003 and 1004 add age text; every other value adds at least the
		// title.
		StringBuilder eString = new StringBuilder();
		for (int i = (mList.size() - 1); i >= 0; i--) {
			CalendarEvent ce = mList.get(i);
			// Events outside 1003 to 1005 may carry a start time; 1000 and 8001 prefix it unless
			// the event is all-day.
			if (ce.subCatId != 1003 && ce.subCatId != 1004 && ce.subCatId != 1005) {
				if (ce.subCatId == 1000) {
					JSONObject object = null;
					boolean isAllDay = false;
					try {
						// The all-day flag is read from the event's JSON data field.
						object = new JSONObject(ce.data);
						// A parse failure counts the task as not all-day. All-day tasks show
						// only their title.
						if (object.has("isAllDayTask") && object.getBoolean("isAllDayTask")) {
							isAllDay = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (isAllDay) {
						eString.append(ce.title + " ");
					} else {
						eString.append(CommonUtils.formatTwoDigits(ce.shour) + ":" + CommonUtils.formatTwoDigits(ce.sminute) + "-" + ce.title
								+ " ");
					}
				} else if (ce.subCatId == 8001) {
					// Requires every event with subCatId 8001 to be a CalendarEventBean; any other
					// type throws a ClassCastException here. A missing recordData counts as not
					// all-day.
					CalendarEventBean be = (CalendarEventBean) ce;
					if (be.recordData==null || be.recordData.is_allday!=1) {
						// An empty title is replaced by the note for this subtype, both with and
						// without the start time.
						eString.append(CommonUtils.formatTwoDigits(ce.shour) + ":" + CommonUtils.formatTwoDigits(ce.sminute) + "-" + (TextUtils.isEmpty(ce.title) ? ce.note:ce.title) + " ");
					}else{
						eString.append((TextUtils.isEmpty(ce.title) ? ce.note:ce.title) + " ");
					}
				} else if (ce.subCatId != 8002) {
					eString.append(ce.title + " ");
				}
			} else if (ce.subCatId == 1003) {
				// The age base year follows the event's calendar: Gregorian when isNormal is 1,
				// lunar otherwise. An event with syear 40 years before that base passes 40 to
				// getAgeText.
				int curYear = (ce.isNormal == 1) ? currentYear
						: lunarYear;
				eString.append(ce.title);
				// Without a start year only a space follows the title, so no age is shown.
				if (ce.syear > 0) {
					eString.append(CommonUtils.getAgeText(curYear
							- ce.syear, ce.subCatId));
				}else{
					eString.append(" ");
				}
			} else if (ce.subCatId == 1004) {
				int curYear = (ce.isNormal == 1) ? currentYear
						: lunarYear;
				if(TextUtils.isEmpty(ce.title)){
					// An empty title is replaced in the event object itself, not only in the
					// output.
					ce.title = context.getResources().getString(R.string.catid_name5);
				}
				if (ce.syear > 0) {
				    eString.append(ce.title+ CommonUtils.getAgeText(curYear - ce.syear, ce.subCatId));
				}else{
				    eString.append(ce.title);
				}
			} else {
				eString.append(ce.title + " ");
			}
		}
		return eString.toString();
	}

	// 更新城市
	public synchronized void updateCity(String CityName, String CityID) {
		// City name and id are stored before loading, so they change even if the load fails or
		// returns early.
		weatherData.cityName = CityName;
		weatherData.cityId = CityID;
		WeatherData weather = null;
		// An empty name or id skips loading; the empty WeatherData created below then decides what
		// is shown.
		if (weatherData.cityName.equals("") || weatherData.cityId.equals("")) {
		} else {
			try {
				// loadWeather is tried first; on an exception the load is retried by city id
				// alone, and a second failure leaves weather null.
				weather = WeatherLoader.loadWeather(context, CityName, CityID);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					weather = WeatherLoader.loadWeatherById(context, CityID);
				} catch (Exception ex) {
					ex.printStackTrace();
					weather = null;
				}
			}
		}
		if (weather == null) {
			weather = new WeatherData();
		}
		if (weather.forecasts.size() > 0) {
			// getTodayIndex picks the forecast entry for today. If it is past the end, the method
			// returns and the weather fields keep their previous values.
			int selectDay = weather.getTodayIndex();
			if (selectDay >= weather.forecasts.size())
				return;
			DailyWeather2 daydata = weather.forecasts.get(selectDay);
			// CommonUtils.isDaytime decides from today's forecast entry whether day or night
			// fields are used.
			boolean isDay = CommonUtils.isDaytime(daydata);

			if (isDay) {
				weatherData.wind = weather.windDirection + weather.windPower;
			} else {
				weatherData.wind = weather.windDirection + weather.windPower;
			}

			weatherData.pubTime = weather.updateTime;
			weatherData.remark = weather.desc;
			if (weather.airQuality!=null) {
                weatherData.aqi = weather.airQuality.aqi;
            }else{
                weatherData.aqi = "";
            }
			
			// Both Celsius suffixes are removed, so "25℃" becomes "25". The layout code appends
			// the degree sign itself.
			weatherData.highTemp = daydata.high.replace("°C", "").replace("℃", "");
			weatherData.lowTemp = daydata.low.replace("°C", "").replace("℃", "");
			weatherData.currentTemp = weather.temp;
			if (weather.airQuality!=null) {
                weatherData.environmentDesc = weather.airQuality.suggest;
            }else{
                weatherData.environmentDesc = "";
            }
			// Only element 1 of the summary array is kept.
			weatherData.summary = weather.getSummary()[1];
			weatherData.tips = weather.desc;
			weatherData.isDay = isDay;
			int drawable_id = 0;
			// Current conditions take priority: when a current description is present, both type
			// codes get the current type and the icon is chosen from it. Otherwise the forecast's
			// day or night type and text are used.
			if (TextUtils.isEmpty(weather.weatherDesc) == false) {
				weatherData.weatherText = weather.weatherDesc;
				weatherData.dayTypeCode = weather.weatherType;
				weatherData.nightTypeCode = weather.weatherType;
				drawable_id = WeatherIconUtil.getIconIndex(weather.weatherType, weather.weatherDesc, isDay);
			} else {
				weatherData.dayTypeCode = daydata.dayType;
				weatherData.nightTypeCode = daydata.nightType;

				if (isDay) {
					weatherData.weatherText = daydata.dayWeather;
				} else {
					weatherData.weatherText = daydata.nightWeather;
				}
				if (isDay)
					drawable_id = WeatherIconUtil.getIconIndex(weatherData.dayTypeCode, weatherData.weatherText, isDay);
				else
					drawable_id = WeatherIconUtil.getIconIndex(weatherData.nightTypeCode, weatherData.weatherText, isDay);
			}
			// getIconIndex returns a position in WeatherIconUtil.weatherIcons, which is then
			// turned into the drawable shown.
			weatherData.weatherIcon = WeatherIconUtil.weatherIcons[drawable_id];
		} else {
			// Shown when no forecast entries exist, including when loading failed or no city is
			// set.
			weatherData.weatherText = "请更新天气";
			weatherData.weatherIcon = R.drawable.weather_no;
		}
	}

	/**
	 * 更新布局
	 * @param updateTime 是否更新时间
	 * @param updateDate 是否更新日期
	 * @param updateWeather 是否更新天气
	 */
	public synchronized void update(final boolean updateTime, final boolean updateDate, final boolean updateWeather) {
	    // Every caller except the ad-update broadcast goes through this method, so ads are
	    // reloaded only when adList is still null.
	    updateWidget(updateTime, updateDate, updateWeather, false);
	}

	public synchronized void updateWidget(final boolean updateTime, final boolean updateDate, final boolean updateWeather, final boolean updateAd) {

		// Only starting the thread happens under this method's lock. The run body holds the
		// class-wide lock, so runs from separate receiver instances do not overlap, and its
		// results reach the widget through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (myWidget_weather.class) {
				CommonUtils.log("update................" + updateTime + "  " + updateDate + "  " + updateWeather);
				try {
					// An hour of 0 is treated as not yet filled. In 24-hour mode the midnight hour
					// is also 0, so time is refreshed on every pass during that hour.
					if (updateTime || (weatherData.hour == 0)) {
						currentTime = new SimpleDateFormat("HH:mm").format(Long.valueOf(System.currentTimeMillis()));
						refreshTime();
					}
					// A day of 0 never occurs for a real date, so it means refreshDate has not run
					// yet in this process.
					if (updateDate || (weatherData.day == 0)) {
						currentDate = new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(System
								.currentTimeMillis()));
						refreshDate();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					CommonUtils.log("SimpleDateFormat ArrayIndexOutOfBoundsException not solved");
					e.printStackTrace();
				}

				// An empty weather text forces a reload even when not requested. updateCity does
				// its loading on this worker thread.
				if (updateWeather || (weatherData.weatherText == null) || weatherData.weatherText.equals("")) {
					lastUpdateTime = System.currentTimeMillis();
					updateCity(AppSettings.getInstance(context).getCityName(), AppSettings.getInstance(context).getCityKey());
				}
				
				// Message 7 is queued on the same handler before message 5, so loadAdData runs
				// before the layout that reads adList is built. Icon downloads started there
				// finish later.
				if (updateAd||adList==null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 7;
                    msg.obj = updateAd;
                    handler.sendMessage(msg);
                }

				// A non-empty background path selects the custom mode: a bitmap is rendered and
				// written to a timestamped PNG under the path's .temp/ directory.
				String currentBgPath = AppSettings.getInstance(context).getWidgetBgPath();
				if (!currentBgPath.equals("")) {

					// The name is the current millisecond count plus ".png"; the cleanup below
					// tells renders apart from other files by this name length.
					String tempName = System.currentTimeMillis() + ".png";
					String tempPath = currentBgPath + ".temp/" + tempName;

					DisplayMetrics displaysMetrics = context.getResources().getDisplayMetrics();

					// The skin is built for portrait size: a 1920 x 1080 display becomes w = 1080
					// and h = 1920.
					if (skinConfig == null || "".equals(skinConfig.name)) {
						int w = displaysMetrics.widthPixels;
						int h = displaysMetrics.heightPixels;
						if (w > h) {
							int temp = w;
							w = h;
							h = temp;
						}
						skinConfig = new SkinWallpaperBuilder(context, currentBgPath, w, h).build();
					}

					// Cleanup runs only after a render has been recorded in this process.
					if (cachedBgPath != null && !cachedBgPath.equals("")) {
						File oldFile = new File(currentBgPath + ".temp/");
						File[] list = oldFile.listFiles();
						// A missing or unreadable .temp directory has nothing to clean up. The
						// render below creates the directory.
						if (list == null) {
							list = new File[0];
						}
						for (File f : list) {
							// Files whose names have the same length as the new name, other than
							// the new name itself, are deleted. This runs before the new file is
							// written, so the previous render is removed first.
							if (f.getName().length() == tempName.length() && !f.getName().equals(tempName)) {
								f.delete();
							}
						}
					}

					try {
						WidgetBitmapRenderer render = new WidgetBitmapRenderer();
						// The rendered bitmap is also kept in cachedBitmap, which updateLayout
						// uses before reading the file.
						cachedBitmap = render.render(context, currentBgPath, skinConfig, weatherData);

						File sfPath = new File(currentBgPath + ".temp/");
						if (!sfPath.exists()) {
							sfPath.mkdirs();
						}
						File file = new File(tempPath);
						// write the bitmap stream to the file
						OutputStream fOut = new FileOutputStream(file);
						int index = 0;
						// Compresses at full PNG quality and stops once the file exists or after
						// ten passes.
						do {
							index++;
							cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
						} while (!file.exists() && index < 10);
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Message msg = new Message();
					msg.what = 5;
					msg.obj = tempPath;
					handler.sendMessage(msg);
					// The new path is recorded after it is sent, so the next pass cleans up
					// relative to it.
					cachedBgPath = tempPath;
				} else {
					Message msg = new Message();
					msg.what = 5;
					// In default mode the last rendered path is passed along, but the handler
					// checks the background path again and draws the default layout when it is
					// empty.
					msg.obj = cachedBgPath;
					handler.sendMessage(msg);
				}
				}
			}

		}).start();

	}

	/**
	 * Created together with the receiver object and bound to the looper of the thread that creates
	 * it. The worker thread's results reach the RemoteViews code here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(context, context.getString(R.string.getweathering));
				break;
			case 2:
				CommonUtils.showToast(context, context.getString(R.string.getweathererror));
				break;
			case 3:
				context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE"));
				break;
			case 4:
				Intent intent = new Intent(context, ECalendar.class);
				intent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
				intent.putExtra("startActivityWhenFinish", 2);
				intent.setAction("action_weather4_" + System.currentTimeMillis());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			case 5:
				// The background setting is read again on this thread, so the layout follows the
				// current setting, not the one in place when the message was sent.
				String path = AppSettings.getInstance(context).getWidgetBgPath().trim();
				if (TextUtils.isEmpty(path)) {
					showDefaultWidget(context);
				} else {
					updateLayout(context, (String) msg.obj);
				}
				break;
			case 6:
				Intent it = new Intent(context, ECalendar.class);
				it.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
				it.putExtra("startActivityWhenFinish", 2);
				it.setAction("action_weather5_" + System.currentTimeMillis());
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
				break;
			case 7:
			    // The boxed flag from updateWidget becomes loadAdData's updateDisplay argument.
			    boolean update = (Boolean)msg.obj;
			    loadAdData(update);
			    break;
			}
		}
	};

	// 无SD卡状态处理
	public synchronized void showNoSdCard(Context context) {
		// Acts only when a widget skin path is set; with an empty path the current widget content
		// is left as it is.
		String skinPath = AppSettings.getInstance(context).getWidgetSkinPath();

		if (!skinPath.equals("")) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_custom);

			views.setImageViewResource(R.id.imageView_widget_weather_bg, 8);// 设置背景透明
			// The four clock digit images are hidden so that only the prompt text remains visible.
			views.setViewVisibility(R.id.imageView1, View.GONE);
			views.setViewVisibility(R.id.imageView2, View.GONE);
			views.setViewVisibility(R.id.imageView3, View.GONE);
			views.setViewVisibility(R.id.imageView4, View.GONE);
			views.setViewVisibility(R.id.linearLayout_widget_prompt, View.VISIBLE);
			views.setTextViewText(R.id.textView_prompt, this.context.getText(R.string.widget_prompt));

			ComponentName componentName = new ComponentName(context, myWidget_weather.class);
			// Updating by ComponentName applies the same views to every instance of this provider.
			AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
		}
	}
	/**
	 * 显示4X2的widget片面
	 * @param context
	 */
	public synchronized void showDefaultWidget(Context context) {
	    // Unlike updateLayout, each instance is built separately so that it can use its own saved
	    // skin string.
	    if(prefs == null){
	        prefs = AppPreferences2.getInstance(context);
	    }
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, myWidget_weather.class));
	    for(int i=0;i<appWidgetIds.length;i++){
	        int widgetId = appWidgetIds[i];
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
	        
	        // The skin string is a one-character skin id followed by an alpha from 0 to 255.
	        // "1128" gives id "1" and alpha 128, so 128 * 100 / 255 = 50 selects widget_b_5. Ids
	        // other than "0" and "1" set no background.
	        String skinString = prefs.getString("widget" + widgetId);
	        if(!TextUtils.isEmpty(skinString)){
	            String skinId = skinString.substring(0, 1);
                String skinAlpha = "";
                if(skinString.length()>1){
                    skinAlpha = skinString.substring(1, skinString.length()); 
                }
                int alphaPer = 0;
                try{
                    // Integer percentage: 255 gives 100, which falls to the last branch. A missing
                    // or non-numeric alpha leaves 0 and selects widget_0.
                    alphaPer = (Integer.valueOf(skinAlpha) * 100) / 255;
                }catch (Exception e) {
                }
                
                if (skinId.equals("0")) {
                    if (alphaPer==0){
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                    } else if (alphaPer>0 && alphaPer<15) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_1);
                    } else if (14<alphaPer && alphaPer<25) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_2);
                    } else if (24<alphaPer && alphaPer<35) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_3);
                    } else if (34<alphaPer && alphaPer<45) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_4);
                    } else if (44<alphaPer && alphaPer<55) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_5);
                    } else if (54<alphaPer && alphaPer<65) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_6);
                    } else if (64<alphaPer && alphaPer<75) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_7);
                    } else if (74<alphaPer && alphaPer<85) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_8);
                    } else if (84<alphaPer && alphaPer<95) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_9);
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_10);
                    }
                }else if (skinId.equals("1")) {
                    if (alphaPer==0){
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                    } else if (alphaPer>0 && alphaPer<15) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_1);
                    } else if (14<alphaPer && alphaPer<25) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_2);
                    } else if (24<alphaPer && alphaPer<35) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_3);
                    } else if (34<alphaPer && alphaPer<45) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_4);
                    } else if (44<alphaPer && alphaPer<55) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_5);
                    } else if (54<alphaPer && alphaPer<65) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_6);
                    } else if (64<alphaPer && alphaPer<75) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_7);
                    } else if (74<alphaPer && alphaPer<85) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_8);
                    } else if (84<alphaPer && alphaPer<95) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_9);
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_10);
                    }
                }    
            }else{
                // A widget with no saved skin gets the widget_0 background and the default string
                // "00".
                views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                prefs.putString("widget" + widgetId, "00");
            }
	        
	        // The array is indexed by CommonUtils.getAqiLevelIndex; indexes 6 and above show no
	        // AQI text.
	        String[] aqiLevel = this.context.getResources().getStringArray(R.array.time_line_weather_enviroment_level);
	        
	        views.setTextViewText(R.id.tv_nl_date, weatherData.lunarMonth + weatherData.lunarDay);
	        views.setTextViewText(R.id.tv_notice, weatherData.taskNotice);

	        try{
		        // Date, time, AM/PM and weekday text are set only on SDK below 17; on newer
		        // versions these views are not set here.
		        if (AppConfig.sdkVersion < 17) {
		        	views.setTextViewText(R.id.tv_date, weatherData.month + "月" + weatherData.day + "日");
			        views.setTextViewText(R.id.tv_now_time, CommonUtils.formatTwoDigits(weatherData.hour) + ":" + CommonUtils.formatTwoDigits(weatherData.minute));
			        views.setTextViewText(R.id.tv_amorpm, (DateFormat.is24HourFormat(ApplicationManager.appContext)? "" : amPmText));
			        views.setTextViewText(R.id.tv_week, weatherData.weekDay);
		        }
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        views.setTextViewText(R.id.tv_shichen, weatherData.shiChen);
	        
	        // Without a city, a literal add-city label is shown and the weather, AQI, wind and
	        // temperature views are hidden.
	        if (weatherData.cityName.equals("") || weatherData.cityId.equals("")) {
	            views.setTextViewText(R.id.tv_city, "添加城市");
	            views.setViewVisibility(R.id.img_local, View.GONE);
	            views.setViewVisibility(R.id.tv_wendu, View.INVISIBLE);
	            views.setViewVisibility(R.id.tv_aqi, View.INVISIBLE);
	            views.setViewVisibility(R.id.tv_tianqi, View.INVISIBLE);
	            views.setViewVisibility(R.id.tv_fengli, View.INVISIBLE);
	        }else{
	            views.setTextViewText(R.id.tv_city, weatherData.cityName);
	            // 定位图标显示
	            Cursor localCursor = DBManager.getInstance(context).queryCity(weatherData.cityId, "1");
	            if (localCursor != null && localCursor.moveToNext()) {
	                views.setViewVisibility(R.id.img_local, View.VISIBLE);
	            } else {
	                views.setViewVisibility(R.id.img_local, View.GONE);
	            }
	            if (localCursor != null) {
	                localCursor.close();
	            }
	            
	            views.setViewVisibility(R.id.tv_wendu, View.VISIBLE);
	            views.setViewVisibility(R.id.tv_aqi, View.VISIBLE);
	            views.setViewVisibility(R.id.tv_tianqi, View.VISIBLE);
	            views.setViewVisibility(R.id.tv_fengli, View.VISIBLE);
                
                String aqiString = "";
                int aqiLevelIndex = CommonUtils.getAqiLevelIndex(weatherData.aqi);
                if(aqiLevelIndex<6){
                    aqiString = aqiLevel[aqiLevelIndex] + "[" + weatherData.aqi + "]";
                }
	            views.setTextViewText(R.id.tv_aqi, aqiString);
	            // The current temperature gets the degree sign here because updateCity removed the
	            // unit suffix.
	            views.setTextViewText(R.id.tv_tianqi, weatherData.currentTemp + "° " + weatherData.weatherText);
	            views.setTextViewText(R.id.tv_fengli, weatherData.wind);
	            views.setTextViewText(R.id.tv_wendu, weatherData.lowTemp + "/" + weatherData.highTemp + "°");
	            views.setImageViewResource(R.id.iv_weather, weatherData.weatherIcon);
	        }
	        // 点击跳转到详情页面
	        Intent calendarIntent = new Intent(context, ECalendar.class);
	        calendarIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
	        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        calendarIntent.setAction("widget_weather" + System.currentTimeMillis());
	        PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0, calendarIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_date, calendarPendingIntent);
	        
	        Intent weatherIntent = new Intent(context, ECalendar.class);
	        weatherIntent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 2);
	        weatherIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
	        weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        weatherIntent.setAction("widget_weather1" + System.currentTimeMillis());
	        PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0, weatherIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_weather, weatherPendingIntent);
	        
	        Intent taskIntent = new Intent(context, ECalendar.class);
	        taskIntent.putExtra("currentTabPosition", 1);
	        taskIntent.setAction("widget_weather2" + System.currentTimeMillis());
	        taskIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
	        taskIntent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 100);
	        taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent taskPendingIntent = PendingIntent.getActivity(context, 0, taskIntent, 0);
	        views.setOnClickPendingIntent(R.id.ll_task, taskPendingIntent);
	        
	        // Shortcut slots 1, 2, 3, 4 and 6 first ask for an ad intent. A null intent or one
	        // without a component class falls back to UGCDataAddActivity with the slot's
	        // selectType.
	        Intent noteIntent = buildAdClickIntent(views, R.id.bt_widget_note, R.id.red_point1, 1);
	        if(noteIntent == null || noteIntent.getComponent()==null || TextUtils.isEmpty(noteIntent.getComponent().getClassName())){
	            noteIntent = new Intent(context, UGCDataAddActivity.class);
	            noteIntent.putExtra("selectType", 1);
            }
	        // The widget_value extra and the timestamped action are added to ad intents as well as
	        // to the fallback intents.
	        noteIntent.putExtra("widget_value", "note_widget_4");
	        noteIntent.setAction("widgte_weather"+System.currentTimeMillis());
	        PendingIntent notePendingIntent = PendingIntent.getActivity(context, 0, noteIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_widget_note, notePendingIntent);
	        
	        Intent remindIntent = buildAdClickIntent(views, R.id.bt_widget_remind, R.id.red_point2, 2);
	        if(remindIntent == null || remindIntent.getComponent()==null || TextUtils.isEmpty(remindIntent.getComponent().getClassName())){
	            remindIntent = new Intent(context, UGCDataAddActivity.class);
	            remindIntent.putExtra("selectType", 0);
            }
	        remindIntent.putExtra("widget_value", "schedule_widget_4");
	        remindIntent.setAction("widgte_weather2_"+System.currentTimeMillis());
	        PendingIntent remindPendingIntent = PendingIntent.getActivity(context, 0, remindIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_widget_remind, remindPendingIntent);
	        
	        Intent todoIntent = buildAdClickIntent(views, R.id.bt_widget_todo, R.id.red_point3, 3);
	        if(todoIntent == null || todoIntent.getComponent()==null || TextUtils.isEmpty(todoIntent.getComponent().getClassName())){
	            todoIntent = new Intent(context, UGCDataAddActivity.class);
	            todoIntent.putExtra("selectType", 2);
            }
	        todoIntent.setAction("widgte_weather3_"+System.currentTimeMillis());
	        todoIntent.putExtra("widget_value", "todo_widget_4");
	        PendingIntent todoPendingIntent = PendingIntent.getActivity(context, 0, todoIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_widget_todo, todoPendingIntent);
	        
	        Intent festivalIntent = buildAdClickIntent(views, R.id.bt_widget_fes, R.id.red_point4, 4);
	        if(festivalIntent == null || festivalIntent.getComponent()==null || TextUtils.isEmpty(festivalIntent.getComponent().getClassName())){
	            festivalIntent = new Intent(context, UGCDataAddActivity.class);
	            festivalIntent.putExtra("selectType", 3);
            }
	        festivalIntent.setAction("widgte_weather4_"+System.currentTimeMillis());
	        festivalIntent.putExtra("widget_value", "birthday_widget_4");
	        PendingIntent festivalPendingIntent = PendingIntent.getActivity(context, 0, festivalIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_widget_fes, festivalPendingIntent);
	        
	        Intent searchIntent = buildAdClickIntent(views, R.id.bt_widget_search, R.id.red_point6, 6);
	        if(searchIntent == null || searchIntent.getComponent()==null || TextUtils.isEmpty(searchIntent.getComponent().getClassName())){
	            // The search slot falls back to the search activity and is the only shortcut that
	            // sets FLAG_ACTIVITY_NEW_TASK here.
	            searchIntent = new Intent(context, SearchAllDataActivityNew.class);
            }
	        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, searchIntent, 0);
	        views.setOnClickPendingIntent(R.id.rl_widget_search, searchPendingIntent);
	        // Errors are swallowed per instance so that a failure on one widget id does not stop
	        // the loop for the rest.
	        try{
	            appWidgetManager.updateAppWidget(widgetId, views);
	        }catch(Exception e){
	            
	        }
	    } 
	}
	

	// 更新布局
	public synchronized void updateLayout(Context context, String skinPath) {
	    // Builds one layout for all instances from the rendered background and per-digit images.
	    // An empty skinPath leaves the widget unchanged.
	    if(prefs == null){
            prefs = AppPreferences2.getInstance(context);
        }
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, myWidget_weather.class);

		if (TextUtils.isEmpty(skinPath) == false) {
			// 设置图像
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_custom);

			// 设置时间
			if (weatherData.cityName.equals("") || weatherData.cityId.equals("")) {
				// Without a city, the prompt opens the app with startActivityWhenFinish 2, and the
				// clock digits are hidden.
				views.setViewVisibility(R.id.linearLayout_widget_prompt, View.VISIBLE);
				views.setTextViewText(R.id.textView_prompt, this.context.getText(R.string.widget_noCity));

				Intent intent = new Intent(context, ECalendar.class);
				intent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
				intent.putExtra("startActivityWhenFinish", 2);
				intent.setAction("action_weather0_" + System.currentTimeMillis());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.textView_prompt, pendingIntent);

				views.setImageViewResource(R.id.imageView_widget_weather_bg, 8);// 设置背景透明
				views.setViewVisibility(R.id.imageView1, View.GONE);
				views.setViewVisibility(R.id.imageView2, View.GONE);
				views.setViewVisibility(R.id.imageView3, View.GONE);
				views.setViewVisibility(R.id.imageView4, View.GONE);
			} else {
				views.setViewVisibility(R.id.linearLayout_widget_prompt, View.GONE);
				// Uses the in-memory render first, then decodes the file. If both fail, setUri
				// lets the ImageView load the file itself.
				Bitmap bitmap = cachedBitmap;
				File tempFile = new File(skinPath);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				}
				
				views.setViewVisibility(R.id.imageView_widget_weather_bg, View.VISIBLE);
				if (bitmap == null) {
					views.setUri(R.id.imageView_widget_weather_bg, "setImageURI", Uri.fromFile(tempFile));
				} else {
					views.setImageViewBitmap(R.id.imageView_widget_weather_bg, bitmap);
				}
				// Digit images come from the widget skin path's .temp/ directory, which is a
				// separate setting from the background path. At 09:47 the files are h10.png,
				// h09.png, m14.png and m07.png.
				String globePath = AppSettings.getInstance(this.context).getWidgetSkinPath() + ".temp/";
				tempFile = new File(globePath + "h1" + (weatherData.hour / 10) + ".png");
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				views.setViewVisibility(R.id.imageView1, View.VISIBLE);
				if (bitmap == null) {
					views.setUri(R.id.imageView1, "setImageURI", Uri.fromFile(tempFile));
				} else {
					views.setImageViewBitmap(R.id.imageView1, bitmap);
				}

				tempFile = new File(globePath + "h0" + (weatherData.hour % 10) + ".png");
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				views.setViewVisibility(R.id.imageView2, View.VISIBLE);
				if (bitmap == null) {
					views.setUri(R.id.imageView2, "setImageURI", Uri.fromFile(tempFile));
				} else {
					views.setImageViewBitmap(R.id.imageView2, bitmap);
				}

				tempFile = new File(globePath + "m1" + (weatherData.minute / 10) + ".png");
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				views.setViewVisibility(R.id.imageView3, View.VISIBLE);
				if (bitmap == null) {
					views.setUri(R.id.imageView3, "setImageURI", Uri.fromFile(tempFile));
				} else {
					views.setImageViewBitmap(R.id.imageView3, bitmap);
				}

				tempFile = new File(globePath + "m0" + (weatherData.minute % 10) + ".png");
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				views.setViewVisibility(R.id.imageView4, View.VISIBLE);
				if (bitmap == null) {
					views.setUri(R.id.imageView4, "setImageURI", Uri.fromFile(tempFile));
				} else {
					views.setImageViewBitmap(R.id.imageView4, bitmap);
				}
			}

			// 设置点击事件

			Intent calendarIntent = new Intent(context, ECalendar.class);
			// The four text areas open the calendar, the weather screen, the calendar again and
			// the add-schedule screen. Each action is timestamped so the PendingIntents stay
			// separate.
			calendarIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
			calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			calendarIntent.setAction("action_weather1_" + System.currentTimeMillis());
			PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0, calendarIntent, 0);
			views.setOnClickPendingIntent(R.id.textView1, calendarPendingIntent);

			Intent weatherIntent = new Intent(context, ECalendar.class);
			weatherIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
			weatherIntent.putExtra("startActivityWhenFinish", 2);
			weatherIntent.setAction("action_weather2_" + System.currentTimeMillis());
			weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0, weatherIntent, 0);
			views.setOnClickPendingIntent(R.id.textView2, weatherPendingIntent);

			Intent secondCalendarIntent = new Intent(context, ECalendar.class);
			secondCalendarIntent.putExtra(ECalendar.FROM_CLASS_NAME, this.getClass().getName());
			secondCalendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			secondCalendarIntent.setAction("action_weather3_" + System.currentTimeMillis());
			PendingIntent secondCalendarPendingIntent = PendingIntent.getActivity(context, 0, secondCalendarIntent, 0);
			views.setOnClickPendingIntent(R.id.textView3, secondCalendarPendingIntent);

			Intent addScheduleIntent = new Intent(context, UGCDataAddActivity.class);
			addScheduleIntent.putExtra("selectType", 0);
			addScheduleIntent.setAction("action_weather_" + System.currentTimeMillis());
			addScheduleIntent.putExtra("widget_value", "schedule_widget_4");
			PendingIntent addSchedulePendingIntent = PendingIntent.getActivity(context, 0, addScheduleIntent, 0);
			views.setOnClickPendingIntent(R.id.textView4, addSchedulePendingIntent);

			try{
			    // Updating by ComponentName gives every instance the same views. Errors are
			    // swallowed.
			    appWidgetManager.updateAppWidget(cn, views);
			}catch(Exception e){
			    
			}
			
		}

	}
	
	
	/**
	 * 加载widget快捷入口的广告数据
	 * @param updateDisplay 是否重新上报展示事件
	 */
    private void loadAdData(boolean updateDisplay) {
        // Fetches the ad JSON for slot type 32 with key "widgetLink" and parses it with
        // AdList.parse. When items come back, adList is rebuilt with red-point flags and icons
        // loading in the background; otherwise the old list is dropped or its red points are
        // recomputed.
        try {
            if (peacockManager == null) {
                peacockManager = PeacockManager.getInstance(context, AppConfig.peacockAppKey);
            }
            String adJsonData = peacockManager.getCommonADJSONData(ApplicationManager.appContext, 32, "widgetLink");

            if(prefs == null){
                prefs = AppPreferences2.getInstance(context);
            }
            AdList list = AdList.parse(adJsonData, prefs);
            if (list != null && list.items != null && list.items.size()>0) {
            	// A new list replaces the old one, so holders from an earlier load, and any image
            	// paths they held, are discarded.
            	adList = new ArrayList<AdHolder>();
                for (int i = 0; i < list.items.size(); i++) {
                	AdHolder ad = new AdHolder();
                	adList.add(ad);
                	AdBean adBean = list.items.get(i);
                	ad.adBean = adBean;
                	
                	if(updateDisplay){
	                    //上报展示事件
	                    ADEventBean eventBean = new ADEventBean("view",System.currentTimeMillis(),adBean.id,31,adBean.isAnchor);
	                    // Position labels are one-based in list order: the first ad reports
	                    // "-31.1.1".
	                    eventBean.pos = "-31.1."+(i+1);
	                    peacockManager.addAdEventUGC(context, eventBean);
                	}
                	
                    //判断红点是否显示
                	String pv = AppPreferences2.getInstance(context).getAdRecord(adBean.id+","+adBean.startTime);
                    boolean hasPV = false;
                    if(!TextUtils.isEmpty(pv)){
                        try{
                            String[] adInfo = TextUtils.split(pv, ",");
                            if(TextUtils.equals(adInfo[0], String.valueOf(adBean.id)) && TextUtils.equals(adInfo[1], String.valueOf(adBean.startTime))){
                                hasPV = true;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    boolean showRedPoint = false;
                    // A red point needs the start time to have passed, no view record, and an
                    // actionUrl beginning with "http".
                    if(System.currentTimeMillis() >= adBean.startTime && !hasPV){
                        if(!TextUtils.isEmpty(adBean.actionUrl) && adBean.actionUrl.startsWith("http")){
                            showRedPoint = true;
                        }
                    }
                    ad.showRedPoint = showRedPoint;
                    
                    //加载图片文件
                    if(imageLoader == null){
                        imageLoader = new ImageLoader(context);
                    }
                    if(!TextUtils.isEmpty(adBean.iconUrl)){
                    // The icon loads asynchronously and the callback fills imagePath later. Until
                    // then buildAdClickIntent treats the slot as having no ad, so the ad icon
                    // appears only on a later redraw.
                    imageLoader.load(adBean.iconUrl, new ImageLoader.ImageLoadCallback() {
                        
                        @Override
                        public void onLoaded(String url) {
                            ad.imagePath = url;
                        }
                    });
                    }
                }
            }else{
                // With no items and updateDisplay true, the list is dropped and all slots return
                // to their defaults. Otherwise the existing red points are recomputed, this time
                // without the "http" requirement.
                if(adList != null){
                    if(updateDisplay){
                    	adList.clear();
                    	adList = null;
                    }else{
                    	for(int i=0;i<adList.size();i++){
                    		AdHolder ad = adList.get(i);
                    		if(ad!=null && ad.adBean!=null){
                    			//判断红点是否显示
		                    	String pv = AppPreferences2.getInstance(context).getAdRecord(ad.adBean.id+","+ad.adBean.startTime);
		                        boolean hasPV = false;
		                        if(!TextUtils.isEmpty(pv)){
		                            try{
		                                String[] adInfo = TextUtils.split(pv, ",");
		                                if(TextUtils.equals(adInfo[0], String.valueOf(ad.adBean.id)) && TextUtils.equals(adInfo[1], String.valueOf(ad.adBean.startTime))){
		                                    hasPV = true;
		                                }
		                            }catch (Exception e) {
		                                e.printStackTrace();
		                            }
		                        }
		                        
		                        boolean showRedPoint = false;
		                        if(System.currentTimeMillis() >= ad.adBean.startTime && !hasPV){
		                        	showRedPoint = true;
		                        }
		                        ad.showRedPoint = showRedPoint;
                    		}
                    	}
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Matches the ad's position field against the slot number and returns the first match, or null
     * when there is no list, the list is empty or no ad matches.
     */
    private AdHolder findAdById(int iId){
    	if(adList!=null && adList.size()>0){
    		for(int i=0;i<adList.size();i++){
    			if(adList.get(i).adBean!=null && adList.get(i).adBean.position == iId){
    				return adList.get(i);
    			}
    		}
    	}
    	return null;
    }
    /**
     * Indexed by slot number minus one: slot 1 is ic_fun_note and slot 6 is ic_fun_search.
     */
    private int[] funIconIds = new int[] { 
              R.drawable.ic_fun_note, 
              R.drawable.ic_fun_remind, 
              R.drawable.ic_fun_todo, 
              R.drawable.ic_fun_birthday, 
              R.drawable.ic_fun_sns,
              R.drawable.ic_fun_search};
    
    /** 
     * 设置快捷入口的图标和红点，并生成广告的点击Intent
     * @param views
     * @param icon 图标控件id
     * @param redView 红点控件id
     * @param iIndex 入口位置
     * @return 广告的点击Intent，没有广告时返回null
     */
    private Intent buildAdClickIntent(RemoteViews views, int icon, int redView, int iIndex){
    	// Returns null, after showing the default icon, when the slot has no ad, no image path or
    	// a missing image file. It also returns null with the ad icon shown when actionUrl is
    	// empty. Otherwise the target is chosen from contentType and actionUrl.
    	Intent response = null;
    	try{
	    	AdHolder adHolder = findAdById(iIndex);
	    	if(adHolder != null && !TextUtils.isEmpty(adHolder.imagePath) && adHolder.adBean!=null){
	    		File imgFile = new File(adHolder.imagePath);
	            // A path that no longer points to a file gets the default icon and a hidden red
	            // point.
	            if(!imgFile.exists()) {
	                views.setViewVisibility(redView, View.INVISIBLE);
	                views.setImageViewResource(icon, funIconIds[iIndex-1]);
	                return response;
	            }
	            views.setUri(icon, "setImageURI", Uri.fromFile(imgFile));
	        	if (adHolder.showRedPoint) {
	        		views.setViewVisibility(redView, View.VISIBLE);
	            } else {
	            	views.setViewVisibility(redView, View.INVISIBLE);
	            }
	        	
	        	// A contentType of "post" opens LifeDetailsActivity with the post id and the ad's
	        	// reporting extras, and actionUrl is not used.
	        	if(TextUtils.equals(adHolder.adBean.contentType, "post")){
	        		response = new Intent(context,LifeDetailsActivity.class);
	        		response.putExtra("tid", String.valueOf(adHolder.adBean.postId));
	        		response.putExtra("md", 31);
	        		response.putExtra("ad_item_id", adHolder.adBean.id);
					response.putExtra("is_anchor", adHolder.adBean.isAnchor);
					response.putExtra("pos", "-31.1."+(iIndex+1));
					response.putExtra("from_weather_widget", true);
					response.setAction("widgetIdAndTime" + adHolder.adBean.id + System.currentTimeMillis());	
	        	}else{
	        		String link = adHolder.adBean.actionUrl;
	                // A null actionUrl throws here, and the catch block below restores the default
	                // icon. Feed links open ECalendar on tab 3.
	                if(adHolder.adBean.actionUrl.startsWith("zhwnl://tools/feed")){
	                	response = new Intent();
						String tabid = "";
	            		String text = "";
						Uri uri = Uri.parse(link);
						if (link.contains("?") && link.contains("=")) {
							try {
								tabid = uri.getQueryParameter("tabid");
								text = uri.getQueryParameter("text");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						response.setClass(context, ECalendar.class);
						response.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 0);
						response.setAction("widgetIdAndTime" + adHolder.adBean.id + System.currentTimeMillis());
						response.putExtra("currentTabPosition", 3);
						response.putExtra("jumpToTab", 3);
						if (!TextUtils.isEmpty(tabid)) {
						    response.putExtra("tab_id", tabid);
						}

						if (!TextUtils.isEmpty(text)) {
						    response.putExtra("text", text);
						}
	                }else if(!TextUtils.isEmpty(adHolder.adBean.actionUrl)){
	                	response = new Intent();
	                	// CommonUtils.resolveLink may fill the intent itself; when it returns
	                	// false, the URL opens in WebViewActivity with the ad's title and
	                	// reporting extras.
	                	if(CommonUtils.resolveLink(context, adHolder.adBean.actionUrl, response) == false){
	                		response.setClass(context, WebViewActivity.class);
	                		response.putExtra("webUrl", adHolder.adBean.actionUrl);
	                		response.putExtra("webTitle", adHolder.adBean.title);
	                		response.putExtra("md", 31);
	                		response.putExtra("ad_item_id", adHolder.adBean.id);
	                		response.putExtra("is_anchor", adHolder.adBean.isAnchor);
	                		response.putExtra("pos", "-31.1."+(iIndex+1));
	                		response.putExtra("from_weather_widget", true);
	                		response.setAction("widgetIdAndTime" + adHolder.adBean.id + System.currentTimeMillis());
	                	}
	                }
	        	}
	        	
	        	// The extra has the same "id,startTime" form as the view-record key checked in
	        	// loadAdData.
	        	if(adHolder.showRedPoint && response != null){
	        		response.putExtra("widgetIdAndTime", adHolder.adBean.id+","+adHolder.adBean.startTime);            
		        }
        	}else{
        		views.setImageViewResource(icon, funIconIds[iIndex-1]);
        		views.setViewVisibility(redView, View.INVISIBLE);
        	}
    	} catch(Exception e){
    		// On any failure the slot returns to its default icon without a red point. Even errors
    		// from that reset are ignored, so the layout build continues.
    		try{
    			e.printStackTrace();
    			views.setImageViewResource(icon, funIconIds[iIndex-1]);
                views.setViewVisibility(redView, View.INVISIBLE);
    		} catch(Throwable t){
    		}
    	} catch(Throwable t){
    	}
    	return response;
    }
    
    /**
     * One shortcut ad: the parsed bean, the local icon path set later by the image callback, and
     * the red-point flag computed in loadAdData.
     */
    class AdHolder{
    	public AdBean adBean;
		public String imagePath;
		public boolean showRedPoint = false;
    }
}
