package cn.ralvitor.ecalendar.event.busEvent;

/** The read guide was dismissed. */
public class GuideDismissEvent {
}
