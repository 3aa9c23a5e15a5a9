package cn.ralvitor.ecalendar.tools.life.bean.pure;

import org.json.JSONObject;

public class TopicItem {
    public String cover = "";
    public int foucusNum;
    public int id;
    public String name = "";

    public void json2Bean(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            cover = o.optString("cover", "");
            foucusNum = o.optInt("foucusNum");
            id = o.optInt("id");
            name = o.optString("name", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
