package cn.ralvitor.ecalendar.common;

import android.content.Context;

/** Page/label counters of the daily picture page (event "fullPic", label "clickImage"). */
public class EventTracker {
    public static void onEvent(Context context, String event, String label) {
        StatisticsUtils.logEvent(event, -1, 0, 0, "", label);
    }
}
