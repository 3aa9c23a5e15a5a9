package cn.ralvitor.ecalendar.bean.gson;

/**
 * An interest tag.
 */
public class TagBean {
    public String id = "";
    public String name = "";
}
