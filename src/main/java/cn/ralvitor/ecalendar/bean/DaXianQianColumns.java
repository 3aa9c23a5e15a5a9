package cn.ralvitor.ecalendar.bean;

/**
 * A Wong Tai Sin stick (huangdaxianqian table) and the table's columns.
 */
public class DaXianQianColumns {
    /** Read by position: 2 number, 3 level, 4 title, 5 poem, 6 explanation, 7..16 the ten topics. */
    public static final String[] columns = {"id", "qianid", "number", "level", "title", "poem", "explanation",
            "liunian", "shiye", "caifu", "zishen", "jiating", "yinyuan", "yiju", "mingyun", "jiankang", "youyi"};

    public int id;
    public String number = "";
    public String level = "";
    public String title = "";
    public String poem = "";
    public String explanation = "";
    public String[] details = new String[10];
}
