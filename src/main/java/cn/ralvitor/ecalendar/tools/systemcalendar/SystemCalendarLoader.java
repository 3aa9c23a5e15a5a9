package cn.ralvitor.ecalendar.tools.systemcalendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads the occurrences of the phone's calendar events between two days (both included) from
 * CalendarContract.Instances. Without calendar permission or provider the list is empty.
 */
public class SystemCalendarLoader {

    static final String[] PROJECTION = {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.DTSTART,
            CalendarContract.Instances.DURATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.OWNER_ACCOUNT,
    };

    private final Context context;

    public SystemCalendarLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public ArrayList<SystemCalendarEvent> loadEvents(int startYear, int startMonth, int startDay,
                                                     int endYear, int endMonth, int endDay) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(startYear, startMonth - 1, startDay, 0, 0, 0);
        long begin = c.getTimeInMillis();
        c.clear();
        c.set(endYear, endMonth - 1, endDay, 0, 0, 0);
        c.add(Calendar.DATE, 1);
        return loadEvents(begin, c.getTimeInMillis() - 1);
    }

    /** The occurrences overlapping [begin, end] (ms), by start time. */
    public ArrayList<SystemCalendarEvent> loadEvents(long begin, long end) {
        ArrayList<SystemCalendarEvent> list = new ArrayList<>();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(builder.build(), PROJECTION,
                    CalendarContract.Instances.VISIBLE + "=?", new String[]{"1"},
                    CalendarContract.Instances.BEGIN + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } catch (Exception e) {
            // no permission or no calendar provider
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    static SystemCalendarEvent read(Cursor cursor) {
        SystemCalendarEvent e = new SystemCalendarEvent();
        e.id = cursor.getLong(0);
        e.eventId = cursor.getLong(1);
        e.calendarId = cursor.getLong(2);
        e.title = str(cursor, 3);
        e.description = str(cursor, 4);
        e.location = str(cursor, 5);
        e.beginMillis = cursor.getLong(6);
        e.endMillis = cursor.getLong(7);
        e.startMillis = e.beginMillis;
        e.duration = str(cursor, 9);
        e.allDay = cursor.getInt(10) != 0;
        e.startDay = cursor.getInt(11);
        e.endDay = cursor.getInt(12);
        e.startJulianDay = e.startDay;
        e.endJulianDay = e.endDay;
        e.rrule = str(cursor, 13);
        e.color = cursor.getInt(14);
        e.hasAlarm = cursor.getInt(15) != 0;
        e.accountName = str(cursor, 16);
        return e;
    }

    private static String str(Cursor cursor, int index) {
        String s = cursor.isNull(index) ? null : cursor.getString(index);
        return s == null ? "" : s;
    }
}
