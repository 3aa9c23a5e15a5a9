package cn.ralvitor.ecalendar.bus.event;

/** A feed ad arrived and the list should re-measure. */
public class ScrollEvent {
}
