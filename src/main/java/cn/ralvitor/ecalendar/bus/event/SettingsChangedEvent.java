package cn.ralvitor.ecalendar.bus.event;

/** Calendar settings were changed. */
public class SettingsChangedEvent {
}
