package cn.ralvitor.ecalendar.event.busEvent;

/** Like state of a life-circle post; type -1 is a like toggle. */
public class LikeEvent {
    public int type = -1;
    public String postId = "";
    public boolean isLiked;
}
