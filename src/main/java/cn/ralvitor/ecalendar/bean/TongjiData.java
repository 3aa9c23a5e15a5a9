package cn.ralvitor.ecalendar.bean;

/**
 * Statistics attached to a payment: event, ids, position and extra args (JSON).
 */
public class TongjiData implements java.io.Serializable {
    public String event = "";
    public String action = "";
    public int id;
    public int contentId;
    public int module;
    public int type;
    public int position;
    public String args = "";
}
