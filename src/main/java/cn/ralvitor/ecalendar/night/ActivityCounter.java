package cn.ralvitor.ecalendar.night;

import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * How many home screens (MainActivity) are still open under the night-talk pages; 0 means
 * closing the radio would leave the app.
 */
public class ActivityCounter {

    public static int getCount() {
        ApplicationManager manager = ApplicationManager.getInstance();
        return manager != null ? manager.getActivityCount() : 0;
    }
}
