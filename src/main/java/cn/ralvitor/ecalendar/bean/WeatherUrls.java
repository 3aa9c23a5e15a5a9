/*
 * Holds three weather page links and maps them to and from JSON under the "w_" keys. toJson and
 * fromJson must use identical keys, or a cached WeatherData loses its links. A missing key reads
 * back as "".
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links of the weather pages: more life indexes, 90-day forecast, minute-by-minute rain.
 */
public class WeatherUrls {
    public String lifeIndexMoreUrl = "";
    public String forecast90Url = "";
    public String gradualHourUrl = "";

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("w_life_index_more", lifeIndexMoreUrl);
        o.put("w_forecast_90", forecast90Url);
        o.put("w_gradual_hour", gradualHourUrl);
        return o;
    }

    public static WeatherUrls fromJson(JSONObject o) {
        WeatherUrls u = new WeatherUrls();
        u.lifeIndexMoreUrl = o.optString("w_life_index_more", "");
        u.forecast90Url = o.optString("w_forecast_90", "");
        u.gradualHourUrl = o.optString("w_gradual_hour", "");
        return u;
    }
}
