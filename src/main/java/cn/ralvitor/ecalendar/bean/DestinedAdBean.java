package cn.ralvitor.ecalendar.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "destined" recommendations of the fortune page as the server sends them
 * ({"list": [ad entries]}).
 */
public class DestinedAdBean extends DestinedBean {

    /**
     * @return true when the answer held at least one entry
     */
    public boolean parse(JSONObject data) {
        items.clear();
        if (data == null) {
            return false;
        }
        JSONArray arr = data.optJSONArray("list");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                items.add(AdBean.parse(o));
            }
        }
        return !items.isEmpty();
    }
}
