package cn.ralvitor.ecalendar.bean;


public class DestinedBean {
    public boolean items;

}
