package cn.ralvitor.ecalendar.bus.event;

/** Reading/playing duration reported for a feed item. */
public class DurationEvent {
    public long itemId = -1;
    public long value;
}
