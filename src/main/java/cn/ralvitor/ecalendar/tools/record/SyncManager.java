package cn.ralvitor.ecalendar.tools.record;

/**
 * Its name is the key the schedule list passes with a change it made itself (RefreshManager's
 * data), so the change event can be told apart from changes made elsewhere.
 */
public final class SyncManager {
    private SyncManager() {
    }
}
