package cn.ralvitor.ecalendar.bus.event;

/** type 0: a comment was added to postId, type 1: the post was deleted. */
public class CommentCountEvent {
    public int type;
    public String postId = "";
}
