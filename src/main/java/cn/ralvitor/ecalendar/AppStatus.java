package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.common.ApplicationManager;

/** Whether the app's home screen is up, for links that arrive from outside. */
public class AppStatus {
    /** Number of live home screens; 0 means the app must be started from its launcher. */
    public static int getActivityCount() {
        ApplicationManager app = ApplicationManager.getInstance();
        return app == null ? 0 : app.getActivityCount();
    }
}
