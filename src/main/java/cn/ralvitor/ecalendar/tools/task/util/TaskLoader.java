/*
 * Every provider call runs on the calling thread and either returns its result or hands it
 * straight to a QueryCallback; nothing is kept between calls except the Context and its
 * ContentResolver. toValues turns a TaskBean into Events columns, storing a repeating event as
 * RRULE plus DURATION and a single one as DTEND. Reminders are only ever replaced as a whole, in
 * one applyBatch: delete the event's rows, insert the new list, then set HAS_ALARM. queryEvent
 * reads the event, derives the shown occurrence's span (using parseDurationMillis when DTEND is
 * unset), and only then asks for the reminders.
 */
package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;

import java.util.ArrayList;

/**
 * Reads and writes events of the phone's calendar through the CalendarContract provider and
 * answers through a QueryCallback. A failed query (no permission, no provider) answers as an
 * empty result.
 */
public class TaskLoader {
    private final Context context;
    private final ContentResolver resolver;

    public TaskLoader(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /** The calendars the user can write to. */
    public void queryCalendars(QueryCallback callback) {
        Cursor cursor = null;
        try {
            // The selection argument is CAL_ACCESS_CONTRIBUTOR, so calendars below that access
            // level are left out.
            cursor = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME,
                            Calendars.CALENDAR_COLOR, Calendars.VISIBLE, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME},
                    Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a callback, the cursor is handed over still open, or as null after a failed query,
        // and closing it is the callback's job; without a callback it is closed here.
        if (callback != null) {
            callback.onCalendarsQueried(cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /** The event row and its reminders; the occurrence starting at startMillis gives the shown times. */
    public void queryEvent(QueryCallback callback, long eventId, long startMillis) {
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ok is false both when the query failed (null cursor) and when no row has this id; the
        // callback still runs, with both times at -1.
        boolean ok = cursor != null && cursor.getCount() > 0;
        long instanceStart = -1;
        long instanceEnd = -1;
        // A startMillis of zero or less also leaves both instance times at -1.
        if (ok && startMillis > 0) {
            cursor.moveToFirst();
            long dtStart = cursor.getLong(cursor.getColumnIndexOrThrow(Events.DTSTART));
            long dtEnd = cursor.getLong(cursor.getColumnIndexOrThrow(Events.DTEND));
            // Repeating events store DURATION instead of DTEND (see toValues), so the span comes
            // from it: DTSTART 1,000,000 with DURATION "P3600S" gives dtEnd 4,600,000.
            if (dtEnd <= dtStart) {
                dtEnd = dtStart + parseDurationMillis(cursor.getString(cursor.getColumnIndexOrThrow(Events.DURATION)));
            }
            instanceStart = startMillis;
            // The occurrence keeps the event's length: a 3,600,000 ms event shown at S ends at S +
            // 3,600,000, and a zero-length event ends where it starts.
            instanceEnd = dtEnd > dtStart ? startMillis + (dtEnd - dtStart) : startMillis;
        }
        if (callback != null) {
            callback.onEventQueried(cursor, uri, instanceStart, instanceEnd, ok);
        }
        // Closed as soon as onEventQueried returns, so the callback must read the cursor there and
        // not keep it.
        if (cursor != null) {
            cursor.close();
        }
        if (ok && callback != null) {
            callback.onRemindersQueried(queryReminders(eventId));
        }
    }

    public ArrayList<TaskBean.AlarmItem> queryReminders(long eventId) {
        ArrayList<TaskBean.AlarmItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorted by minutes ascending, so the smallest offset comes first; a failure partway
            // through returns the items read so far.
            cursor = resolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES, Reminders.METHOD},
                    Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, Reminders.MINUTES + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                list.add(TaskBean.AlarmItem.create(cursor.getInt(0), cursor.getInt(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public void clearReminders(long eventId, QueryCallback callback) {
        updateReminders(eventId, new ArrayList<TaskBean.AlarmItem>(), callback);
    }

    /** Replaces the event's reminders. */
    public void updateReminders(long eventId, ArrayList<TaskBean.AlarmItem> alarms, QueryCallback callback) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The delete has to come first in the batch; after the inserts it would remove the rows
        // just added.
        ops.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                .withSelection(Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}).build());
        for (TaskBean.AlarmItem item : alarms) {
            ops.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                    .withValue(Reminders.EVENT_ID, eventId)
                    .withValue(Reminders.MINUTES, item.getMinutes())
                    .withValue(Reminders.METHOD, item.getMethod()).build());
        }
        // HAS_ALARM follows the new list: an empty list, as clearReminders passes, sets it to 0.
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Events.CONTENT_URI, eventId))
                .withValue(Events.HAS_ALARM, alarms.isEmpty() ? 0 : 1).build());
        apply(ops, 0, callback);
    }

    /**
     * Writes the event: a new one (id -1) is inserted, an existing one updated with the changed
     * fields of bean (against original, when given). Returns the event id.
     */
    public long updateEvent(TaskBean bean, TaskBean original, int mode) {
        ContentValues values = toValues(bean);
        try {
            // A negative id takes the insert path; insertEvent forces this by setting -1.
            if (bean.id < 0) {
                Uri uri = resolver.insert(Events.CONTENT_URI, values);
                // A null uri from insert leaves the id at -1, so no reminders are written and -1
                // is returned.
                bean.id = uri == null ? -1 : ContentUris.parseId(uri);
                bean.uri = uri;
            } else {
                resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, bean.id), values, null, null);
            }
            if (bean.id >= 0) {
                // Reminders are written without a callback; a batch failure is caught inside
                // apply, so it doesn't turn the result into -1.
                updateReminders(bean.id, bean.reminders, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return bean.id;
    }

    public long insertEvent(TaskBean bean) {
        bean.id = -1;
        return updateEvent(bean, null, 0);
    }

    public boolean deleteEvent(long eventId) {
        try {
            // True only when the provider reports at least one deleted row; an unknown id or an
            // exception gives false.
            return resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static ContentValues toValues(TaskBean bean) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, bean.calendarId);
        values.put(Events.TITLE, bean.title);
        values.put(Events.DESCRIPTION, bean.description);
        values.put(Events.EVENT_LOCATION, bean.location);
        values.put(Events.DTSTART, bean.startMillis);
        values.put(Events.ALL_DAY, bean.allDay ? 1 : 0);
        // All-day events are stored in UTC, which matches the UTC midnight start that
        // UGCDataUtils.fillTaskBean computes for them.
        values.put(Events.EVENT_TIMEZONE, bean.allDay ? "UTC" : bean.timezone);
        if (bean.rrule != null && bean.rrule.length() > 0) {
            // Length is in whole seconds, with at least one day for all-day events: 09:00 to 10:30
            // gives "P5400S", and an all-day bean whose end equals its start gives "P86400S".
            long seconds = Math.max(bean.endMillis - bean.startMillis, bean.allDay ? DateUtils.DAY_IN_MILLIS : 0) / 1000;
            values.put(Events.RRULE, bean.rrule);
            values.put(Events.DURATION, "P" + seconds + "S");
            // The columns of the other form are written as null, so an update that switches an
            // event between repeating and single clears the old ones.
            values.putNull(Events.DTEND);
        } else {
            // An end before the start is raised to the start, which gives a zero-length event.
            values.put(Events.DTEND, Math.max(bean.endMillis, bean.startMillis));
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
        }
        values.put(Events.HAS_ALARM, bean.reminders.isEmpty() ? 0 : 1);
        return values;
    }

    static long parseDurationMillis(String duration) {
        if (duration == null) {
            return 0;
        }
        long total = 0;
        long num = 0;
        // Digits build up a number; the next letter multiplies it by that unit in seconds and
        // resets it, and other letters such as P and T only reset it. "P1DT2H" gives 86,400 +
        // 7,200 = 93,600 s, returned as 93,600,000 ms.
        for (char c : duration.toCharArray()) {
            if (c >= '0' && c <= '9') {
                num = num * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'W': total += num * 604800L; break;
                case 'D': total += num * 86400L; break;
                case 'H': total += num * 3600L; break;
                case 'M': total += num * 60L; break;
                case 'S': total += num; break;
                default: break;
            }
            num = 0;
        }
        return total * 1000L;
    }

    private void apply(ArrayList<ContentProviderOperation> ops, int token, QueryCallback callback) {
        ContentProviderResult[] results = null;
        try {
            // On failure, results stays null and the callback still runs, so callbacks must handle
            // a null result array.
            results = resolver.applyBatch(CalendarContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onBatchApplied(token, null, results);
        }
    }
}
