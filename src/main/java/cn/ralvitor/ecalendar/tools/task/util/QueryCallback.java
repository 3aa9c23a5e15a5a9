package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentProviderResult;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/** Answers of TaskLoader's queries and writes on the phone's calendar. */
public interface QueryCallback {
    void onAttendeesQueried(Cursor cursor);

    void onRemindersQueried(ArrayList<TaskBean.AlarmItem> alarms);

    /** The event row (cursor on Events), its uri and the occurrence's times; isSuccess false if it is gone. */
    void onEventQueried(Cursor cursor, Uri uri, long instanceStart, long instanceEnd, boolean isSuccess);

    /** The writable calendars (cursor on Calendars); the callee closes it. */
    void onCalendarsQueried(Cursor cursor);

    void onBatchApplied(int token, Object cookie, android.content.ContentProviderResult[] results);

    void onEventsQueried(Cursor cursor, boolean isSuccess);
}
