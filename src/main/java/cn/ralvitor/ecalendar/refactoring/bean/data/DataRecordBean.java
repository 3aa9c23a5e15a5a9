/*
 * Combines the note, reminder and schedule payloads into one JSON object with fixed keys: strings
 * for the weather and background, arrays for medias and peoples, nested place and refer objects,
 * and numbers for is_allday, the dates and color, plus an advances array. getDataStr and
 * json2DataBean mirror each other. The two static advances helpers are shared with
 * DataFestivalBean, so both formats read and write that array the same way.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Data of notes, schedules and records: weather when written, attachments, people, place, end
 * date, repeat stop date, the referred content and the reminder advances (seconds).
 */
public class DataRecordBean extends DataBaseBean {
    public String city = "";
    public String weather = "";
    public String templ = "";
    public String temph = "";
    public String note_bg = "";
    public ArrayList<MediaItem> medias = new ArrayList<>();
    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public PlaceItem place = new PlaceItem();
    public ReferItem refer = new ReferItem();
    public int is_allday = 0;
    public long end_date = 0;
    public long stop_date = 0;
    public long last_happen_date = 0;
    public long[] advances = new long[]{0};
    public int color = 0;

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
            // Null lists are written as empty arrays, so the medias and peoples keys are still
            // written.
            if (medias != null) {
                for (MediaItem item : medias) {
                    m.put(item.toJson());
                }
            }
            o.put("medias", m);
            JSONArray p = new JSONArray();
            if (peoples != null) {
                for (PeopleItem item : peoples) {
                    p.put(item.toJson());
                }
            }
            o.put("peoples", p);
            // A null place or refer leaves its key out, and reading then gives a fresh default
            // object for it.
            if (place != null) {
                o.put("place", place.toJson());
            }
            if (refer != null) {
                o.put("refer", refer.toJson());
            }
            o.put("is_allday", is_allday);
            o.put("end_date", end_date);
            o.put("stop_date", stop_date);
            o.put("last_happen_date", last_happen_date);
            o.put("advances", writeAdvances(advances));
            o.put("color", color);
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
            // Each list and object is replaced rather than merged, so keys missing from the
            // payload reset those fields to defaults.
            medias = new ArrayList<>();
            JSONArray m = o.optJSONArray("medias");
            if (m != null) {
                for (int i = 0; i < m.length(); i++) {
                    MediaItem item = MediaItem.fromJson(m.getJSONObject(i));
                    // Items whose action is "D" are left out here, even though getDataStr writes
                    // every item in medias.
                    if (!"D".equals(item.action)) {
                        medias.add(item);
                    }
                }
            }
            peoples = new ArrayList<>();
            JSONArray p = o.optJSONArray("peoples");
            if (p != null) {
                for (int i = 0; i < p.length(); i++) {
                    peoples.add(PeopleItem.fromJson(p.getJSONObject(i)));
                }
            }
            place = new PlaceItem();
            JSONObject pl = o.optJSONObject("place");
            if (pl != null) {
                place.fromJson(pl);
            }
            refer = new ReferItem();
            JSONObject rf = o.optJSONObject("refer");
            if (rf != null) {
                refer.fromJson(rf);
            }
            is_allday = o.optInt("is_allday", 0);
            end_date = o.optLong("end_date", 0);
            stop_date = o.optLong("stop_date", 0);
            last_happen_date = o.optLong("last_happen_date", 0);
            advances = readAdvances(o);
            color = o.optInt("color", 0);
        } catch (Exception e) {
            // A failure partway, such as a peoples element that is not an object, stops the
            // remaining assignments, so the fields after it keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Returns {0} when advances is missing or not an array, but a zero-length array for [].
     * Elements that are not numbers read as 0, so [600, "x"] gives {600, 0}.
     */
    static long[] readAdvances(JSONObject o) {
        JSONArray arr = o.optJSONArray("advances");
        if (arr == null) {
            return new long[]{0};
        }
        long[] a = new long[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            a[i] = arr.optLong(i);
        }
        return a;
    }

    /**
     * A null array is written as [], which readAdvances returns as a zero-length array rather than
     * {0}.
     */
    static JSONArray writeAdvances(long[] advances) {
        JSONArray arr = new JSONArray();
        if (advances != null) {
            for (long a : advances) {
                arr.put(a);
            }
        }
        return arr;
    }
}
