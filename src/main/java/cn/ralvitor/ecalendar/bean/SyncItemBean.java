package cn.ralvitor.ecalendar.bean;

/**
 * An item of a sync answer: action (A add, U update, D delete) on a row of the given type
 * (NOTE, FESTIVAL, EVENT, TODO, ALERT, REC); content is the item's JSON.
 */
public class SyncItemBean {
    public String id = "";
    public String localId = "";
    public String sid = "";
    public String uuid = "";
    public long tx;
    public String act = "";
    public String action = "";
    public String type = "";
    public String catId = "";
    public String groupSid = "";
    public String content = "";
    public String actTime = "";
}
