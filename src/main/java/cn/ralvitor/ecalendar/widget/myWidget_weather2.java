/*
 * Runs a home-screen widget that shows the clock, the Chinese double-hour and lunar date, a line
 * of events for today through the day after tomorrow, and the weather of the chosen city.
 * onReceive dispatches broadcasts, and many of them call refreshData. On a worker thread
 * refreshData fills the static widgetState through updateTimeFields, updateLunarFields (which
 * calls buildTaskText and formatTaskList) and loadWeather, then posts message 5 so
 * updateWidgetViews pushes one RemoteViews to every placed instance. startPeriodicCheck arms an
 * alarm for the next whole minute, which returns as the CHECK2 broadcast and goes through
 * refreshWeather to pick the narrowest refresh needed. Shared state is static because each
 * broadcast may reach a new receiver instance, while context, prefs and handler belong to the
 * instance that received it.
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
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.settings.ChooseAppActivity;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.widget.bean.WidgetData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver for the weather widget; all rendering goes through updateWidgetViews, and the
 * rest of the class only prepares widgetState or reacts to clicks and timers.
 */
public class myWidget_weather2 extends AppWidgetProvider {
    /**
     * Gregorian year of the last updateLunarFields run; formatTaskList subtracts an event's syear
     * from it to get an age for solar-dated events.
     */
    private static int cachedYear = 2012;
    /**
     * Lunar year of the last updateLunarFields run, used instead of cachedYear for events whose
     * isNormal is not 1.
     */
    private static int cachedLunarYear = 2012;

    /**
     * Last "yyyy-MM-dd" text seen; refreshWeather compares it with today to detect a day change
     * and trigger the full refresh.
     */
    private static String cachedDate = "";
    /**
     * Last "HH:mm" text seen; refreshWeather redraws the clock only when this differs from the
     * current minute.
     */
    private static String cachedTime = "";
    /**
     * Wall-clock millis of the last weather load, checked against the three-hour limit in
     * refreshWeather.
     */
    private static long lastWeatherTime = 0;
    /**
     * Values shown by the widget, written by the worker thread in refreshData and read by
     * updateWidgetViews on the handler's thread.
     */
    private static WidgetData widgetState = new WidgetData();

    /**
     * Elapsed-realtime millis of the last CHECK2 refresh that passed the 58-second gate; zero lets
     * the next CHECK2 through at once.
     */
    private static long lastCheckTime = 0;
    /**
     * Set by the screen-off broadcast so CHECK2 alarms are ignored until the screen is on again.
     */
    private static boolean screenOff = false;

    /**
     * Assigned at the start of onReceive; startUpdateService, the worker threads and the handler
     * all read it, so they must run after onReceive.
     */
    private Context context;
    AppPreferences2 prefs;

    /**
     * Twelve earthly-branch names indexed by double-hour, see updateTimeFields.
     */
    String[] shiChenNames = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉",
            "戌", "亥" };
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    String[] weekNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Morning/afternoon label from CommonUtils.getAmPm, shown only when the system clock is in
     * 12-hour mode.
     */
    private String amPm = "";

    /**
     * Stores the context, then branches on the action; DELETED and DISABLED are handled even when
     * no instance remains, and every other action is ignored unless at least one instance of this
     * provider is placed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            // The deleted widget's ID is read from the AppWidgetManager.EXTRA_APPWIDGET_ID extra.
            int widgetId = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString());
            // prefs is created lazily because a receiver instance may handle only one broadcast.
            if (prefs == null) {
                prefs = AppPreferences2.getInstance(context);
            }
            // Drops the skin and alpha string that updateWidgetViews reads for this id; a new id
            // later gets the "00" default written there.
            prefs.removeKey("widget" + widgetId);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            // The last instance is gone: reset the minute gate and screen flag so a new instance
            // starts clean, and stop the CHECK2 alarm.
            lastCheckTime = 0;
            screenOff = false;
            cancelCheckAlarm(context);
        } else if (AppWidgetManager.getInstance(this.context).getAppWidgetIds(
                new ComponentName(this.context, myWidget_weather2.class)).length > 0) {
            // A system update request: refresh everything, then arm the minute alarm.
            if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                refreshData(true, true, true);
                // Stamps today's date on this thread at once, ahead of the worker that stamps it
                // too, so the next refreshWeather compares against today.
                cachedDate = dateFormat.format(new Date());
                // 启动精确检查闹钟
                startPeriodicCheck(context);
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    || action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON")) {
                // The screen is on again (or the phone state changed), so CHECK2 alarms must be
                // processed again before the full refresh and re-arm.
                screenOff = false;
                refreshData(true, true, true);
                cachedDate = dateFormat.format(new Date());
                // 启动精确检查闹钟
                startPeriodicCheck(context);
            } else if (action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_CHANGE_TIME_SET_24HOUR")
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
                    || action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")
                    || action.equals("cn.ralvitor.ecalendar_ACTION_WIDGET_NEED_REFRESH_TASK")) {
                // Date, clock-format, time and data changes need a full redraw but leave the
                // existing alarm in place.
                refreshData(true, true, true);
                cachedDate = dateFormat.format(new Date());
            } else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETWEATHER2_STARDIALOG")) {
                refreshData(true, true, true);
                cachedDate = dateFormat.format(new Date());
                com.d.a.b_2.a(context, "ss_widget", "classic_weather");
            } else if (action.equals("cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_CHANGECITY")) {
                // Moves to the next stored city on a background thread; see changeCity.
                changeCity();
            } else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")
                    || action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED")) {
                // New weather or a new location changes the weather block only, so lunar date and
                // task text are not rebuilt.
                refreshData(true, false, true);
            } else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2")) {
                // A CHECK2 alarm is acted on unless the screen was marked off and CommonUtils
                // still reports it off; if it reports on, the flag is cleared.
                if (!screenOff || CommonUtils.isScreenOn(context)) {
                    screenOff = false;
                    // 控制刷新间隔至少58秒
                    if (SystemClock.elapsedRealtime() - lastCheckTime >= 58000L) {
                        lastCheckTime = SystemClock.elapsedRealtime();
                        refreshWeather();
                        // 重新启动检查闹钟
                        startPeriodicCheck(context);
                    }
                }
            } else if (action.equals("cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_STARTCUSTOMAPP2")) {
                // Click on the clock area: launch whatever package and class the settings hold, as
                // decided by clickOnTimeView.
                clickOnTimeView(context, AppSettings.getInstance(context).getWidgetClickPackage(),
                        AppSettings.getInstance(context).getWidgetClickClass());
            } else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_OFF")) {
                // Screen off: stop the minute alarm and zero the gate so the first CHECK2 after
                // screen-on refreshes immediately.
                lastCheckTime = 0;
                screenOff = true;
                cancelCheckAlarm(context);
            }
        }
    }

    /**
     * Starts MyService, replaces any armed CHECK2 alarm with a new one for the next whole minute,
     * and swallows every exception, so a failure after the cancel leaves no alarm armed.
     */
    public void startPeriodicCheck(Context context) {
        try {
            startUpdateService();
            cancelCheckAlarm(context);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
            // Request code 0 with no flags and the same action match the PendingIntent built in
            // cancelCheckAlarm, so that method can cancel this alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            long firstTime = SystemClock.elapsedRealtime();
            // 对齐到下一个整分钟
            firstTime += (DateUtils.MINUTE_IN_MILLIS - System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS);
            // ELAPSED_REALTIME does not wake the device, so while it sleeps the CHECK2 broadcast
            // waits until it wakes.
            CommonUtils.setAlarm(am, AlarmManager.ELAPSED_REALTIME, firstTime, sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PendingIntent equal to the one in startPeriodicCheck, same action and request code,
     * which is what AlarmManager.cancel matches on.
     */
    public void cancelCheckAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            am.cancel(sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the instance context set in onReceive; a failed start is printed and ignored, so the
     * alarm is still armed afterwards.
     */
    private void startUpdateService() {
        try {
            Intent serviceIntent = new Intent(context, MyService.class);
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the smallest refresh for a CHECK2 tick: a new day rebuilds everything; the same city
     * with weather under three hours old only redraws the clock when the minute text changed;
     * otherwise time and weather reload while the lunar and task text stay.
     */
    public void refreshWeather() {
        String nowTime = dateFormat.format(Long.valueOf(System.currentTimeMillis()));
        // Example: cachedDate "…-05" and now "…-06" means midnight has passed, so lunar date, week
        // name and tasks are rebuilt.
        if (!cachedDate.equals(nowTime)) {
            cachedDate = nowTime;
            refreshData(true, true, true);
        } else {
            if (AppSettings.getInstance(context).getCityKey().equals(widgetState.cityKey)
                    && System.currentTimeMillis() - lastWeatherTime <= 3 * 3600 * 1000) {
                // "09:41" against "09:42" triggers a time-only refresh; a second tick within the
                // same minute does nothing.
                if (!cachedTime.equals(timeFormat.format(Long.valueOf(System.currentTimeMillis())))) {
                    cachedTime = timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                    refreshData(true, false, false);
                }
            } else {
                // Stamps the load time before the worker runs, so the next tick does not start a
                // second weather load.
                lastWeatherTime = System.currentTimeMillis();
                refreshData(true, false, true);
            }
        }
    }

    /**
     * Handles a click on the time area: a null or "default" package opens ChooseAppActivity,
     * "baidu" opens a web page, an empty package or class does nothing, and anything else launches
     * that component as a main launcher activity with launch errors ignored.
     */
    public void clickOnTimeView(Context context, String packageName, String className) {
        if (packageName == null || (packageName != null && packageName.equals("default"))) {
            Intent menuintent = new Intent(context, ChooseAppActivity.class);
            menuintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(menuintent);
        } else if (packageName.equals("baidu")) {
            // The from parameter comes from the baiduTradeId string resource.
            Uri uri = Uri.parse("http://m.baidu.com?from="
                    + context.getString(R.string.baiduTradeId));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } else if (packageName.equals("") || className.equals("")) {
            // 空则啥都不做
        } else {
            // Launching a package that is missing or not exported throws, and the empty catch
            // keeps the receiver from crashing.
            try {
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, className));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills the double-hour name, half of day, hour and minute in widgetState; synchronized on
     * this instance while the worker also holds the class lock.
     */
    public synchronized void updateTimeFields() {
        Date nowtime = new Date(System.currentTimeMillis());
        int hour = nowtime.getHours();
        int minute = nowtime.getMinutes();

        // Each double-hour starts at an odd hour, so (hour + 1) / 2 % 12 maps 23 and 0 to 0 (子), 1
        // and 2 to 1 (丑), and 11 and 12 to 6 (午).
        widgetState.shiChen = shiChenNames[(hour + 1) / 2 % 12] + context.getString(R.string.shijian_shi);
        amPm = CommonUtils.getAmPm(ApplicationManager.sContext, hour);
        // halfOfDay is 1 before noon and 2 from noon in both clock modes; only the stored hour
        // differs.
        if (DateFormat.is24HourFormat(ApplicationManager.sContext)) {
            if (hour < 12)
                widgetState.halfOfDay = 1;
            else
                widgetState.halfOfDay = 2;

            widgetState.hour = hour;
            widgetState.minute = minute;
        } else {
            if (hour < 12) {
                widgetState.halfOfDay = 1;
            } else {
                widgetState.halfOfDay = 2;
            }

            // 12-hour mode keeps 0 to 12 as they are and wraps 13 to 23 with % 12, so 13 becomes 1
            // while 0 stays 0.
            if (hour < 13) {
                widgetState.hour = hour;
            } else {
                widgetState.hour = hour % 12;
            }
            widgetState.minute = minute;
        }
    }

    /**
     * Fills the Gregorian date, week name and lunar month and day, updates the cached years and
     * rebuilds the task text for the current day.
     */
    public synchronized void updateLunarFields() {
        CnNongLiManager cnNongLiManager = new CnNongLiManager();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // From its use here, the array holds the lunar year at index 0, the 1-based lunar month at
        // 1, the 1-based lunar day at 2, and a leap-month marker at 6.
        long[] nongliDate = cnNongLiManager.calGongliToNongli(year, month, day);

        widgetState.year = year;
        widgetState.month = month;
        widgetState.day = day;

        widgetState.weekName = weekNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];

        // Both cached years are set before buildTaskText runs, because formatTaskList reads them
        // to compute event ages.
        cachedYear = year;
        cachedLunarYear = (int) nongliDate[0];
        String lunarMonthNameString = CnNongLiManager.lunarMonth[(int) nongliDate[1] - 1];
        // A marker of 1 prefixes the month name with the run string resource.
        if (nongliDate[6] == 1) {
            lunarMonthNameString = context.getString(R.string.run) + lunarMonthNameString;
        }

        String lunarDayNameString = CnNongLiManager.lunarDate[(int) nongliDate[2] - 1];

        widgetState.lunarMonth = lunarMonthNameString;
        widgetState.lunarDay = lunarDayNameString;

        widgetState.taskText = buildTaskText(year, month, day);
    }

    /**
     * 
     * 获得今天,明天,后天的任务文字拼成段放在widgetState.taskText中显示
     * 
     * @param year
     * @param month
     * @param day
     */
    public String buildTaskText(int year, int month, int day) {
        // Collects up to three day sections; only the first piece of each section carries the day
        // prefix, and pieces end with a space.
        StringBuffer mSbTaskTxt = new StringBuffer();
        CalendarDataManager calendarDayBuilder = new CalendarDataManager();
        CnJieQiManager cnJieQiManager = new CnJieQiManager(year, month);

        // Events for the given day from the app's own data; the two flags are passed as given.
        ArrayList<CalendarEvent> eventList = calendarDayBuilder.getDayEvents(context,
                year, month, day, true, false);

        // 如果同步系统日程开关打开了，同步系统日程
        if (AppPreferences2.getInstance(context).isSyncSystemCalendar()) {
            ArrayList<SystemCalendarEvent> systemCalendarList = MonthDataLoader.getInstance(
                    context)
                    .getSystemEvents(year, month, day);
            if (systemCalendarList != null && systemCalendarList.size() > 0) {
                for (SystemCalendarEvent systemCalendarEvent : systemCalendarList) {
                    CalendarEvent systemEvent = CommonUtils.toCalendarEvent(systemCalendarEvent, context);
                    // System events whose converted flag is 0 or 7 are left out of the list.
                    if (systemEvent.flag != 0 && systemEvent.flag != 7) {
                        eventList.add(systemEvent);
                    }
                }
            }
        }

        // 今天是否有节气
        String todayJieQi = cnJieQiManager.getJieQi(day).trim();
        // 当日的任务文字设置
        if (eventList.isEmpty() && todayJieQi.equals("")) {
            // 设置三伏文字
            String[] todayShuJiuOrShuFu = cnJieQiManager.getShuJiuOrShufu(day);
            if (todayShuJiuOrShuFu != null && todayShuJiuOrShuFu.length > 1
                    && !todayShuJiuOrShuFu[1].equals("")) {
                mSbTaskTxt.append("今天:" + todayShuJiuOrShuFu[1] + " ");
            }
        } else {
            // Example: a solar term "立春" and events "A B" give "今天:立春 A B ", the term taking the
            // prefix and the events following it.
            String todayTaskListString = formatTaskList(eventList).trim();

            if (!todayJieQi.equals("") && todayJieQi.length() > 0) {
                mSbTaskTxt.append("今天:" + todayJieQi + " ");
            }
            if (!todayTaskListString.equals("") && todayTaskListString.length() > 0) {
                if (!todayJieQi.equals("") && todayJieQi.length() > 0) {
                    mSbTaskTxt.append(todayTaskListString + " ");
                } else {
                    mSbTaskTxt.append("今天:" + todayTaskListString + " ");
                }
            }
        }

        // set keeps the current time of day and add rolls past month and year ends, so Dec 31
        // becomes Jan 1 of the next year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        calendar.add(Calendar.DATE, 1);

        // 取到明天的任务
        eventList = calendarDayBuilder.getDayEvents(context, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), true, false);

        // 明天的公历月
        int tomorrowGongliMonth = calendar.get(Calendar.MONTH) + 1;
        // 取到明天的节气
        if (calendar.get(Calendar.MONTH) + 1 != month) {
            cnJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1);
        }
        String tomorrowJieQi = cnJieQiManager.getJieQi(calendar.get(Calendar.DATE)).trim();
        // Unlike today, tomorrow has no shujiu fallback, so a day with neither events nor a solar
        // term adds nothing.
        if (!eventList.isEmpty() || !tomorrowJieQi.equals("")) {
            String tomorrowTaskListString = formatTaskList(eventList).trim();
            if (!tomorrowJieQi.equals("") && tomorrowJieQi.length() > 0) {
                mSbTaskTxt.append("明天:" + tomorrowJieQi + " ");
            }
            if (!tomorrowTaskListString.equals("") && tomorrowTaskListString.length() > 0) {
                if (!tomorrowJieQi.equals("") && tomorrowJieQi.length() > 0) {
                    mSbTaskTxt.append(tomorrowTaskListString + " ");
                } else {
                    mSbTaskTxt.append("明天:" + tomorrowTaskListString + " ");
                }
            }
        }

        // Moves on to the day after tomorrow from the already advanced calendar.
        calendar.add(Calendar.DATE, 1);
        // 取到后天的任务
        eventList = calendarDayBuilder.getDayEvents(context, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), true, false);
        // 当前后天的公历月
        int gongliMonth = calendar.get(Calendar.MONTH) + 1;
        // 取到后天的节气
        if (gongliMonth != tomorrowGongliMonth) {
            cnJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1);
        }

        String hougtianJieQi = cnJieQiManager.getJieQi(calendar.get(Calendar.DATE)).trim();
        if (!eventList.isEmpty() || !hougtianJieQi.equals("")) {
            String hougtianListStringBuilder = formatTaskList(eventList).trim();

            if (!hougtianJieQi.equals("") && hougtianJieQi.length() > 0) {
                // This section's prefix comes from the thedayaftertomorrow string resource instead
                // of a fixed literal.
                mSbTaskTxt.append(context.getString(R.string.thedayaftertomorrow) + ":"
                        + hougtianJieQi + " ");
            }
            if (!hougtianListStringBuilder.equals("") && hougtianListStringBuilder.length() > 0) {
                if (!hougtianJieQi.equals("") && hougtianJieQi.length() > 0) {
                    mSbTaskTxt.append(hougtianListStringBuilder + " ");
                } else {
                    mSbTaskTxt.append(context.getString(R.string.thedayaftertomorrow) + ":"
                            + hougtianListStringBuilder + " ");
                }
            }
        }
        // When none of the three days added anything, the no_notice_no_task text is shown so the
        // view is never empty.
        if (mSbTaskTxt.length() == 0) {
            mSbTaskTxt.append(context.getString(R.string.no_notice_no_task));
        }
        return mSbTaskTxt.toString();
    }

    /**
     * 格式化任务列表
     * 
     * @param eventList
     * @return
     */
    public String formatTaskList(ArrayList<CalendarEvent> eventList) {
        // Walks the list from last to first, so the text shows events in reverse list order.
        StringBuffer sBuffer = new StringBuffer();
        for (int i = eventList.size() - 1; i >= 0; i--) {
            CalendarEvent tmpEvent = eventList.get(i);
            // Line types 1003, 1004 and 1005 share one branch; 1003 and 1004 may append an age,
            // 1005 appends only the title.
            if (tmpEvent.lineType == 1003
                    || tmpEvent.lineType == 1004
                    || tmpEvent.lineType == 1005) {
                if (tmpEvent.lineType == 1003) {
                    // isNormal 1 measures the age from cachedYear, any other value from
                    // cachedLunarYear.
                    int calType = cachedYear;
                    if (tmpEvent.isNormal == 1)
                        calType = cachedYear;
                    else
                        calType = cachedLunarYear;

                    sBuffer.append(tmpEvent.title);
                    // With syear 30 years before the chosen year, getAgeText receives 30; without
                    // a start year a single space is appended instead.
                    if (tmpEvent.syear > 0) {
                        sBuffer.append(CommonUtils.getAgeText(calType - tmpEvent.syear,
                                tmpEvent.lineType));
                    } else {
                        sBuffer.append(" ");
                    }

                } else if (tmpEvent.lineType == 1004) {
                    int calType = cachedYear;
                    if (tmpEvent.isNormal == 1)
                        calType = cachedYear;
                    else
                        calType = cachedLunarYear;

                    // An empty title is replaced by the catid_name5 string, changing the event
                    // object itself for later readers.
                    if (tmpEvent.title.length() < 1)
                        tmpEvent.title = context.getString(R.string.catid_name5);
                    // Unlike 1003, a 1004 event without a start year appends no trailing space.
                    if (tmpEvent.syear > 0) {
                        sBuffer.append(tmpEvent.title
                                + CommonUtils.getAgeText(
                                calType - tmpEvent.syear,
                                        tmpEvent.lineType));
                    } else {
                        sBuffer.append(tmpEvent.title);
                    }

                } else {
                    sBuffer.append(tmpEvent.title + " ");
                }
            } else {
                // For line type 1000 the all-day flag is read from the otherData JSON; invalid
                // JSON is printed and treated as a timed event.
                if (tmpEvent.lineType == 1000) {
                    boolean isAllDay = false;
                    try {
                        JSONObject remindJson = new JSONObject(tmpEvent.otherData);
                        if (remindJson.has("isAllDayTask")) {
                            isAllDay = remindJson.getBoolean("isAllDayTask");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isAllDay) {
                        // 全天
                        sBuffer.append(tmpEvent.title + " ");
                    } else {
                        // A timed event is written as its start hour and minute joined by ":",
                        // then "-" and the title.
                        sBuffer.append(CommonUtils.formatTwoDigits(tmpEvent.shour)
                                + ":" + CommonUtils.formatTwoDigits(tmpEvent.sminute) + "-" + tmpEvent.title + " ");
                    }
                } else if (tmpEvent.subCatId == 8001) {
                    // The cast requires events with subCatId 8001 to be CalendarEventBean
                    // instances, otherwise a ClassCastException is thrown.
                    CalendarEventBean calendarEventBean = (CalendarEventBean) tmpEvent;
                    if (calendarEventBean.recordData != null
                            && calendarEventBean.recordData.is_allday == 1) {
                        // 当日有全天日程
                        sBuffer.append((TextUtils.isEmpty(tmpEvent.title) ? tmpEvent.note : tmpEvent.title) + " ");
                    } else {
                        sBuffer.append(CommonUtils.formatTwoDigits(tmpEvent.shour)
                                + ":" + CommonUtils.formatTwoDigits(tmpEvent.sminute) + "-" + (TextUtils.isEmpty(
                                tmpEvent.title) ? tmpEvent.note : tmpEvent.title) + " ");
                    }
                } else if (tmpEvent.subCatId != 8002) {
                    sBuffer.append(tmpEvent.title + " ");
                }
            }
        }

        return sBuffer.toString();
    }

    /**
     * Stores the city, fetches weather for it, and copies today's forecast and current conditions
     * into widgetState; weather fields keep their earlier values when no usable forecast arrives.
     */
    public synchronized void loadWeather(String city, String citykey) {
        widgetState.cityName = city;
        widgetState.cityKey = citykey;
        WeatherData weatherData = null;
        // Without both a name and a key no fetch happens, and an empty WeatherData is used below.
        if (!widgetState.cityName.equals("") && !widgetState.cityKey.equals("")) {
            try {
                weatherData = WeatherLoader.getWeather(context, city, citykey);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // When the fetch throws, the cached copy for the key is tried, and a second
                    // failure leaves weatherData null.
                    weatherData = WeatherLoader.getCachedWeather(context, citykey);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        if (weatherData == null) {
            weatherData = new WeatherData();
        }
        if (weatherData.forecasts.size() > 0) {
            // getTodayIndex selects today's entry; an index at or past the list size skips the
            // whole update.
            int index = weatherData.getTodayIndex();
            if (index < weatherData.forecasts.size()) {
                DailyWeather2 dailyWeather = weatherData.forecasts.get(index);
                boolean day = CommonUtils.isDaytime(dailyWeather);
                widgetState.dayWeatherCode = dailyWeather.dayType;
                widgetState.nightWeatherCode = dailyWeather.nightType;

                // For the first two forecast entries the wind comes from the current observation
                // in weatherData; later entries use that day's day or night wind depending on
                // isDaytime.
                if (day) {
                    if (index < 2)
                        widgetState.wind = weatherData.windDirection + weatherData.windPower;
                    else
                        widgetState.wind = dailyWeather.dayWindDirection + dailyWeather.dayWindPower;
                } else {
                    if (index < 2)
                        widgetState.wind = weatherData.windDirection + weatherData.windPower;
                    else
                        widgetState.wind = dailyWeather.nightWindDirection + dailyWeather.nightWindPower;
                }

                widgetState.publishTime = weatherData.updateTime;
                widgetState.extraInfo = weatherData.desc;
                if (weatherData.airQuality != null)
                    widgetState.aqi = weatherData.airQuality.aqi;
                else
                    widgetState.aqi = "";
                // Both Celsius suffixes are removed so the view can add its own "°", so "26℃"
                // becomes "26".
                widgetState.highTemp = dailyWeather.high.replace("°C", "").replace("℃", "");
                widgetState.lowTemp = dailyWeather.low.replace("°C", "").replace("℃", "");
                widgetState.currentTemp = weatherData.temp;
                // Shows the third index entry's value when at least three exist, otherwise an
                // empty string.
                widgetState.indexInfo = weatherData.indexes.size() > 2 ? weatherData.indexes.get(2).value : "";

                // "65%" becomes "65".
                widgetState.humidity = weatherData.humidity.replace("%", "");

                if (weatherData.airQuality != null)
                    widgetState.aqiDesc = weatherData.airQuality.quality;
                else
                    widgetState.aqiDesc = "";
                int weatherIndex = 0;
                // A current description is preferred and chooses the icon from the observed type;
                // otherwise the forecast's day or night description and code are used.
                if (!TextUtils.isEmpty(weatherData.weatherDesc)) {
                    widgetState.weatherDesc = weatherData.weatherDesc;
                    weatherIndex = WeatherIconUtil.getIconIndex(weatherData.weatherType, weatherData.weatherDesc, day);
                } else {
                    if (day)
                        widgetState.weatherDesc = dailyWeather.dayWeather;
                    else
                        widgetState.weatherDesc = dailyWeather.nightWeather;

                    weatherIndex = WeatherIconUtil.getIconIndex(
                            day ? widgetState.dayWeatherCode : widgetState.nightWeatherCode,
                            widgetState.weatherDesc, day);
                }
                // The icon index from WeatherIconUtil selects the drawable resource set in
                // updateWidgetViews.
                widgetState.weatherIcon = WeatherIconUtil.weatherIcons[weatherIndex];
            }
        }

        // Push ids are updated on every call, including when no forecast arrived.
        AppSettings.getInstance(context).updatePushIds(weatherData.pushIds);
    }

    /**
     * The synchronized lock is held only while the worker thread starts, not while it runs. The
     * worker holds the class-wide lock while it updates the shared fields, so workers of separate
     * receivers do not overlap; it locks this instance again through the synchronized update
     * methods, then posts what=5 so the RemoteViews are rebuilt on the handler's thread.
     */
    public synchronized void refreshData(final boolean updateTime, final boolean updateDate, final boolean updateWeather) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (myWidget_weather2.class) {
                CommonUtils.log("update................" + updateTime + "  " + updateDate + "  " + updateWeather);
                // A zero hour or day also forces the update, so the first refresh of a fresh
                // widgetState fills time and date even when the caller asked only for weather.
                if (updateTime || widgetState.hour == 0) {
                    cachedTime = timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                    updateTimeFields();
                }
                if (updateDate || widgetState.day == 0) {
                    cachedDate = dateFormat.format(Long
                            .valueOf(System.currentTimeMillis()));
                    updateLunarFields();
                }
                // A null or empty description means weather was never loaded, so it is fetched
                // whatever the caller asked for.
                if (updateWeather || widgetState.weatherDesc == null
                        || (widgetState.weatherDesc != null && widgetState.weatherDesc.equals(""))) {
                    // Stamped before the load so refreshWeather measures the three hours from the
                    // start of this attempt.
                    lastWeatherTime = System.currentTimeMillis();
                    loadWeather(AppSettings.getInstance(context).getCityName(), AppSettings
                            .getInstance(context).getCityKey());
                }
                }
                // Posted after the lock is released, so updateWidgetViews on the handler's thread
                // reads widgetState once this worker has finished writing it.
                Message msg = new Message();
                msg.what = 5;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * On a worker thread, rotates the selected city to the next row of the stored weather cities
     * and reports the outcome to the handler: 6 when there is no city key or no rows, 4 when only
     * one row exists, otherwise 3 to broadcast the change.
     */
    public void changeCity() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String city = AppSettings.getInstance(context).getCityKey();
                if (city.equals("")) {
                    handler.sendEmptyMessage(6);
                } else {
                    Cursor c = DBManager.getInstance(context).queryAllWeather();
                    // moveToFirst is false for an empty cursor, which is reported with message 6.
                    if (c != null && c.moveToFirst()) {
                        if (c.getCount() > 1) {
                            do {
                                // Column 1 is compared with the current city key; only the row
                                // that matches moves the selection.
                                if (c.getString(1).equals(city)) {
                                    // The row after the match becomes the new city, and from the
                                    // last row the loop wraps to the first, so with rows A, B, C
                                    // the sequence is A to B, B to C, C to A.
                                    if (c.moveToNext()) {
                                        AppSettings.getInstance(context).setCity(c.getString(2), c.getString(1));
                                        AppPreferences2.getInstance(context).setChooseCityId(c.getInt(0));
                                    } else if (c.moveToFirst()) {
                                        AppSettings.getInstance(context).setCity(c.getString(2), c.getString(1));
                                        AppPreferences2.getInstance(context).setChooseCityId(c.getInt(0));
                                    }
                                    // Pushed ids belong to the old city, so they are cleared.
                                    AppSettings.getInstance(context).updatePushIds("");
                                    break;
                                }
                            } while (c.moveToNext());
                            // Sent even when no row matched, which then only repeats the update
                            // broadcast.
                            handler.sendEmptyMessage(3);
                        } else {
                            // With a single row there is nothing to rotate to, so message 4 opens
                            // the app.
                            c.close();
                            handler.sendEmptyMessage(4);
                        }
                    } else {
                        handler.sendEmptyMessage(6);
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Created with the instance and bound to the looper of the thread that builds the receiver, so
     * its messages run on that thread; what selects the action.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.showToast(context, context.getString(R.string.getweathering));
                    break;
                case 2:
                    CommonUtils.showToast(context,
                            context.getString(R.string.getweathererror));
                    break;
                case 3: {
                    // Broadcasts the weather update, which onReceive handles with a time and
                    // weather refresh, and tells CalendarFragment to reload its data.
                    context.sendBroadcast(new Intent(
                            "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE"));
                    CalendarFragment.needsDataRefresh = true;
                    break;
                }
                case 4: {
                    // Opens the app with startActivityWhenFinish 3 and a unique action, so each
                    // start is a distinct intent.
                    Intent menuintent = new Intent(context, ECalendar.class);
                    menuintent.putExtra(ECalendar.FROM_CLASS_NAME,
                            myWidget_weather2.class.getName());
                    menuintent.putExtra("startActivityWhenFinish", 3);
                    menuintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    menuintent.setAction("action_weather2_" + System.currentTimeMillis());
                    context.startActivity(menuintent);
                    break;
                }
                case 5: {
                    // Redraws every instance from widgetState once refreshData's worker has
                    // finished.
                    updateWidgetViews(context);
                    break;
                }
                case 6: {
                    Intent menuintent = new Intent(context, ECalendar.class);
                    menuintent.putExtra(ECalendar.FROM_CLASS_NAME,
                            myWidget_weather2.class.getName());
                    // Same as case 4 but with startActivityWhenFinish 2, used when no city is set
                    // or none is stored.
                    menuintent.putExtra("startActivityWhenFinish", 2);
                    menuintent.setAction("action_weather2_" + System.currentTimeMillis());
                    menuintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(menuintent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 更新小部件的各种控件,遍历widget
     * 
     * @param context
     */
    public synchronized void updateWidgetViews(Context context) {
        // One RemoteViews is reused for all instances, so each loop pass overwrites the views set
        // by the pass before.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather2);

        if (prefs == null) {
            prefs = AppPreferences2.getInstance(context);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                context, myWidget_weather2.class));
        int len = appWidgetIds.length;
        for (int index = 0; index < len; index++) {
            // The stored value holds a skin digit then an alpha from 0 to 255; for example "0128"
            // is skin 0 with alpha 128.
            String widgetValue = prefs.getStringValue("widget"
                    + appWidgetIds[index]);
            if (!TextUtils.isEmpty(widgetValue)) {
                String skinType = widgetValue.substring(0, 1);
                String alaphaStr = "";
                int alaphaPercent = 0;
                if (widgetValue.length() > 1) {
                    alaphaStr = widgetValue.substring(1, widgetValue.length());
                }
                try {
                    // The alpha becomes a percentage with integer division: 128 gives 12800 / 255
                    // = 50, which selects widget_w_5; 255 gives 100 and the last drawable; a
                    // missing or unparsable alpha stays 0.
                    alaphaPercent = (Integer.valueOf(alaphaStr) * 100) / 255;
                } catch (Exception e) {
                }

                // Skin 0 uses the widget_w drawables and skin 1 the widget_b drawables, each
                // stepping every ten percent from 15 up, with 0 using widget_0.
                if (skinType.equals("0")) {
                    if (alaphaPercent == 0) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_0);
                    } else if ((alaphaPercent > 0 && alaphaPercent < 15)) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_1);
                    } else if (14 < alaphaPercent && alaphaPercent < 25) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_2);
                    } else if (24 < alaphaPercent && alaphaPercent < 35) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_3);
                    } else if (34 < alaphaPercent && alaphaPercent < 45) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_4);
                    } else if (44 < alaphaPercent && alaphaPercent < 55) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_5);
                    } else if (54 < alaphaPercent && alaphaPercent < 65) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_6);
                    } else if (64 < alaphaPercent && alaphaPercent < 75) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_7);
                    } else if (74 < alaphaPercent && alaphaPercent < 85) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_8);
                    } else if (84 < alaphaPercent && alaphaPercent < 95) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_9);
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_w_10);
                    }
                } else if (skinType.equals("1")) {
                    if (alaphaPercent == 0) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_0);
                    } else if ((alaphaPercent > 0 && alaphaPercent < 15)) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_1);
                    } else if (14 < alaphaPercent && alaphaPercent < 25) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_2);
                    } else if (24 < alaphaPercent && alaphaPercent < 35) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_3);
                    } else if (34 < alaphaPercent && alaphaPercent < 45) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_4);
                    } else if (44 < alaphaPercent && alaphaPercent < 55) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_5);
                    } else if (54 < alaphaPercent && alaphaPercent < 65) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_6);
                    } else if (64 < alaphaPercent && alaphaPercent < 75) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_7);
                    } else if (74 < alaphaPercent && alaphaPercent < 85) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_8);
                    } else if (84 < alaphaPercent && alaphaPercent < 95) {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_9);
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg,
                                R.drawable.widget_b_10);
                    }
                }
            } else {
                // An instance with no stored value gets the plain background and the "00" default,
                // skin 0 with alpha 0.
                views.setImageViewResource(R.id.imageView_widget_weather_bg,
                        R.drawable.widget_0);
                prefs.putStringValue("widget" + appWidgetIds[index],
                        "00");
            }
            String lunarDate = widgetState.lunarMonth
                    + widgetState.lunarDay;
            views.setTextViewText(R.id.tv_nl_date, lunarDate);
            // 任务
            views.setTextViewText(R.id.tv_task, widgetState.taskText);
            //设置日期
            try {
                // On SDK 17 and above the date, clock, am/pm and week views are not set here and
                // keep what the layout gives them.
                if (AppConfig.sdkVersion < 17) {
                    views.setTextViewText(R.id.tv_date, widgetState.month + "月" + widgetState.day + "日");
                    //设置星期和时间
                    views.setTextViewText(R.id.tv_now_time, CommonUtils.formatTwoDigits(widgetState.hour) + ":" + CommonUtils
                            .formatTwoDigits(widgetState.minute));
                    // The am/pm label is blanked in 24-hour mode.
                    views.setTextViewText(R.id.tv_amorpm, DateFormat.is24HourFormat(ApplicationManager.sContext) ? "" : amPm);
                    views.setTextViewText(R.id.tv_week, widgetState.weekName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            views.setTextViewText(R.id.tv_shichen, widgetState.shiChen);

            // The level names are indexed by getAqiLevel.
            String[] tempLevelArray = this.context.getResources().getStringArray(
                    R.array.time_line_weather_enviroment_level);
            if (!widgetState.cityName.equals("") && !widgetState.cityKey.equals("")) {
                views.setTextViewText(R.id.tv_city, widgetState.cityName);

                // The img_local marker shows when queryCity returns a row for this key with the
                // argument "1".
                Cursor cityCursor = DBManager.getInstance(context).queryCity(widgetState.cityKey, "1");
                if (cityCursor != null && cityCursor.moveToNext()) {
                    views.setViewVisibility(R.id.img_local, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.img_local, View.GONE);
                }
                if(cityCursor != null){
                    cityCursor.close();
                }

                views.setViewVisibility(R.id.tv_wendu, View.VISIBLE);
                views.setViewVisibility(R.id.tv_aqi, View.VISIBLE);
                views.setViewVisibility(R.id.tv_tianqi, View.VISIBLE);
                views.setViewVisibility(R.id.tv_fengli, View.VISIBLE);

                try {
                    // An empty or non-numeric aqi makes parseInt throw, and the catch blanks the
                    // view; "75" gives level 1 and the text name[1] + "[75]".
                    views.setTextViewText(R.id.tv_aqi, tempLevelArray[getAqiLevel(Integer.parseInt(widgetState.aqi))] + "[" + widgetState.aqi + "]");
                }catch (Exception e){
                    e.printStackTrace();
                    views.setTextViewText(R.id.tv_aqi, "");
                }
                // Current temperature with a degree sign, then the description.
                views.setTextViewText(R.id.tv_tianqi, widgetState.currentTemp + "° " + widgetState.weatherDesc);
                views.setTextViewText(R.id.tv_fengli, widgetState.wind);
                views.setTextViewText(R.id.tv_wendu, widgetState.lowTemp + "/" + widgetState.highTemp + "°");
                views.setImageViewResource(R.id.iv_weather, widgetState.weatherIcon);
            } else {
                // Without a city the weather views are hidden and the city label asks the user to
                // add a city.
                views.setTextViewText(R.id.tv_city, "添加城市");
                views.setViewVisibility(R.id.img_local, View.GONE);
                views.setViewVisibility(R.id.tv_wendu, View.INVISIBLE);
                views.setViewVisibility(R.id.tv_aqi, View.INVISIBLE);
                views.setViewVisibility(R.id.tv_tianqi, View.INVISIBLE);
                views.setViewVisibility(R.id.tv_fengli, View.INVISIBLE);
            }

            Intent menuintentDate = new Intent(context, ECalendar.class);
            menuintentDate.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            // The timestamp makes each action unique, so PendingIntents with request code 0 do not
            // match older ones and their extras are not reused.
            menuintentDate.setAction("widgte_weather" + System.currentTimeMillis());
            menuintentDate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent menuintentDatePending = PendingIntent
                    .getActivity(context, 0, menuintentDate, 0);
            views.setOnClickPendingIntent(R.id.ll_date, menuintentDatePending);

            Intent menuintentWeather = new Intent(context, ECalendar.class);
            menuintentWeather.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            menuintentWeather.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 2);
            menuintentWeather.setAction("action_weather2_" + System.currentTimeMillis());
            menuintentWeather.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent menuintentWeatherPending = PendingIntent
                    .getActivity(context, 0, menuintentWeather, 0);
            views.setOnClickPendingIntent(R.id.rl_weather, menuintentWeatherPending);

            // The tap goes to KeepWidgetLiveActivity with the change-city action string in
            // actionType, the same string onReceive handles with changeCity.
            Intent intentChangeCity = new Intent(context,
                    KeepWidgetLiveActivity.class);
            intentChangeCity.putExtra("actionType", "cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_CHANGECITY");
            intentChangeCity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentChangeCity.setAction("myWidget_weather1" + System.currentTimeMillis());
            PendingIntent intentChangeCityPending = PendingIntent
                    .getActivity(context, 0, intentChangeCity, 0);
            views.setOnClickPendingIntent(R.id.textView_click_3, intentChangeCityPending);

            Intent intentCity = new Intent(context, ECalendar.class);
            intentCity.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            intentCity.putExtra("currentTabPosition", 1);
            intentCity.setAction("widgte_weather_" + System.currentTimeMillis());
            // Opens the app with START_ACTIVITY_EXTRA 100 and currentTabPosition 1.
            intentCity.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 100);
            PendingIntent intentCityPending = PendingIntent
                    .getActivity(context, 0, intentCity, 0);
            views.setOnClickPendingIntent(R.id.textView_click_4, intentCityPending);

            // 启动自定义应用
            Intent phoneCallIntent = new Intent(context,
                    KeepWidgetLiveActivity.class);
            // Carries the action string that onReceive handles through clickOnTimeView.
            phoneCallIntent.putExtra("actionType", "cn.ralvitor.ecalendar_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_STARTCUSTOMAPP2");
            phoneCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            phoneCallIntent.setAction("myWidget_weather2" + System.currentTimeMillis());
            PendingIntent phoneCallIntentPending = PendingIntent
                    .getActivity(context, 0, phoneCallIntent, 0);
            views.setOnClickPendingIntent(R.id.textView_click_5, phoneCallIntentPending);

            try {
                // A failed update for one instance is ignored so the loop continues with the rest.
                appWidgetManager.updateAppWidget(appWidgetIds[index], views);
            } catch (Exception e) {
            }
        }
    }

    /**
     *
     * @param aqi
     * @return 返回的索引值对应aqi-level中的质量，优良还是非常糟糕
     */
    private int getAqiLevel(int aqi) {
        // Maps an AQI value to an index into the level names: up to 50 gives 0, 51 to 100 gives 1,
        // 101 to 150 gives 2, 151 to 200 gives 3, 201 to 300 gives 4 and 301 to 500 gives 5;
        // values above 500 match no branch and return 0.
        int level = 0;
        if (aqi > 50) {
            if (aqi <= 100) {
                level = 1;
            } else if (aqi <= 150) {
                level = 2;
            } else if (aqi <= 200) {
                level = 3;
            } else if (aqi <= 300) {
                level = 4;
            } else if (aqi <= 500) {
                level = 5;
            }
        }
        return level;
    }
}
