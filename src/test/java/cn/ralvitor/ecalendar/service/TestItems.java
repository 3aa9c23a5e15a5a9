package cn.ralvitor.ecalendar.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.DBManager;

/** Saves items the way the add screen stores them, for the reminder, widget and provider tests. */
public class TestItems {
    /**
     * The items saved here by earlier tests. The database outlives a test, and the app sets the
     * alarm of the earliest reminder only, so each new item replaces them.
     */
    private static final List<Integer> earlier = new ArrayList<Integer>();

    /** A one-off record today reminding a few minutes from now (seconds cleared): {id, reminder time}. */
    public static long[] saveItemInAFewMinutes(Context context, String title) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 3);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        CalendarEvent e = new CalendarEvent();
        e.lineType = 8;
        e.subCatId = 8001;
        e.flag = 5;
        e.title = title;
        e.isRing = 1;
        e.isNormal = 1;
        e.cycle = 0;
        e.syear = e.nyear = at.get(Calendar.YEAR);
        e.smonth = e.nmonth = at.get(Calendar.MONTH) + 1;
        e.sdate = e.ndate = at.get(Calendar.DAY_OF_MONTH);
        e.shour = e.nhour = at.get(Calendar.HOUR_OF_DAY);
        e.sminute = e.nminute = at.get(Calendar.MINUTE);
        DBManager db = DBManager.getInstance(context);
        for (int old : earlier) {
            db.deleteScheduleById(old);
        }
        earlier.clear();
        long id = db.insertSchedule(e);
        earlier.add((int) id);
        return new long[]{id, at.getTimeInMillis()};
    }
}
