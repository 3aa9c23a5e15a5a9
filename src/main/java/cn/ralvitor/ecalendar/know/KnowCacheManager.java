package cn.ralvitor.ecalendar.know;

import android.content.Context;

/**
 * What the knowledge pages keep for the signed-in user on the device (preferences file
 * "KnowCache": play positions and the like). A logout clears it.
 */
public class KnowCacheManager {

    private static final String PREFS_NAME = "KnowCache";

    private final Context context;

    private KnowCacheManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KnowCacheManager getInstance(Context context) {
        return new KnowCacheManager(context);
    }

    public void clear() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
