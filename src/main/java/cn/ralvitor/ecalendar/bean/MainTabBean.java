/*
 * Builds the list of bottom tabs from a server answer: each entry of the "tabs" array that has a
 * non-empty key becomes a Tab with its name and both icons. When data is null, has no "tabs"
 * array, or yields no usable entry, the four built-in tabs (calendar, record, life, find) are used
 * instead, so tabs is never empty after parse.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.common.EFragmentActivity;

/**
 * The bottom tabs of the main screen, as the A/B settings answer configures them ("tabs":
 * [{"key", "name", "icon", "icon_selected"}]). Without tabs from the server the app's own
 * four tabs are used.
 */
public class MainTabBean {
    public static final String TAB_CALENDAR = "calendar";
    public static final String TAB_RECORD = "record";
    public static final String TAB_LIFE = "life";
    public static final String TAB_FIND = "find";

    public ArrayList<Tab> tabs = new ArrayList<>();

    /** One tab. */
    public static class Tab {
        public String key = "";
        public String name = "";
        public String icon = "";
        public String iconSelected = "";

        Tab(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    public void parse(EFragmentActivity activity, JSONObject data) {
        // Cleared first so that a repeated parse replaces the tabs rather than appending to them.
        tabs.clear();
        JSONArray arr = data == null ? null : data.optJSONArray("tabs");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects or lack a key are skipped, e.g.
            // [{"name":"x"},{"key":"life"}] yields the single tab life.
            if (o == null || TextUtils.isEmpty(o.optString("key"))) {
                continue;
            }
            Tab tab = new Tab(o.optString("key"), o.optString("name", ""));
            tab.icon = o.optString("icon", "");
            tab.iconSelected = o.optString("icon_selected", "");
            tabs.add(tab);
        }
        if (tabs.isEmpty()) {
            tabs.add(new Tab(TAB_CALENDAR, "日历"));
            tabs.add(new Tab(TAB_RECORD, "记事"));
            tabs.add(new Tab(TAB_LIFE, "头条"));
            tabs.add(new Tab(TAB_FIND, "发现"));
        }
    }
}
