package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;

import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.SysCalendarDataBean;

/**
 * Turns an event row of the phone's calendar into a schedule (lineType 8, sub 8001, solar) shown
 * at the occurrence's times.
 */
public class TaskEventParser {

    /** Fills bean from the event row; returns the bean's JSON (its snapshot), or "" without a row. */
    public static String parseEvent(Context context, CalendarEventBean bean, Cursor cursor, long instanceStart, long instanceEnd) {
        if (cursor == null || !cursor.moveToFirst()) {
            return "";
        }
        bean.id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events._ID));
        bean.title = str(cursor, CalendarContract.Events.TITLE);
        bean.note = "";
        bean.lineType = 8;
        bean.subCatId = 8001;
        bean.isNormal = 1;
        bean.isSysCalendar = true;
        long start = instanceStart > 0 ? instanceStart : cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART));
        long end = instanceEnd > 0 ? instanceEnd : cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.DTEND));
        if (end <= start) {
            end = start + TaskLoader.parseDurationMillis(str(cursor, CalendarContract.Events.DURATION));
        }
        boolean allDay = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) != 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        bean.syear = c.get(Calendar.YEAR);
        bean.smonth = c.get(Calendar.MONTH) + 1;
        bean.sdate = c.get(Calendar.DAY_OF_MONTH);
        bean.shour = allDay ? 0 : c.get(Calendar.HOUR_OF_DAY);
        bean.sminute = allDay ? 0 : c.get(Calendar.MINUTE);
        bean.time = start;
        if (bean.recordData == null) {
            bean.recordData = new DataRecordBean();
        }
        bean.recordData.is_allday = allDay ? 1 : 0;
        bean.recordData.end_date = end;
        String location = str(cursor, CalendarContract.Events.EVENT_LOCATION);
        if (!TextUtils.isEmpty(location)) {
            bean.recordData.place.name = location;
        }
        bean.isRing = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Events.HAS_ALARM)) != 0 ? 2 : 0;
        if (bean.sysCalendarData == null) {
            bean.sysCalendarData = new SysCalendarDataBean();
        }
        bean.sysCalendarData.calendarId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID));
        String description = str(cursor, CalendarContract.Events.DESCRIPTION);
        if (!TextUtils.isEmpty(description)) {
            bean.title = TextUtils.isEmpty(bean.title) ? description : bean.title + "\n" + description;
        }
        return bean.toJson();
    }

    static String str(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }
}
