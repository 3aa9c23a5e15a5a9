package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.tools.alarm.PollAlarmBean;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Works out when each alarm clock (subCatId 5001) rings next.
 * <ul>
 * <li>Once (cycle 0): on its date (nyear/nmonth/ndate, else syear...) at shour:sminute.</li>
 * <li>Repeating: on the weekdays of its cycleWeek bits (Monday = 64 ... Sunday = 1; 0 = every day);
 * with "skip holidays" (data skip_holiday 1) on the next workday of the holiday plan instead.</li>
 * <li>Shift rotation (data is_polling 1): the list of poll days repeats from the start date
 * (syear/smonth/sdate); each day rings at its pollTime (minutes of the day), a negative pollTime
 * is a day off.</li>
 * <li>Put off ("snoozed"): data snoozeAtTime, while it is still ahead.</li>
 * </ul>
 * Switched-off (isRing 0) and deleted (flag 7) alarms never ring.
 */
public class AlarmCalc {
    private static AlarmCalc instance;
    private Context context;
    private final ArrayList<AlarmItemBean> alarms = new ArrayList<AlarmItemBean>();
    /** Set when an alarm has just rung: its minute is not set again. */
    private boolean active = false;
    private long activeMinute = 0;

    private AlarmCalc(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AlarmCalc getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmCalc(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** An alarm rang now; the next refresh looks past this minute. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            activeMinute = System.currentTimeMillis() / 60000;
        }
    }

    /** The alarms that will ring, each with its next time (nextRemindTimeMills and next*). */
    public synchronized ArrayList<AlarmItemBean> getAlarms() {
        return new ArrayList<AlarmItemBean>(alarms);
    }

    /**
     * Reads all alarm clocks again and computes their next ring.
     *
     * @param includeOff also list switched-off alarms (with their would-be next time)
     */
    public synchronized void refreshAlarms(boolean includeOff) {
        alarms.clear();
        long now = System.currentTimeMillis();
        if (active && activeMinute == now / 60000) {
            now = (activeMinute + 1) * 60000 - 1;
        }
        active = false;
        Cursor c = DBManager.getInstance(context).queryAlarmSchedules();
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                AlarmItemBean bean = read(c);
                if (bean.flag == 7 || (!includeOff && bean.isRing == 0)) {
                    continue;
                }
                long next = computeNext(bean, now);
                if (next <= 0) {
                    continue;
                }
                setNext(bean, next);
                alarms.add(bean);
            }
        } finally {
            c.close();
        }
    }

    private AlarmItemBean read(Cursor c) {
        AlarmItemBean bean = new AlarmItemBean();
        bean.id = c.getInt(0);
        bean.sid = c.getString(1);
        bean.flag = c.getInt(2);
        bean.isSyn = c.getInt(3);
        bean.lineType = c.getInt(5);
        bean.title = c.getString(6) == null ? "" : c.getString(6);
        bean.note = c.getString(7) == null ? "" : c.getString(7);
        bean.catId = c.getInt(8);
        bean.isRing = c.getInt(9);
        bean.ring = c.getString(10);
        bean.isNormal = c.getInt(11);
        bean.syear = c.getInt(12);
        bean.smonth = c.getInt(13);
        bean.sdate = c.getInt(14);
        bean.shour = c.getInt(15);
        bean.sminute = c.getInt(16);
        bean.nyear = c.getInt(17);
        bean.nmonth = c.getInt(18);
        bean.ndate = c.getInt(19);
        bean.nhour = c.getInt(20);
        bean.nminute = c.getInt(21);
        bean.advance = c.getLong(22);
        bean.cycle = c.getInt(23);
        bean.cycleWeek = c.getInt(24);
        bean.data = c.getString(25) == null ? "" : c.getString(25);
        bean.otherData = c.getString(26) == null ? "" : c.getString(26);
        bean.time = c.getLong(27);
        bean.subCatId = c.getInt(28);
        bean.parseJson(bean.data);
        bean.parseSnoozeAtTime();
        return bean;
    }

    /** The next ring strictly after now, 0 when there is none. */
    private long computeNext(AlarmItemBean bean, long now) {
        long snooze = 0;
        try {
            snooze = Long.parseLong(bean.snoozeAtTime);
        } catch (Exception e) {
            snooze = 0;
        }
        long next;
        if (bean.alarmData != null && bean.alarmData.is_polling == 1 && bean.alarmData.pollAlarmBeans.size() > 0) {
            next = nextPoll(bean, now, null);
        } else if (bean.cycle == 0) {
            int y = bean.nyear > 0 ? bean.nyear : bean.syear;
            int m = bean.nyear > 0 ? bean.nmonth : bean.smonth;
            int d = bean.nyear > 0 ? bean.ndate : bean.sdate;
            next = at(y, m, d, bean.shour, bean.sminute);
            if (next <= now) {
                next = 0;
            }
        } else if (bean.alarmData != null && bean.alarmData.skip_holiday == 1) {
            next = nextWorkday(bean.shour, bean.sminute, now);
        } else {
            next = nextWeekday(bean.cycleWeek, bean.shour, bean.sminute, now, startOf(bean));
        }
        if (snooze > now && (next <= 0 || snooze < next)) {
            bean.isSnoozing = true;
            return snooze;
        }
        return next;
    }

    private static long startOf(AlarmItemBean bean) {
        return bean.syear > 0 ? at(bean.syear, bean.smonth, bean.sdate, 0, 0) : 0;
    }

    private static void setNext(AlarmItemBean bean, long next) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        bean.nextRemindTimeMills = next;
        bean.nextYear = c.get(Calendar.YEAR);
        bean.nextMonth = c.get(Calendar.MONTH) + 1;
        bean.nextDate = c.get(Calendar.DAY_OF_MONTH);
        bean.nextHour = c.get(Calendar.HOUR_OF_DAY);
        bean.nextMinute = c.get(Calendar.MINUTE);
    }

    private static long at(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c.getTimeInMillis();
    }

    /** weekBits: Monday = 64 ... Sunday = 1, 0 = every day. Not before the start day. */
    private static long nextWeekday(int weekBits, int h, int min, long now, long notBefore) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Math.max(now, notBefore));
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 8; i++) {
            if (c.getTimeInMillis() > now && matchesWeek(weekBits, c.get(Calendar.DAY_OF_WEEK))) {
                return c.getTimeInMillis();
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    private static boolean matchesWeek(int weekBits, int dayOfWeek) {
        if (weekBits == 0) {
            return true;
        }
        // Monday (2) -> 64, ..., Saturday (7) -> 2, Sunday (1) -> 1
        int bit = dayOfWeek == Calendar.SUNDAY ? 1 : 1 << (8 - dayOfWeek);
        return (weekBits & bit) != 0;
    }

    private long nextWorkday(int h, int min, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (int i = 0; i < 60; i++) {
            if (isWorkday(c)) {
                return c.getTimeInMillis();
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    private boolean isWorkday(Calendar c) {
        int type = HolidayManager.queryDayType(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), AppPreferences2.getInstance(context).getWhereFes());
        if (type == 0) {
            return false;
        }
        if (type == 1) {
            return true;
        }
        int dow = c.get(Calendar.DAY_OF_WEEK);
        return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
    }

    /**
     * The workday (of the holiday plan) on which an alarm at h:min starting on y-m-d rings
     * first, as "yyyy-m-d": that day itself when it is a workday and the time is still ahead.
     */
    public String getNextWorkday(int year, int month, int day, int hour, int minute) {
        long from = Math.max(System.currentTimeMillis(), at(year, month, day, 0, 0) - 1);
        long next = nextWorkday(hour, minute, from);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next > 0 ? next : from);
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param type      1: dateOrWeek is a date "yyyy-m-d"; 2: a list of weekdays "1,3,5" (1 = Monday
     *                  ... 7 = Sunday), the next of them
     * @param time      "h:m"
     * @param skipToday type 2: start looking from tomorrow
     * @return the time in milliseconds, 0 when the text cannot be read
     */
    public static long getAlarmTime(int type, String dateOrWeek, String time, boolean skipToday) {
        try {
            String[] hm = time.split(":");
            int h = Integer.parseInt(hm[0].trim());
            int min = Integer.parseInt(hm[1].trim());
            if (type == 1) {
                String[] ymd = dateOrWeek.split("-");
                return at(Integer.parseInt(ymd[0].trim()), Integer.parseInt(ymd[1].trim()),
                        Integer.parseInt(ymd[2].trim()), h, min);
            }
            int bits = 0;
            if (!TextUtils.isEmpty(dateOrWeek)) {
                for (String w : dateOrWeek.split(",")) {
                    int n = Integer.parseInt(w.trim());
                    if (n >= 1 && n <= 7) {
                        bits |= 1 << (7 - n);
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (skipToday) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                now = c.getTimeInMillis();
            }
            return nextWeekday(bits, h, min, now, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The next ring of a shift-rotation alarm. */
    public static long getNextPollTime(AlarmItemBean bean) {
        return nextPoll(bean, System.currentTimeMillis(), null);
    }

    /** The next count rings of a shift-rotation alarm, each as a copy with its time and pollIndex. */
    public static ArrayList<AlarmItemBean> getPollAlarms(AlarmItemBean bean, int count) {
        ArrayList<AlarmItemBean> list = new ArrayList<AlarmItemBean>();
        if (bean == null || bean.alarmData == null || bean.alarmData.pollAlarmBeans.isEmpty()) {
            return list;
        }
        long from = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            int[] index = new int[1];
            long next = nextPoll(bean, from, index);
            if (next <= 0) {
                break;
            }
            AlarmItemBean copy = new AlarmItemBean();
            copy.fromJson(bean.toJson());
            copy.alarmData = bean.alarmData;
            copy.pollIndex = index[0];
            setNext(copy, next);
            copy.shour = copy.nextHour;
            copy.sminute = copy.nextMinute;
            list.add(copy);
            from = next;
        }
        return list;
    }

    private static long nextPoll(AlarmItemBean bean, long now, int[] indexOut) {
        ArrayList<PollAlarmBean> days = bean.alarmData.pollAlarmBeans;
        int size = days.size();
        if (size == 0) {
            return 0;
        }
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(bean.syear, bean.smonth - 1, bean.sdate);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        if (day.before(start)) {
            day.setTimeInMillis(start.getTimeInMillis());
        }
        for (int i = 0; i <= size * 2 + 1; i++) {
            long diffDays = Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
            int idx = (int) (diffDays % size);
            PollAlarmBean p = days.get(idx);
            if (p.pollTime >= 0) {
                long t;
                Calendar tc = Calendar.getInstance();
                tc.setTimeInMillis(day.getTimeInMillis());
                tc.set(Calendar.HOUR_OF_DAY, p.pollTime / 60);
                tc.set(Calendar.MINUTE, p.pollTime % 60);
                t = tc.getTimeInMillis();
                if (t > now) {
                    if (indexOut != null) {
                        indexOut[0] = idx;
                    }
                    return t;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }
}
