package cn.ralvitor.ecalendar.know;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the knowledge pages remember on the device (preferences file "KnowData"): the last
 * purchased-topics list seen from the server, and per bought topic whether it gained lessons
 * since the user last opened it (1 = new lessons, shown as a red dot; 0 = seen).
 */
public class KnowDataManager {

    private static final String PREFS_NAME = "KnowData";
    private static final String KEY_PURCHASED = "purchased_json";
    private static final String KEY_UPDATE = "update_flag_";

    private static KnowDataManager instance;
    private final SharedPreferences prefs;

    private KnowDataManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized KnowDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new KnowDataManager(context);
        }
        return instance;
    }

    /** The purchased list (PurchasedBean as JSON) saved last, "" when none was saved. */
    public String getPurchasedJson() {
        return prefs.getString(KEY_PURCHASED, "");
    }

    public void savePurchasedJson(String json) {
        prefs.edit().putString(KEY_PURCHASED, json).apply();
    }

    /** Marks a bought topic as having new lessons (1) or as seen (0). */
    public void setUpdateFlag(long id, int flag) {
        prefs.edit().putInt(KEY_UPDATE + id, flag).apply();
    }

    /** Opening a topic records its state (0 = its new lessons have been seen). */
    public void updateItemState(long id, int state) {
        setUpdateFlag(id, state);
    }

    /** 1 when the topic has lessons the user has not seen yet, else 0. */
    public int getFavoriteState(long id) {
        return prefs.getInt(KEY_UPDATE + id, 0);
    }
}
