package cn.ralvitor.ecalendar.event.busEvent;

/** New counters and states of feed item itemId (action 1: update). */
public class ItemUpdateEvent {
    public int action;
    public int itemId;
    public int praiseCount;
    public int commentCount;
    public int viewCount;
    public int praised;
    public int collected;
    public int followed;
}
