package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.net.Uri;

/**
 * Where a record was also written into the Android calendar: the calendar id and account and
 * the event's uri.
 */
public class SysCalendarDataBean {
    public long calendarId = -1;
    public String calendarAccount = "";
    public Uri mUri;
}
