package cn.ralvitor.ecalendar.event.busEvent;

/** The new-content reminder was cleared. */
public class ReminderClearEvent {
}
