package cn.ralvitor.ecalendar.bean.gson.know;

import java.util.ArrayList;

/**
 * A module of the knowledge home page: its name, category and articles.
 */
public class ArticleModuleBean {
    public String name = "";
    public long cat_id;
    public int tongji_index;
    public Arts arts;

    /** The module's articles. */
    public static class Arts {
        public int total;
        public int total_page;
        public ArrayList<ArticleBean> content = new ArrayList<>();
    }
}
