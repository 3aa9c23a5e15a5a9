package cn.ralvitor.ecalendar.bean;

/** One day as the share cards and the daily pictures show it. */
public class DateBean {
    /** Start of the day, ms. */
    public long time;
    public int year;
    public int month;
    public int date;
    /** Calendar.DAY_OF_WEEK, 1 = Sunday ... 7 = Saturday. */
    public int week;
    /** Texts of the lunar date, e.g. "甲辰龙年", "正月", "初一". */
    public String lunarYear = "";
    public String lunarMonth = "";
    public String lunarDay = "";
}
