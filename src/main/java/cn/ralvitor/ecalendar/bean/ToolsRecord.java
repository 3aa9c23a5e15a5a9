package cn.ralvitor.ecalendar.bean;

/**
 * A tool the user opened, with its ad/entry data, how often and when last.
 */
public class ToolsRecord {
    public int id;
    public AdBean ad = new AdBean();
    public int count;
    public long time;
    public String innerData = "";
}
