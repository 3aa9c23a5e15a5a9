package cn.ralvitor.ecalendar.bus.event;

/** Posted when an item opened from the collection was un-collected. */
public class CollectEvent {
    public long collId;

    public CollectEvent(long collId) {
        this.collId = collId;
    }
}
