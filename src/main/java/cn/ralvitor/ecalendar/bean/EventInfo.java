package cn.ralvitor.ecalendar.bean;


public class EventInfo {
    public int calendarType;
    public int date;
    public String hour = "";
    public boolean id;
    public int isLeapMonth;
    public String minute = "";
    public int month;
    public int serverId;
    public boolean showMore;
    public String subTitle = "";
    public String timeDesc = "";
    public String title = "";
    public int year;

}
