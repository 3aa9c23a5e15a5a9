/*
 * Keeps a note's data as one flat JSON object: five string keys and a medias array whose items
 * MediaItem converts each way. getDataStr writes every field, and json2DataBean reads them back,
 * turning missing string keys into empty strings.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Data of a note: weather when it was written, its background and attachments.
 */
public class DataNoteBean extends DataBaseBean {
    public String city = "";
    public String weather = "";
    public String templ = "";
    public String temph = "";
    public String note_bg = "";
    public ArrayList<MediaItem> medias = new ArrayList<>();

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        try {
            o.put("city", city);
            o.put("weather", weather);
            o.put("templ", templ);
            o.put("temph", temph);
            o.put("note_bg", note_bg);
            JSONArray m = new JSONArray();
            // Every item is written whatever its action, so an item with action "D" is stored but
            // dropped on the next read.
            for (MediaItem item : medias) {
                m.put(item.toJson());
            }
            o.put("medias", m);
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
            city = o.optString("city", "");
            weather = o.optString("weather", "");
            templ = o.optString("templ", "");
            temph = o.optString("temph", "");
            note_bg = o.optString("note_bg", "");
            // A new list replaces the old one, so a payload without medias clears the attachments.
            medias = new ArrayList<>();
            JSONArray m = o.optJSONArray("medias");
            if (m != null) {
                for (int i = 0; i < m.length(); i++) {
                    // getJSONObject throws on an element that is not an object; the catch then
                    // keeps the strings already read and the list filled up to that element.
                    MediaItem item = MediaItem.fromJson(m.getJSONObject(i));
                    if (!"D".equals(item.action)) {
                        medias.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
