package cn.ralvitor.ecalendar.charging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the charging screen (shown over the lock screen while the phone charges): whether it
 * is on, and its look (background image path, background and text colours, layout style). The
 * look is copied into the theme settings when a skin asks for it.
 */
public class ChargingPreferences {
    private static final String NAME = "charging_prefs";
    private static ChargingPreferences instance;
    private final SharedPreferences prefs;

    private ChargingPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ChargingPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ChargingPreferences(context);
        }
        return instance;
    }

    /** Off until the user turns it on in the reminder settings. */
    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public String getBgImage() {
        return prefs.getString("bg_image", "");
    }

    public void setBgImage(String path) {
        prefs.edit().putString("bg_image", path).apply();
    }

    public int getBgColor() {
        return prefs.getInt("bg_color", 0xff1c2431);
    }

    public void setBgColor(int color) {
        prefs.edit().putInt("bg_color", color).apply();
    }

    public int getTextColor() {
        return prefs.getInt("text_color", 0xffffffff);
    }

    public void setTextColor(int color) {
        prefs.edit().putInt("text_color", color).apply();
    }

    /** 0 = clock and battery, 1 = clock, battery and the day's feed. */
    public int getStyle() {
        return prefs.getInt("style", 0);
    }

    public void setStyle(int style) {
        prefs.edit().putInt("style", style).apply();
    }
}
