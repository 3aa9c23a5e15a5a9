package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONObject;

public class TabBean {
    public int tabId;
    public String tabName = "";
    public String tabUrl = "";

    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            tabId = o.optInt("tabId");
            tabName = o.optString("tabName", "");
            tabUrl = o.optString("tabUrl", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
