/*
 * Supplies weather for a city key from a local database cache or from the weather endpoint.
 * getWeather is the main path: it reads the cached entry through getCachedWeather and calls
 * loadWeather only when there is no usable cache or the cache is older than the refresh interval.
 * loadWeather wraps requestWeather, which sends the GET, parses the JSON with parseWeather and
 * writes successful results back through DBManager. Only results with status 0 are adopted over
 * the cache or recorded as a refresh; parse failures carry status 1. The four one-line methods
 * delegate to these same paths.
 */
package cn.ralvitor.ecalendar.net;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AirQualityBean;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.HourlyForecast;
import cn.ralvitor.ecalendar.bean.IndexAdBean;
import cn.ralvitor.ecalendar.bean.IndexItem;
import cn.ralvitor.ecalendar.bean.Reminder;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.bean.WeatherUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.DBManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherLoader {

    public static WeatherData getWeather(Context context, String cityName, String key) throws Exception {
        WeatherData wd;
        wd = getCachedWeather(context, key);
        if(wd != null){
            AppSettings setting = AppSettings.getInstance(context);
            // A refresh happens only when the interval is positive and both updateTime and
            // cacheTime are older than it. With a one-hour interval, data parsed two hours ago but
            // cached 30 minutes ago is kept. If the cache is also 90 minutes old, a new load is
            // tried.
            if (setting.getRefreshIntervalMillis() > 0 && (System.currentTimeMillis() - wd.updateTime) > setting.getRefreshIntervalMillis() && (System.currentTimeMillis() - wd.cacheTime) > setting.getRefreshIntervalMillis()) {
                WeatherData mWeather = loadWeather(context, cityName, key);
                // A failed or null reload keeps the cached data, so the caller still gets the old
                // weather.
                if(mWeather != null && mWeather.status == 0)
                    wd = mWeather;
            }
        }else {
            // Without a cache entry, the network result is returned as is, which may be null or
            // carry status 1.
            wd = loadWeather(context, cityName, key);
        }

        return wd;
    }

    public static WeatherData loadWeather(Context context, String cityName, String key) throws Exception {
        // Created up front so that an exception from requestWeather still returns an object,
        // marked with status 1.
        WeatherData wd = new WeatherData();
        try {
            // requestWeather returns null for an empty body, and that null is passed through.
            wd = requestWeather(context, cityName, key);
        } catch (Exception e) {
            e.printStackTrace();
            wd.status = 1;
        }
        if(wd != null && wd.status == 0)
            AppSettings.getInstance(context).setWeatherRefreshTime(System.currentTimeMillis());
        return wd;
    }

    public static WeatherData getCachedWeather(Context context, String key) {
        WeatherData wd = null;
        try {
            Cursor c = DBManager.getInstance(context).queryWeatherCache(key);
            if (c != null) {
                // Only the first matching row is used. Column 4 is the time the entry was written,
                // and column 3 is the serialized weather that parseCache reads.
                if (c.moveToFirst()) {
                    wd = new WeatherData();
                    wd.setCityKey(key);
                    wd.cacheTime = c.getLong(4);
                    wd.parseCache(c.getString(3));
                }
                c.close();
            }
            if(wd != null){
                // A cached entry whose first forecast date contains the str_day resource text is
                // discarded and null is returned, so getWeather fetches again.
                if ( wd.forecasts.size() > 0 && wd.forecasts.get(0).date.contains(ApplicationManager.sContext.getString(R.string.str_day)))
                    return null;
            }
        } catch (Exception e) {
            // Whatever wd holds at the failure is returned: null if no row was read yet, otherwise
            // a partly filled object.
            e.printStackTrace();
        }
        return wd;
    }

    public static WeatherData fetchWeather(Context context, String cityName, String key) throws Exception { return getWeather(context, cityName, key); }
    public static WeatherData fetchWeatherForeground(Context context, String cityName, String key) throws Exception { return loadWeather(context, cityName, key); }
    public static WeatherData loadWeatherById(Context context, String key) throws Exception { return loadWeather(context, "", key); }
    public static WeatherData loadCachedWeather(Context context, String key) { return getCachedWeather(context, key); }

    private static WeatherData requestWeather(Context context, String city_name, String citykey) throws Exception {
        WeatherData weatherBaseBean = new WeatherData();
        weatherBaseBean.setCityKey(citykey);
        CommonParams commonParams = CommonParams.getInstance();

        String url = "http://api.calendar.example/Ecalender/api/v2/weather";
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("app_key", "YOUR_APP_KEY");
        params.put("citykey", citykey);
        // The date parameter is today's date in the device's default time zone, as eight digits:
        // year, then month, then day.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        params.put("date", df.format(new Date(System.currentTimeMillis())));
        String result = null;
        // 联网同步
        result = commonParams.doGet(url, params);

        // parseWeather builds a new object that replaces the one created above, which is why the
        // city key is set again below.
        weatherBaseBean = parseWeather(result);

        // Null or failed parses return before the cache write, so a bad reply never overwrites
        // cached data.
        if (weatherBaseBean == null || weatherBaseBean.status == 1)
            return weatherBaseBean;

        // The cache is written only when the reply names a city. It stores the serialized weather
        // with the current time, which getWeather later reads back as cacheTime.
        if (!TextUtils.isEmpty(weatherBaseBean.city)) {
            weatherBaseBean.setCityKey(citykey);
            DBManager.getInstance(context).updateWeatherContent(citykey, weatherBaseBean.city, weatherBaseBean.toCacheString(), System.currentTimeMillis());
        }
        return weatherBaseBean;
    }

    private static WeatherData parseWeather(String s) {
        WeatherData weatherBaseBean = null;
        // An empty body gives null rather than a failed object, so callers must check for both.
        if (TextUtils.isEmpty(s)) {
            return weatherBaseBean;
        }

        weatherBaseBean = new WeatherData();
        try {

            JSONObject json = new JSONObject(s);
            JSONObject meta = json.optJSONObject("meta");
            // A missing meta block, or a meta status other than 1000 (an absent status counts as
            // 0), marks the result failed and stops parsing.
            if (meta == null || (meta != null && meta.optInt("status", 0) != 1000)) {
                weatherBaseBean.status = 1;
                return weatherBaseBean;
            }
            weatherBaseBean.city = meta.optString("city", "");
            weatherBaseBean.htmlUrl = meta.optString("html_url", "");
            weatherBaseBean.postId = meta.optString("post_id", "");
            weatherBaseBean.postCount = meta.optInt("post_count");
            weatherBaseBean.desc = meta.optString("desc", "");
            weatherBaseBean.circleCount = meta.optInt("circle_count");
            weatherBaseBean.weatherCity = meta.optString("wcity");
            weatherBaseBean.upperCity = meta.optString("upper", "");
            // 天气信息
            JSONObject observe = json.optJSONObject("observe");
            // Observed conditions are optional; without observe, the current-condition fields keep
            // their initial values.
            if (observe != null) {
                // 观测气温
                weatherBaseBean.temp = observe.optString("temp", "");
                weatherBaseBean.windPower = observe.optString("wp", "");
                weatherBaseBean.humidity = observe.optString("shidu", "");
                weatherBaseBean.feelsLike = observe.optString("tigan", "");
                weatherBaseBean.windDirection = observe.optString("wd", "");
                weatherBaseBean.weatherDesc = observe.optString("wthr", "");
                weatherBaseBean.weatherType = observe.optInt("type", 0);
                JSONObject day = observe.optJSONObject("day");
                if (day != null) {
                    weatherBaseBean.dayBgPic = day.optString("bgPic");
                    weatherBaseBean.daySmPic = day.optString("smPic");
                }
                JSONObject night = observe.optJSONObject("night");
                if (night != null) {
                    weatherBaseBean.nightBgPic = night.optString("bgPic");
                    weatherBaseBean.nightSmPic = night.optString("smPic");
                }
            }

            JSONObject source = json.optJSONObject("source");
            if (source != null) {
                weatherBaseBean.sourceTitle = source.optString("title", "");
                weatherBaseBean.sourceIcon = source.optString("icon", "");
                weatherBaseBean.sourceLink = source.optString("link", "");
            }

            JSONArray forecast15 = json.optJSONArray("forecast15");
            // Each array section treats a missing array as zero entries, so an absent section
            // leaves its list empty.
            int count = forecast15 != null ? forecast15.length() : 0;
            for (int i = 0; i < count; i++) {
                DailyWeather2 dailyWeather = new DailyWeather2();
                // getJSONObject throws if an element is not an object. That ends the whole parse
                // with status 1, but forecasts added so far are kept.
                JSONObject obj = forecast15.getJSONObject(i);

                dailyWeather.date = obj.optString("date", "");
                dailyWeather.high = obj.optString("high", "");
                dailyWeather.low = obj.optString("low", "");
                dailyWeather.sunrise = obj.optString("sunrise", "");
                dailyWeather.sunset = obj.optString("sunset", "");

                if (obj.has("aqi"))
                    dailyWeather.aqi = obj.optString("aqi");
                dailyWeather.forecastUrl = obj.optString("forecastUrl");
                dailyWeather.forecastAirUrl = obj.optString("forecastAirUrl");

                JSONObject day = obj.optJSONObject("day");
                if (day != null) {
                    dailyWeather.dayWeather = day.optString("wthr", "");
                    dailyWeather.dayWindDirection = day.optString("wd", "");
                    dailyWeather.dayWindPower = day.optString("wp", "");
                    dailyWeather.dayType = day.optInt("type", 0);
                    dailyWeather.dayBgPic = day.optString("bgPic");
                    dailyWeather.daySmPic = day.optString("smPic");
                    dailyWeather.dayNotice = day.optString("notice");
                }
                JSONObject night = obj.optJSONObject("night");
                if (night != null) {
                    dailyWeather.nightWeather = night.optString("wthr", "");
                    dailyWeather.nightWindDirection = night.optString("wd", "");
                    dailyWeather.nightWindPower = night.optString("wp", "");
                    dailyWeather.nightType = night.optInt("type", 0);
                    dailyWeather.nightBgPic = night.optString("bgPic");
                    dailyWeather.nightSmPic = night.optString("smPic");
                    dailyWeather.nightNotice = night.optString("notice");
                }

                weatherBaseBean.forecasts.add(dailyWeather);
            }

            JSONArray indexes = json.optJSONArray("indexes");
            count = indexes != null ? indexes.length() : 0;
            for (int i = 0; i < count; i++) {
                IndexItem item = new IndexItem();
                JSONObject obj = indexes.getJSONObject(i);
                item.name = obj.optString("name", "");
                item.value = obj.optString("value", "");
                item.desc = obj.optString("desc", "");
                item.link = obj.optString("link", "");
                item.valueV2 = obj.optString("valueV2", "");
                // ext is a JSON object carried as a string and parsed separately; text that is not
                // valid JSON fails the whole parse with status 1.
                String ext = obj.optString("ext");
                if (!TextUtils.isEmpty(ext)) {
                    JSONObject extObject = new JSONObject(ext);
                    item.icon = extObject.optString("icon");
                    item.statsKey = extObject.optString("statsKey");
                }
                weatherBaseBean.indexes.add(item);
            }

            // 空气质量
            JSONObject evn = json.optJSONObject("evn");
            // airQuality is assigned only when the evn block exists.
            if (evn != null) {
                AirQualityBean abean = new AirQualityBean();
                abean.aqi = evn.optString("aqi", "");
                abean.mp = evn.optString("mp", "");
                abean.pm25 = evn.optString("pm25", "");
                abean.pm10 = evn.optString("pm10", "");
                abean.o3 = evn.optString("o3", "");
                abean.so2 = evn.optString("so2", "");
                abean.no2 = evn.optString("no2", "");
                abean.suggest = evn.optString("suggest", "");
                abean.time = evn.optString("time", "");
                abean.quality = evn.optString("quality");
                abean.co = evn.optString("co");

                weatherBaseBean.airQuality = abean;
            }

            // 灾害预警
            JSONObject alarm = json.optJSONObject("alarm");
            // At most one alarm is kept, because alarm is read as a single object rather than an
            // array.
            if (alarm != null) {
                Reminder warning = new Reminder();
                warning.type = alarm.optString("type", "");
                warning.degree = alarm.optString("degree", "");
                warning.desc = alarm.optString("desc", "");
                warning.details = alarm.optString("details", "");
                warning.location = alarm.optString("location", "");
                warning.desc = alarm.optString("desc", "");
                warning.icon = alarm.optString("icon", "");
                warning.pubTime = alarm.optString("pub_time", "");
                warning.bigIcon = alarm.optString("icon_big", "");
                weatherBaseBean.alarm = warning;
            }

            // 小时预报
            JSONArray hourfc = json.optJSONArray("hourfc");
            count = hourfc != null ? hourfc.length() : 0;
            for (int i = 0; i < count; i++) {
                HourlyForecast item = new HourlyForecast();
                JSONObject obj = hourfc.getJSONObject(i);
                item.time = obj.optString("time", "");
                item.weather = obj.optString("wthr", "");
                item.humidity = obj.optString("shidu", "");
                item.windPower = obj.optString("wp", "");
                item.windDirection = obj.optString("wd", "");
                item.type = obj.optInt("type", 14);
                item.typeDesc = obj.optString("type_desc");
                item.detailUrl = obj.optString("hourfcUrl");
                // Every hourly item gets an AirQualityBean, an empty one when cma is absent, so
                // readers need not check it for null.
                if (obj.has("cma")) {
                    AirQualityBean aq = new AirQualityBean();
                    aq.parseJson(obj.optJSONObject("cma").toString());
                    item.airQuality = aq;
                } else {
                    item.airQuality = new AirQualityBean();
                }
                weatherBaseBean.hourlyForecasts.add(item);
            }

            JSONArray xianhao = json.optJSONArray("xianhao");
            count = xianhao != null ? xianhao.length() : 0;
            for (int i = 0; i < count; i++) {
                IndexAdBean item = new IndexAdBean();
                // Each ad entry is read in its string form and handed to IndexAdBean.parseJson.
                item.parseJson(xianhao.getString(i));
                weatherBaseBean.ads.add(item);
            }

            JSONObject weatherUrl = json.optJSONObject("weatherUrls");
            if (weatherUrl != null) {
                WeatherUrls weatherUrls = new WeatherUrls();
                weatherUrls.lifeIndexMoreUrl = weatherUrl.optString("w_life_index_more");
                weatherUrls.forecast90Url = weatherUrl.optString("w_forecast_90");
                weatherUrls.gradualHourUrl = weatherUrl.optString("w_gradual_hour");
                weatherBaseBean.weatherUrls = weatherUrls;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception leaves a partly filled object with status 1 and no updateTime.
            // Sections parsed before the failure remain present.
            weatherBaseBean.status = 1;
            return weatherBaseBean;
        }

        // updateTime is set only after a complete parse; getWeather compares it with the refresh
        // interval.
        weatherBaseBean.updateTime = System.currentTimeMillis();
        return weatherBaseBean;
    }
}
