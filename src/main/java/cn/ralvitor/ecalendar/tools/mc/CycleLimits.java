package cn.ralvitor.ecalendar.tools.mc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Menstrual-cycle prediction. The period settings (AppSettings.getPeriodConfig) are a JSON object
 * {"cycle": cycle length - MIN_CYCLE, "period": period length - MIN_PERIOD, "lastDate": start of the
 * last period in ms}. From the last start, periods repeat every cycle length; ovulation is 14 days
 * before the next start, and the fertile window runs from 5 days before to 4 days after it.
 */
public class CycleLimits {

    public static final int MIN_CYCLE = 15;
    public static final int MAX_CYCLE = 60;
    public static final int DEFAULT_CYCLE = 28;
    public static final int MIN_PERIOD = 2;
    public static final int MAX_PERIOD = 15;
    public static final int DEFAULT_PERIOD = 5;
    /** Id of the period tip notification. */
    public static final int NOTIFICATION_ID = 0x6d63;

    /** CalendarDay.cycleType values, as MonthGridView draws them. */
    public static final int TYPE_SAFE = 1;
    public static final int TYPE_PERIOD = 2;
    public static final int TYPE_FERTILE = 3;

    private static final String ACTION_PERIOD = "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Period";
    private static final String ACTION_PERIOD_CHECK = "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_PeriodCheck";
    private static final int REQUEST_PERIOD = -30100;
    private static final int REQUEST_PERIOD_CHECK = -30101;
    private static final int REMIND_HOUR = 9;

    /** {cycle length, period length, day number of the last start} or null when nothing is set. */
    private static int[] readConfig(Context context) {
        String config = AppSettings.getInstance(context).getPeriodConfig();
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(config);
            long lastDate = json.optLong("lastDate", 0);
            if (lastDate <= 0) {
                return null;
            }
            int cycle = clamp(json.optInt("cycle", DEFAULT_CYCLE - MIN_CYCLE) + MIN_CYCLE, MIN_CYCLE, MAX_CYCLE);
            int period = clamp(json.optInt("period", DEFAULT_PERIOD - MIN_PERIOD) + MIN_PERIOD, MIN_PERIOD, MAX_PERIOD);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastDate);
            return new int[]{cycle, Math.min(period, cycle), dayNumber(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))};
        } catch (Exception e) {
            return null;
        }
    }

    /** The cycle phase of a day: 0 before the last recorded start, else TYPE_PERIOD / TYPE_FERTILE / TYPE_SAFE. */
    static int cycleTypeOf(int[] config, int dayNum) {
        int offset = dayNum - config[2];
        if (offset < 0) {
            return 0;
        }
        offset %= config[0];
        if (offset < config[1]) {
            return TYPE_PERIOD;
        }
        int ovulation = config[0] - 14;
        if (offset >= ovulation - 5 && offset <= ovulation + 4) {
            return TYPE_FERTILE;
        }
        return TYPE_SAFE;
    }

    /** Sets cycleType on the days of a month view (0 everywhere when no period is recorded). */
    public static void fillMonthDays(Context context, int year, int month, ArrayList<CalendarDay> days) {
        if (days == null) {
            return;
        }
        int[] config = readConfig(context);
        for (CalendarDay day : days) {
            day.cycleType = config == null ? 0 : cycleTypeOf(config, dayNumber(day.year, day.month, day.day));
        }
    }

    /**
     * Schedules the period tip for 09:00 on the day before the next predicted start (when the advance
     * reminder is on), and a re-check on that start day which schedules the following one.
     */
    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent tip = pendingIntent(context, ACTION_PERIOD, REQUEST_PERIOD);
        PendingIntent check = pendingIntent(context, ACTION_PERIOD_CHECK, REQUEST_PERIOD_CHECK);
        alarmManager.cancel(tip);
        alarmManager.cancel(check);
        int[] config = readConfig(context);
        if (config == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int today = dayNumber(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int nextStart = config[2];
        if (nextStart <= today) {
            nextStart += ((today - config[2]) / config[0] + 1) * config[0];
        }
        long tipTime = timeOf(nextStart - 1, REMIND_HOUR);
        if (tipTime <= now.getTimeInMillis()) {
            tipTime = -1;
        }
        if (tipTime > 0 && AppPreferences2.getInstance(context).isMcAlarmAdvance()) {
            CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, tipTime, tip);
        }
        CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, timeOf(nextStart, REMIND_HOUR + 1), check);
    }

    private static PendingIntent pendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long timeOf(int dayNum, int hour) {
        int[] ymd = fromDayNumber(dayNum);
        Calendar c = Calendar.getInstance();
        c.set(ymd[0], ymd[1] - 1, ymd[2], hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Days since 1970-01-01. */
    static int dayNumber(int year, int month, int day) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return (int) Math.floorDiv(c.getTimeInMillis(), DateUtils.DAY_IN_MILLIS);
    }

    private static int[] fromDayNumber(int dayNum) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.setTimeInMillis(dayNum * DateUtils.DAY_IN_MILLIS);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }
}
