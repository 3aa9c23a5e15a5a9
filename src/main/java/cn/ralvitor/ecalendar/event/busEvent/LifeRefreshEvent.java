package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the life tab to refresh. */
public class LifeRefreshEvent {
}
