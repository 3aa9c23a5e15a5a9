/*
 * Holds one person and converts it to a JSON object with five keys and back; getDataJSONObject
 * wraps toJson for callers that cannot handle JSONException.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person attached to a record.
 */
public class PeopleItem {
    public String name = "";
    public String icon = "";
    public String email = "";
    public String phone = "";
    public long uid = 0;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("icon", icon);
        o.put("email", email);
        o.put("phone", phone);
        o.put("uid", uid);
        return o;
    }

    /**
     * Missing keys fall back to "" and uid 0, the same values as the field initialisers.
     */
    public static PeopleItem fromJson(JSONObject o) {
        PeopleItem item = new PeopleItem();
        item.name = o.optString("name", "");
        item.icon = o.optString("icon", "");
        item.email = o.optString("email", "");
        item.phone = o.optString("phone", "");
        item.uid = o.optLong("uid", 0);
        return item;
    }

    /**
     * @return the person as JSON (same keys as toJson), without a checked exception
     */
    public JSONObject getDataJSONObject() {
        try {
            return toJson();
        } catch (JSONException e) {
            // On failure an empty object is returned, never a partly filled one.
            return new JSONObject();
        }
    }
}
