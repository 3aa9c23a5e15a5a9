/*
 * Holds the content a record refers to, all as strings, and converts it to a JSON object and back
 * under the same seven keys.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content a record was created from (a post, an article...).
 */
public class ReferItem {
    public String name = "";
    public String url = "";
    public String picurl = "";
    public String postid = "";
    public String ref_type = "";
    public String ref_user_id = "";
    public String ref_data_id = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("url", url);
        o.put("picurl", picurl);
        o.put("postid", postid);
        o.put("ref_type", ref_type);
        o.put("ref_user_id", ref_user_id);
        o.put("ref_data_id", ref_data_id);
        return o;
    }

    /**
     * Overwrites every field of this object, so a missing key clears the field to "" instead of
     * keeping an earlier value; DataTaskBean calls it on a fresh ReferItem.
     */
    public void fromJson(JSONObject o) {
        name = o.optString("name", "");
        url = o.optString("url", "");
        picurl = o.optString("picurl", "");
        postid = o.optString("postid", "");
        ref_type = o.optString("ref_type", "");
        ref_user_id = o.optString("ref_user_id", "");
        ref_data_id = o.optString("ref_data_id", "");
    }
}
