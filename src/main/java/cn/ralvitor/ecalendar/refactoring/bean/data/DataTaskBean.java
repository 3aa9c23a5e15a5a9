/*
 * Serializes a schedule's extra fields to a JSON string and reads them back, handing each nested
 * object to its item class (PeopleItem, PlaceItem, MediaItem, ReferItem) and the advances to
 * DataRecordBean's helpers. getDataStr and json2DataBean use the same keys, so a string written by
 * one can be read by the other. Reading skips attachments whose action is "D", so a round trip
 * keeps only the others. Both methods catch and log every exception instead of throwing it.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Data of a schedule (lineType 3): people, place, all-day flag, attachments, referred content,
 * advances, colour and the end date nDate.
 */
public class DataTaskBean extends DataBaseBean {
    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public PlaceItem place = new PlaceItem();
    public boolean isAllDayTask = false;
    public ArrayList<MediaItem> medias = new ArrayList<>();
    public ReferItem refer = new ReferItem();
    public long[] advances = new long[]{0};
    public int color = 0;
    /**
     * Null until a caller sets it or json2DataBean reads an "nDate" key; while it is null
     * getDataStr leaves that key out.
     */
    public NDate nDate;

    /** The end date and time of a schedule. */
    public static class NDate {
        public int year;
        public int month;
        public int date;
        public int hour;
        public int minute;
    }

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        // A failure in any put or toJson ends this block early, and o.toString() still returns the
        // keys written before it.
        try {
            JSONArray p = new JSONArray();
            for (PeopleItem item : peoples) {
                p.put(item.toJson());
            }
            o.put("peoples", p);
            o.put("place", place.toJson());
            o.put("isAllDayTask", isAllDayTask);
            JSONArray m = new JSONArray();
            for (MediaItem item : medias) {
                m.put(item.toJson());
            }
            o.put("medias", m);
            o.put("refer", refer.toJson());
            o.put("advances", DataRecordBean.writeAdvances(advances));
            o.put("color", color);
            if (nDate != null) {
                JSONObject n = new JSONObject();
                n.put("year", nDate.year);
                n.put("month", nDate.month);
                n.put("date", nDate.date);
                n.put("hour", nDate.hour);
                n.put("minute", nDate.minute);
                o.put("nDate", n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        // A null or empty string returns at once and leaves every field as it was.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(jsonStr);
            // Each list and nested object is replaced by a fresh one before reading, so a key
            // missing from jsonStr resets that field to its default instead of keeping earlier
            // data.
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
            isAllDayTask = o.optBoolean("isAllDayTask", false);
            medias = new ArrayList<>();
            JSONArray m = o.optJSONArray("medias");
            if (m != null) {
                for (int i = 0; i < m.length(); i++) {
                    MediaItem item = MediaItem.fromJson(m.getJSONObject(i));
                    // Attachments marked "D" are dropped here, so they are never kept in medias
                    // after reading.
                    if (!"D".equals(item.action)) {
                        medias.add(item);
                    }
                }
            }
            refer = new ReferItem();
            JSONObject rf = o.optJSONObject("refer");
            if (rf != null) {
                refer.fromJson(rf);
            }
            advances = DataRecordBean.readAdvances(o);
            color = o.optInt("color", 0);
            // When "nDate" is absent the field is not touched and keeps its earlier value; inside
            // it, a missing part reads as 0.
            JSONObject n = o.optJSONObject("nDate");
            if (n != null) {
                nDate = new NDate();
                nDate.year = n.optInt("year");
                nDate.month = n.optInt("month");
                nDate.date = n.optInt("date");
                nDate.hour = n.optInt("hour");
                nDate.minute = n.optInt("minute");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
