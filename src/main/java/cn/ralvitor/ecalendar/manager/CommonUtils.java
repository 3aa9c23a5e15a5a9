/*
 * Gathers the app's static helpers in one class that holds only static members: calendar
 * arithmetic and Chinese date text, string parsing and request signing, sizes and colours,
 * pressed-state backgrounds, network and device checks, link routing, alarms, files and start-up
 * work. Many public methods are thin aliases that forward to one worker, such as getAppSign,
 * formatYearCount, applyShape, applyTitleColor, openLink or weatherIntent, so a change of
 * behaviour belongs in the worker and reaches every alias at once. Date helpers pass {year, month,
 * day} arrays with 1-based months and use CnNongLiManager to convert between Gregorian and lunar
 * dates. Background and title helpers read AppConfig's theme colours at the moment they are
 * called. The mutable shared state is the three public flags and a main-thread Handler created on
 * first use.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.ralvitor.ecalendar.DealIntentActivity;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.DateBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.DataBackup;
import cn.ralvitor.ecalendar.common.FestivalLoader;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.common.libs.LoadingProgressDialog;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.tools.weather.WeatherMainActivity;

/**
 * Shared helpers of the app: dates and calendar text, strings and request signing, dimensions,
 * backgrounds and title-bar theming, network and device facts, in-app navigation and the
 * in-app link router, alarms, files, and the start-up work.
 */
public class CommonUtils {

    /**
     * Tag used by log(String), logInfo and logError; the three-argument log takes the caller's tag
     * instead.
     */
    private static final String TAG = "ECalendar";

    /** Debug builds log and serve the "test://" asset stand-ins of HttpRequests. */
    public static boolean isDebug = false;
    /** Points every base URL of ApiUrls at the test hosts. */
    public static boolean isTestServer = false;
    /** Points the fortune API at its test host. */
    public static boolean isTestMode = false;

    /** First and last year the calendar pages and date pickers accept. */
    public static final int MIN_YEAR = 1901;
    public static final int MAX_YEAR = 2099;
    /**
     * Lower-case aliases of the same bounds for callers that use these names; isYearValid checks
     * against the upper-case constants, so both pairs must stay equal.
     */
    public static final int minYear = MIN_YEAR;
    public static final int maxYear = MAX_YEAR;

    /** Links with this prefix are opened inside the app. */
    public static final String schemePrefix = "zhwnl://";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday sits at 0; formatWeekDays reaches it
     * with (i + 1) % 7 to read Monday-first bit strings.
     */
    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * English weekday abbreviations in the same Sunday-first order as WEEK_NAMES, picked by
     * getWeekName's style 2.
     */
    private static final String[] WEEK_NAMES_EN = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /**
     * Lunar month names indexed by month minus one; the leap marker is never part of these names
     * and is prefixed separately by callers.
     */
    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月",
            "九月", "十月", "冬月", "腊月"};
    /**
     * Thirty lunar day names indexed by day minus one; lunarDayName returns an empty string for
     * any day outside 1 to 30.
     */
    private static final String[] LUNAR_DAYS = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九",
            "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十", "廿一", "廿二", "廿三",
            "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    /**
     * Zodiac animals starting with the rat; the index is (lunarYear - 4) mod 12, so a lunar year
     * of 40 gives 36 % 12 = 0, the rat, and 41 gives 1, the ox.
     */
    private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    /**
     * Digit characters used by numberToText for units and tens.
     */
    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /** First day of the star sign that starts in each month, January to December. */
    private static final int[] ASTRO_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * Created on the first post from a background thread and reused for every later post; it stays
     * null while every call comes from the main thread.
     */
    private static Handler mainHandler;

    // ------------------------------------------------------------------ logging

    public static void log(String msg) {
        // Nothing is written unless isDebug is set; String.valueOf turns a null message into the
        // text "null" instead of failing.
        if (isDebug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /** level is "e", "w", "i" or "d". */
    public static void log(String level, String tag, String msg) {
        // Returns before building the text, so release builds do no string work at all.
        if (!isDebug) {
            return;
        }
        String text = String.valueOf(msg);
        // Any level other than "e", "w" or "i", including null or an upper-case letter, is logged
        // at debug level.
        if ("e".equals(level)) {
            Log.e(tag, text);
        } else if ("w".equals(level)) {
            Log.w(tag, text);
        } else if ("i".equals(level)) {
            Log.i(tag, text);
        } else {
            Log.d(tag, text);
        }
    }

    public static void printLog(String msg) {
        // Same as log(msg): debug level under TAG, written only while isDebug is set; logDebug,
        // logD and debugLog forward the same way.
        log(msg);
    }

    public static void logDebug(String msg) {
        log(msg);
    }

    public static void logD(String msg) {
        log(msg);
    }

    public static void debugLog(String msg) {
        log(msg);
    }

    public static void logInfo(String msg) {
        // Goes through the three-argument log, so info and error lines are also dropped unless
        // isDebug is set.
        log("i", TAG, msg);
    }

    public static void logError(String msg) {
        log("e", TAG, msg);
    }

    /** Logs the title of an item read back from a backup. */
    public static void saveTitle(String title) {
        // Only writes a debug log line; nothing is stored, so callers that need the title kept
        // must keep it themselves.
        log("restored: " + title);
    }

    // ------------------------------------------------------------------ dates

    /** Today as {year, month, day}. */
    public static int[] getToday() {
        // Calendar.MONTH is zero-based, hence the + 1; every date array in this class uses months
        // 1 to 12.
        Calendar c = Calendar.getInstance();
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** Now as {year, month, day, hour, minute}. */
    public static int[] getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives the 24-hour clock, 0 to 23, so no AM/PM correction is needed.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    public static int[] getTomorrowDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries over month and year ends, so the last day of a month yields day 1
        // of the next month.
        c.add(Calendar.DATE, 1);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** This month as {year, month}. */
    public static int[] getCurrentYearMonth() {
        Calendar c = Calendar.getInstance();
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1};
    }

    public static int[] getNextMonth(int year, int month) {
        // Month 12 gives {year + 1, 1}; any month above 12 also wraps to January of the next year
        // rather than being rejected.
        return month >= 12 ? new int[]{year + 1, 1} : new int[]{year, month + 1};
    }

    public static int[] getPreviousMonth(int year, int month) {
        // Month 1 gives {year - 1, 12}; month 0 or a negative month also falls back to December of
        // the previous year.
        return month <= 1 ? new int[]{year - 1, 12} : new int[]{year, month - 1};
    }

    /** Days in a Gregorian month. */
    public static int getMonthDays(int year, int month) {
        // clear() drops the current time and other fields so only the year and month set next
        // decide the result.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // getActualMaximum accounts for leap years, so February gives 29 in a leap year and 28
        // otherwise.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Days in a month: a Gregorian month when isSolar, else the lunar month of that lunar year
     * (leap 1 for the leap month), 29 or 30.
     */
    public static int getMaxDayOfMonth(boolean isSolar, int year, int month, int leap) {
        if (isSolar) {
            return getMonthDays(year, month);
        }
        // Finds the length by conversion: lunar day 1 of the month is turned into a Gregorian
        // date, 29 days are added, and that date is turned back into lunar; if it is still lunar
        // day 30 the month has 30 days, otherwise the step already reached day 1 of the next month
        // and the month has 29.
        CnNongLiManager manager = new CnNongLiManager();
        // leap == 1 asks for the leap month carrying this number; any other value means the
        // regular month.
        long[] first = manager.nongliToGongli(year, month, 1, leap == 1);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((int) first[0], (int) first[1] - 1, (int) first[2]);
        c.add(Calendar.DATE, 29);
        long[] day30 = manager.calGongliToNongli(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // The converted arrays are read as [0] year, [1] month, [2] day; only the day decides
        // between 29 and 30.
        return day30[2] == 30 ? 30 : 29;
    }

    public static int buildDayKey(boolean isSolar, int year, int month, int leap) {
        // Returns the same day count as getMaxDayOfMonth, not a combined key.
        return getMaxDayOfMonth(isSolar, year, month, leap);
    }

    /** Days from the first date to the second; -1 when the second is earlier. */
    public static int daysBetween(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(startYear, startMonth - 1, startDay);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(endYear, endMonth - 1, endDay);
        // Adding each date's DST offset keeps a daylight-saving change inside the range from
        // shifting the difference by an hour, and Math.round absorbs whatever remains; both
        // calendars were cleared so they hold midnight.
        long diff = end.getTimeInMillis() + end.get(Calendar.DST_OFFSET) - start.getTimeInMillis() - start.get(Calendar.DST_OFFSET);
        // Any end before the start, however far, collapses to -1; the same day gives 0 and the
        // next day gives 1.
        return (int) Math.max(-1, Math.round(diff / 86400000.0));
    }

    /** One DateBean for every day from the day of startTime to the day of endTime. */
    public static ArrayList<DateBean> getDaysBetween(long startTime, long endTime) {
        ArrayList<DateBean> dates = new ArrayList<DateBean>();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        // Both ends are moved to midnight so the loop compares whole days and the time of day of
        // startTime and endTime has no effect.
        setDayStart(c);
        Calendar end = Calendar.getInstance();
        // Taking the larger of the two times means an endTime before startTime still yields one
        // entry, the start day, and never an empty list.
        end.setTimeInMillis(Math.max(startTime, endTime));
        setDayStart(end);
        // One converter serves every day of the loop instead of creating one per day.
        CnNongLiManager manager = new CnNongLiManager();
        // Both ends are included: a start and end on consecutive days give two beans, the same day
        // gives one.
        while (!c.after(end)) {
            dates.add(buildDateBean(c, manager));
            c.add(Calendar.DATE, 1);
        }
        return dates;
    }

    public static ArrayList<DateBean> getDateList(long startTime, long endTime) {
        return getDaysBetween(startTime, endTime);
    }

    private static void setDayStart(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static DateBean buildDateBean(Calendar c, CnNongLiManager manager) {
        DateBean bean = new DateBean();
        // time is the millis of that day's local midnight, since setDayStart ran on the calendar
        // before this call.
        bean.time = c.getTimeInMillis();
        bean.year = c.get(Calendar.YEAR);
        bean.month = c.get(Calendar.MONTH) + 1;
        bean.date = c.get(Calendar.DAY_OF_MONTH);
        // week keeps Calendar's numbering, 1 for Sunday to 7 for Saturday, which getWeekName
        // accepts directly.
        bean.week = c.get(Calendar.DAY_OF_WEEK);
        long[] lunar = manager.calGongliToNongli(bean.year, bean.month, bean.date);
        // The extra + 12 and second modulo keep the index non-negative even for lunar years below
        // 4, where Java's % would return a negative remainder.
        bean.lunarYear = ANIMALS[(int) ((lunar[0] - 4) % 12 + 12) % 12] + "年";
        // Index 6 of the converted array flags a leap month, which is shown with the 闰 prefix
        // before the month name.
        bean.lunarMonth = (lunar[6] == 1 ? "闰" : "") + lunarMonthName((int) lunar[1]);
        bean.lunarDay = lunarDayName((int) lunar[2]);
        return bean;
    }

    /** True when the time lies before today or after it: the daily period has passed. */
    public static boolean isExpired(long time) {
        // Identical to !isToday: a time on any other calendar day, past or future, counts as
        // expired; seconds are accepted as well as millis.
        return !isToday(time);
    }

    /** True when a cache written at time is not from today. */
    public static boolean isOutdated(long time) {
        return !isToday(time);
    }

    /**
     * Compares year and day of year in the default time zone, so a time five minutes before
     * midnight yesterday is not today.
     */
    public static boolean isToday(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(toMillis(time));
        Calendar now = Calendar.getInstance();
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** Server times come in seconds or milliseconds. */
    private static long toMillis(long time) {
        // Values below 100000000000 are taken as seconds: a ten-digit seconds value is multiplied
        // by 1000, a thirteen-digit millis value passes unchanged, and zero or negatives are left
        // as they are.
        return time > 0 && time < 100000000000L ? time * 1000 : time;
    }

    public static boolean isYearValid(int year) {
        return year >= MIN_YEAR && year <= MAX_YEAR;
    }

    /** "yyyyMMdd", "yyyy-MM-dd" or "yyyy.MM.dd" as {year, month, day}; {0, 0, 0} when unreadable. */
    public static int[] parseDate(String date) {
        // Starts as {0, 0, 0}, which is also what empty or unreadable input returns.
        int[] ymd = new int[3];
        if (TextUtils.isEmpty(date)) {
            return ymd;
        }
        try {
            // Besides '-', '.' and '/', a space also separates parts; a compact "yyyyMMdd" has no
            // separator and yields a single part, falling to the substring branch.
            String[] parts = date.trim().split("[-./ ]");
            if (parts.length >= 3) {
                ymd[0] = Integer.parseInt(parts[0]);
                ymd[1] = Integer.parseInt(parts[1]);
                ymd[2] = Integer.parseInt(parts[2]);
            } else if (date.trim().length() >= 8) {
                String d = date.trim();
                ymd[0] = Integer.parseInt(d.substring(0, 4));
                ymd[1] = Integer.parseInt(d.substring(4, 6));
                ymd[2] = Integer.parseInt(d.substring(6, 8));
            }
        } catch (Exception e) {
            // Replaces the whole array so a partly parsed date, such as a valid year with a bad
            // month, never leaks out.
            ymd = new int[3];
        }
        return ymd;
    }

    /** "HHmm" or "HH:mm" as {hour, minute}; {-1, 0} when unreadable. */
    public static int[] parseTime(String time) {
        // Hour -1 marks "no time"; callers such as minutesOf test hm[0] < 0 for that.
        int[] hm = {-1, 0};
        if (TextUtils.isEmpty(time)) {
            return hm;
        }
        try {
            // Removing the colon lets "8:05" and "0805" share one path: the last two digits are
            // minutes and the rest are hours, giving {8, 5}.
            String t = time.trim().replace(":", "");
            if (t.length() >= 3) {
                hm[0] = Integer.parseInt(t.substring(0, t.length() - 2));
                hm[1] = Integer.parseInt(t.substring(t.length() - 2));
            } else {
                // One or two characters give hours only with minute 0, so "9" yields {9, 0}.
                hm[0] = Integer.parseInt(t);
            }
        } catch (Exception e) {
            // Both fields are reset so a half-parsed time such as a valid hour with bad minutes is
            // reported as unreadable.
            hm[0] = -1;
            hm[1] = 0;
        }
        return hm;
    }

    /** month * 100 + day, the key used for birthdays. */
    public static int getMonthDayValue(int month, int day) {
        // Month 5 day 3 gives 503; sorting these ints orders dates by month and then by day.
        return month * 100 + day;
    }

    /** Days the app has been on this device, counting the install day as 1. */
    public static int getDayCount(Context context) {
        try {
            // firstInstallTime is the first install of the package on the device, so updates do
            // not reset the count.
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(installed);
            int[] today = getToday();
            // The + 1 makes the install day count as day 1; a device clock set before the install
            // makes daysBetween return -1 and the result 0.
            return daysBetween(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH),
                    today[0], today[1], today[2]) + 1;
        } catch (Exception e) {
            // Falls back to 1 when the package info cannot be read.
            return 1;
        }
    }

    /** Star sign index, 0 = Aries (3/21) up to 11 = Pisces, the order of the astro arrays. */
    public static int getAstroIndex(int month, int day) {
        // Months outside 1 to 12 give index 0 instead of failing.
        if (month < 1 || month > 12) {
            return 0;
        }
        // A day on or after the month's start day is in the sign that begins that month, otherwise
        // in the previous one: month 3 day 21 gives (3 + 9) % 12 = 0, month 3 day 20 gives (3 + 8)
        // % 12 = 11, month 1 day 19 gives 9.
        return day >= ASTRO_START_DAYS[month - 1] ? (month + 9) % 12 : (month + 8) % 12;
    }

    /** The star sign name of a birthday; a lunar one (calendarType 0) is turned into its Gregorian date first. */
    public static String getAstroDescription(String[] astroNames, int year, int month, int day, int calendarType, String jsonExtra) {
        // Without names there is nothing to return, so no conversion is done.
        if (astroNames == null || astroNames.length == 0) {
            return "";
        }
        int m = month;
        int d = day;
        // Any calendarType other than 1 is treated as lunar and converted first.
        if (calendarType != 1) {
            boolean leap = false;
            if (!TextUtils.isEmpty(jsonExtra)) {
                // A jsonExtra that is not valid JSON, or lacks isLeapMonth, leaves leap false: the
                // regular month.
                try {
                    leap = new JSONObject(jsonExtra).optInt("isLeapMonth", 0) == 1;
                } catch (Exception ignored) {
                }
            }
            // Only the converted month and day are used; the sign does not depend on the year.
            long[] solar = new CnNongLiManager().nongliToGongli(year, month, day, leap);
            m = (int) solar[1];
            d = (int) solar[2];
        }
        int index = getAstroIndex(m, d);
        // A names array shorter than twelve yields an empty string for indexes past its end rather
        // than failing.
        return index < astroNames.length ? astroNames[index] : "";
    }

    /** The zodiac animal of a date; type 1 means a Gregorian date, else year is a lunar year. */
    public static String getAnimalSign(int year, int month, int day, int type) {
        int lunarYear = year;
        // Only type 1 is converted from a Gregorian date; any other type takes year directly as
        // the lunar year and ignores month and day.
        if (type == 1) {
            lunarYear = (int) new CnNongLiManager().calGongliToNongli(year, month, day)[0];
        }
        return ANIMALS[((lunarYear - 4) % 12 + 12) % 12];
    }

    /** Weekday name of a Calendar.DAY_OF_WEEK value: style 0 "星期一", 1 "周一", 2 "MON". */
    public static String getWeekName(int dayOfWeek, int style) {
        // Normalises any int to 0 to 6: 1 (Sunday) gives 0, 7 (Saturday) gives 6 and 8 wraps to 0.
        int index = ((dayOfWeek - 1) % 7 + 7) % 7;
        // Style 2 gives English; style 1 gives the short prefix and every other style the long
        // one.
        if (style == 2) {
            return WEEK_NAMES_EN[index];
        }
        return (style == 1 ? "周" : "星期") + WEEK_NAMES[index];
    }

    private static int dayOfWeek(int year, int month, int day) {
        // clear() removes the current time of day, so only the given date decides the weekday.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static String getWeekText(int year, int month, int day, int style) {
        // getWeekString and getDateDescription do exactly the same: the weekday name of a
        // Gregorian date in the given style.
        return getWeekName(dayOfWeek(year, month, day), style);
    }

    public static String getWeekString(int year, int month, int day, int style) {
        return getWeekName(dayOfWeek(year, month, day), style);
    }

    public static String getDateDescription(int year, int month, int day, int style) {
        return getWeekName(dayOfWeek(year, month, day), style);
    }

    /** Weekday of a date; a lunar date is turned into its Gregorian date first. */
    public static String getDateDesc(Context context, int year, int month, int day, boolean isSolar) {
        // The lunar date is always converted as a regular month, never a leap month.
        if (!isSolar) {
            long[] solar = new CnNongLiManager().nongliToGongli(year, month, day, false);
            year = (int) solar[0];
            month = (int) solar[1];
            day = (int) solar[2];
        }
        // Always uses style 0, the long weekday name.
        return getWeekName(dayOfWeek(year, month, day), 0);
    }

    public static String getDayText(int day) {
        // Plain number without zero padding: 5 gives "5".
        return String.valueOf(day);
    }

    private static String lunarMonthName(int month) {
        // Out-of-range months give an empty string, so callers can concatenate without checking.
        return month >= 1 && month <= 12 ? LUNAR_MONTHS[month - 1] : "";
    }

    private static String lunarDayName(int day) {
        return day >= 1 && day <= 30 ? LUNAR_DAYS[day - 1] : "";
    }

    /**
     * The date in the other calendar: a Gregorian date as its lunar date ("2024年三月廿五", 闰 before
     * a leap month), a lunar date as its Gregorian date ("2024年5月3日").
     */
    public static String formatDate(Context context, int year, int month, int day, boolean isSolar) {
        if (isSolar) {
            long[] lunar = new CnNongLiManager().calGongliToNongli(year, month, day);
            // The converted month's leap flag, index 6, decides the 闰 prefix in the text.
            return getLunarDateText(context, (int) lunar[0], (int) lunar[1], (int) lunar[2], lunar[6] == 1);
        }
        // The lunar input is always converted as a regular month.
        long[] solar = new CnNongLiManager().nongliToGongli(year, month, day, false);
        // isNormal 1 selects the Gregorian text form for the converted date.
        return formatDate((int) solar[0], (int) solar[1], (int) solar[2], 1);
    }

    /** "2024年5月3日", or "2024年四月初三" for a lunar date (isNormal 0). */
    public static String formatDate(int year, int month, int day, int isNormal) {
        // Only 1 gives the Gregorian form; every other value, not just 0, is read as a lunar date.
        if (isNormal == 1) {
            return year + "年" + month + "月" + day + "日";
        }
        return year + "年" + lunarMonthName(month) + lunarDayName(day);
    }

    public static String formatDate(int year, int month, int day, boolean isLunar) {
        // The flag is inverted: isLunar true becomes isNormal 0.
        return formatDate(year, month, day, isLunar ? 0 : 1);
    }

    public static String formatDate(int month, int day, int isNormal) {
        return formatMonthDay(month, day, isNormal);
    }

    /** "5月3日", or "四月初三" for a lunar month and day (type 0). */
    public static String formatMonthDay(int month, int day, int type) {
        // Only type 1 is Gregorian; any other type uses the lunar names.
        if (type == 1) {
            return month + "月" + day + "日";
        }
        return lunarMonthName(month) + lunarDayName(day);
    }

    /** "05-03", or "四月初三" for a lunar month and day (type 0). */
    public static String formatShortDate(int month, int day, int type) {
        if (type == 1) {
            // Both parts padded to two digits: month 5 day 3 gives "05-03".
            return formatTwoDigits(month) + "-" + formatTwoDigits(day);
        }
        return lunarMonthName(month) + lunarDayName(day);
    }

    /** A lunar date as "1990年闰四月初三". */
    public static String getLunarDateText(Context context, int year, int month, int day, boolean isLeap) {
        // The year stays in Arabic digits while month and day use the lunar names; out-of-range
        // month or day simply contribute nothing.
        return year + "年" + (isLeap ? "闰" : "") + lunarMonthName(month) + lunarDayName(day);
    }

    /** "08:05". */
    public static String formatTime(int hour, int minute) {
        // Both parts padded: hour 8 minute 5 gives "08:05".
        return formatTwoDigits(hour) + ":" + formatTwoDigits(minute);
    }

    public static String formatTime(int value) {
        // One value padded to two digits, for callers that format hour and minute separately.
        return formatTwoDigits(value);
    }

    /** How long ago a time (seconds or milliseconds) was: "刚刚", "5分钟前", "昨天 08:05", "05-03", "2023-05-03". */
    public static String formatTime(long time) {
        // Seconds from the server are turned into millis first, as isToday does.
        long millis = toMillis(time);
        long now = System.currentTimeMillis();
        long diff = now - millis;
        // Times in the future are clamped to zero and so show as "刚刚".
        if (diff < 0) {
            diff = 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        if (diff < 60 * 1000L) {
            return "刚刚";
        } else if (diff < 60 * 60 * 1000L) {
            // Whole minutes, rounded down: a difference of 5 minutes 30 seconds gives 330000 /
            // 60000 = 5, "5分钟前".
            return (diff / 60000) + "分钟前";
        } else if (isToday(millis)) {
            // At least an hour old and still today: whole hours rounded down, so 2 hours 59
            // minutes gives "2小时前".
            return (diff / 3600000) + "小时前";
        }
        // Only times over an hour old on an earlier day reach here; a time just before midnight
        // seen 40 minutes later has already returned minutes above.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + formatTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        String monthDay = formatTwoDigits(c.get(Calendar.MONTH) + 1) + "-" + formatTwoDigits(c.get(Calendar.DAY_OF_MONTH));
        // Within the current year the year is left out; earlier years get a "yyyy-" prefix.
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return monthDay;
        }
        return c.get(Calendar.YEAR) + "-" + monthDay;
    }

    public static String getTimeString(long time) {
        // Same as formatTime(long): relative text for a time in seconds or millis.
        return formatTime(time);
    }

    public static String formatHourMinute(int hour, int minute) {
        return formatTime(hour, minute);
    }

    /** " 08:05", appended after a date. */
    public static String formatTimeSuffix(int hour, int minute) {
        // The leading space lets callers append it straight after a date text.
        return " " + formatTime(hour, minute);
    }

    /** "上午" before noon, else "下午". */
    public static String getAmPm(Context context, int hour) {
        // Hour 12 already counts as afternoon; midnight (0) as morning.
        return hour < 12 ? "上午" : "下午";
    }

    /** "30岁" for a birthday (1003), "5周年" for an anniversary (1004); "" otherwise or for no whole year. */
    public static String formatYearCount(int years, int subCategory) {
        // Zero or negative counts give an empty string so nothing is shown for an event in its
        // first year.
        if (years <= 0) {
            return "";
        }
        // Sub categories other than 1003 and 1004 give an empty string whatever the count.
        if (subCategory == 1003) {
            return years + "岁";
        } else if (subCategory == 1004) {
            return years + "周年";
        }
        return "";
    }

    public static String getAgeText(int years, int subCategory) {
        return formatYearCount(years, subCategory);
    }

    public static String getOffsetText(int years, int subCategory) {
        return formatYearCount(years, subCategory);
    }

    public static String formatAdvance(long years, int subCategory) {
        // The long count is cast to int before formatting.
        return formatYearCount((int) years, subCategory);
    }

    /**
     * Text of a repeat rule. cycle: 0 none, 1 yearly, 2 monthly, 3 weekly on the cycleWeek
     * weekdays (bit string Monday first), 4 every cycleWeek months, 5 every cycleWeek days,
     * 6 daily, 7 every cycleWeek weeks.
     */
    public static String getCycleText(int cycle, int cycleWeek) {
        // n is at least 1, so a zero or negative interval reads as the plain "每月", "每天" or "每周".
        int n = Math.max(cycleWeek, 1);
        switch (cycle) {
            case 1:
                return "每年";
            case 2:
                return "每月";
            case 3:
                // cycleWeek is a seven-bit weekday mask read Monday first: 127 has all seven bits
                // set, and 124 is 1111100, Monday to Friday.
                if (cycleWeek == 127) {
                    return "每天";
                } else if (cycleWeek == 124) {
                    return "工作日";
                } else if (cycleWeek == 0) {
                    return "不重复";
                }
                // Integer.toBinaryString drops leading zeros, so padBinary restores seven places:
                // 42 is "101010", padded "0101010", which gives Tuesday, Thursday and Saturday,
                // "每周二、四、六".
                return "每周" + formatWeekDays(padBinary(Integer.toBinaryString(cycleWeek)));
            case 4:
                // Intervals use Chinese numerals: cycleWeek 3 gives "每三个月".
                return n == 1 ? "每月" : "每" + numberToText(n) + "个月";
            case 5:
                return n == 1 ? "每天" : "每" + numberToText(n) + "天";
            case 6:
                return "每天";
            case 7:
                return n == 1 ? "每周" : "每" + numberToText(n) + "周";
            default:
                return "不重复";
        }
    }

    public static String formatRepeat(int cycle, int cycleWeek) {
        return getCycleText(cycle, cycleWeek);
    }

    public static String getCycleText(CalendarEventBean record) {
        // Reads the repeat fields of the record; a null record throws.
        return getCycleText(record.cycle, record.cycleWeek);
    }

    public static String getRepeatText(CalendarEventBean record) {
        return getCycleText(record.cycle, record.cycleWeek);
    }

    // ------------------------------------------------------------------ numbers and strings

    /** "05" for 5. */
    public static String formatTwoDigits(int value) {
        // Only 0 to 9 get a leading zero; negatives such as -5 and values of 10 or more stay as
        // they are.
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }

    public static String formatNumber(int value) {
        return formatTwoDigits(value);
    }

    public static String formatNumber(long count) {
        // The long overload formats a count with 万/亿 units, unlike the int overload, which pads to
        // two digits.
        return formatCount(count);
    }

    /** Counts as "9999", "1.2万", "3.5亿". */
    public static String formatCount(long count) {
        if (count < 10000) {
            return String.valueOf(count);
        } else if (count < 100000000L) {
            // Tens of thousands with one decimal: 12345 gives 1.2345, cut to 1.2, "1.2万"; 20000
            // gives "2.0", trimmed to "2万".
            return trimZero(count / 10000.0) + "万";
        }
        return trimZero(count / 100000000.0) + "亿";
    }

    private static String trimZero(double value) {
        // Math.floor cuts rather than rounds, so 1.99 shows as 1.9; Locale.US keeps '.' as the
        // decimal point on every device locale.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /** Chinese numerals for 0 to 99: 12 gives "十二", 53 gives "五十三". */
    public static String numberToText(int number) {
        // Values outside 0 to 99 fall back to Arabic digits.
        if (number < 0 || number > 99) {
            return String.valueOf(number);
        }
        if (number < 10) {
            return DIGITS[number];
        }
        int tens = number / 10;
        int ones = number % 10;
        // A tens digit of 1 is left unsaid: 10 gives "十" and 12 gives "十二", while 20 gives "二十"
        // and 53 gives "五十三".
        return (tens == 1 ? "" : DIGITS[tens]) + "十" + (ones == 0 ? "" : DIGITS[ones]);
    }

    /** A binary string left-padded with zeros to the seven weekdays. */
    public static String padBinary(String bits) {
        // Null becomes "0000000"; strings of seven or more characters are returned unchanged.
        String value = bits == null ? "" : bits;
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < 7; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }

    public static String intToBinaryString(int value) {
        return padBinary(Integer.toBinaryString(value));
    }

    public static boolean[] binaryStringToBooleans(String bits) {
        // Null yields an empty array; any character other than '1' reads as false.
        boolean[] result = new boolean[bits == null ? 0 : bits.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bits.charAt(i) == '1';
        }
        return result;
    }

    public static int binaryStringToInt(String bits) {
        try {
            // Empty input and anything that is not binary, or too long for an int, give 0.
            return TextUtils.isEmpty(bits) ? 0 : Integer.parseInt(bits, 2);
        } catch (Exception e) {
            return 0;
        }
    }

    /** "1010100" (Monday first) as "一、三、五". */
    public static String formatWeekDays(String bits) {
        StringBuilder sb = new StringBuilder();
        // At most seven characters are read; extra ones are ignored.
        for (int i = 0; bits != null && i < bits.length() && i < 7; i++) {
            if (bits.charAt(i) == '1') {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                // Position 0 (Monday) maps to WEEK_NAMES[1] and position 6 (Sunday) to
                // WEEK_NAMES[0] through (i + 1) % 7.
                sb.append(WEEK_NAMES[(i + 1) % 7]);
            }
        }
        return sb.toString();
    }

    /** "1010100" (Monday first) as the ISO weekday numbers "1,3,5" (Monday 1 to Sunday 7). */
    public static String binaryToWeek(String bits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bits != null && i < bits.length() && i < 7; i++) {
            if (bits.charAt(i) == '1') {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Positions become 1-based numbers, so a '1' at position 6 gives 7, Sunday.
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    public static String getBundleString(Bundle extras, String key) {
        // A null bundle and a missing key both give an empty string, so callers never see null.
        if (extras == null) {
            return "";
        }
        String value = extras.getString(key);
        return value == null ? "" : value;
    }

    public static String formatText(String text) {
        // Null becomes an empty string; otherwise only surrounding whitespace is removed.
        return text == null ? "" : text.trim();
    }

    /** Message text on one line: line breaks become spaces. */
    public static String formatNoteText(String text) {
        if (text == null) {
            return "";
        }
        // Any run of CR and LF characters becomes a single space, then the ends are trimmed.
        return text.replaceAll("[\\r\\n]+", " ").trim();
    }

    /** A note body (html with <br>, <img>, <audio>) as display text: pictures and recordings left out. */
    public static String formatContent(String content) {
        if (content == null) {
            return "";
        }
        // Html.fromHtml turns <br> into line breaks and places the object replacement character
        // U+FFFC where an image was; removing it leaves the text alone.
        return Html.fromHtml(content).toString().replace("\uFFFC", "").trim();
    }

    /** At most 60 characters, then "...". */
    public static String abbreviateTitle(String title) {
        if (title == null) {
            return "";
        }
        // Titles of 61 characters or more keep their first 60 and gain "..."; 60 or fewer pass
        // unchanged.
        return title.length() > 60 ? title.substring(0, 60) + "..." : title;
    }

    /** Eleven digits starting with 1. */
    public static boolean isPhoneNumber(String phone) {
        // Surrounding spaces are trimmed before the eleven-digit test, so inner spaces or dashes
        // make it fail.
        return phone != null && phone.trim().matches("^1\\d{10}$");
    }

    /** 6 to 16 characters without spaces. */
    public static boolean isValidPassword(String password) {
        // Spaces are not trimmed here, so a leading or trailing space makes the password invalid.
        return password != null && password.matches("^\\S{6,16}$");
    }

    /** Digits only, without a leading +86 / 86. */
    public static String cleanPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        // All non-digits are removed first, so a number written with a +86 prefix becomes thirteen
        // digits starting with 86, and only that exact length loses the prefix.
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    /** The verification code (4 to 8 digits) in a text message; "" when there is none. */
    public static String extractCode(String content) {
        if (content == null) {
            return "";
        }
        // The lookarounds require the 4 to 8 digits to stand alone, so a longer digit run such as
        // an eleven-digit number is skipped; the first match wins.
        Matcher m = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)").matcher(content);
        return m.find() ? m.group() : "";
    }

    public static String formatPhone(String content) {
        // Returns the verification code of the message, not a phone number.
        return extractCode(content);
    }

    /** The first (signed) number in a text such as "-3℃"; "" when there is none. */
    public static String extractNumber(String text) {
        if (text == null) {
            return "";
        }
        // The first run of digits with an optional minus: "-3℃" gives "-3", and "2.5" gives "2".
        Matcher m = Pattern.compile("-?\\d+").matcher(text);
        return m.find() ? m.group() : "";
    }

    /** Adds the ad SDK source as "sdk_type" to the JSON args of an ad view. */
    public static String appendSource(String args, String source) {
        try {
            // Empty args start a new object; other keys of existing args are kept and an earlier
            // sdk_type is overwritten.
            JSONObject json = TextUtils.isEmpty(args) ? new JSONObject() : new JSONObject(args);
            json.put("sdk_type", source == null ? "" : source);
            return json.toString();
        } catch (Exception e) {
            // Args that are not valid JSON are returned unchanged, without the source.
            return args;
        }
    }

    public static String combineAdPosId(String args, String source) {
        return appendSource(args, source);
    }

    // ------------------------------------------------------------------ hashing and signing

    /** Lower-case hex MD5 of the bytes. */
    public static String md5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null input is hashed as an empty array rather than failing.
            byte[] hash = digest.digest(data == null ? new byte[0] : data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lower-case hex characters, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An empty string when MD5 is not available.
            return "";
        }
    }

    public static String getSign(byte[] data) {
        return md5(data);
    }

    /**
     * The app_sign of a request: MD5 of its parameters sorted by key as "k1=v1&k2=v2", leaving
     * out app_sign itself. The server's own signing secret is not part of this source.
     */
    public static String getAppSign(Map<String, String> params) {
        // TreeMap orders keys by String.compareTo, so upper-case keys sort before lower-case ones;
        // the server must sort the same way.
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null keys and values are dropped, and app_sign is left out so signing a map that
                // already holds a signature gives the same result.
                if (entry.getKey() != null && entry.getValue() != null && !"app_sign".equals(entry.getKey())) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // Entries are joined without URL encoding: {b=2, a=1} becomes "a=1&b=2".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            // UTF-8 makes non-ASCII values hash the same on every device; the fallback uses the
            // default charset.
            return md5(sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return md5(sb.toString().getBytes());
        }
    }

    public static String getSign(Map<String, String> params) {
        // getSign, sign, signParams, generateSign, createSign and buildSign all return
        // getAppSign's result for the same map.
        return getAppSign(params);
    }

    public static String sign(Map<String, String> params) {
        return getAppSign(params);
    }

    public static String signParams(Map<String, String> params) {
        return getAppSign(params);
    }

    public static String generateSign(Map<String, String> params) {
        return getAppSign(params);
    }

    public static String createSign(Map<String, String> params) {
        return getAppSign(params);
    }

    public static String buildSign(Map<String, String> params) {
        return getAppSign(params);
    }

    /** The auth_token of the signed-in account: the encoded {acctk, up, device}. */
    public static String getAuthToken() {
        try {
            // The token reads the current account state on each call, so it changes after sign-in
            // or sign-out.
            AccountManager2 account = AccountManager2.getInstance(ApplicationManager.sContext);
            JSONObject json = new JSONObject();
            json.put("acctk", account.getAccessToken());
            json.put("up", "ANDROID");
            json.put("device", account.getDevice());
            // The JSON text is encoded by TokenEncoder; any failure, including building the JSON,
            // yields an empty string.
            return TokenEncoder.encode(json.toString().getBytes());
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ device and network

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Device and app facts sent with community requests, as JSON. */
    public static String getClientInfo(Context context) {
        // Entries are added in order, so a failure reading package info still leaves the os and
        // device fields in the result.
        JSONObject json = new JSONObject();
        try {
            json.put("os", "Android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            // Without a context only the device fields are sent.
            if (context != null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                json.put("package", context.getPackageName());
                json.put("version_name", info.versionName);
                json.put("version_code", info.versionCode);
            }
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        // A null context or missing service yields null, which the callers treat as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Having an active network is not enough; it must also report itself connected.
        return info != null && info.isConnected();
    }

    /** "WIFI", "MOBILE" or "NONE". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, not only cellular, is reported as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // getPackageInfo throws NameNotFoundException for absent packages, which is the "not
        // installed" answer.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** WeChat pay needs the WeChat app. */
    public static boolean isWxPayAvailable(Context context) {
        return isAppInstalled(context, "com.tencent.mm");
    }

    /** 0: pay through the payment SDK (WeChat or Alipay is installed); 1: through the web payment page. */
    public static int getPayMode(Context context) {
        // 0 when either payment app is installed, otherwise 1 for the web page.
        return isWxPayAvailable(context) || isAppInstalled(context, "com.eg.android.AlipayGphone") ? 0 : 1;
    }

    /** Which of the app's builds this is: 1 for the cpa package, 0 for the main one. */
    public static int getAppFlavor(Context context) {
        // The package name suffix alone decides the flavour; a null context gives 0.
        return context != null && context.getPackageName().endsWith(".cpa") ? 1 : 0;
    }

    public static int getChannelIndex(Context context) {
        // getPlatformIndex and getWxChannelIndex return the same package-name flavour.
        return getAppFlavor(context);
    }

    public static int getPlatformIndex(Context context) {
        return getAppFlavor(context);
    }

    public static int getWxChannelIndex(Context context) {
        return getAppFlavor(context);
    }

    public static boolean isScreenOn(Context context) {
        // isInteractive is true while the screen is on and accepting input.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Matched by the full class name only, not the package of the service.
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only this process's entry is checked; the loop stops at it.
                if (info.pid == android.os.Process.myPid()) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ weather

    /** Minutes of the day of a "HH:mm" text, or def when unreadable. */
    private static int minutesOf(Object time, int def) {
        // parseTime reports unreadable or null text as hour -1, which selects the default here.
        int[] hm = parseTime(time == null ? null : String.valueOf(time));
        // "05:48" gives 5 * 60 + 48 = 348 minutes.
        return hm[0] < 0 ? def : hm[0] * 60 + hm[1];
    }

    /** True between the day's sunrise and sunset (06:00 to 18:00 when they are unknown). */
    public static boolean isDaytime(DailyWeather2 weather) {
        Calendar now = Calendar.getInstance();
        // Current minutes of the day in the default time zone.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int sunrise = 6 * 60;
        int sunset = 18 * 60;
        if (weather != null) {
            sunrise = minutesOf(weather.sunrise, sunrise);
            sunset = minutesOf(weather.sunset, sunset);
        }
        // Sunrise counts as day and sunset as night: with the defaults 06:00 is day and 18:00 is
        // night.
        return minutes >= sunrise && minutes < sunset;
    }

    public static boolean getTimeOfDay(DailyWeather2 weather) {
        return isDaytime(weather);
    }

    /** 0 by day, 1 by night. */
    public static int getDayNightType(DailyWeather2 weather) {
        return isDaytime(weather) ? 0 : 1;
    }

    /**
     * AQI level 0 (good) to 5 (severe) by the 50/100/150/200/300 limits; 6 when the value is
     * missing or unreadable.
     */
    public static int getAqiLevel(String aqi) {
        int value;
        try {
            // Text without digits makes extractNumber return an empty string, and parseInt then
            // throws, giving 6.
            value = Integer.parseInt(extractNumber(aqi));
        } catch (Exception e) {
            return 6;
        }
        // A negative reading is treated as missing.
        if (value < 0) {
            return 6;
        } else if (value <= 50) {
            return 0;
        } else if (value <= 100) {
            return 1;
        } else if (value <= 150) {
            return 2;
        } else if (value <= 200) {
            return 3;
        } else if (value <= 300) {
            return 4;
        }
        return 5;
    }

    /** As getAqiLevel; the value may be text or a number. */
    public static int getAirQualityLevel(Object aqi) {
        // A number such as Integer 75 becomes "75" through String.valueOf, so both forms share one
        // parser.
        return getAqiLevel(aqi == null ? null : String.valueOf(aqi));
    }

    public static int getAqiLevelIndex(Object aqi) {
        return getAqiLevel(aqi == null ? null : String.valueOf(aqi));
    }

    // ------------------------------------------------------------------ categories

    /** Name of a sub category (1003, 5001...) or of a line type (1 to 10). */
    public static String getCategoryName(Context context, int id) {
        // Explicit cases win over the ranges below: 1003 gives "生日" before the 1000 to 1999 range,
        // 1000 gives "节日", 1002 gives "纪念日", 5003 gives "提醒" and 8001 falls through to "日程".
        switch (id) {
            case 1:
            case 8002:
                return "记事";
            case 2:
            case 1004:
                return "纪念日";
            case 4:
            case 4001:
                return "待办";
            case 5:
            case 5001:
            case 5002:
            case 5017:
                return "闹钟";
            case 998:
            case 999:
            case 1000:
                return "节日";
            case 1003:
                return "生日";
            case 1005:
                return "倒计时";
            case 5019:
                return "航班";
            default:
                if (id >= 1000 && id < 2000) {
                    return "纪念日";
                } else if (id >= 5000 && id < 6000) {
                    return "提醒";
                }
                return "日程";
        }
    }

    /** The phone's own calendar event as an app event, shown on the day it starts. */
    public static CalendarEvent toCalendarEvent(SystemCalendarEvent event, Context context) {
        // The event is placed on the day of its own start time in the default time zone.
        CalendarEvent result = new CalendarEvent();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.startMillis);
        fillSystemEvent(result, event, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    public static CalendarEventBean toCalendarEventBean(SystemCalendarEvent event, Context context) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.startMillis);
        // Same placement as toCalendarEvent, but as a bean that also keeps the source event.
        return buildSystemEvent(event, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), context);
    }

    /** The phone's calendar event as an item on the given day. */
    public static CalendarEventBean buildSystemEvent(SystemCalendarEvent event, int year, int month, int day, Context context) {
        CalendarEventBean bean = new CalendarEventBean();
        // Copies the shared fields first; the source event is then attached to the bean.
        fillSystemEvent(bean, event, year, month, day);
        bean.sysCalendarEvent = event;
        return bean;
    }

    private static void fillSystemEvent(CalendarEvent target, SystemCalendarEvent event, int year, int month, int day) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(event.startMillis);
        Calendar end = Calendar.getInstance();
        // A missing end time (0 or less) makes the end equal the start.
        end.setTimeInMillis(event.endMillis > 0 ? event.endMillis : event.startMillis);
        target.id = (int) event.eventId;
        target.title = event.title == null ? "" : event.title;
        target.note = event.description == null ? "" : event.description;
        // Every system event gets line type 8 and sub category 8001, which getCategoryName names
        // "日程".
        target.lineType = 8;
        target.subCatId = 8001;
        // isNormal 1 marks the start date as Gregorian.
        target.isNormal = 1;
        target.flag = 5;
        // The start date is the day passed in, while hour and minute come from the real start; the
        // end fields all come from the real end.
        target.syear = year;
        target.smonth = month;
        target.sdate = day;
        target.shour = start.get(Calendar.HOUR_OF_DAY);
        target.sminute = start.get(Calendar.MINUTE);
        target.nyear = end.get(Calendar.YEAR);
        target.nmonth = end.get(Calendar.MONTH) + 1;
        target.ndate = end.get(Calendar.DAY_OF_MONTH);
        target.nhour = end.get(Calendar.HOUR_OF_DAY);
        target.nminute = end.get(Calendar.MINUTE);
        target.time = event.startMillis;
        target.isSysCalendar = true;
    }

    /** Notes are left out of search while the note lock has a password. */
    public static boolean shouldHideNotes(Context context) {
        // Asks the lock manager each time, so setting or clearing the password takes effect at
        // once.
        return ApplicationManager.getInstance().getLockManager().isPasswordSet();
    }

    /** The "tomorrow is a make-up workday" notice applies to the mainland holiday plan. */
    public static boolean isWorkdayNoticeEnabled() {
        // Reads the stored holiday region on each call; only "cn" turns the notice on.
        return "cn".equals(AppPreferences2.getInstance(ApplicationManager.sContext).getWhereFes());
    }

    // ------------------------------------------------------------------ toasts and dialogs

    private static void runOnMain(Runnable runnable) {
        // Already on the main thread: runs at once, synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                // Bound to the main looper so posted runnables run on the UI thread.
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        }
    }

    public static void showToast(final Context context, final String text) {
        // An empty text shows nothing rather than an empty toast.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast from holding on to an activity that may
                // be finishing.
                Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                        text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            // The string is looked up on the calling thread; only the toast itself is moved to the
            // main thread.
            showToast(context, context.getString(resId));
        }
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToastById(Context context, int resId) {
        showToast(context, resId);
    }

    public static void toast(Context context, String text) {
        showToast(context, text);
    }

    /** Error text for EditText.setError, in black so that it reads on the light popup. */
    public static CharSequence buildErrorText(Context context, String text) {
        // htmlEncode escapes characters such as '<' and '&' so they show literally instead of
        // being read as markup.
        return Html.fromHtml("<font color=\"#000000\">" + TextUtils.htmlEncode(text == null ? "" : text) + "</font>");
    }

    public static CharSequence getErrorText(Context context, int resId) {
        return buildErrorText(context, context.getString(resId));
    }

    public static CharSequence getErrorMessage(Context context, int resId) {
        return getErrorText(context, resId);
    }

    public static CharSequence getResString(Context context, int resId) {
        return getErrorText(context, resId);
    }

    public static LoadingProgressDialog createLoadingDialog(Context context, String text, boolean cancelable) {
        // The dialog is only built and configured; callers show it.
        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
        dialog.setTipText(text);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    // ------------------------------------------------------------------ keyboard

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The view's own context supplies the input method service.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token tells the input method which window's keyboard to hide; flags 0
            // means no special conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first because the keyboard opens only for a focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ------------------------------------------------------------------ dimensions

    public static int dip2px(Context context, float dp) {
        // A null context assumes density 1; the + 0.5 rounds, so 15dp at density 1.5 is 22.5 + 0.5
        // = 23 px.
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 24dp when the system dimension is not found.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dip2px(context, 24);
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // 0 when the system has no navigation bar dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The status bar height when the activity draws under it, else 0. */
    public static int getTopOffset(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either the translucent status flag or a layout-fullscreen request lets content extend
        // under the status bar.
        boolean underStatusBar = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (ui & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return underStatusBar ? getStatusBarHeight(activity) : 0;
    }

    public static int measureText(Paint paint, String text) {
        // Rounded up so text drawn in the measured width is not clipped.
        return paint == null || text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    // ------------------------------------------------------------------ colours and bitmaps

    public static int colorWithAlpha(int alpha, int color) {
        // Keeps the red, green and blue of color and replaces its alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour at the given opacity, 0 to 1. */
    public static int getAlphaColor(float fraction, int color) {
        // The fraction is clamped to 0..1 before scaling: 0.5 gives round(127.5) = 128.
        return colorWithAlpha(Math.round(Math.max(0f, Math.min(1f, fraction)) * 255), color);
    }

    /** The colour laid over white at the given opacity, as an opaque colour. */
    public static int blendColor(float fraction, int color) {
        float f = Math.max(0f, Math.min(1f, fraction));
        // Each channel moves from white toward the colour: fraction 0 is white, 1 is the colour,
        // and pure red at 0.5 gives (255, 128, 128).
        return Color.rgb(Math.round(255 + (Color.red(color) - 255) * f), Math.round(255 + (Color.green(color) - 255) * f),
                Math.round(255 + (Color.blue(color) - 255) * f));
    }

    /** "#RRGGBB" (or "RRGGBB") with the alpha hex given apart, e.g. "FF". */
    public static int parseColor(String rgb, String alpha) {
        try {
            String hex = rgb == null ? "" : rgb.trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            // An eight-digit value drops its own first two (alpha) characters so the separate
            // alpha always wins.
            if (hex.length() == 8) {
                hex = hex.substring(2);
            }
            // An empty alpha means fully opaque.
            return Color.parseColor("#" + (TextUtils.isEmpty(alpha) ? "FF" : alpha) + hex);
        } catch (Exception e) {
            // Black when the text is not a valid colour.
            return Color.BLACK;
        }
    }

    /**
     * The notification text colours by stored id, as the colour picker names them (arrays.xml
     * weather_status_text_colors from its second item): white, ink blue, vermilion, brown, peacock
     * blue, sapphire blue, gamboge, dark gold.
     */
    private static final int[] NOTIFICATION_TEXT_COLORS = {0xFFFFFFFF, 0xFF2B3A55, 0xFFD6361F, 0xFF7A4A2A,
            0xFF0E8A9A, 0xFF1F4FA8, 0xFFF2B705, 0xFFB8862B};

    /** A stored notification text colour id; -1 (the default choice) gives -100, "keep the layout's colour". */
    public static int parseTextColor(int storedColor) {
        // Ids outside the table also give -100, so callers keep the layout's colour for them.
        return storedColor < 0 || storedColor >= NOTIFICATION_TEXT_COLORS.length ? -100 : NOTIFICATION_TEXT_COLORS[storedColor];
    }

    public static int getNotificationTextColor() {
        // Reads the stored id on each call, so a changed choice applies to the next notification.
        return parseTextColor(AppSettings.getInstance(ApplicationManager.sContext).getNotificationColor());
    }

    /** The app icon, used as the small icon of notifications. */
    public static int getNotificationIcon() {
        // Taken from the application info, so it follows whatever icon the manifest sets.
        return ApplicationManager.sContext.getApplicationInfo().icon;
    }

    /** A copy of the bitmap painted in one colour, keeping its shape. */
    public static Bitmap tintBitmap(Bitmap source, int color) {
        if (source == null) {
            return null;
        }
        // Draws into a new bitmap of the same size; the source is left as it is.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps each pixel's alpha from the source and takes the colour from the filter, so
        // only the shape survives.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is, not a copy, so changing it changes the
        // drawable too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as colour drawables, report -1; the floor of 1 keeps
        // createBitmap from failing.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // ------------------------------------------------------------------ backgrounds

    private static GradientDrawable shape(int strokeWidth, int strokeColor, int fillColor, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // A stroke is set only for a positive width, so width 0 means no outline.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadii(radii);
        return drawable;
    }

    private static float[] corners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // GradientDrawable expects eight values, an x and y radius per corner, clockwise from top
        // left.
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    /** A rounded background with its own stroke and fill colours while pressed. */
    private static void applyShape(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                   int fillColor, int pressedFillColor, float[] radii) {
        if (view == null) {
            return;
        }
        StateListDrawable states = new StateListDrawable();
        // The pressed state goes first because StateListDrawable uses the first matching entry and
        // the empty state set matches everything.
        states.addState(new int[]{android.R.attr.state_pressed}, shape(strokeWidth, pressedStrokeColor, pressedFillColor, radii));
        states.addState(new int[]{}, shape(strokeWidth, strokeColor, fillColor, radii));
        // Replaces whatever background the view had.
        view.setBackground(states);
    }

    private static void applyShape(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                   int fillColor, int pressedFillColor, float radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(radius, radius, radius, radius));
    }

    /** The theme colour, a little darker, for the pressed state. */
    private static int pressedThemeColor() {
        int c = AppConfig.themeColor;
        // Each colour channel drops to 90% with alpha kept: a channel of 200 becomes 180.
        return Color.argb(Color.alpha(c), Color.red(c) * 9 / 10, Color.green(c) * 9 / 10, Color.blue(c) * 9 / 10);
    }

    private static int density(View view, float dp) {
        // Same rounding as dip2px, but takes the density from the view.
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    // (view, stroke width, stroke colour, pressed stroke colour, fill colour, pressed fill colour, corner radius)

    public static void setRoundBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                          int fillColor, int pressedFillColor, int radius) {
        // The int radius is used as pixels, not dp; these thirteen overloads all build the same
        // pressed-state background through applyShape.
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setShapeBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                          int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setStrokeBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                           int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setBackgroundShape(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                          int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setRoundRectBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                              int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setRoundedBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                            int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setRoundBorderBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                                int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setViewBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                         int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setStateBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                          int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setSelectorBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                             int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setStrokeStyle(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                      int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void setButtonStyle(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                      int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    public static void applyTextBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor,
                                           int fillColor, int pressedFillColor, int radius) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, radius);
    }

    // The same with the four corner radii: top left, top right, bottom right, bottom left.

    public static void setRoundBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                          int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Same background with a radius per corner; these six overloads all forward the four
        // corners in the same order.
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    public static void setShapeBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                          int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    public static void setBackgroundShape(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                          int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    public static void setRoundedBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                            int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    public static void applyStateBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                            int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    public static void setCornersBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor, int fillColor,
                                            int pressedFillColor, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, fillColor, pressedFillColor, corners(topLeft, topRight, bottomRight, bottomLeft));
    }

    // (view, corner radius, fill colour, pressed fill colour)

    public static void setRoundBackground(View view, int radius, int fillColor, int pressedFillColor) {
        // Stroke width 0 means no outline: only the fill changes while pressed.
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setBackgroundShape(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setTextBackground(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setRoundCornerBackground(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setTextRoundStyle(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setViewBackground(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void setButtonBackground(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    public static void applyStyle(View view, int radius, int fillColor, int pressedFillColor) {
        applyShape(view, 0, 0, 0, fillColor, pressedFillColor, radius);
    }

    /** An outline only: (view, stroke width, stroke colour, pressed stroke colour). */
    public static void setStrokeBackground(View view, int strokeWidth, int strokeColor, int pressedStrokeColor) {
        // A transparent fill in both states and square corners.
        applyShape(view, strokeWidth, strokeColor, pressedStrokeColor, Color.TRANSPARENT, Color.TRANSPARENT, 0);
    }

    // (view, corner radius): a button filled with the theme colour.

    public static void setThemeBackground(View view, int radius) {
        // The theme colour is read at the moment of the call, so after a theme change the
        // background must be set again.
        applyShape(view, 0, 0, 0, AppConfig.themeColor, pressedThemeColor(), radius);
    }

    public static void applyStyle(View view, int radius) {
        setThemeBackground(view, radius);
    }

    public static void applyTextStyle(TextView view, int radius) {
        setThemeBackground(view, radius);
    }

    public static void applyThemeStyle(TextView view, int radius) {
        setThemeBackground(view, radius);
    }

    public static void setButtonBackground(View view, int radius) {
        setThemeBackground(view, radius);
    }

    public static void setButtonStyle(View view, int radius) {
        setThemeBackground(view, radius);
    }

    public static void setRoundedBackground(View view, int radius) {
        setThemeBackground(view, radius);
    }

    /** Theme-coloured text in a theme-coloured outline of the given stroke width and corner radius. */
    public static void styleTextView(TextView view, int strokeWidth, int radius) {
        if (view == null) {
            return;
        }
        // Text colour and outline use the same theme colour.
        view.setTextColor(AppConfig.themeColor);
        // The pressed outline and fill equal the normal ones, so pressing gives no visible change.
        applyShape(view, strokeWidth, AppConfig.themeColor, AppConfig.themeColor, Color.TRANSPARENT, Color.TRANSPARENT, radius);
    }

    /** A 1dp theme-coloured outline with 2dp corners, a light theme fill while pressed. */
    public static void applyThemeBackground(TextView view) {
        if (view == null) {
            return;
        }
        // Alpha 26 of 255 is about 10% of the theme colour for the pressed fill.
        applyShape(view, density(view, 1), AppConfig.themeColor, AppConfig.themeColor, Color.TRANSPARENT,
                colorWithAlpha(26, AppConfig.themeColor), density(view, 2));
    }

    public static void applyReloadTheme(TextView view) {
        if (view != null) {
            // The text colour is set here; the outline comes from applyThemeBackground.
            view.setTextColor(AppConfig.themeColor);
        }
        applyThemeBackground(view);
    }

    /** Rounds the corners of the view's background colour (white when it has none). */
    public static void setCornerRadius(View view, int radius) {
        if (view == null) {
            return;
        }
        // Only a plain ColorDrawable's colour is kept; any other background is replaced by white
        // corners.
        int color = Color.WHITE;
        if (view.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) view.getBackground()).getColor();
        }
        // The same colour for both states, so pressing leaves the look unchanged.
        applyShape(view, 0, 0, 0, color, color, radius);
    }

    // ------------------------------------------------------------------ title bar theming

    /** Title-bar text and icon-font buttons take the skin's title colour. */
    private static void applyTitleColor(TextView view) {
        if (view != null) {
            // A null view is skipped; the colour is read from AppConfig at each call.
            view.setTextColor(AppConfig.themeTitleColor);
        }
    }

    public static void applyThemeColor(TextView view, Context context) {
        // This and the other title-bar overloads below only set the text colour; the context
        // argument is not read.
        applyTitleColor(view);
    }

    public static void applyThemeStyle(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTextStyle(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTitleStyle(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTitleBarTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setIconButtonTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyThemeTextColor(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyIconFont(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTextFont(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyFont(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void updateIconFont(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setButtonTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setThemeColor(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyTitleSkin(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setTitleTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setTitleStyle(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyIconStyle(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setupBackButton(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setTitleTextTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void applyIconButtonTheme(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void setTouchEffect(TextView view, Context context) {
        applyTitleColor(view);
    }

    public static void bindClick(TextView view, Context context) {
        applyTitleColor(view);
    }

    // ------------------------------------------------------------------ navigation

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs a new task, otherwise
        // startActivity fails.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens an in-app link: "zhwnl://" links go to DealIntentActivity, which opens the screen
     * they name; tel:, sms:, mailto: and market: links go to the phone's own apps. Returns false
     * for web links and anything else, which the callers open in WebViewActivity.
     */
    private static boolean openLink(Context context, String url, int adItemId) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent();
        // In-app links are tried first; only if url is not one are the system schemes considered.
        if (!fillLinkIntent(context, url, intent)) {
            // Lower-case only for the prefix tests; the Uri is built from the original url.
            String lower = url.toLowerCase();
            if (!(lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("smsto:")
                    || lower.startsWith("mailto:") || lower.startsWith("market://"))) {
                return false;
            }
            // tel: links open the dialer with the number filled in rather than calling; the other
            // schemes use VIEW.
            intent = new Intent(lower.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
            // No app on the phone can handle it: false, so the caller falls back.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
        }
        // The aliases pass -1, so only handleLifeUrl adds the ad item extra.
        if (adItemId > 0) {
            intent.putExtra("ad_item_id", adItemId);
        }
        try {
            // A failure to start, such as a missing activity, is reported as false.
            start(context, intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Points intent at the screen of an in-app link; false when url is not one. */
    private static boolean fillLinkIntent(Context context, String url, Intent intent) {
        if (context == null || url == null || !url.startsWith(schemePrefix)) {
            return false;
        }
        // The link itself travels as the intent data; DealIntentActivity reads it from there.
        intent.setClass(context, DealIntentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return true;
    }

    public static boolean handleSpecialUrl(Context context, String url) {
        // This and the aliases below all open the link with no ad item and return whether a screen
        // was started.
        return openLink(context, url, -1);
    }

    public static boolean handleSchemeUrl(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean handleUrlScheme(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean openDeepLink(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean openInnerUrl(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean tryHandleUrl(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean openSchemeUrl(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean openByScheme(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean handleUrl(Context context, String url) {
        return openLink(context, url, -1);
    }

    public static boolean isSpecialUrl(Context context, String url) {
        // Despite its name, this starts the link just as handleUrl does; true means it was opened.
        return openLink(context, url, -1);
    }

    /** An in-app link clicked in a post; the ad item id goes along for the statistics. */
    public static boolean handleLifeUrl(Context context, String url, int adItemId) {
        return openLink(context, url, adItemId);
    }

    public static boolean resolveLink(Context context, String url, Intent intent) {
        // Only fills the caller's intent; nothing is started, so the caller must start it.
        return fillLinkIntent(context, url, intent);
    }

    public static boolean parseInnerUrl(Context context, String url, Intent intent) {
        return fillLinkIntent(context, url, intent);
    }

    public static boolean resolveJumpIntent(Context context, String url, Intent intent) {
        return fillLinkIntent(context, url, intent);
    }

    /** The "action" of a shared link: an in-app link, or a web page. */
    public static void handleAction(Activity activity, String action) {
        // An empty action stops here too; any scheme other than http and https is ignored.
        if (openLink(activity, action, -1) || TextUtils.isEmpty(action)) {
            return;
        }
        if (action.startsWith("http://") || action.startsWith("https://")) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            // The page is passed as the "webUrl" extra.
            intent.putExtra("webUrl", action);
            activity.startActivity(intent);
        }
    }

    // The weather screen, with the extras the caller put in intent.

    private static Intent weatherIntent(Context context, Intent intent, boolean newTask) {
        // setClass replaces any component already set while the caller's extras stay.
        intent.setClass(context, WeatherMainActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void prepareIntent(Context context, Intent intent, boolean newTask) {
        // Only fills the intent; fillLauncherIntent does the same, and nothing is started.
        weatherIntent(context, intent, newTask);
    }

    public static void fillLauncherIntent(Context context, Intent intent, boolean newTask) {
        weatherIntent(context, intent, newTask);
    }

    public static void openMainActivity(Context context, Intent intent) {
        // newTask is false here, but start adds a new task anyway for a non-activity context.
        start(context, weatherIntent(context, intent, false));
    }

    public static void launchWithIntent(Context context, Intent intent) {
        openMainActivity(context, intent);
    }

    public static void openIntent(Context context, Intent intent) {
        openMainActivity(context, intent);
    }

    public static void openWeather(Context context, Intent intent) {
        openMainActivity(context, intent);
    }

    /** Back from choosing a widget's city: the weather screen shows the new city. */
    public static void notifyWidget(Activity activity, Intent intent) {
        // Opens the weather screen with the widget's extras; no widget is updated directly.
        openMainActivity(activity, intent);
    }

    // The almanac, with the date and tab extras the caller put in intent.

    public static void setAlmanacIntent(Context context, Intent intent, boolean newTask) {
        // Same pattern as weatherIntent but for the almanac; the caller's extras are kept.
        intent.setClass(context, AlmanacActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    public static void startAlmanac(Context context, Intent intent) {
        setAlmanacIntent(context, intent, false);
        start(context, intent);
    }

    public static void openTabActivity(Context context, Intent intent) {
        startAlmanac(context, intent);
    }

    /** "zhwnl://login": the sign-in screen. */
    public static void startLogin(Context context, String url, Intent extras) {
        // The extras intent is copied so the caller's intent is not changed; url is not read.
        Intent intent = extras != null ? new Intent(extras) : new Intent();
        intent.setClass(context, RegistAndLoginActivity.class);
        start(context, intent);
    }

    /** "zhwnl://tools/post?tid=..": the post with that id. */
    public static void startPost(Context context, String url, Intent extras) {
        Uri uri = Uri.parse(url);
        String tid = uri.getQueryParameter("tid");
        // The id is looked up as tid, then post_id, then id; with none of them no screen opens.
        if (TextUtils.isEmpty(tid)) {
            tid = uri.getQueryParameter("post_id");
        }
        if (TextUtils.isEmpty(tid)) {
            tid = uri.getQueryParameter("id");
        }
        if (TextUtils.isEmpty(tid)) {
            return;
        }
        Intent intent = extras != null ? new Intent(extras) : new Intent();
        intent.setClass(context, LifeDetailsActivity.class);
        intent.putExtra("tid", tid);
        start(context, intent);
    }

    /** "zhwnl://tools/publicalert": the public notices, opened through the launch screen (jump 11). */
    public static void showPublicAlert(String url, Context context, Intent extras) {
        Intent intent = extras != null ? new Intent(extras) : new Intent();
        intent.setClass(context, ECalendar.class);
        // The launch screen reads this extra and opens screen 11 after it finishes.
        intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 11);
        start(context, intent);
    }

    /**
     * "zhwnl://main/adddata?type=NOTE|EVENT|TODO|FESTIVAL|ALERT": the add screen on that tab.
     * newTask opens it in a task of its own.
     */
    public static void addDataFromUri(Activity activity, String url, boolean newTask) {
        String type = "";
        try {
            // A parse failure leaves type empty, giving tab 0; EVENT and unknown types also give
            // tab 0.
            type = Uri.parse(url).getQueryParameter("type");
        } catch (Exception ignored) {
        }
        int tab = 0;
        // The type is compared without regard to case.
        if ("NOTE".equalsIgnoreCase(type)) {
            tab = 1;
        } else if ("TODO".equalsIgnoreCase(type)) {
            tab = 2;
        } else if ("FESTIVAL".equalsIgnoreCase(type)) {
            tab = 3;
        } else if ("ALERT".equalsIgnoreCase(type)) {
            tab = 4;
        }
        Intent intent = new Intent(activity, UGCDataAddActivity.class);
        intent.putExtra("selectType", tab);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------ alarms

    /** An exact alarm where the system allows it, else an inexact one. */
    public static void setAlarm(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
        if (am == null || operation == null) {
            return;
        }
        try {
            // On Android 12 and above without exact-alarm permission: an inexact alarm that still
            // fires while the device idles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6 an exact alarm that also fires while the device idles.
                am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From Android 4.4 plain set became inexact, so setExact keeps the time.
                am.setExact(type, triggerAtMillis, operation);
            } else {
                am.set(type, triggerAtMillis, operation);
            }
        } catch (SecurityException e) {
            // A permission refusal falls back to a plain, inexact alarm.
            am.set(type, triggerAtMillis, operation);
        }
    }

    /** The request code (and notification id) of an item's reminder: type 1 for items, 2 for public notices. */
    public static int getAlarmRequestCode(Context context, int id, int type) {
        // id 37 gives 371 for an item and 372 for a notice; codes stay distinct while type is 0 to
        // 9.
        return id * 10 + type;
    }

    public static int getNoticeList(Context context, int id, int type) {
        // Same request code as getAlarmRequestCode.
        return getAlarmRequestCode(context, id, type);
    }

    // ------------------------------------------------------------------ files and images

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles returns null for unreadable folders; then only the folder itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a non-empty folder; their results
                // are ignored and only the top-level delete is returned.
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Writes the bitmap as JPEG to path (a folder gets a new file named by the time) and returns
     * the file's path, or "" when writing failed.
     */
    public static String saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        // A trailing slash marks a folder even when it does not exist yet.
        if (path.endsWith("/") || file.isDirectory()) {
            // The file is named by the current millis with a .jpg extension.
            file = new File(file, System.currentTimeMillis() + ".jpg");
        }
        return writeBitmap(file, bitmap) ? file.getAbsolutePath() : "";
    }

    private static boolean writeBitmap(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // Missing parent folders are created before opening the file.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            // JPEG at quality 90; compress returns false when encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed on every path, including after a failure.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Keeps a downloaded image in the image cache, named by the MD5 of its URL. */
    public static void saveBitmap(Bitmap bitmap, String url) {
        if (bitmap == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The name is the MD5 of the URL, without extension; an earlier copy is overwritten, and a
        // failed write is not reported.
        writeBitmap(new File(AppConfig.imageCacheDir, md5(url.getBytes())), bitmap);
    }

    public static void saveImageToCache(Bitmap bitmap, String url) {
        saveBitmap(bitmap, url);
    }

    /**
     * The path to share for an item's image: web images as they are (with suffix, e.g. a size
     * parameter), local ones as an absolute path, looked up in the image folder when relative.
     * Returns "" when a local file is missing and mustExist is set.
     */
    public static String getImagePath(Context context, String path, String suffix, boolean mustExist) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // The suffix is added only to web paths.
            return path + (suffix == null ? "" : suffix);
        }
        File file = new File(path);
        // A relative or missing path is looked up by its file name in the image folder; the
        // original is kept when that is missing too.
        if (!file.isAbsolute() || !file.exists()) {
            File inImages = new File(AppConfig.imageDir, file.getName());
            if (inImages.exists()) {
                file = inImages;
            }
        }
        // Without mustExist a missing file's path is still returned.
        if (mustExist && !file.exists()) {
            return "";
        }
        return file.getAbsolutePath();
    }

    public static String getShareImage(Context context, String path, String suffix, boolean mustExist) {
        return getImagePath(context, path, suffix, mustExist);
    }

    // ------------------------------------------------------------------ start-up and account

    /**
     * On each launch from the launcher (launchType 0) or elsewhere: keeps the background service
     * running and starts the receiver that checks on it.
     */
    public static void initOnLaunch(Context context, int launchType) {
        log("launch " + launchType);
        // The application context outlives the calling screen for the service and broadcast.
        Context app = context.getApplicationContext();
        // The service is started before the check receiver is told to begin.
        checkAppState(app);
        Intent startCheck = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.STARTALARM");
        // setPackage limits delivery to this app's own receivers.
        startCheck.setPackage(app.getPackageName());
        app.sendBroadcast(startCheck);
    }

    /** After the launch screen has loaded the skin: the holiday tables, first from the bundle, then from the server (at most daily). */
    public static void onAppLaunch(Context context) {
        final Context app = context.getApplicationContext();
        // The bundled tables load on the calling thread so they are ready at once; the server
        // update runs on a new thread so the network never blocks the caller.
        HolidayManager.importHolidaysFromAssets(app);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HolidayManager.updateHolidaysIfNeeded(app, false);
                } catch (Exception e) {
                    // A failed update is only printed; the bundled tables stay in use.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Restarts the background service when it is not running. */
    public static void checkAppState(Context context) {
        if (!isServiceRunning(context, MyService.class.getName())) {
            try {
                // startService can throw when the app may not start services, such as from the
                // background on newer Android; the failure is only printed.
                context.startService(new Intent(context, MyService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slow start-up work of the background service: the system festivals on first run, the
     * holiday tables and the regular data backup.
     */
    public static void runStartupTasks() {
        // Everything below runs on the calling thread, including the server check, so callers run
        // it off the main thread.
        Context context = ApplicationManager.sContext;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("mySP", Context.MODE_PRIVATE);
        // A stored version of 0 means the system festivals were never loaded.
        if (prefs.getInt("sysFestivalsVersion", 0) == 0) {
            new FestivalLoader(context).loadSysFestivals();
        }
        HolidayManager.importHolidaysFromAssets(context);
        HolidayManager.updateHolidaysIfNeeded(context, false);
        new DataBackup(context).backupData(true);
    }

    /** The calendar's month caches; the next page build reads everything again. */
    public static void resetFestivalCache(Context context) {
        // Clears the month caches; the context is not read.
        MonthDataLoader.clearCaches();
    }

    public static void clearStaticCache() {
        MonthDataLoader.clearCaches();
    }

    /** Files cached for the signed-out account. */
    public static void clearUserCache(Context context) {
        // An empty folder setting means there is nothing to clear.
        if (!TextUtils.isEmpty(AppConfig.accountCacheDir)) {
            File dir = new File(AppConfig.accountCacheDir);
            // The folder's contents are deleted while the folder itself is kept.
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
    }

    /** The backups kept on this device for the account uid. */
    public static void deleteUserData(DBManager dbManager, String uid) {
        // A null manager or empty uid deletes nothing.
        if (dbManager != null && !TextUtils.isEmpty(uid)) {
            dbManager.deleteBackupData(uid);
        }
    }
}
