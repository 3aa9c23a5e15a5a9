package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A traffic restriction (限号) entry of the weather data: the date, the restricted numbers in
 * content ("1,6") and what tapping it opens (actionType "webview" opens url, otherwise the post
 * tid).
 */
public class IndexAdBean {
    public String json = "{}";
    public String date = "";
    public String title = "";
    public String content = "";
    public String url = "";
    public String actionType = "";
    public String itemId = "0";
    public String tid = "";

    public void parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            this.json = json;
            date = o.optString("date", "");
            title = o.optString("title", "");
            content = o.optString("content", "");
            url = o.optString("url", "");
            actionType = o.optString("actionType", "");
            itemId = o.optString("itemId", "0");
            tid = o.optString("tid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
