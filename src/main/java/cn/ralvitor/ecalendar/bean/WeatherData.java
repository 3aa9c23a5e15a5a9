/*
 * Holds one city's weather and turns it into, and back from, a flat JSON cache string. Forecast
 * and restriction dates are matched by parsing them into yyyymmdd numbers and comparing them with
 * the device's current date. This means getTodayIndex, getXianxingIndex and getSummary can change
 * their result across midnight. toCacheString writes every field except cityKey and cacheTime, and
 * parseCache reads the same keys back. parseCache sets status to 1 on empty input or on any parse
 * failure.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Weather of one city as WeatherLoader parses it from the weather server, and as it is cached in
 * the weather table (toCacheString / parseCache).
 */
public class WeatherData {
    /** 0 ok, 1 failed */
    public int status = 0;
    /**
     * Not part of the cache string, so it has to be set separately after parseCache; setCityKey
     * stores null as "".
     */
    public String cityKey = "";
    public String city = "";
    /**
     * Only a fallback stamp for getDaysSinceUpdate when updateTime is 0, and toCacheString does
     * not write it.
     */
    public long cacheTime = 0;
    public long updateTime = 0;
    public String htmlUrl = "";
    public String postId = "";
    public int postCount = 0;
    public String desc = "";
    public int circleCount = 0;
    public String weatherCity = "";
    public String upperCity = "";
    // current conditions
    public String temp = "";
    public String windPower = "";
    public String humidity = "";
    public String feelsLike = "";
    public String windDirection = "";
    public String weatherDesc = "";
    public int weatherType = 0;
    public String dayBgPic = "";
    public String daySmPic = "";
    public String nightBgPic = "";
    public String nightSmPic = "";
    public String sourceTitle = "";
    public String sourceIcon = "";
    public String sourceLink = "";
    public String pushIds = "";
    public ArrayList<DailyWeather2> forecasts = new ArrayList<>();
    public ArrayList<IndexItem> indexes = new ArrayList<>();
    public AirQualityBean airQuality;
    public Reminder alarm;
    public ArrayList<HourlyForecast> hourlyForecasts = new ArrayList<>();
    /** traffic restriction (限号) items */
    public ArrayList<IndexAdBean> ads = new ArrayList<>();
    public WeatherUrls weatherUrls;

    public void setCityKey(String cityKey) {
        this.cityKey = cityKey == null ? "" : cityKey;
    }

    public String getCityId() {
        return cityKey;
    }

    /**
     * @return index of the forecast for the given date, -1 when there is none
     */
    public int getDayIndex(int year, int month, int day) {
        // Encodes the date as one comparable number: month 3, day 5 of year Y gives Y*10000 + 305,
        // the same form dateNumber produces.
        int target = year * 10000 + month * 100 + day;
        for (int i = 0; i < forecasts.size(); i++) {
            // The first matching forecast wins. A date dateNumber cannot read gives -1, which
            // never equals a real target.
            if (dateNumber(forecasts.get(i).date) == target) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(int year, int month, int day) {
        return getDayIndex(year, month, day);
    }

    /**
     * @return index of today's forecast, -1 when the forecasts do not reach today
     */
    public int getTodayIndex() {
        // Calendar months are 0-based, hence the +1 to match the 1-based months in the forecast
        // dates.
        Calendar c = Calendar.getInstance();
        return getDayIndex(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public int getCurrentIndex() {
        return getTodayIndex();
    }

    /**
     * @return index of today's traffic restriction item, -1 when there is none
     */
    public int getXianxingIndex() {
        Calendar c = Calendar.getInstance();
        // Uses the same yyyymmdd encoding as getDayIndex, applied to the restriction items' own
        // date strings.
        int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < ads.size(); i++) {
            if (dateNumber(ads.get(i).date) == today) {
                return i;
            }
        }
        return -1;
    }

    public int getLimitIndex() {
        return getXianxingIndex();
    }

    /**
     * @return whole days since the weather was fetched
     */
    public int getDaysSinceUpdate() {
        // Prefers the server update stamp and falls back to cacheTime. When both are 0 or less,
        // the result is Integer.MAX_VALUE, so the data reads as very old.
        long stamp = updateTime > 0 ? updateTime : cacheTime;
        if (stamp <= 0) {
            return Integer.MAX_VALUE;
        }
        // Division truncates toward zero: 36 hours ago gives 1. A stamp up to a day in the future
        // gives 0.
        return (int) ((System.currentTimeMillis() - stamp) / (24L * 60 * 60 * 1000));
    }

    /**
     * @return a key of the current weather for picking backgrounds: "weather_" + type + "_day" or
     * "_night"
     */
    public String getWeatherKey() {
        // Hours 6 through 17 count as day. With weatherType 3, 10:00 gives "weather_3_day" and
        // 18:00 gives "weather_3_night".
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return "weather_" + weatherType + ((h >= 6 && h < 18) ? "_day" : "_night");
    }

    /**
     * @return {today's temperature range, a one line summary (weather, temperatures, wind)}
     */
    public String[] getSummary() {
        String range = "";
        String weather = weatherDesc;
        // The range is filled only when today's forecast exists. Otherwise the summary holds just
        // the current description and wind.
        int i = getTodayIndex();
        if (i >= 0 && i < forecasts.size()) {
            DailyWeather2 d = forecasts.get(i);
            range = d.low + "~" + d.high;
            // Falls back to the forecast's day weather only when the current description is empty.
            if (TextUtils.isEmpty(weather)) {
                weather = d.dayWeather;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(weather);
        if (!TextUtils.isEmpty(range)) {
            sb.append(" ").append(range);
        }
        // Wind is added only when a direction is known, and windPower follows it with no space.
        // With weather "Sunny", low 10 and high 20 and no wind, the summary is "Sunny 10~20". trim
        // drops the leading space when weather is empty.
        if (!TextUtils.isEmpty(windDirection)) {
            sb.append(" ").append(windDirection).append(windPower);
        }
        return new String[]{range, sb.toString().trim()};
    }

    private static int dateNumber(String date) {
        if (date == null) {
            return -1;
        }
        // Every non-digit becomes a space, so separators of any kind split the digit runs. An
        // empty string leaves a single empty part of length 0 and gives -1.
        String digits = date.replaceAll("[^0-9]", " ").trim();
        String[] parts = digits.split("\\s+");
        try {
            // With three or more runs, only the first three count, read as year, month, day. A
            // lone run counts only when it is exactly 8 digits (yyyyMMdd). A run too large for int
            // makes parseInt throw, which gives -1.
            if (parts.length >= 3) {
                return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
            }
            if (parts.length == 1 && parts[0].length() == 8) {
                return Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    public String toCacheString() {
        JSONObject o = new JSONObject();
        // Any exception stops the writing, and the keys put so far are still returned as the cache
        // string.
        try {
            o.put("status", status);
            o.put("city", city);
            o.put("updateTime", updateTime);
            o.put("htmlUrl", htmlUrl);
            o.put("postId", postId);
            o.put("postCount", postCount);
            o.put("desc", desc);
            o.put("circleCount", circleCount);
            o.put("weatherCity", weatherCity);
            o.put("upperCity", upperCity);
            o.put("temp", temp);
            o.put("windPower", windPower);
            o.put("humidity", humidity);
            o.put("feelsLike", feelsLike);
            o.put("windDirection", windDirection);
            o.put("weatherDesc", weatherDesc);
            o.put("weatherType", weatherType);
            o.put("dayBgPic", dayBgPic);
            o.put("daySmPic", daySmPic);
            o.put("nightBgPic", nightBgPic);
            o.put("nightSmPic", nightSmPic);
            o.put("sourceTitle", sourceTitle);
            o.put("sourceIcon", sourceIcon);
            o.put("sourceLink", sourceLink);
            o.put("pushIds", pushIds);
            JSONArray f = new JSONArray();
            for (DailyWeather2 d : forecasts) {
                f.put(d.toJson());
            }
            o.put("forecasts", f);
            JSONArray ix = new JSONArray();
            for (IndexItem item : indexes) {
                ix.put(item.toJson());
            }
            o.put("indexes", ix);
            if (airQuality != null) {
                o.put("airQuality", airQuality.toJson());
            }
            if (alarm != null) {
                o.put("alarm", alarm.toJson());
            }
            JSONArray h = new JSONArray();
            for (HourlyForecast item : hourlyForecasts) {
                h.put(item.toJson());
            }
            o.put("hourlyForecasts", h);
            JSONArray a = new JSONArray();
            for (IndexAdBean item : ads) {
                // Each ad is stored as the object parsed from its raw json text, so that text has
                // to be a JSON object for the rest of the cache to be written.
                a.put(new JSONObject(item.json));
            }
            o.put("ads", a);
            if (weatherUrls != null) {
                o.put("weatherUrls", weatherUrls.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    public void parseCache(String cache) {
        // Empty input only marks the failure; every other field keeps its previous value.
        if (TextUtils.isEmpty(cache)) {
            status = 1;
            return;
        }
        try {
            JSONObject o = new JSONObject(cache);
            status = o.optInt("status", 0);
            city = o.optString("city", "");
            updateTime = o.optLong("updateTime", 0);
            htmlUrl = o.optString("htmlUrl", "");
            postId = o.optString("postId", "");
            postCount = o.optInt("postCount", 0);
            desc = o.optString("desc", "");
            circleCount = o.optInt("circleCount", 0);
            weatherCity = o.optString("weatherCity", "");
            upperCity = o.optString("upperCity", "");
            temp = o.optString("temp", "");
            windPower = o.optString("windPower", "");
            humidity = o.optString("humidity", "");
            feelsLike = o.optString("feelsLike", "");
            windDirection = o.optString("windDirection", "");
            weatherDesc = o.optString("weatherDesc", "");
            weatherType = o.optInt("weatherType", 0);
            dayBgPic = o.optString("dayBgPic", "");
            daySmPic = o.optString("daySmPic", "");
            nightBgPic = o.optString("nightBgPic", "");
            nightSmPic = o.optString("nightSmPic", "");
            sourceTitle = o.optString("sourceTitle", "");
            sourceIcon = o.optString("sourceIcon", "");
            sourceLink = o.optString("sourceLink", "");
            pushIds = o.optString("pushIds", "");
            // Each list is cleared before it is refilled, so parsing twice into one object does
            // not duplicate entries.
            forecasts.clear();
            JSONArray f = o.optJSONArray("forecasts");
            for (int i = 0; f != null && i < f.length(); i++) {
                forecasts.add(DailyWeather2.fromJson(f.getJSONObject(i)));
            }
            indexes.clear();
            JSONArray ix = o.optJSONArray("indexes");
            for (int i = 0; ix != null && i < ix.length(); i++) {
                indexes.add(IndexItem.fromJson(ix.getJSONObject(i)));
            }
            // airQuality, alarm and weatherUrls are replaced only when their key is present;
            // otherwise the previous objects are kept.
            JSONObject aq = o.optJSONObject("airQuality");
            if (aq != null) {
                airQuality = new AirQualityBean();
                airQuality.parseJson(aq.toString());
            }
            JSONObject al = o.optJSONObject("alarm");
            if (al != null) {
                alarm = Reminder.fromJson(al);
            }
            hourlyForecasts.clear();
            JSONArray h = o.optJSONArray("hourlyForecasts");
            for (int i = 0; h != null && i < h.length(); i++) {
                hourlyForecasts.add(HourlyForecast.fromJson(h.getJSONObject(i)));
            }
            ads.clear();
            JSONArray a = o.optJSONArray("ads");
            for (int i = 0; a != null && i < a.length(); i++) {
                IndexAdBean item = new IndexAdBean();
                // getString turns each stored object back into its text, which
                // IndexAdBean.parseJson reads the same way it read the original ad.
                item.parseJson(a.getString(i));
                ads.add(item);
            }
            JSONObject u = o.optJSONObject("weatherUrls");
            if (u != null) {
                weatherUrls = WeatherUrls.fromJson(u);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Fields already read before the exception keep their new values; only status marks
            // the failure.
            status = 1;
        }
    }
}
