package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A hot search word.
 */
public class KeywordsDataBean {
    public String id = "";
    public String hot_word = "";
}
