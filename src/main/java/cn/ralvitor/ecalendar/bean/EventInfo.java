package cn.ralvitor.ecalendar.bean;


/**
 * A public notice (a reminder pushed to all users) as the reminder screen and the notice list show
 * it.
 */
public class EventInfo {
    public int calendarType;
    public int date;
    public int hour;
    public int id;
    public int isLeapMonth;
    public int minute;
    public int month;
    public String serverId = "";
    public boolean showMore;
    public String subTitle = "";
    public String timeDesc = "";
    public String title = "";
    public int year;

}
