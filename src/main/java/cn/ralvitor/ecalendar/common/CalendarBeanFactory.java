package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.RecordNoticeBean;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Creates the item bean for a row of ecalendarTableData, and works out the occurrences of repeating
 * items.
 * <p>
 * Repeat codes (the cycle column): solar items 0 once, 1 yearly, 2 monthly, 3 weekly on the
 * weekdays of the cycleweek bits (Monday = 64 ... Sunday = 1, 127 every day, 124 Monday to Friday),
 * 4 every cycleweek months, 5 and 6 every cycleweek days, 7 every cycleweek weeks; lunar items 0 once,
 * 1 yearly, 2 monthly. A day past the end of a month falls on the month's last day, and a lunar
 * yearly item never falls in a leap month.
 */
public class CalendarBeanFactory {

    /** Least bound of the day-by-day searches (a lunar year is at most 385 days). */
    private static final int MAX_SEARCH_DAYS = 400;

    // ---- beans ----

    /** The bean class for a row: 5001 alarms, lineType 4 to-dos, lineType 2 festivals, lineType 8 records (as reminders), the rest events. */
    public static CalendarEvent create(int lineType, int subCatId) {
        CalendarEvent event;
        if (subCatId == 5001) {
            event = new AlarmItemBean();
        } else if (lineType == 4) {
            event = new TodoItemBean();
        } else if (lineType == 2) {
            event = new FestivalItemBean();
        } else if (lineType == 8) {
            event = new RecordNoticeBean();
        } else {
            event = new CalendarEventBean();
        }
        event.lineType = lineType;
        event.subCatId = subCatId;
        return event;
    }

    public static CalendarEvent createEvent(int lineType, int subCatId) {
        return create(lineType, subCatId);
    }

    public static CalendarEvent createBean(int lineType, int subCatId) {
        return create(lineType, subCatId);
    }

    /**
     * Fills dateSource with the item's start date in its own calendar: "2024-02-10 08:30" for solar
     * items, "2024年正月初一 08:30" for lunar ones.
     */
    public static void prepareEvent(CalendarEvent event) {
        String time = two(event.shour) + ":" + two(event.sminute);
        if (event.isNormal == 1) {
            event.dateSource = event.syear + "-" + two(event.smonth) + "-" + two(event.sdate) + " " + time;
        } else {
            int month = Math.max(1, Math.min(12, event.smonth));
            int day = Math.max(1, Math.min(30, event.sdate));
            event.dateSource = event.syear + "年" + CnNongLiManager.lunarMonth[month - 1]
                    + CnNongLiManager.lunarDate[day - 1] + " " + time;
        }
    }

    // ---- occurrences ----

    /**
     * The next occurrence of an item, counted from the current date.
     *
     * @param isSolar     whether the current date and the item's date are solar (else both lunar)
     * @param curLeap     whether the current lunar date is in a leap month
     * @param year        the item's start date (year 0 = no start year, for yearly items)
     * @param cycle       the repeat code, see the class comment
     * @param cycleWeek   the weekday bits or the interval of the repeat
     * @return {days from the current date to the occurrence (negative for a one-off item that has
     * passed), year, month, day of the occurrence in the item's calendar, 1 if it is in a leap month}
     */
    public static int[] create(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                               int year, int month, int day, int cycle, int cycleWeek) {
        if (isSolar) {
            return nextSolar(curYear, curMonth, curDay, year, month, day, cycle, cycleWeek);
        }
        return nextLunar(curYear, curMonth, curDay, curLeap, year, month, day, cycle);
    }

    public static int[] calculateDate(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                      int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    public static int[] calculateNextDate(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                          int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    public static int[] calcNextDate(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                     int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    public static int[] calculateDays(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                      int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    public static int[] calcDayDiffs(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                     int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    public static int[] createDayInfo(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                      int year, int month, int day, int cycle, int cycleWeek) {
        return create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }

    /**
     * Whether a weekday (0 = Sunday ... 6 = Saturday) is in the weekday bits, where the bits read as
     * a 7-digit binary number run Monday to Sunday (Monday = 64, Sunday = 1).
     */
    public static boolean matchesWeekday(int weekIndex, int weekBits) {
        int bit = (7 - weekIndex) % 7;
        return (weekBits & (1 << bit)) != 0;
    }

    /**
     * The item's occurrences on the given day: none when it does not fall on that day, otherwise the
     * item itself, or one copy per time of day (in shour / sminute) when its data holds a
     * {"times":"480,1020"} list (minutes after midnight).
     */
    public static ArrayList<CalendarEvent> expandEvent(CalendarEvent event, int year, int month, int day,
                                                       int lunarYear, int lunarMonth, int lunarDay, boolean isLeap) {
        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
        int[] next = event.isNormal == 1
                ? create(true, year, month, day, false, event.syear, event.smonth, event.sdate, event.cycle, event.cycleWeek)
                : create(false, lunarYear, lunarMonth, lunarDay, isLeap, event.syear, event.smonth, event.sdate, event.cycle, event.cycleWeek);
        if (next[0] != 0) {
            return list;
        }
        int[] times = readTimes(event.data);
        if (times.length == 0) {
            list.add(event);
            return list;
        }
        for (int minutes : times) {
            CalendarEvent copy = copyOf(event);
            copy.shour = minutes / 60;
            copy.sminute = minutes % 60;
            list.add(copy);
        }
        return list;
    }

    /**
     * The time (ms) of the last occurrence on or before the record's stop date, at its start time;
     * 0 when there is none.
     */
    public static long getLastHappenDate(CalendarEventBean bean) {
        if (bean.recordData == null || bean.recordData.stop_date <= 0) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(bean.recordData.stop_date);
        CnNongLiManager manager = new CnNongLiManager();
        int[] startSolar = solarStart(bean, manager);
        int startNum = dayNumber(startSolar[0], startSolar[1], startSolar[2]);
        int dayNum = dayNumber(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        if (bean.cycle == 0 && startNum <= dayNum) {
            dayNum = startNum;
        }
        long limit = Math.max(MAX_SEARCH_DAYS, (long) bean.cycleWeek * 31);
        for (int i = 0; dayNum >= startNum && i <= limit; i++, dayNum--) {
            int[] ymd = fromDayNumber(dayNum);
            int[] next;
            if (bean.isNormal == 1) {
                next = create(true, ymd[0], ymd[1], ymd[2], false, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
            } else {
                long[] l = manager.calGongliToNongli(ymd[0], ymd[1], ymd[2]);
                next = create(false, (int) l[0], (int) l[1], (int) l[2], l[6] == 1, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
            }
            if (next[0] == 0) {
                Calendar result = Calendar.getInstance();
                result.set(ymd[0], ymd[1] - 1, ymd[2], bean.shour, bean.sminute, 0);
                result.set(Calendar.MILLISECOND, 0);
                return result.getTimeInMillis();
            }
        }
        return 0;
    }

    // ---- solar ----

    private static int[] nextSolar(int cy, int cm, int cd, int y, int m, int d, int cycle, int cycleWeek) {
        int cur = dayNumber(cy, cm, cd);
        int interval = cycleWeek <= 0 ? 1 : cycleWeek;
        if (y <= 0) {
            // No start year: a one-off item is taken in the current year, a repeating one as
            // already running.
            y = cycle == 0 ? cy : cy - 1;
        }
        int start = dayNumber(y, m, clampSolar(y, m, d));
        if (cycle == 0 || start >= cur) {
            return solarResult(cur, start);
        }
        switch (cycle) {
            case 1: {
                for (int year = cy; ; year++) {
                    int n = dayNumber(year, m, clampSolar(year, m, d));
                    if (n >= cur) {
                        return solarResult(cur, n);
                    }
                }
            }
            case 2:
            case 4: {
                int step = cycle == 2 ? 1 : interval;
                int months = (cy - y) * 12 + (cm - m);
                months -= ((months % step) + step) % step;
                for (; ; months += step) {
                    int year = y + Math.floorDiv(m - 1 + months, 12);
                    int month = Math.floorMod(m - 1 + months, 12) + 1;
                    int n = dayNumber(year, month, clampSolar(year, month, d));
                    if (n >= cur) {
                        return solarResult(cur, n);
                    }
                }
            }
            case 3: {
                int bits = cycleWeek;
                if ((bits & 0x7f) == 0) {
                    bits = 1 << ((7 - weekIndex(start)) % 7);
                }
                for (int n = cur; n < cur + 7; n++) {
                    if (matchesWeekday(weekIndex(n), bits)) {
                        return solarResult(cur, n);
                    }
                }
                return solarResult(cur, cur);
            }
            case 5:
            case 6:
            case 7: {
                int step = cycle == 7 ? interval * 7 : interval;
                int n = cur + ((start - cur) % step + step) % step;
                return solarResult(cur, n);
            }
            default:
                return solarResult(cur, start);
        }
    }

    private static int[] solarResult(int cur, int dayNum) {
        int[] ymd = fromDayNumber(dayNum);
        return new int[]{dayNum - cur, ymd[0], ymd[1], ymd[2], 0};
    }

    private static int clampSolar(int year, int month, int day) {
        return Math.max(1, Math.min(day, solarMonthDays(year, month)));
    }

    // ---- lunar ----

    private static int[] nextLunar(int cy, int cm, int cd, boolean curLeap, int y, int m, int d, int cycle) {
        CnNongLiManager manager = new CnNongLiManager();
        int cur = lunarDayNumber(manager, cy, cm, cd, curLeap);
        if (y <= 0) {
            y = cycle == 0 ? cy : cy - 1;
        }
        int start = lunarDayNumber(manager, y, m, d, false);
        if (cycle == 0 || start >= cur) {
            return lunarResult(manager, cur, start);
        }
        if (cycle == 2) {
            // Every lunar month, leap months included, on the same day (or the month's last day).
            int n = lunarDayNumber(manager, cy, cm, d, curLeap);
            if (n < cur) {
                int first = lunarDayNumber(manager, cy, cm, 1, curLeap);
                int length = lunarDayNumber(manager, cy, cm, 30, curLeap) - first + 1;
                int[] ymd = fromDayNumber(first + length);
                long[] next = manager.calGongliToNongli(ymd[0], ymd[1], ymd[2]);
                n = lunarDayNumber(manager, (int) next[0], (int) next[1], d, next[6] == 1);
            }
            return lunarResult(manager, cur, n);
        }
        // Yearly (and any other code): the same month and day of a later lunar year.
        int n = start;
        for (int year = cy; year <= cy + 2; year++) {
            n = lunarDayNumber(manager, year, m, d, false);
            if (n >= cur) {
                break;
            }
        }
        return lunarResult(manager, cur, n);
    }

    /** Solar day number of a lunar date; a day past the end of the month is its last day. */
    private static int lunarDayNumber(CnNongLiManager manager, int year, int month, int day, boolean leap) {
        long[] g = manager.nongliToGongli(year, month, day, leap);
        return dayNumber((int) g[0], (int) g[1], (int) g[2]);
    }

    private static int[] lunarResult(CnNongLiManager manager, int cur, int dayNum) {
        int[] ymd = fromDayNumber(dayNum);
        long[] l = manager.calGongliToNongli(ymd[0], ymd[1], ymd[2]);
        return new int[]{dayNum - cur, (int) l[0], (int) l[1], (int) l[2], (int) l[6]};
    }

    private static int[] solarStart(CalendarEvent event, CnNongLiManager manager) {
        if (event.isNormal == 1) {
            return new int[]{event.syear, event.smonth, clampSolar(event.syear, event.smonth, event.sdate)};
        }
        long[] g = manager.nongliToGongli(event.syear, event.smonth, event.sdate, false);
        return new int[]{(int) g[0], (int) g[1], (int) g[2]};
    }

    // ---- helpers ----

    /** Days since 1970-01-01 (proleptic Gregorian); month may run past 12 or below 1. */
    private static int dayNumber(int year, int month, int day) {
        year += Math.floorDiv(month - 1, 12);
        month = Math.floorMod(month - 1, 12) + 1;
        int y = month <= 2 ? year - 1 : year;
        int era = Math.floorDiv(y, 400);
        int yoe = y - era * 400;
        int mp = (month + 9) % 12;
        int doy = (153 * mp + 2) / 5 + day - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    private static int[] fromDayNumber(int dayNum) {
        int z = dayNum + 719468;
        int era = Math.floorDiv(z, 146097);
        int doe = z - era * 146097;
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153;
        int day = doy - (153 * mp + 2) / 5 + 1;
        int month = mp < 10 ? mp + 3 : mp - 9;
        int year = yoe + era * 400 + (month <= 2 ? 1 : 0);
        return new int[]{year, month, day};
    }

    /** 0 = Sunday ... 6 = Saturday; 1970-01-01 was a Thursday. */
    private static int weekIndex(int dayNum) {
        return Math.floorMod(dayNum + 4, 7);
    }

    private static int solarMonthDays(int year, int month) {
        return new CnNongLiManager().getGongliOneMonthDays(year, month);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static int[] readTimes(String data) {
        try {
            if (data == null || data.length() == 0) {
                return new int[0];
            }
            String times = new JSONObject(data).optString("times", "");
            if (times.trim().length() == 0) {
                return new int[0];
            }
            String[] parts = times.split(",");
            int[] result = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i].trim());
            }
            return result;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /** A field-by-field copy of the item (same class). */
    private static CalendarEvent copyOf(CalendarEvent event) {
        try {
            CalendarEvent copy = event.getClass().newInstance();
            for (Class<?> c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    f.set(copy, f.get(event));
                }
            }
            return copy;
        } catch (Exception e) {
            return event;
        }
    }
}
