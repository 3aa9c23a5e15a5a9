/*
 * Opens the charging screen when the screen turns off while the battery is charging or full and
 * the charging-screen setting is on. register() attaches one shared receiver to the application
 * context for screen-off and power-connected broadcasts. onReceive checks the setting on each
 * broadcast, then calls isCharging to read the battery state before it starts ChargingActivity.
 */
package cn.ralvitor.ecalendar.charging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Registered by the background service: when the screen goes off while the phone charges and the
 * charging screen is on, the charging screen is opened so it is what the user sees when waking the
 * phone.
 */
public class ChargingReceiver extends BroadcastReceiver {
    /**
     * The single receiver in place. It is null until register succeeds, so a failed registration
     * can be tried again.
     */
    private static ChargingReceiver registered;

    public static synchronized void register(Context context) {
        if (registered != null) {
            return;
        }
        registered = new ChargingReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        try {
            context.getApplicationContext().registerReceiver(registered, filter);
        } catch (Exception e) {
            registered = null;
            e.printStackTrace();
        }
    }

    public static boolean isCharging(Context context) {
        // A null receiver only reads the last sticky battery broadcast and registers nothing. A
        // missing status reads as -1, which counts as not charging.
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ChargingPreferences.getInstance(context).isEnabled()) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action) && isCharging(context)) {
            Intent i = new Intent(context, ChargingActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context, and the screen is
            // also kept out of the recent-apps list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
