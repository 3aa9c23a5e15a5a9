package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.TextUtils;

/**
 * Per-install values sent with requests. The user agent is the system's HTTP agent
 * ("Dalvik/x (Linux; U; Android ...)"), saved in AppPreferences2 the first time so later
 * requests reuse it.
 */
public class UserSettings {
    private final Context context;

    private UserSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static UserSettings getInstance(Context context) {
        return new UserSettings(context);
    }

    public String getUserAgent() {
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        String ua = prefs.getUserAgent();
        if (TextUtils.isEmpty(ua)) {
            ua = System.getProperty("http.agent", "");
            if (!TextUtils.isEmpty(ua)) {
                prefs.setUserAgent(ua);
            }
        }
        return ua == null ? "" : ua;
    }
}
