/*
 * Holds a birthday's role and converts it to a JSON object and back under the same four keys.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who a birthday belongs to: relation index (1-based), its text, sex (1 male) and phone.
 */
public class RoleItem {
    public int relation = 0;
    public String relation_desc = "";
    public int sex = 1;
    public String phone = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("relation", relation);
        o.put("relation_desc", relation_desc);
        o.put("sex", sex);
        o.put("phone", phone);
        return o;
    }

    /**
     * Overwrites all four fields; missing keys give relation 0, empty strings and sex 1, matching
     * the field initialisers.
     */
    public void fromJson(JSONObject o) {
        relation = o.optInt("relation", 0);
        relation_desc = o.optString("relation_desc", "");
        sex = o.optInt("sex", 1);
        phone = o.optString("phone", "");
    }
}
