package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A bought topic and its number of lessons.
 */
public class PurchasedItemBean {
    public long id;
    public int total;
}
