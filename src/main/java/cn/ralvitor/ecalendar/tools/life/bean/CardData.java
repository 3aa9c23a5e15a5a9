package cn.ralvitor.ecalendar.tools.life.bean;

import java.util.ArrayList;
import org.json.JSONObject;

public class CardData {
    public String cardId = "";
    public Object cardType;
    public ArrayList<LifeItemBean> items = new ArrayList<>();
    public int moduleId;

    public void parseJson(JSONObject json, boolean arg1) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            cardId = o.optString("cardId", "");
            moduleId = o.optInt("moduleId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(JSONObject json, boolean arg1) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = json;
            cardId = o.optString("cardId", "");
            moduleId = o.optInt("moduleId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
