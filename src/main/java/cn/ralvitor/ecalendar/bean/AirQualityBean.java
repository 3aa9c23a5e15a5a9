/*
 * Holds air-quality readings as text and converts them to and from a JSON object under eleven
 * identical keys, so parseJson applied to the output of toJson restores every field.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Air quality: aqi index, the pollutants, the quality word and the advice.
 */
public class AirQualityBean {
    public String aqi = "";
    public String mp = "";
    public String pm25 = "";
    public String pm10 = "";
    public String o3 = "";
    public String so2 = "";
    public String no2 = "";
    public String co = "";
    public String suggest = "";
    public String time = "";
    public String quality = "";

    /**
     * Null or empty input returns with the fields unchanged; malformed JSON throws in the
     * constructor before any assignment, which has the same result.
     */
    public void parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            // Each missing key resets its field to "", and numbers are read as text, so 75 becomes
            // "75".
            aqi = o.optString("aqi", "");
            mp = o.optString("mp", "");
            pm25 = o.optString("pm25", "");
            pm10 = o.optString("pm10", "");
            o3 = o.optString("o3", "");
            so2 = o.optString("so2", "");
            no2 = o.optString("no2", "");
            co = o.optString("co", "");
            suggest = o.optString("suggest", "");
            time = o.optString("time", "");
            quality = o.optString("quality", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() throws JSONException {
        // Unlike AstroInfo.toJson, a JSONException here reaches the caller, and the object itself
        // is returned rather than a string.
        JSONObject o = new JSONObject();
        o.put("aqi", aqi);
        o.put("mp", mp);
        o.put("pm25", pm25);
        o.put("pm10", pm10);
        o.put("o3", o3);
        o.put("so2", so2);
        o.put("no2", no2);
        o.put("co", co);
        o.put("suggest", suggest);
        o.put("time", time);
        o.put("quality", quality);
        return o;
    }
}
