/*
 * Reports app events to EventStatsAgent, each as an event id plus a one-entry map from key to
 * value, and echoes most of them through CommonUtils.printLog. Calls that go through onEventValue
 * also pass an int along with the map; the rest use onEvent. Many methods differ only in their
 * fixed event id, and several are plain aliases of others. buildTag and buildStartParams send
 * nothing; they only build values for callers to pass on.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import com.data.analytics.EventStatsAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengStats {
    /**
     * Sends event "sync" with {key: value}; timeOut travels as the int argument of onEventValue.
     */
    public static void syncStart(Context ctx, String key, String value, int timeOut) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEventValue(ctx, "sync", map, timeOut);
        CommonUtils.printLog("umeng sync_start--key:" + key + "---value:" + value + "---duration:" + timeOut);
    }

    /**
     * The int key becomes its decimal string, so 3 becomes "3", and is then sent under event
     * "life".
     */
    public static void logLifeStart(Context ctx, int key, String value) {
        logLifeStart(ctx, String.valueOf(key), value);
    }

    public static void logLifeStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "life", map);
        CommonUtils.printLog("umeng life_start--key:" + key + "---value:" + value);
    }

    public static void logAccountStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "account", map);
        CommonUtils.printLog("umeng account_start--key:" + key + "---value:" + value);
    }

    public static void logLaunchStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "launch", map);
        CommonUtils.printLog("umeng launch_start--key:" + key + "---value:" + value);
    }

    /**
     * Sends under event "launch" with the fixed key "widget", so the value "open" gives
     * {"widget":"open"}.
     */
    public static void logWidgetStart(Context ctx, String value) {
        logLaunchStart(ctx, "widget", value);
    }

    /**
     * logHomeEvent is an alias of this method.
     */
    public static void logHomeStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "home", map);
        CommonUtils.printLog("umeng home_start--key:" + key + "---value:" + value);
    }

    public static void logEventsStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "events", map);
        CommonUtils.printLog("umeng events_start--key:" + key + "---value:" + value);
    }

    /**
     * Unlike the three-argument overload, a null or empty value sends and prints nothing.
     * Otherwise stamp is appended directly, so "open" and "_2" send "open_2", and a null stamp
     * adds the text "null".
     */
    public static void logEventsStart(Context ctx, String key, String value, String stamp) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        HashMap map = new HashMap<>();
        map.put(key, value + stamp);
        EventStatsAgent.onEvent(ctx, "events", map);
        CommonUtils.printLog("umeng events_start--key:" + key + "---value:" + value + stamp);
    }

    public static void pointsClick(Context ctx, String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "points", map);
        CommonUtils.printLog("umeng points_botton_click--key:" + key + "---value:" + value);
    }

    /**
     * Uses the same "splashscreen" event id as logSplashExit, but also carries timeOut as the numeric
     * value.
     */
    public static void logSplashShowClick(Context ctx, String key, String value, int timeOut) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEventValue(ctx, "splashscreen", map, timeOut);
        // The printed line leaves out timeOut, which is still sent as the int value.
        CommonUtils.printLog("umeng splash_screen_show_click--key:" + key + "---value:" + value);
    }

    public static void logSplashExit(Context ctx, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put("exit", value);
        EventStatsAgent.onEvent(ctx, "splashscreen", map);
        CommonUtils.printLog("umeng splash_screen_exit---value:" + value);
    }

    /**
     * Sends without printing a log line, as do logFeedInfinite and logPostDetail.
     */
    public static void logMessage(Context ctx, String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "message", map);
    }

    public static void logFeedStart(Context ctx, String key, String value, int timeOut) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEventValue(ctx, "feed", map, timeOut);
        // timeOut goes to onEventValue but is not part of the printed line.
        CommonUtils.printLog("umeng feed_start--key:" + key + "---value:" + value);
    }

    public static void logSettingsStart(Context ctx, String key, String value) {

        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "settings", map);
        CommonUtils.printLog("umeng settings_start--key:" + key + "---value:" + value);
    }

    public static void logFeedInfinite(Context ctx, String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "feedInfinite", map);
    }

    /**
     * Maps a numeric type code to a tag, and codes not listed, such as 2000, give "". For 1000,
     * 8001 and 8002, remind is read as JSON: the tag is "scheduleAct" only when it holds a "refer"
     * object with a non-empty "url", as in {"refer":{"url":"x"}}. A null, empty, unparsable or
     * url-less remind gives "schedule".
     */
    public static String buildTag(int code, String remind) {

        String strType = "";

        switch (code) {
            case 1000:
            case 8001:
            case 8002:
                boolean isRef = false;
                try {
                    if (!TextUtils.isEmpty(remind)) {
                        JSONObject json = new JSONObject(remind);
                        JSONObject refer = json.optJSONObject("refer");
                        if (null != refer) {
                            String url = refer.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                isRef = true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isRef) {
                    strType = "scheduleAct";
                } else {
                    strType = "schedule";
                }
                break;
            case 5001:
                strType = "alarm";
                break;
            case 1003:
            case 1004:
            case 1005:
                strType = "festival";
                break;
            case 4001:
                strType = "todo";
                break;
            case 998:
            case 999:
                strType = "festivalSys";
                break;
            default:
                break;
        }
        return strType;
    }

    public static void logPostDetail(Context ctx, String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, "postdetail", map);
    }


    /**
     * Returns {"start_type": startType, "start_num": the count from AppPreferences2}, reading
     * preferences through ApplicationManager.sContext rather than a passed context. If a put
     * throws, whatever was added so far is returned.
     */
    public static JSONObject buildStartParams(String startType) {
        JSONObject data = new JSONObject();
        try {
            data.put("start_type", startType);
            data.put("start_num", AppPreferences2.getInstance(ApplicationManager.sContext).getStartNum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * A generic event: the value is sent under the event id itself, or under key when one is given.
     */
    public static void onEvent(Context ctx, String eventId, String value) {
        onEvent(ctx, eventId, eventId, value);
    }

    /**
     * Sends {key: value} under eventId and prints it; logEvent calls this with the same arguments.
     */
    public static void onEvent(Context ctx, String eventId, String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        EventStatsAgent.onEvent(ctx, eventId, map);
        CommonUtils.printLog("umeng " + eventId + "--key:" + key + "---value:" + value);
    }

    /**
     * The eventId doubles as the map key, so "feed" and "x" send {"feed":"x"} with number as the
     * int. onEventWithValue makes the same call.
     */
    public static void onEventValue(Context ctx, String eventId, String value, int number) {
        HashMap<String, String> map = new HashMap<>();
        map.put(eventId, value);
        EventStatsAgent.onEventValue(ctx, eventId, map, number);
        CommonUtils.printLog("umeng " + eventId + "---value:" + value + "---number:" + number);
    }

    public static void onEventWithValue(Context ctx, String eventId, String value, int number) {
        onEventValue(ctx, eventId, value, number);
    }

    public static void logEvent(Context ctx, String eventId, String key, String value) {
        onEvent(ctx, eventId, key, value);
    }

    public static void logHomeEvent(Context ctx, String key, String value) {
        logHomeStart(ctx, key, value);
    }
}
