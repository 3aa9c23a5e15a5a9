package cn.ralvitor.ecalendar.bus.event;

/** Posted after the calendar settings were re-synced, so calendar views redraw. */
public class CalendarRefreshEvent {
}
