package cn.ralvitor.ecalendar.common;

import android.util.Log;

/**
 * Event statistics of the app's own pages and ads. Every call names an action ("view", "click",
 * "close", "page_view", "exit"...), the item id, the module number, a flag or tracking value, the
 * position ("-3.2") and a JSON string of extra arguments; some add a "cm" value. The statistics
 * server is not part of this build, so events are accepted and only written to the verbose log.
 */
public class StatisticsUtils {
    private static final String TAG = "Statistics";

    public static void logEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void logEvent(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        submit(action, id, md, flag, pos, args, cm);
    }

    public static void onEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void onEvent(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        submit(action, id, md, flag, pos, args, cm);
    }

    public static void logEventWithCm(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        submit(action, id, md, flag, pos, args, cm);
    }

    public static void logExtendedEvent(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        submit(action, id, md, flag, pos, args, cm);
    }

    public static void recordEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void record(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void addEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void addEvent(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        submit(action, id, md, flag, pos, args, cm);
    }

    public static void report(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void reportEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void track(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void trackEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void trackEventCustomKey(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void logAdEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    public static void reportAdEvent(String action, Object id, Object md, Object flag, Object pos, Object args) {
        submit(action, id, md, flag, pos, args, null);
    }

    /** An ad event already packed in a bean; its toString carries the fields. */
    public static void logAdEventBean(Object adEvent) {
        if (adEvent != null) {
            submit("ad", adEvent, null, null, null, null, null);
        }
    }

    private static void submit(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, action + " id=" + id + " md=" + md + " flag=" + flag + " pos=" + pos
                    + " args=" + args + (cm != null ? " cm=" + cm : ""));
        }
    }
}
