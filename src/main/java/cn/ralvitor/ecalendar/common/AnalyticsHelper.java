/*
 * Fixes the event name and numeric arguments for each kind of app event and forwards them to
 * StatisticsUtils.logEvent. Page-view sources, shares and push clicks also attach a small JSON
 * string as the last argument.
 */
package cn.ralvitor.ecalendar.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计工具类
 */
public class AnalyticsHelper {

    public static void logViewEvent(int act, int code) {
        logViewEventWithType(act, code, 0);
    }
    public static void logViewEventWithType(int act, int code, int type) {
        // logEvent takes code before act, the reverse of these parameters. The two empty strings
        // are the slots that the JSON methods fill, the payload going in the last one.
        StatisticsUtils.logEvent("view", code, act, type, "", "");
    }

    public static void logClickEvent(int act, int code) {
        StatisticsUtils.logEvent("click", code, act, 0, "", "");
    }

    public static void logPageViewEvent(int act, int code) {
        StatisticsUtils.logEvent("page_view", code, act, 0, "", "");
    }

    public static void logAppLaunchEvents() {
        // The codes -202 and -203 here are the same ones that logLoginEvent and logLogoutEvent
        // send later as clicks.
        AnalyticsHelper.logViewEvent(10, -103);
        AnalyticsHelper.logViewEvent(10, -104);
        AnalyticsHelper.logViewEvent(10, -202);
        AnalyticsHelper.logViewEvent(10, -203);
    }

    /** A page was shown from this source (the radio page: 2 = pulled down from the main page). */
    public static void onPageShow(int source) {
        logPageViewSource(source);
    }

    /** The page shown last was closed. */
    public static void onPageHide() {
        StatisticsUtils.logEvent("exit", -402, 10, 0, "", "");
    }

    /** Events are handed on as they come, so nothing waits to be sent. */
    public static void flush() {
    }

    public static void logSplashEvent() {
        logViewEvent(10, -105);
    }

    public static void logLoginEvent() {
        logClickEvent(10, -202);
    }

    public static void logLogoutEvent() {
        logClickEvent(10, -203);
    }

    public static void logPageViewSource(int source) {
        // For example, source 2 sends {"source":2} as the last argument; on a JSONException
        // nothing is sent at all.
        JSONObject data = new JSONObject();
        try {
            data.put("source", source);
            StatisticsUtils.logEvent("page_view",
                    -402,
                    10,
                    0,
                    "",
                    data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logShare(String shareTo) {
        JSONObject data = new JSONObject();
        try {
            data.put("share_to", shareTo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even when put failed, in which case the data is {}; data + "" is the same as
        // data.toString().
        StatisticsUtils.logEvent("share",
                -2,
                10,
                0, "", data + "");
    }

    public static void logPushClick(String messageId) {
        JSONObject data = new JSONObject();
        try {
            data.put("push_num", messageId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses act 1, where every other event in this class uses 10.
        StatisticsUtils.logEvent("click",
                -5,
                1,
                0, "", data + "");
    }
}
