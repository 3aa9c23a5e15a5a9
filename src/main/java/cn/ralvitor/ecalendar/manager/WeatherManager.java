package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;

import java.util.ArrayList;

/**
 * The weather cities saved in the EcalendarWeatherCache table, in their shown order (the location
 * city first, then by sort), with each city's cached weather at the same index.
 */
public class WeatherManager {
    public static final String ACTION_WEATHER_UPDATED = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE";

    private static WeatherManager instance;

    private Context context;
    private DBManager dbManager;
    private ArrayList<CityItem> cityList = new ArrayList<>();
    private ArrayList<WeatherData> weatherList = new ArrayList<>();
    /** true while the first row is the location (GPS) city, which stays pinned at the top */
    public boolean hasLocationCity = false;

    private WeatherManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dbManager = DBManager.getInstance(this.context);
    }

    public static synchronized WeatherManager getInstance(Context context) {
        // a new application (process) gets a new instance
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeatherManager(context);
        }
        return instance;
    }

    /**
     * Re-reads the cities and their cached weather from the database. Rows without a city key are
     * dropped from the table.
     */
    public synchronized void loadCities() {
        cityList.clear();
        weatherList.clear();
        hasLocationCity = false;
        Cursor c = dbManager.queryAllWeather();
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String key = c.getString(1);
                if (TextUtils.isEmpty(key)) {
                    dbManager.deleteWeatherById(c.getInt(0));
                    continue;
                }
                CityItem item = new CityItem();
                item.id = c.getInt(0);
                item.cityKey = key;
                item.key = key;
                item.cityName = c.getString(2) == null ? "" : c.getString(2);
                item.name = item.cityName;
                item.isLocation = c.getInt(5) == DBManager.WeatherCacheColumns.LOCATION_TRUE;
                item.sort = c.getInt(6);
                if (item.isLocation && cityList.isEmpty()) {
                    hasLocationCity = true;
                }
                WeatherData data = new WeatherData();
                data.setCityKey(key);
                data.city = item.cityName;
                String content = c.getString(3);
                if (!TextUtils.isEmpty(content)) {
                    data.parseCache(content);
                    data.cacheTime = c.getLong(4);
                    fillCity(item, data);
                }
                cityList.add(item);
                weatherList.add(data);
            }
        } finally {
            c.close();
        }
    }

    /** Copies today's weather of data into the list row item. */
    public static void fillCity(CityItem item, WeatherData data) {
        item.currentTemp = data.temp;
        int today = data.getTodayIndex();
        if (today >= 0 && today < data.forecasts.size()) {
            item.highTemp = data.forecasts.get(today).high;
            item.lowTemp = data.forecasts.get(today).low;
            item.isDay = CommonUtils.isDaytime(data.forecasts.get(today));
            item.weatherType = !TextUtils.isEmpty(data.weatherDesc) ? data.weatherDesc
                    : (item.isDay ? data.forecasts.get(today).dayWeather : data.forecasts.get(today).nightWeather);
            int type = !TextUtils.isEmpty(data.weatherDesc) ? data.weatherType
                    : (item.isDay ? data.forecasts.get(today).dayType : data.forecasts.get(today).nightType);
            item.weatherIcon = WeatherIconUtil.fifteenWeatherIcons[WeatherIconUtil.resolveWeatherIconId(type, item.weatherType, item.isDay)];
            item.airQuality = data.airQuality != null && !TextUtils.isEmpty(data.airQuality.quality)
                    ? data.airQuality.quality : data.forecasts.get(today).aqi;
        }
    }

    /** The live list; callers may add rows to it (and the matching weather to getWeatherList). */
    public ArrayList<CityItem> getCityList() {
        return cityList;
    }

    public ArrayList<WeatherData> getWeatherList() {
        return weatherList;
    }

    /**
     * Makes the city at index the current one (settings city name/key and current city id). From
     * the calendar tab the calendar is flagged to reload its weather.
     */
    public void selectCity(int index, boolean fromLocalTab) {
        if (index < 0 || index >= cityList.size()) {
            return;
        }
        CityItem item = cityList.get(index);
        AppSettings.getInstance(context).setCity(item.cityName, item.cityKey);
        AppPreferences2.getInstance(context).setCurrentCityId(item.id);
        if (fromLocalTab) {
            CalendarFragment.needsDataRefresh = true;
        }
    }

    /** Moves a city (and its weather) in memory; saveCities stores the order. */
    public synchronized void moveCity(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= cityList.size() || to >= cityList.size()) {
            return;
        }
        CityItem item = cityList.remove(from);
        cityList.add(to, item);
        if (from < weatherList.size() && to < weatherList.size()) {
            WeatherData data = weatherList.remove(from);
            weatherList.add(to, data);
        }
    }

    public synchronized void removeCity(int index) {
        if (index >= 0 && index < cityList.size()) {
            cityList.remove(index);
            if (index < weatherList.size()) {
                weatherList.remove(index);
            }
        }
    }

    /** Stores the current order as each row's sort value (the location row stays first). */
    public synchronized void saveCities() {
        for (int i = 0; i < cityList.size(); i++) {
            CityItem item = cityList.get(i);
            item.sort = i;
            if (!item.isLocation) {
                dbManager.updateWeatherSort(item.cityKey, i);
            }
        }
    }

    /**
     * Tells the rest of the app that the weather of the cities changed: the calendar reloads its
     * weather and the weather widgets and notification redraw.
     */
    public void notifyCityChanged(int index, int type) {
        CalendarFragment.needsDataRefresh = true;
        Intent intent = new Intent(ACTION_WEATHER_UPDATED);
        intent.putExtra("type", type);
        if (index >= 0 && index < cityList.size()) {
            intent.putExtra("citykey", cityList.get(index).cityKey);
        }
        context.sendBroadcast(intent);
    }
}
