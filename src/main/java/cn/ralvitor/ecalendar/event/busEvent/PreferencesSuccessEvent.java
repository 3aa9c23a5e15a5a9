package cn.ralvitor.ecalendar.event.busEvent;

/** The interest topics were saved. */
public class PreferencesSuccessEvent {
}
