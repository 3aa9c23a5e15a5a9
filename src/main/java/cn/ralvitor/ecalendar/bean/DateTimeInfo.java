package cn.ralvitor.ecalendar.bean;

/** A start / end date and time picked in the record editor. */
public class DateTimeInfo {
    /** 1 solar, 0 lunar. */
    public int calendarType = 1;
    public int year;
    public int month;
    public int date;
    public int hour;
    public int minute;
    public int endYear;
    public int endMonth;
    public int endDate;
    public int endHour;
    public int endMinute;
    public boolean isAllDay;
}
