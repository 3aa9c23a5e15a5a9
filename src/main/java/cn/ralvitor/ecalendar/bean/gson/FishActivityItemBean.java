package cn.ralvitor.ecalendar.bean.gson;

/**
 * An activity shown in the life circle: its link.
 */
public class FishActivityItemBean {
    public String link = "";
}
