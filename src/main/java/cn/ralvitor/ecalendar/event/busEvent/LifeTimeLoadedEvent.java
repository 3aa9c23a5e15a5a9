package cn.ralvitor.ecalendar.event.busEvent;

/** The life-circle picture list finished loading. */
public class LifeTimeLoadedEvent {
}
