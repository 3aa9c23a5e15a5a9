package cn.ralvitor.ecalendar.bean.gson.know;

import java.util.ArrayList;

/**
 * The knowledge home: its category tabs (id -1 is the recommend tab), and what the recommend tab
 * lists: today's hot items, modules of a category and recommended articles.
 */
public class KnowArticleRecommendBean {
    public ArrayList<CategoryBean> categories = new ArrayList<>();
    public ArrayList<KnowTodayHotBean> today_hot = new ArrayList<>();
    public ArrayList<ArticleModuleBean> modules = new ArrayList<>();
    public ArrayList<ArticleBean> articles = new ArrayList<>();
}
