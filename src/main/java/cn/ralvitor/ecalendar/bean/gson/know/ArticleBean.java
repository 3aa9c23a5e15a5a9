package cn.ralvitor.ecalendar.bean.gson.know;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A knowledge article or lesson (gson; field names are the server's keys).
 */
public class ArticleBean {
    public long id;
    public long topic_id;
    public long cat_id;
    public String sharelink = "";
    /** 1 text, 2 video, ... */
    public int section_type;
    /** 0 article, 1 topic */
    public int level_type;
    public int is_recommend;
    public int can_try;
    public int can_comment;
    public int reader_num;
    public int search_head_type;
    public ArticleAuthorBean author;
    public ArticleContentBean content;
    public ArticleTradeBean trade;
    public JsonObject content_model;
    /** the lessons of a topic */
    public Arts arts;

    /** One page of the lessons of a topic. */
    public static class Arts {
        public int page_index;
        public int total;
        public int total_page;
        public ArrayList<ArticleBean> content = new ArrayList<>();
    }
}
