package cn.ralvitor.ecalendar.common;

/** Log tags shared by the reminder and alarm code. */
public class LogTags {
    public static final String TAG = "ECalendar";
}
