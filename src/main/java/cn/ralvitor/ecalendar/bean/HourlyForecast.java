/*
 * Holds one hour of the forecast and converts it to and from JSON under keys equal to the field
 * names, with the air quality nested as its own object.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hour of the hourly forecast; type is the weather code (14 unknown).
 */
public class HourlyForecast {
    public String time = "";
    public String weather = "";
    public String humidity = "";
    public String windPower = "";
    public String windDirection = "";
    /**
     * 14 is kept when no type is given, both as the field default and in fromJson.
     */
    public int type = 14;
    public String typeDesc = "";
    public String detailUrl = "";
    public AirQualityBean airQuality;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("time", time);
        o.put("weather", weather);
        o.put("humidity", humidity);
        o.put("windPower", windPower);
        o.put("windDirection", windDirection);
        o.put("type", type);
        o.put("typeDesc", typeDesc);
        o.put("detailUrl", detailUrl);
        // With no air quality the key is left out, and fromJson then still builds an empty
        // AirQualityBean.
        if (airQuality != null) {
            o.put("airQuality", airQuality.toJson());
        }
        return o;
    }

    public static HourlyForecast fromJson(JSONObject o) {
        HourlyForecast h = new HourlyForecast();
        h.time = o.optString("time", "");
        h.weather = o.optString("weather", "");
        h.humidity = o.optString("humidity", "");
        h.windPower = o.optString("windPower", "");
        h.windDirection = o.optString("windDirection", "");
        h.type = o.optInt("type", 14);
        h.typeDesc = o.optString("typeDesc", "");
        h.detailUrl = o.optString("detailUrl", "");
        JSONObject aq = o.optJSONObject("airQuality");
        // Created even when the key is missing, so airQuality is never null after fromJson.
        h.airQuality = new AirQualityBean();
        if (aq != null) {
            // Hands the nested object to AirQualityBean.parseJson as its text.
            h.airQuality.parseJson(aq.toString());
        }
        return h;
    }
}
