package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the calendar to show the interest-topics tip. */
public class PreferencesTipEvent {
}
