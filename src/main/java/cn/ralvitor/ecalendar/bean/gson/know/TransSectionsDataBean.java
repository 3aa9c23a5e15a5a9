package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A lesson of a topic: its id and section type.
 */
public class TransSectionsDataBean {
    public String id = "";
    public int section_type;
}
