package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONObject;

public class PraiseData {


    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
