package cn.ralvitor.ecalendar.update;

import android.content.Context;
import android.content.SharedPreferences;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * What the version check remembers: the newer version found (empty when none), whether it must be
 * installed, when the check last ran, and where its package is saved.
 */
public class UpdatePreferences {
    private static UpdatePreferences instance;
    private final SharedPreferences sp;

    private UpdatePreferences(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("UpdatePreferences", Context.MODE_PRIVATE);
    }

    public static synchronized UpdatePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePreferences(context);
        }
        return instance;
    }

    public String getNewVersionName() {
        return sp.getString("newVersionName", "");
    }

    public void setNewVersionName(String name) {
        sp.edit().putString("newVersionName", name == null ? "" : name).apply();
    }

    public boolean isForceUpdate() {
        return sp.getBoolean("forceUpdate", false);
    }

    public void setForceUpdate(boolean force) {
        sp.edit().putBoolean("forceUpdate", force).apply();
    }

    public long getLastCheckTime() {
        return sp.getLong("lastCheckTime", 0);
    }

    public void setLastCheckTime(long time) {
        sp.edit().putLong("lastCheckTime", time).apply();
    }

    /** The downloaded package of the newer version. */
    public String getApkPath() {
        return AppConfig.tempDir + "ecalendar_update.apk";
    }
}
