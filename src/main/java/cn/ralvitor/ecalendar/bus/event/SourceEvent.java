package cn.ralvitor.ecalendar.bus.event;

/** Names the list (source tag) the user is reading. */
public class SourceEvent {
    public String source = "";
}
