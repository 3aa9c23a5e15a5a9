package cn.ralvitor.ecalendar.bean.net;

/**
 * An entry of a comment list; getType picks the row layout.
 */
public interface CommentType {
    int getType();
}
