package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the current main tab to refresh. */
public class TabRefreshEvent {
}
