package cn.ralvitor.ecalendar.bus.event;

/** A radio programme comment was added (added) or removed. */
public class DiscussChangedEvent {
    public boolean added = true;
}
