package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentProviderResult;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/** Answers of TaskHelper's reads on the phone's calendar. */
public interface TaskCursorListener {
    void onCursorLoaded(Cursor cursor);

    /** The event's calendar row; isSysCalendar true when the user may edit events in it. */
    void onCalendarAccessLoaded(Cursor cursor, boolean isSysCalendar);

    /** The event row; isSysCalendarEditable false when the event is gone. */
    void onEventLoaded(Cursor cursor, Uri uri, long eventId, long startMillis, boolean isSysCalendarEditable);

    void onSecondaryCursorLoaded(Cursor cursor);

    void onRemindersLoaded(ArrayList<ReminderHelper.TaskReminder> reminders);

    void onBatchApplied(int token, Object cookie, ContentProviderResult[] results);
}
