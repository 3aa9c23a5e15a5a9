package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Remembers the screen that asked for a share, so the share-picture page builds its panel on it. */
public class ShareManager {
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
