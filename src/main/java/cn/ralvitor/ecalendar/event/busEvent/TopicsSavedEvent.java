package cn.ralvitor.ecalendar.event.busEvent;

/** The interest topics were submitted. */
public class TopicsSavedEvent {
}
