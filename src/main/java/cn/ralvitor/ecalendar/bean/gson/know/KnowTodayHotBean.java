package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * Today's hot article with its title.
 */
public class KnowTodayHotBean {
    public String name = "";
    public ArticleBean article;
}
