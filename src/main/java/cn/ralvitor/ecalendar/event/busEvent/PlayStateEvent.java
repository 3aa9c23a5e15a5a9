package cn.ralvitor.ecalendar.event.busEvent;

/** Media play state changed; state carries the player type or state code. */
public class PlayStateEvent {
    public int state;
}
