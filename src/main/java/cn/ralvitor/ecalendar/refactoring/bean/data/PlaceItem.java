/*
 * Holds a place as strings and converts it to a JSON object and back under the same five keys.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place: x latitude, y longitude.
 */
public class PlaceItem {
    public String x = "";
    public String y = "";
    public String name = "";
    public String address = "";
    public String mapPicPath = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("x", x);
        o.put("y", y);
        o.put("name", name);
        o.put("address", address);
        o.put("mapPicPath", mapPicPath);
        return o;
    }

    /**
     * Unlike PeopleItem.fromJson this fills the existing object; every field is overwritten, and a
     * missing key becomes "".
     */
    public void fromJson(JSONObject o) {
        x = o.optString("x", "");
        y = o.optString("y", "");
        name = o.optString("name", "");
        address = o.optString("address", "");
        mapPicPath = o.optString("mapPicPath", "");
    }
}
