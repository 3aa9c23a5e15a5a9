package cn.ralvitor.ecalendar.bean.gson;

/**
 * An interest tag.
 */
public class TagBean {
    public int id;
    public String name = "";
}
