package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

/** Detail-screen access to one event of the phone's calendar (read, its calendar, delete). */
public class TaskHelper {
    private final Context context;
    private final TaskLoader loader;

    public TaskHelper(Context context) {
        this.context = context;
        this.loader = new TaskLoader(context);
    }

    /** Tells whether the calendar lets the user edit its events. */
    public void queryCalendar(TaskCursorListener listener, long calendarId) {
        Cursor cursor = null;
        boolean editable = false;
        try {
            cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId),
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                editable = cursor.getInt(1) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onCalendarAccessLoaded(cursor, editable);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /** Loads the event row, then its reminders. */
    public void queryEvent(TaskCursorListener listener, long eventId, long startMillis) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean ok = cursor != null && cursor.getCount() > 0;
        if (listener != null) {
            listener.onEventLoaded(cursor, uri, eventId, startMillis, ok);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (ok && listener != null) {
            ArrayList<ReminderHelper.TaskReminder> reminders = new ArrayList<>();
            for (TaskBean.AlarmItem item : loader.queryReminders(eventId)) {
                reminders.add(new ReminderHelper.TaskReminder(item.getMinutes(), item.getMethod()));
            }
            listener.onRemindersLoaded(reminders);
        }
    }

    /** Deletes the event, then runs done. */
    public void deleteEvent(SystemCalendarEvent event, Runnable done) {
        if (event != null) {
            loader.deleteEvent(event.eventId);
        }
        if (done != null) {
            done.run();
        }
    }
}
