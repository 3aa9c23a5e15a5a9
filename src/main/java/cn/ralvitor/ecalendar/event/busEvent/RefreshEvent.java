package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the life lists to reload. */
public class RefreshEvent {
}
