package cn.ralvitor.ecalendar.event.busEvent;

/** Posted when the user's custom tag list changed. */
public class CusTagChangedEvent {
}
