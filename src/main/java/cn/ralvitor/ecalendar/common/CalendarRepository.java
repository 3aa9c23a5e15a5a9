package cn.ralvitor.ecalendar.common;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The 24 solar terms as calendar items. Term i of a year (0 = 小寒 ... 23 = 冬至) has the id
 * solarTermBaseId - i; it is a yearly system festival (sub_catid 999) at 10:00 on its day. Reminders
 * for the terms follow the solar-term switch of the reminder settings (DateSaver).
 */
public class CalendarRepository {

    public static final int solarTermBaseId = -1000;
    /** Notices with ids in (NOTICE_ID_BASE - 24, NOTICE_ID_BASE] are solar-term reminders. */
    public static final int NOTICE_ID_BASE = solarTermBaseId;

    private static final int REMIND_HOUR = 10;

    private static Boolean remindEnabled;

    /** Re-reads the solar-term reminder switch (after it changed, or the clock was changed). */
    public static void refresh(Context context) {
        remindEnabled = new DateSaver(context).getJieqiRemind();
    }

    private static boolean isRemindEnabled() {
        if (remindEnabled == null) {
            Context context = ApplicationManager.sContext;
            if (context == null) {
                return true;
            }
            refresh(context);
        }
        return remindEnabled;
    }

    /** The solar terms of a Gregorian month as items, in date order. */
    public static ArrayList<CalendarEvent> getMonthEvents(int year, int month) {
        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>(2);
        list.add(createTermEvent(year, (month - 1) * 2));
        list.add(createTermEvent(year, (month - 1) * 2 + 1));
        return list;
    }

    /** The 24 solar terms of the current year, in date order. */
    public static ArrayList<CalendarEvent> getSolarTermList() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>(24);
        for (int i = 0; i < 24; i++) {
            list.add(createTermEvent(year, i));
        }
        return list;
    }

    /** The id of the solar term on that day, or 0 if the day has none. */
    public static int getSolarTermId(int year, int month, int day) {
        CnNongLiManager manager = new CnNongLiManager();
        for (int i = (month - 1) * 2; i <= (month - 1) * 2 + 1; i++) {
            if (manager.getJieqi(year, i) == day) {
                return solarTermBaseId - i;
            }
        }
        return 0;
    }

    /**
     * The first solar term of the month on or after the given day, for the next reminder; null when
     * there is none left in the month or the solar-term reminders are off.
     */
    public static CalendarEvent queryEvent(int year, int month, int day) {
        if (!isRemindEnabled()) {
            return null;
        }
        for (CalendarEvent event : getMonthEvents(year, month)) {
            if (event.sdate >= day) {
                return event;
            }
        }
        return null;
    }

    private static CalendarEvent createTermEvent(int year, int index) {
        CalendarEvent event = new CalendarEvent();
        event.id = solarTermBaseId - index;
        event.title = CnNongLiManager.jieqi[index];
        event.lineType = 2;
        event.subCatId = 999;
        event.isNormal = 1;
        event.syear = year;
        event.smonth = index / 2 + 1;
        event.sdate = new CnNongLiManager().getJieqi(year, index);
        event.shour = REMIND_HOUR;
        event.sminute = 0;
        event.nyear = event.syear;
        event.nmonth = event.smonth;
        event.ndate = event.sdate;
        event.nhour = event.shour;
        event.nminute = event.sminute;
        event.cycle = 0;
        event.isRing = isRemindEnabled() ? 1 : 0;
        event.readOnly = true;
        return event;
    }
}
