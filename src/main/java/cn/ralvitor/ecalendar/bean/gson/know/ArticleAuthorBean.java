package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * Author of an article.
 */
public class ArticleAuthorBean {
    public String nick = "";
    public String avatar = "";
}
