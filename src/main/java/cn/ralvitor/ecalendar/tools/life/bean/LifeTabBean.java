package cn.ralvitor.ecalendar.tools.life.bean;


public class LifeTabBean {
    public String title = "";

}
