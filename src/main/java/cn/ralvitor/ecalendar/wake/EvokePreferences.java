package cn.ralvitor.ecalendar.wake;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the background service was last woken by another app (and so reported it), how often such
 * a report is allowed (the server's "waken_int", in milliseconds; two hours by default), and when the
 * partner app's service was last woken.
 */
public class EvokePreferences {
    private static final String NAME = "evoke_prefs";
    private static final long DEFAULT_INTERVAL = 2 * 60 * 60 * 1000L;
    private static EvokePreferences instance;
    private final SharedPreferences prefs;

    private EvokePreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized EvokePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new EvokePreferences(context);
        }
        return instance;
    }

    public long getWakeServiceTime() {
        return prefs.getLong("wake_service_time", 0);
    }

    public void setWakeServiceTime(long time) {
        prefs.edit().putLong("wake_service_time", time).apply();
    }

    public long getWakeServiceInterval() {
        return prefs.getLong("wake_service_interval", DEFAULT_INTERVAL);
    }

    /** A value of 0 or less keeps the default. */
    public void setWakeServiceInterval(long interval) {
        prefs.edit().putLong("wake_service_interval", interval > 0 ? interval : DEFAULT_INTERVAL).apply();
    }

    public long getWlttServiceTime() {
        return prefs.getLong("wltt_service_time", 0);
    }

    public void setWlttServiceTime(long time) {
        prefs.edit().putLong("wltt_service_time", time).apply();
    }
}
