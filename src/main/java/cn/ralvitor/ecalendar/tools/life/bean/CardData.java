package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A card of the day page or the almanac feed: its type (1 feed items, 6 almanac ad, 9, 13 ...),
 * module and items.
 */
public class CardData {
    public int cardId;
    public int cardType;
    public int moduleId;
    public ArrayList<LifeItemBean> items = new ArrayList<>();

    /**
     * @param isOnline true for a fresh server answer, false when read from the cache
     */
    public void parse(JSONObject json, boolean isOnline) {
        if (json == null) {
            return;
        }
        cardId = json.optInt("cardId", cardId);
        cardType = json.optInt("cardType", cardType);
        moduleId = json.optInt("moduleId", moduleId);
        items.clear();
        JSONArray arr = json.optJSONArray("items");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                LifeItemBean item = new LifeItemBean();
                item.parse(o);
                items.add(item);
            }
        }
    }

    public void parseJson(JSONObject json, boolean isOnline) {
        parse(json, isOnline);
    }
}
