package cn.ralvitor.ecalendar.bean;

import org.json.JSONObject;

public class DestinedAdBean {
    public boolean items;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            items = o.optBoolean("items");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
