/*
 * Stores a reminder's people as a JSON array under peoples and its place as a nested object, with
 * PeopleItem and PlaceItem converting each element in both directions.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Data of a reminder (meeting, appointment...): the people and the place.
 */
public class DataNoticeBean extends DataBaseBean {
    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public PlaceItem place = new PlaceItem();

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        try {
            JSONArray p = new JSONArray();
            for (PeopleItem item : peoples) {
                p.put(item.toJson());
            }
            o.put("peoples", p);
            o.put("place", place.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(jsonStr);
            // Both fields are rebuilt on each read, so absent keys give an empty list and a fresh
            // PlaceItem rather than the previous values.
            peoples = new ArrayList<>();
            JSONArray p = o.optJSONArray("peoples");
            if (p != null) {
                for (int i = 0; i < p.length(); i++) {
                    // An element that is not an object throws here; peoples then keeps the items
                    // read so far, and place stays as it was.
                    peoples.add(PeopleItem.fromJson(p.getJSONObject(i)));
                }
            }
            place = new PlaceItem();
            JSONObject pl = o.optJSONObject("place");
            if (pl != null) {
                place.fromJson(pl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
