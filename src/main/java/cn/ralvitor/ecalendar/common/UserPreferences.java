package cn.ralvitor.ecalendar.common;

import android.content.Context;

/**
 * The user's one-time guide flags. They live in the app's main preferences (AppPreferences2), so
 * the birthday guide shown from the record list and from the empty notice page is the same flag.
 */
public class UserPreferences {
    private final AppPreferences2 prefs;

    private UserPreferences(Context context) {
        prefs = AppPreferences2.getInstance(context);
    }

    public static UserPreferences getInstance(Context context) {
        return new UserPreferences(context);
    }

    public boolean isShowGuideBirthday() {
        return prefs.isShowGuideBirthday();
    }

    public void setShowGuideBirthday(boolean show) {
        prefs.setShowGuideBirthday(show);
    }
}
