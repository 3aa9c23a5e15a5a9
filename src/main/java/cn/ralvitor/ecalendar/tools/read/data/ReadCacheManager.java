package cn.ralvitor.ecalendar.tools.read.data;

import android.content.Context;

/**
 * The reading list kept for the signed-in user (preferences file "ReadCache": read and
 * collected article ids). It belongs to one account, so login and logout reset it.
 */
public class ReadCacheManager {

    private static final String PREFS_NAME = "ReadCache";

    public static void reset(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
