package cn.ralvitor.ecalendar.event.busEvent;

/** Selects tab tabId (-1: none) of the video tabs; type 1 switches to it. */
public class TabSelectEvent {
    public int type;
    public int tabId = -1;
}
