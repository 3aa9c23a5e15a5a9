package cn.ralvitor.ecalendar.tools.systemcalendar;

/**
 * One occurrence of an event of the phone's own calendar (CalendarContract.Instances): its event
 * id, the calendar and account, title, description, place, times and repeat rule.
 */
public class SystemCalendarEvent {
    /** Instance id (the row of Instances). */
    public long id;
    public long eventId;
    public long calendarId;
    public String accountName = "";
    public String title = "";
    public String description = "";
    public String location = "";
    /** Start and end of this occurrence (ms). */
    public long beginMillis;
    public long endMillis;
    /** Start of the event itself (ms); the same as beginMillis for an occurrence. */
    public long startMillis;
    /** RFC 2445 duration of a repeating event, e.g. "P3600S". */
    public String duration = "";
    public boolean allDay;
    /** Julian days of the occurrence's first and last day. */
    public int startDay;
    public int endDay;
    public int startJulianDay;
    public int endJulianDay;
    public String rrule = "";
    public int color;
    public boolean hasAlarm;
}
