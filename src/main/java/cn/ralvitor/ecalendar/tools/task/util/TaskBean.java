package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/** An event of the phone's calendar as it is written through CalendarContract.Events. */
public class TaskBean {

    /** One reminder of the event: minutes before the start and the method (1 = alert). */
    public static class AlarmItem {
        private int minutes;
        private int method;

        public AlarmItem(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }

        public static AlarmItem create(int minutes, int method) {
            return new AlarmItem(minutes, method);
        }

        public int getMinutes() {
            return minutes;
        }

        public int getMethod() {
            return method;
        }
    }

    public Context context;
    /** Event id; -1 for an event not yet in the calendar. */
    public long id = -1;
    public Uri uri;
    public long calendarId = -1;
    public String accountName = "";
    public String title = "";
    public String description = "";
    public String location = "";
    public long startMillis;
    public long endMillis;
    public boolean allDay;
    public String rrule = "";
    public String timezone = java.util.TimeZone.getDefault().getID();
    public boolean hasAlarm;
    public ArrayList<AlarmItem> reminders = new ArrayList<>();
    /** For one occurrence of a repeating event: the repeating event and the occurrence's start. */
    public long originalEventId = -1;
    public long originalStartMillis = -1;

    public TaskBean(Context context) {
        this.context = context;
    }
}
