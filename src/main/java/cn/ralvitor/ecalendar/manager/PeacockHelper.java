package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.ralvitor.ecalendar.common.AppSettings;
import cn.psea.sdk.PeacockManager;

/**
 * Small helper around the ad SDK (PeacockManager) for the screens that show its ads: it hands the
 * SDK the user's city and asks for an ad position, and remembers when the user turned the theme
 * ad down.
 */
public class PeacockHelper {
    private static final String PREFS = "peacock_helper";
    private static final String KEY_THEME_AD_IGNORED = "theme_ad_ignored_time";

    private static PeacockHelper instance;

    private final Context context;
    private PeacockManager peacockManager;

    private PeacockHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PeacockHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PeacockHelper(context);
        }
        return instance;
    }

    /**
     * Gives the SDK the current city and requests the ads of the position (the weather screens use
     * position 3).
     */
    public void init(PeacockManager manager, int positionId) {
        this.peacockManager = manager;
        if (manager == null) {
            return;
        }
        AppSettings settings = AppSettings.getInstance(context);
        manager.setCommonData("", settings.getCityKey(), null);
        manager.initPeacockAD(String.valueOf(positionId), null);
    }

    /** The user declined the theme ad; the time is kept so it is not offered again at once. */
    public void ignoreThemeAd() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_THEME_AD_IGNORED, System.currentTimeMillis()).apply();
    }
}
