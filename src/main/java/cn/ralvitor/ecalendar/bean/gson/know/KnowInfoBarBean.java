package cn.ralvitor.ecalendar.bean.gson.know;

import com.google.gson.JsonObject;

/**
 * An entry of the knowledge news bar.
 */
public class KnowInfoBarBean {
    public long id;
    public String content = "";
    public String article_id = "";
    public int level_type;
    public JsonObject content_model;
}
