/*
 * Holds one forecast day and converts it to and from JSON for storage. toJson writes every field
 * under a key equal to its field name, and fromJson reads the same keys back, so a day survives
 * the round trip unchanged. getWeatherText builds the single line shown for the day from the day
 * and night texts.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day of the weather forecast. type fields are weather codes; high/low carry the unit text.
 */
public class DailyWeather2 {
    public String date = "";
    public String high = "";
    public String low = "";
    public String sunrise = "";
    public String sunset = "";
    public String aqi = "";
    public String forecastUrl = "";
    public String forecastAirUrl = "";
    public String dayWeather = "";
    public String dayWindDirection = "";
    public String dayWindPower = "";
    public int dayType = 0;
    public String dayBgPic = "";
    public String daySmPic = "";
    public String dayNotice = "";
    public String nightWeather = "";
    public String nightWindDirection = "";
    public String nightWindPower = "";
    public int nightType = 0;
    public String nightBgPic = "";
    public String nightSmPic = "";
    public String nightNotice = "";

    /**
     * @return the day's weather text, "day转night" when they differ
     */
    public String getWeatherText() {
        // Empty or identical night text leaves the day text alone: day "晴" with night "晴" gives
        // "晴". When both texts are empty this returns "".
        if (TextUtils.isEmpty(nightWeather) || TextUtils.equals(dayWeather, nightWeather)) {
            return dayWeather;
        }
        // Reached only when the night text is set and differs from the day text, so an empty day
        // text falls back to the night text.
        if (TextUtils.isEmpty(dayWeather)) {
            return nightWeather;
        }
        // For example, day "晴" with night "多云" gives "晴转多云".
        return dayWeather + "转" + nightWeather;
    }

    /**
     * Any JSONException from put goes to the caller, and the keys here must stay in step with
     * fromJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("date", date);
        o.put("high", high);
        o.put("low", low);
        o.put("sunrise", sunrise);
        o.put("sunset", sunset);
        o.put("aqi", aqi);
        o.put("forecastUrl", forecastUrl);
        o.put("forecastAirUrl", forecastAirUrl);
        o.put("dayWeather", dayWeather);
        o.put("dayWindDirection", dayWindDirection);
        o.put("dayWindPower", dayWindPower);
        o.put("dayType", dayType);
        o.put("dayBgPic", dayBgPic);
        o.put("daySmPic", daySmPic);
        o.put("dayNotice", dayNotice);
        o.put("nightWeather", nightWeather);
        o.put("nightWindDirection", nightWindDirection);
        o.put("nightWindPower", nightWindPower);
        o.put("nightType", nightType);
        o.put("nightBgPic", nightBgPic);
        o.put("nightSmPic", nightSmPic);
        o.put("nightNotice", nightNotice);
        return o;
    }

    /**
     * Every key is optional: a missing string key gives "" and a missing type gives 0, so a
     * partial object still yields a full day. The object o itself must not be null, because its
     * methods are called directly.
     */
    public static DailyWeather2 fromJson(JSONObject o) {
        DailyWeather2 d = new DailyWeather2();
        d.date = o.optString("date", "");
        d.high = o.optString("high", "");
        d.low = o.optString("low", "");
        d.sunrise = o.optString("sunrise", "");
        d.sunset = o.optString("sunset", "");
        d.aqi = o.optString("aqi", "");
        d.forecastUrl = o.optString("forecastUrl", "");
        d.forecastAirUrl = o.optString("forecastAirUrl", "");
        d.dayWeather = o.optString("dayWeather", "");
        d.dayWindDirection = o.optString("dayWindDirection", "");
        d.dayWindPower = o.optString("dayWindPower", "");
        d.dayType = o.optInt("dayType", 0);
        d.dayBgPic = o.optString("dayBgPic", "");
        d.daySmPic = o.optString("daySmPic", "");
        d.dayNotice = o.optString("dayNotice", "");
        d.nightWeather = o.optString("nightWeather", "");
        d.nightWindDirection = o.optString("nightWindDirection", "");
        d.nightWindPower = o.optString("nightWindPower", "");
        d.nightType = o.optInt("nightType", 0);
        d.nightBgPic = o.optString("nightBgPic", "");
        d.nightSmPic = o.optString("nightSmPic", "");
        d.nightNotice = o.optString("nightNotice", "");
        return d;
    }
}
