package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.net.WeatherLoader;

/**
 * Refreshes the weather of the user's city (settings 18 = city name, 19 = city key) off the main
 * thread and puts it in ApplicationManager, where the home screen, the notifications and the
 * daily briefing read it. Task 1 starts when the object is made; start/refresh run it again.
 * The callback, if any, gets today's forecast (or null) on the main thread.
 */
public class AppStartTask {
    public interface Callback {
        void onLoaded(DailyWeather2 todayWeather);
    }

    public static final int TASK_WEATHER = 1;

    private final Context context;
    private final ApplicationManager appManager;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = false;

    public AppStartTask(Context context, ApplicationManager appManager, Callback callback, int task) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appManager = appManager != null ? appManager : ApplicationManager.getInstance();
        this.callback = callback;
        start(task);
    }

    public void start(int task) {
        if (task != TASK_WEATHER || running || appManager == null) {
            return;
        }
        running = true;
        appManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                DailyWeather2 today = null;
                try {
                    today = loadWeather();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    running = false;
                }
                final DailyWeather2 result = today;
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(result);
                        }
                    });
                }
            }
        });
    }

    public void refresh(int task) {
        start(task);
    }

    private DailyWeather2 loadWeather() throws Exception {
        AppSettings settings = AppSettings.getInstance(context);
        String cityKey = settings.getCityKey();
        if (TextUtils.isEmpty(cityKey)) {
            return null;
        }
        WeatherData data = WeatherLoader.getWeather(context, settings.getCityName(), cityKey);
        if (data == null) {
            return null;
        }
        appManager.setWeatherData(data);
        if (data.forecasts == null || data.forecasts.isEmpty()) {
            return null;
        }
        int today = data.getTodayIndex();
        return today >= 0 && today < data.forecasts.size() ? data.forecasts.get(today) : null;
    }
}
