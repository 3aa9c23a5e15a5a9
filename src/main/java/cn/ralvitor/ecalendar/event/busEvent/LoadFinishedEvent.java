package cn.ralvitor.ecalendar.event.busEvent;

/** A life tab finished loading its data. */
public class LoadFinishedEvent {
}
