package cn.ralvitor.ecalendar.sync.event;

/** The synced settings (theme, ...) changed. */
public class SyncEvent {
}
