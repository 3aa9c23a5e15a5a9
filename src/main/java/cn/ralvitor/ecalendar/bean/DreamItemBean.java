package cn.ralvitor.ecalendar.bean;

/**
 * A dream dictionary entry found by the search.
 */
public class DreamItemBean {
    public int id;
    public String name = "";

    public DreamItemBean(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
