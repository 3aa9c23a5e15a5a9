package cn.ralvitor.ecalendar.event.busEvent;

/** The knowledge search hints changed. */
public class SearchHintEvent {
}
