package cn.ralvitor.ecalendar.event.busEvent;

/** Posted when the content behind url changed. */
public class ContentUpdateEvent {
    public String url = "";
}
