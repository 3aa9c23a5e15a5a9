package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * Display data of an article: title, cover, number of lessons and media length (seconds).
 */
public class ArticleContentBean {
    public String title = "";
    public String cover = "";
    public String total = "";
    public int media_time;
    public String subtitle = "";
    public String detail_url = "";
    public String detail_banner_url = "";
    public String media_url = "";
    /** seconds that can be heard or seen before buying */
    public int media_try_time;
}
