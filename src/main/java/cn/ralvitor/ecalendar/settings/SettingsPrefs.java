package cn.ralvitor.ecalendar.settings;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchHintKeywordsBean;

import java.util.ArrayList;

/**
 * Stored values the settings screens read.
 */
public class SettingsPrefs {
    /** The user's own profile (gender, birth...) as saved for the almanac, a json string. */
    public static String getUserProfile() {
        return AppPreferences2.getInstance(ApplicationManager.sContext).getAlmanacInfo();
    }

    /** The knowledge search hint words still to show (the first one is shown next). */
    public static void setKnowHintKeywords(ArrayList<KnowSearchHintKeywordsBean.HintDataBean> words) {
        AppPreferences2.getInstance(ApplicationManager.sContext).setKnowSearchHintWords(words);
    }

    /** The knowledge search history, a json list of strings, newest first; "" for none. */
    public static String getKnowSearchHistory() {
        return AppPreferences2.getInstance(ApplicationManager.sContext).getString("know_search_history", "");
    }

    public static void setKnowSearchHistory(String json) {
        AppPreferences2.getInstance(ApplicationManager.sContext).putString("know_search_history", json);
    }
}
