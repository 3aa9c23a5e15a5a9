/*
 * Loads saved search history, stored as a JSON string list under one SharedPreferences key, into a
 * static in-memory list, and can clear the preferences file. Each constructor call opens the
 * preferences, keeps an editor and reloads the list, so every new instance replaces what the
 * static list holds; getInstance builds a new instance on every call.
 */
package cn.ralvitor.ecalendar.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchHistoryStore {

    /**
     * Static, so it is shared by all instances and holds whatever the latest construction loaded.
     */
    private static final List<String> historyCache = new LinkedList<>();
    private String prefsName = "SearchPreferences";
    private String historyKey = "SearchHis";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    public SearchHistoryStore(Context context) {
        this.context = context;
        // Multi-process mode is requested on API 11 and later, with private mode below that.
        prefs = context.getSharedPreferences(prefsName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        editor = prefs.edit();
        loadHistory();
    }

    public static SearchHistoryStore getInstance(Context context) {
        // A null context falls back to the application-wide context.
        if (context == null) {
            return new SearchHistoryStore(ApplicationManager.sContext);
        }
        return new SearchHistoryStore(context.getApplicationContext());
    }

    private void loadHistory() {
        String dataJson = prefs.getString(historyKey, "");
        List<String> hisList = new ArrayList<>();
        // A parse failure leaves the list empty, and a JSON null makes fromJson return null, which
        // the check below handles.
        if (!TextUtils.isEmpty(dataJson)) {
            try {
                hisList = new Gson().fromJson(dataJson, new TypeToken<ArrayList<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        historyCache.clear();
        if (hisList != null) {
            historyCache.addAll(hisList);
        }
    }

    public void clearHistory() {
        // Removes every key in the preferences file, not only the history key, and leaves
        // historyCache as loaded.
        editor.clear().apply();
    }

}
