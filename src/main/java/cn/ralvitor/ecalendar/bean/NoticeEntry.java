package cn.ralvitor.ecalendar.bean;

/**
 * An entry of the notice grid: type picks what it opens, with its icon and name.
 */
public class NoticeEntry {
    public int type;
    public String name = "";
    public int iconRes;
}
