package cn.ralvitor.ecalendar.event.busEvent;

/** A user action in the list named by tag. */
public class UserEvent {
    public String tag = "";
}
