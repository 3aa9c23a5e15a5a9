package cn.ralvitor.ecalendar.bean;


public class AdItemBean {
    public String backupSdkTypes = "";
    public String callbackData = "";
    public int id;
    public Object post;
    public String sdkType = "";

}
