package cn.ralvitor.ecalendar.tools.life;

/**
 * Marks launches of the app that come from the life feed's own entry: an intent whose
 * ECalendar.FROM_CLASS_NAME extra is this class's name is counted as a "wltt" start by the
 * launch statistics of ECalendar.
 */
public final class LifeLaunchHelper {
    private LifeLaunchHelper() {
    }
}
