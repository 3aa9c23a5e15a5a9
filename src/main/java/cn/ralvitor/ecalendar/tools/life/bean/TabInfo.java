package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONObject;

public class TabInfo {
    public int id;
    public String url = "";

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            id = o.optInt("id");
            url = o.optString("url", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
