package cn.ralvitor.ecalendar.night;

/**
 * Posted on the EventBus when the last item of the play list has finished, so the screen can go
 * back to the herald list.
 */
public class PlaylistChangedEvent {
}
