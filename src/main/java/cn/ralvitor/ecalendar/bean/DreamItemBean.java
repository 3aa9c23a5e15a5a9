package cn.ralvitor.ecalendar.bean;

/**
 * A dream dictionary entry found by the search.
 */
public class DreamItemBean {
    public int id;
    public String name = "";
}
