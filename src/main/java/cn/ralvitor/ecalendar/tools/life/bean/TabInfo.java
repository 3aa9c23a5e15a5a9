package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONObject;

public class TabInfo {
    public int id;
    public String url = "";
    /** The tab's name as the tab bar shows it. */
    public String title = "";

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            id = o.optInt("id", o.optInt("tabId"));
            url = o.optString("url", o.optString("tabUrl", ""));
            title = o.optString("title", o.optString("name", o.optString("tabName", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
