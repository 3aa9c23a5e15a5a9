package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A note or record. The note editor fills the fields declared here, which DBManager
 * (recordValues / insertNote / updateNote) maps to the ecalendarTableData columns; the backup
 * restore uses it as a CalendarEvent with the inherited column fields. data holds the weather,
 * the stationery and the attachments as JSON (buildData / parseData).
 */
public class CalendarRecord extends CalendarEvent {
    public int syncState = 0;
    public long syncTime;
    /** lineType: 1 note, 5 alert, 8 record */
    public int subType;
    public String subCategory = "";
    public int extraFlag;
    public String content = "";
    public int ringType;
    /** 1 solar, 0 lunar */
    public int dateType = 1;
    public int year, month, date, hour, minute;
    public int endYear, endMonth, endDate, endHour, endMinute;
    public long startTime;
    public int status;
    public int extraType;
    public String dataSource = "";
    public String oldColumn5 = "";
    public String oldColumn13 = "";
    public String oldColumn14 = "";
    // content of data
    public String weather = "";
    public String tempHigh = "";
    public String tempLow = "";
    public String city = "";
    public String cityKey = "";
    public String noteBg = "";
    public ArrayList<AudioItem> images = new ArrayList<>();
    public ArrayList<AudioItem> voices = new ArrayList<>();
    public ArrayList<AudioItem> deletedImages = new ArrayList<>();
    public ArrayList<AudioItem> deletedVoices = new ArrayList<>();

    /**
     * @return data as JSON: weather, temperatures, city, stationery, tag and the attachments
     * (medias, type 1 picture, 2 voice; deleted ones with action "D" so a sync removes them)
     */
    public String buildData() {
        JSONObject o = new JSONObject();
        try {
            o.put("weather", weather);
            o.put("temph", tempHigh);
            o.put("templ", tempLow);
            o.put("city", city);
            o.put("city_key", cityKey);
            o.put("note_bg", noteBg);
            o.put("tag", tag);
            JSONArray medias = new JSONArray();
            addMedias(medias, images, 1, "A");
            addMedias(medias, voices, 2, "A");
            addMedias(medias, deletedImages, 1, "D");
            addMedias(medias, deletedVoices, 2, "D");
            o.put("medias", medias);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    private static void addMedias(JSONArray medias, ArrayList<AudioItem> items, int type, String action) throws Exception {
        if (items == null) {
            return;
        }
        for (AudioItem item : items) {
            JSONObject m = new JSONObject();
            m.put("path", item.path);
            m.put("url", item.url);
            m.put("size", item.size);
            m.put("name", item.name);
            m.put("length", item.duration);
            m.put("type", type);
            m.put("action", action);
            medias.put(m);
        }
    }

    public String buildDataJson() {
        return buildData();
    }

    public String toDataString() {
        return buildData();
    }

    /**
     * @return the record text kept as its data, with where it came from
     */
    public String buildExtraData() {
        JSONObject o = new JSONObject();
        try {
            o.put("source", dataSource);
            o.put("text", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Reads what buildData wrote; attachments with action "D" are skipped.
     */
    public void parseData(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            weather = o.optString("weather", "");
            tempHigh = o.optString("temph", "");
            tempLow = o.optString("templ", "");
            city = o.optString("city", "");
            cityKey = o.optString("city_key", "");
            noteBg = o.optString("note_bg", "");
            tag = o.optString("tag", "");
            images.clear();
            voices.clear();
            JSONArray medias = o.optJSONArray("medias");
            for (int i = 0; medias != null && i < medias.length(); i++) {
                JSONObject m = medias.getJSONObject(i);
                if ("D".equals(m.optString("action"))) {
                    continue;
                }
                AudioItem item = new AudioItem();
                item.type = m.optInt("type", 1);
                item.path = m.optString("path");
                item.url = m.optString("url");
                item.size = m.optString("size");
                item.name = m.optString("name");
                item.duration = m.optInt("length");
                item.action = "";
                if (item.type == 2) {
                    voices.add(item);
                } else {
                    images.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /** The account uid the note belongs to ("" when not logged in). */
    public String userId = "";
    /** The sync kind passed on with the change notice (0 = the usual sync). */
    public int dataSub;
}
