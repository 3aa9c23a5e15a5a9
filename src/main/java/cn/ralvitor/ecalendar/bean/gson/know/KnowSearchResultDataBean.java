package cn.ralvitor.ecalendar.bean.gson.know;

import java.util.ArrayList;

/**
 * Search results and, when they run out, recommended articles.
 */
public class KnowSearchResultDataBean {
    public ArrayList<ArticleBean> search_article_list = new ArrayList<>();
    public ArrayList<ArticleBean> recommend_article_list = new ArrayList<>();
}
