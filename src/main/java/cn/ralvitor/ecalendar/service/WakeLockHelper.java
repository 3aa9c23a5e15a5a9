package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks for the reminder broadcasts: a partial lock that keeps the CPU running while an
 * alarm is handled, and a short screen lock that lights the screen when a reminder shows.
 */
public class WakeLockHelper {
    private static final String TAG = "ecalendar:remind";
    /** How long the screen is kept on when a reminder arrives. */
    private static final long SCREEN_ON_MILLIS = 10 * 1000;

    /** A partial, non-counted wake lock; the caller acquires and releases it. */
    public static PowerManager.WakeLock getWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        lock.setReferenceCounted(false);
        return lock;
    }

    /** Turns the screen on for a few seconds when it is off. */
    @SuppressWarnings("deprecation")
    public static void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isInteractive()) {
            return;
        }
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":screen");
        lock.acquire(SCREEN_ON_MILLIS);
    }
}
