package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;

/**
 * Texts of the item editors and details: dates (solar or lunar), weekdays, times, reminder
 * advances (seconds before the item), repeats and groups; and the reminder/repeat codes the
 * dialogs exchange with the stored item.
 * <p>
 * Reminder buttons of NoticeSelectedDialog: index 0 "no reminder" (-1), then the advances in
 * {@link #ADVANCES}; the all-day panel uses {@link #ALL_DAY_ADVANCES} (one choice).
 * <p>
 * Repeat: the solar selector's types are 0 none, 1 yearly, 2 monthly (value = every value+1
 * months), 7 weekly (every value+1 weeks), 4 daily (every value+1 days), 5 on chosen weekdays
 * (value = weekday bits, Monday = 64 ... Sunday = 1); the lunar one 0 none, 1 yearly, 2 monthly.
 * They are stored as the cycle / cycleweek codes of CalendarBeanFactory.
 */
public class AdvanceFormatter {

    /** Advance (seconds) of each non-all-day reminder button; -1 = no reminder. */
    public static final long[] ADVANCES = {-1L, 0L, 300L, 900L, 1800L, 3600L, 7200L, 86400L, 172800L};
    /** Advance (seconds) of each all-day reminder button (on the day = 0); -1 = no reminder. */
    public static final long[] ALL_DAY_ADVANCES = {-1L, 0L, 86400L, 172800L, 259200L, 604800L};

    // ---- reminder codes ----

    /** The button flags for saved advances; flagsType 1 = the values are seconds. */
    public static boolean[] toFlags(long[] advances, int flagsType) {
        boolean[] flags = new boolean[ADVANCES.length];
        boolean any = false;
        if (advances != null) {
            for (long a : advances) {
                long seconds = flagsType == 1 ? a : a * 60;
                for (int i = 0; i < ADVANCES.length; i++) {
                    if (a < 0 ? i == 0 : ADVANCES[i] == seconds) {
                        flags[i] = true;
                        any = true;
                    }
                }
            }
        }
        if (!any) {
            flags[1] = true;
        }
        if (flags[0]) {
            for (int i = 1; i < flags.length; i++) {
                flags[i] = false;
            }
        }
        return flags;
    }

    /** The advances (seconds) of the chosen buttons; empty when "no reminder" is chosen. */
    public static long[] toAdvances(boolean[] flags) {
        ArrayList<Long> list = new ArrayList<>();
        for (int i = 1; i < flags.length && i < ADVANCES.length; i++) {
            if (flags[i]) {
                list.add(ADVANCES[i]);
            }
        }
        if (flags.length > 0 && flags[0]) {
            list.clear();
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** The all-day button flags for a saved advance (one chosen; "on the day" if it matches none). */
    public static boolean[] toAllDayFlags(long advance) {
        boolean[] flags = new boolean[ALL_DAY_ADVANCES.length];
        int index = 1;
        for (int i = 0; i < ALL_DAY_ADVANCES.length; i++) {
            if (advance < 0 ? i == 0 : ALL_DAY_ADVANCES[i] == advance) {
                index = i;
                break;
            }
        }
        flags[index] = true;
        return flags;
    }

    // ---- reminder texts ----

    /** "准时提醒", "提前5分钟", "提前1小时30分钟", "提前2天"; "不提醒" for a negative advance. */
    public static String formatAdvance(long advance) {
        if (advance < 0) {
            return "不提醒";
        }
        if (advance == 0) {
            return "准时提醒";
        }
        long days = advance / 86400;
        long hours = advance % 86400 / 3600;
        long minutes = advance % 3600 / 60;
        StringBuilder sb = new StringBuilder("提前");
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分钟");
        }
        return sb.toString();
    }

    /** The advances joined with "，"; "不提醒" when there is none. */
    public static String formatAdvances(long[] advances) {
        if (advances == null || advances.length == 0) {
            return "不提醒";
        }
        StringBuilder sb = new StringBuilder();
        for (long a : advances) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(formatAdvance(a));
        }
        return sb.toString();
    }

    public static String format(long[] advances) {
        return formatAdvances(advances);
    }

    /** All-day items: "当天提醒", "提前1天提醒"... */
    public static String formatAllDayAdvance(long advance) {
        if (advance < 0) {
            return "不提醒";
        }
        if (advance < 86400) {
            return "当天提醒";
        }
        if (advance % 604800 == 0) {
            return "提前" + advance / 604800 + "周提醒";
        }
        return "提前" + advance / 86400 + "天提醒";
    }

    /**
     * The two lines of an item: {title (or the type's default title), its date and time}. dateText
     * replaces the date part when given.
     */
    public static String[] format(Context context, CalendarEvent event, String dateText) {
        String title = event.title == null ? "" : event.title.trim();
        if (TextUtils.isEmpty(title)) {
            title = event.note == null ? "" : event.note.trim();
        }
        if (TextUtils.isEmpty(title)) {
            title = CommonUtils.getCategoryName(context, event.subCatId);
        }
        String date = !TextUtils.isEmpty(dateText) ? dateText
                : formatDate(event.syear, event.smonth, event.sdate, event.isNormal == 1);
        return new String[]{title, date + " " + formatTime(event.shour, event.sminute)};
    }

    // ---- dates ----

    public static String formatDate(int year, int month, int date, boolean isSolar) {
        return formatDate(year, month, date, isSolar, true, false);
    }

    public static String formatDate(int year, int month, int date, boolean isSolar, boolean showYear) {
        return formatDate(year, month, date, isSolar, showYear, false);
    }

    /**
     * "2024年3月5日" / "3月5日", or lunar "2024年闰二月初三" / "二月初三". A year of 0 or less (year
     * unknown) is left out.
     */
    public static String formatDate(int year, int month, int date, boolean isSolar, boolean showYear, boolean isLeapMonth) {
        StringBuilder sb = new StringBuilder();
        if (showYear && year > 0) {
            sb.append(year).append("年");
        }
        if (isSolar) {
            sb.append(month).append("月").append(date).append("日");
        } else {
            int m = Math.max(1, Math.min(12, month));
            int d = Math.max(1, Math.min(30, date));
            if (isLeapMonth) {
                sb.append("闰");
            }
            sb.append(CnNongLiManager.lunarMonth[m - 1]).append(CnNongLiManager.lunarDate[d - 1]);
        }
        return sb.toString();
    }

    public static String formatDate(int year, int month, int date, boolean isSolar, boolean showYear, int isLeapMonth) {
        return formatDate(year, month, date, isSolar, showYear, isLeapMonth == 1);
    }

    public static String getDateString(int year, int month, int date, boolean isSolar, boolean isLeapMonth) {
        return formatDate(year, month, date, isSolar, true, isLeapMonth);
    }

    /** " 周二" after a date: the weekday of the (solar) day. */
    public static String getDateSuffix(int year, int month, int date, boolean isSolar) {
        return " " + formatWeek(year, month, date, isSolar);
    }

    /** "周二" for the day, a lunar date being turned to solar first. */
    public static String formatWeek(int year, int month, int date, boolean isSolar) {
        int[] s = toSolar(year, month, date, isSolar);
        return CommonUtils.getWeekText(s[0], s[1], s[2], 1);
    }

    public static String getWeekName(int year, int month, int date, boolean isSolar) {
        int[] s = toSolar(year, month, date, isSolar);
        return CommonUtils.getWeekText(s[0], s[1], s[2], 0);
    }

    public static boolean isWeekend(int year, int month, int date, boolean isSolar) {
        int[] s = toSolar(year, month, date, isSolar);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(s[0], s[1] - 1, s[2]);
        int w = c.get(Calendar.DAY_OF_WEEK);
        return w == Calendar.SATURDAY || w == Calendar.SUNDAY;
    }

    private static int[] toSolar(int year, int month, int date, boolean isSolar) {
        if (isSolar) {
            return new int[]{year, month, date};
        }
        long[] s = new CnNongLiManager().nongliToGongli(year, month, date, false);
        return new int[]{(int) s[0], (int) s[1], (int) s[2]};
    }

    /** "08:05". */
    public static String formatTime(int hour, int minute) {
        return CommonUtils.formatTwoDigits(hour) + ":" + CommonUtils.formatTwoDigits(minute);
    }

    // ---- repeat ----

    /** The stored {cycle, cycleweek} for the selector's {type, value}. */
    public static int[] encode(int cycleType, int cycleValue, int calendarType) {
        if (calendarType != 1) {
            return new int[]{cycleType == 1 || cycleType == 2 ? cycleType : 0, 0};
        }
        switch (cycleType) {
            case 1:
                return new int[]{1, 0};
            case 2:
                return cycleValue <= 0 ? new int[]{2, 0} : new int[]{4, cycleValue + 1};
            case 7:
                return new int[]{7, cycleValue + 1};
            case 4:
                return new int[]{5, cycleValue + 1};
            case 5:
                return cycleValue > 0 ? new int[]{3, cycleValue} : new int[]{0, 0};
            default:
                return new int[]{0, 0};
        }
    }

    /** The selector's {type, value} for a stored cycle / cycleweek. */
    public static int[] decode(int cycle, int cycleWeek) {
        int n = Math.max(cycleWeek, 1);
        switch (cycle) {
            case 1:
                return new int[]{1, 0};
            case 2:
                return new int[]{2, 0};
            case 4:
                return new int[]{2, n - 1};
            case 7:
                return new int[]{7, n - 1};
            case 5:
            case 6:
                return new int[]{4, n - 1};
            case 3:
                return new int[]{5, cycleWeek};
            default:
                return new int[]{0, 0};
        }
    }

    /** "每周一、三，至2024年5月1日"; "不重复" for a one-off item. */
    public static String formatCycle(int cycle, int cycleWeek, long stopDate, int isNormal) {
        String text = isNormal == 1 ? CommonUtils.getCycleText(cycle, cycleWeek)
                : (cycle == 1 ? "每年" : cycle == 2 ? "每月" : "不重复");
        if (cycle != 0 && isNormal != 1) {
            text = "农历" + text;
        }
        if (cycle != 0 && stopDate > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(stopDate);
            text += "，至" + formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), true);
        }
        return text;
    }

    // ---- others ----

    /** The names of the people, joined with "、". */
    public static String formatPeoples(ArrayList<PeopleItem> peoples) {
        StringBuilder sb = new StringBuilder();
        if (peoples != null) {
            for (PeopleItem p : peoples) {
                String name = !TextUtils.isEmpty(p.name) ? p.name : p.phone;
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /** The label of the note group catId; "默认" for no group. */
    public static String getGroupName(Context context, int catId) {
        if (catId > 0) {
            Cursor c = null;
            try {
                c = DBManager.getInstance(context).queryNoteGroupById(catId);
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(4);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return "默认";
    }

    public static String getCategoryName(Context context, int catId) {
        return getGroupName(context, catId);
    }

    /** The last part of a path or web address. */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        int i = p.lastIndexOf('/');
        return i >= 0 ? p.substring(i + 1) : p;
    }
}
