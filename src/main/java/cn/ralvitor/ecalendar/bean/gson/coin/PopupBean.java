/*
 * Holds a popup's title, image, link and need_login flag, filled by hand from an org.json object
 * through parseJson.
 */
package cn.ralvitor.ecalendar.bean.gson.coin;

import org.json.JSONObject;

public class PopupBean {
    public String title;
    public String image;
    public String url;
    public boolean need_login;

    /**
     * Missing string keys become empty strings rather than null, and a missing or non-boolean
     * need_login becomes false, the optBoolean default.
     */
    public void parseJson(JSONObject json) {
        title = json.optString("title", "");
        image = json.optString("image", "");
        url = json.optString("url", "");
        need_login = json.optBoolean("need_login");
    }
}
