package cn.ralvitor.ecalendar.tools.life.bean.pure;


public class PeopleItemBean {
    public String avatar = "";
    public int expertStatus;
    public boolean isSelf;
    public String nick = "";
    public int sex;
    public int status;
    public String timeString = "";
    public long time;
    public String userKey = "";
    public int vipStatus;

}
