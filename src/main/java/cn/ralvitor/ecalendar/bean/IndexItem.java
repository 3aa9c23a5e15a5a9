/*
 * Holds one weather life index as seven string fields and converts it to and from a JSONObject
 * under keys equal to the field names, so fromJson(toJson()) gives back the same values. Each
 * field starts empty, and fromJson leaves a field empty when its key is absent.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A weather life index (dressing, UV, car wash...).
 */
public class IndexItem {
    public String name = "";
    public String value = "";
    public String desc = "";
    public String link = "";
    public String valueV2 = "";
    public String icon = "";
    public String statsKey = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("value", value);
        o.put("desc", desc);
        o.put("link", link);
        o.put("valueV2", valueV2);
        o.put("icon", icon);
        o.put("statsKey", statsKey);
        return o;
    }

    /**
     * Builds a new item rather than updating one; a null o fails on the first optString call.
     */
    public static IndexItem fromJson(JSONObject o) {
        IndexItem item = new IndexItem();
        item.name = o.optString("name", "");
        item.value = o.optString("value", "");
        item.desc = o.optString("desc", "");
        item.link = o.optString("link", "");
        item.valueV2 = o.optString("valueV2", "");
        item.icon = o.optString("icon", "");
        item.statsKey = o.optString("statsKey", "");
        return item;
    }
}
