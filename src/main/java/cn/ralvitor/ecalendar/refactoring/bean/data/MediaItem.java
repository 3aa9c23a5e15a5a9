/*
 * Holds one attachment and converts it to a JSON object and back under the same eight keys.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attachment of a record: type 1 picture, 2 voice, 3 file. action "D" marks a deleted one.
 */
public class MediaItem {
    public String action = "";
    public String path = "";
    public String text = "";
    public String size = "";
    public String media_id = "";
    public int type = 1;
    public String name = "";
    public int length = 0;

    /**
     * Every field is written even when empty, so fromJson of the result gives back the same
     * values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("action", action);
        o.put("path", path);
        o.put("text", text);
        o.put("size", size);
        o.put("media_id", media_id);
        o.put("type", type);
        o.put("name", name);
        o.put("length", length);
        return o;
    }

    /**
     * Builds a new item in which each missing key falls back to the same default as the field
     * initialiser, so {} gives a type 1 item with empty strings and length 0.
     */
    public static MediaItem fromJson(JSONObject o) {
        MediaItem item = new MediaItem();
        item.action = o.optString("action", "");
        item.path = o.optString("path", "");
        item.text = o.optString("text", "");
        item.size = o.optString("size", "");
        item.media_id = o.optString("media_id", "");
        item.type = o.optInt("type", 1);
        item.name = o.optString("name", "");
        item.length = o.optInt("length", 0);
        return item;
    }
}
