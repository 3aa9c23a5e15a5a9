package cn.ralvitor.ecalendar.bean;

/**
 * A Wong Tai Sin stick (huangdaxianqian table) and the table's columns.
 */
public class DaXianQianColumns {
    public static final String[] columns = {"id", "number", "level", "title", "poem", "explanation", "detail1", "detail2", "detail3", "detail4"};

    public int id;
    public String number = "";
    public String level = "";
    public String title = "";
    public String poem = "";
    public String explanation = "";
    public String[] details = new String[4];
}
