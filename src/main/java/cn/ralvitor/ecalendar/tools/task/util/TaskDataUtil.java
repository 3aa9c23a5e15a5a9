package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

/** Fills a detail screen's record from an event row of the phone's calendar. */
public class TaskDataUtil {

    /** Returns the record's title, "" when the row is missing. */
    public static String fillRecord(Context context, CalendarEventBean record, Cursor cursor, long eventId, long startMillis) {
        if (TaskEventParser.parseEvent(context, record, cursor, startMillis, -1).length() == 0) {
            return "";
        }
        record.id = (int) eventId;
        return record.title;
    }
}
