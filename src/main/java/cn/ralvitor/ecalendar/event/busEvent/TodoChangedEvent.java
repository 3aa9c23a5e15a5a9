package cn.ralvitor.ecalendar.event.busEvent;

/** A to-do was changed from the timeline. */
public class TodoChangedEvent {
}
