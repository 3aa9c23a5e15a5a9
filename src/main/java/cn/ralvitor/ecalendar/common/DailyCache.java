package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Marks that hold for one day (which weather alerts went out today). It keeps the day it belongs
 * to; the caller compares that day and clears the marks when a new day starts.
 */
public class DailyCache {
    private static final String NAME = "DailyCache";
    private static final String KEY_DATE = "__date";
    private static DailyCache instance;
    private final SharedPreferences sp;

    private DailyCache(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized DailyCache getInstance(Context context) {
        if (instance == null) {
            instance = new DailyCache(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String getDate() {
        return sp.getString(KEY_DATE, "");
    }

    public void setDate(String date) {
        sp.edit().putString(KEY_DATE, date).apply();
    }

    public String get(String key) {
        return sp.getString("k_" + key, "");
    }

    public void put(String key, String value) {
        sp.edit().putString("k_" + key, value).apply();
    }

    /** Drops every mark and the day. */
    public void clear() {
        sp.edit().clear().apply();
    }
}
