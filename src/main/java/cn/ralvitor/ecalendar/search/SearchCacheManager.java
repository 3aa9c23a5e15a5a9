package cn.ralvitor.ecalendar.search;

import android.content.Context;

/**
 * The user's search data kept on the device: the search history (SearchHistoryStore's
 * preferences file). A logout clears it so the next account starts with none.
 */
public class SearchCacheManager {

    private static final String PREFS_NAME = "SearchPreferences";

    private final Context context;

    private SearchCacheManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SearchCacheManager getInstance(Context context) {
        return new SearchCacheManager(context);
    }

    public void clear() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
