package cn.ralvitor.ecalendar.settings;

import android.graphics.Bitmap;

import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * What the settings screens read about the running app: the main screen's background and whether
 * the main screen is alive, and the note-lock switch as last set in the lock screen.
 */
public class StartupChecker {

    /** The gesture lock as switched in NoteBookLockedActivity; starts as the lock manager says. */
    public static boolean gestureLockEnabled = ApplicationManager.getInstance() != null
            && ApplicationManager.getInstance().getLockManager().isLockEnabled();

    /** The picture behind the main screens, or null when a plain colour is shown. */
    public static Bitmap getBackgroundBitmap() {
        ApplicationManager app = ApplicationManager.getInstance();
        if (app == null || app.getThemeIndex() == 1) {
            return null;
        }
        return app.getBackgroundBitmap();
    }

    /** The plain colour behind the main screens. */
    public static int getBackgroundColor() {
        ApplicationManager app = ApplicationManager.getInstance();
        return app == null ? 0 : app.getBackgroundIndex();
    }

    public static boolean isMainActivityAlive() {
        ApplicationManager app = ApplicationManager.getInstance();
        return app != null && app.isMainActivityRunning();
    }
}
