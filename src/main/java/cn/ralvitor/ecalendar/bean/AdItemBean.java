/*
 * Plain holder for one ad item: its id, SDK type strings, callback data and a LifeTimePost.
 */
package cn.ralvitor.ecalendar.bean;


public class AdItemBean {
    public String backupSdkTypes = "";
    public String callbackData = "";
    public int id;
    public cn.ralvitor.ecalendar.tools.life.bean.LifeTimePost post;
    public String sdkType = "";

}
