package cn.ralvitor.ecalendar.bean;

/**
 * A reminder / festival / holiday row as the notice lists, the countdown banner and the holiday
 * calculations use it: the stored fields of {@link CalendarEvent} plus the next occurrence worked
 * out from today. Each list fills and reads its own set of the fields below.
 */
public class ExtraEvent extends CalendarEvent {

    /** Days from today to the next occurrence; negative when it has passed. */
    public int daysLeft;
    /** Next occurrence (solar or lunar, as isNormal says) and its time. */
    public int nextYear, nextMonth, nextDate, nextDay, nextHour, nextMinute;
    /** Leap flag of a lunar next occurrence. */
    public boolean isLeap;
    /** The countdown banner's next occurrence. */
    public int eventYear, eventMonth, eventDay, eventHour, eventMinute;
    /** Leap flag of the banner's lunar occurrence. */
    public boolean leapMonth;
    /** Next occurrence as a solar date (notice list headers). */
    public int solarYear, solarMonth, solarDay;
    public int gongliYear, gongliMonth, gongliDate;
    /** Same solar year as the item before it in the list (no year header). */
    public boolean sameYearAsPrev, sameYearAsPrevious;
    /** A one-off item whose date has passed. */
    public boolean isExpired, isPassed;
    public boolean isDone;
    /** Category name shown with the item. */
    public String categoryName = "";
    public String typeName = "";
    /** Icon (url or name) of the item, e.g. a person's picture for birthdays. */
    public String icon = "";
    public int status;
    /** The date an item was opened for (copied from the next occurrence on click). */
    public int selectYear, selectMonth, selectDay;
    public int selectedYear, selectedMonth, selectedDate;
    public int displayYear, displayMonth, displayDate;
    /** Tie-breakers for items with the same daysLeft. */
    public int sortIndex, subIndex;
}
