/*
 * loadRecord fetches a row through UgcBeanLoader and keeps it only when it is a CalendarEventBean.
 * fillTaskBean then copies that bean into a TaskBean that TaskLoader can write.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.content.ContentUris;
import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.tools.task.util.TaskBean;

/** Loads a schedule for editing and turns it into an event of the phone's calendar. */
public class UGCDataUtils {

    /** The schedule (or note-as-record) with this id, or null. */
    public static CalendarEventBean loadRecord(Context context, int id) {
        CalendarEvent e = UgcBeanLoader.load(context, id);
        if (!(e instanceof CalendarEventBean)) {
            return null;
        }
        CalendarEventBean bean = (CalendarEventBean) e;
        // Given an empty DataRecordBean so callers can read recordData without a null check.
        if (bean.recordData == null) {
            bean.recordData = new DataRecordBean();
        }
        return bean;
    }

    /**
     * Fills task with the record: solar start at its time (all-day: the whole day), end from
     * end_date, the calendar and the first reminder (advance seconds as minutes).
     */
    public static void fillTaskBean(Context context, TaskBean task, CalendarEventBean record) {
        DataRecordBean data = record.recordData != null ? record.recordData : new DataRecordBean();
        task.title = record.title;
        task.description = record.note;
        task.location = data.place != null ? data.place.name : "";
        task.allDay = data.is_allday == 1;
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included, so the start falls
        // exactly on the minute.
        c.clear();
        if (task.allDay) {
            // All-day starts are UTC midnight, matching the UTC time zone TaskLoader stores for
            // all-day events.
            c.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            c.set(record.syear, record.smonth - 1, record.sdate, 0, 0, 0);
        } else {
            c.set(record.syear, record.smonth - 1, record.sdate, record.shour, record.sminute, 0);
        }
        task.startMillis = c.getTimeInMillis();
        long end = data.end_date;
        if (task.allDay) {
            // The end is always one day past the later of end_date and the start: with end_date 0,
            // the event covers the start day only.
            task.endMillis = Math.max(end, task.startMillis) + DateUtils.DAY_IN_MILLIS;
        } else {
            // An end that is not after the start, such as an unset 0, becomes the start plus one
            // hour.
            task.endMillis = end > task.startMillis ? end : task.startMillis + DateUtils.HOUR_IN_MILLIS;
        }
        if (record.sysCalendarData != null) {
            task.calendarId = record.sysCalendarData.calendarId;
            task.accountName = record.sysCalendarData.calendarAccount;
            if (record.sysCalendarData.mUri != null) {
                // A linked system event gives its id from its uri, so TaskLoader.updateEvent
                // updates that event instead of inserting a new one.
                task.id = ContentUris.parseId(record.sysCalendarData.mUri);
                task.uri = record.sysCalendarData.mUri;
            }
        }
        task.reminders.clear();
        if (record.isRing != 0) {
            // Only one reminder is built, with method 1; integer division drops leftover seconds,
            // so advance 930 gives 15 minutes.
            task.reminders.add(TaskBean.AlarmItem.create((int) (record.advance / 60), 1));
        }
        task.hasAlarm = !task.reminders.isEmpty();
    }
}
