/*
 * Holds one weather alert as eight strings and converts it to and from JSON. Most keys match the
 * field names, but bigIcon uses "icon_big" and pubTime uses "pub_time". toJson and fromJson share
 * these keys, so a round trip keeps every value, and any absent key reads as empty.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A weather alert (预警): type, degree, texts, icons and publish time.
 */
public class Reminder {
    public String type = "";
    public String degree = "";
    public String desc = "";
    public String details = "";
    public String location = "";
    public String icon = "";
    public String bigIcon = "";
    public String pubTime = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("degree", degree);
        o.put("desc", desc);
        o.put("details", details);
        o.put("location", location);
        o.put("icon", icon);
        o.put("icon_big", bigIcon);
        o.put("pub_time", pubTime);
        return o;
    }

    /**
     * Builds a new alert rather than updating one; a null o fails on the first optString call.
     */
    public static Reminder fromJson(JSONObject o) {
        Reminder r = new Reminder();
        r.type = o.optString("type", "");
        r.degree = o.optString("degree", "");
        r.desc = o.optString("desc", "");
        r.details = o.optString("details", "");
        r.location = o.optString("location", "");
        r.icon = o.optString("icon", "");
        r.bigIcon = o.optString("icon_big", "");
        r.pubTime = o.optString("pub_time", "");
        return r;
    }
}
