package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A knowledge category tab; id -1 is the recommendation tab.
 */
public class CategoryBean {
    public long id;
    public String name = "";
}
