package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.ApplicationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the weather of the city list rows one after another on a background thread (through
 * net.WeatherLoader, which stores each result in the weather cache) and reports each row on the
 * main thread. A refresh can be cancelled; rows finished after that are still reported, and the
 * caller checks isCancelled before applying them.
 */
public class WeatherLoader {

    public interface Callback {
        void onStart(String cityKey, int index);

        /** data is the fetched weather, or the cached one when the fetch failed (may be null) */
        void onLoaded(String cityKey, int index, WeatherData data);

        void onComplete(String cityKey, int index);

        /** nothing could be fetched */
        void onError(String cityKey, int index);
    }

    private static WeatherLoader instance;

    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    private WeatherLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized WeatherLoader getInstance(Context context) {
        // a new application (process) gets a new instance
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeatherLoader(context);
        }
        return instance;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Refreshes every city of the list, in list order. */
    public void refreshAll(List<CityItem> cities, final Callback callback) {
        final ArrayList<String[]> jobs = new ArrayList<>();
        for (CityItem item : cities) {
            jobs.add(new String[]{item.cityKey, item.cityName});
        }
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean anyLoaded = false;
                for (int i = 0; i < jobs.size() && !cancelled; i++) {
                    anyLoaded |= load(jobs.get(i)[0], jobs.get(i)[1], i, callback);
                }
                finish(anyLoaded || jobs.isEmpty(), "", -1, callback);
            }
        });
    }

    /** Refreshes one city, reported as row index. */
    public void refreshCity(final String cityKey, final String cityName, final int index, final Callback callback) {
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean loaded = load(cityKey, cityName, index, callback);
                finish(loaded, cityKey, index, callback);
            }
        });
    }

    /** @return true when fresh weather came from the server */
    private boolean load(final String cityKey, String cityName, final int index, final Callback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(cityKey, index);
            }
        });
        WeatherData data = null;
        boolean fresh = false;
        try {
            data = cn.ralvitor.ecalendar.net.WeatherLoader.loadWeather(context, cityName, cityKey);
            fresh = data != null && data.status == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!fresh) {
            data = cn.ralvitor.ecalendar.net.WeatherLoader.getCachedWeather(context, cityKey);
        }
        final WeatherData result = data;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(cityKey, index, result);
            }
        });
        return fresh;
    }

    private void finish(final boolean ok, final String cityKey, final int index, final Callback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onComplete(cityKey, index);
                } else {
                    callback.onError(cityKey, index);
                }
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
