package cn.ralvitor.ecalendar.common;

import android.content.Context;

/** Statistics of the message centre: which message kind ("lifeCircle", "login"...) got which action. */
public class StatsHelper {
    public static void reportMessageAction(Context context, String messageType, String action) {
        StatisticsUtils.logEvent(action, -1, 0, 0, "msg_center", messageType);
    }
}
