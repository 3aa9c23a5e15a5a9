package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the daily ad prefetch and the boot receiver ("AppPreferences" file): the date of
 * the last ad update and of the last scheduled update (both "y-m-d" without zero padding, as
 * AdUpdateScheduler compares them) and the boot record.
 */
public class AppPreferences {
    private static final String NAME = "AppPreferences";
    private final SharedPreferences sp;

    private AppPreferences(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : ApplicationManager.sContext;
        return new AppPreferences(ctx != null ? ctx : context);
    }

    public String getAdUpdateDate() {
        return sp.getString("ad_update_date", "");
    }

    public void setAdUpdateDate(String date) {
        sp.edit().putString("ad_update_date", date).apply();
    }

    public String getAdScheduleDate() {
        return sp.getString("ad_schedule_date", "");
    }

    public void setAdScheduleDate(String date) {
        sp.edit().putString("ad_schedule_date", date).apply();
    }

    public void setBootRecord(String record) {
        sp.edit().putString("boot_record", record).apply();
    }
}
