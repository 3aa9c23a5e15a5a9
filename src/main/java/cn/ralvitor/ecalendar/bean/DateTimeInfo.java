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
    /** The start as millis (set for a feed item's date). */
    public long timeMillis;

    public DateTimeInfo() {
    }

    /**
     * Start in the item's calendar (calendarType 1 solar, 0 lunar); the end from endMillis (solar
     * time), or the start itself when there is no end (0).
     */
    public DateTimeInfo(int year, int month, int date, int hour, int minute, long endMillis, int calendarType, boolean isAllDay) {
        this.year = year;
        this.month = month;
        this.date = date;
        this.hour = hour;
        this.minute = minute;
        this.calendarType = calendarType;
        this.isAllDay = isAllDay;
        if (endMillis > 0) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(endMillis);
            endYear = c.get(java.util.Calendar.YEAR);
            endMonth = c.get(java.util.Calendar.MONTH) + 1;
            endDate = c.get(java.util.Calendar.DAY_OF_MONTH);
            endHour = c.get(java.util.Calendar.HOUR_OF_DAY);
            endMinute = c.get(java.util.Calendar.MINUTE);
        } else {
            endYear = year;
            endMonth = month;
            endDate = date;
            endHour = hour;
            endMinute = minute;
        }
    }
}
