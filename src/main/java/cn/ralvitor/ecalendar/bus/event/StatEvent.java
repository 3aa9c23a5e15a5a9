package cn.ralvitor.ecalendar.bus.event;

/** A feed item was exposed. */
public class StatEvent {
}
