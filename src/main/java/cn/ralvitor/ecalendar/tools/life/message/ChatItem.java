package cn.ralvitor.ecalendar.tools.life.message;

import cn.ralvitor.ecalendar.bean.net.PrivateMessageItemBean;

/**
 * One row of the private chat list. type: 0 time divider, 1 tip text, 2 my message, 3 the other
 * user's message (the same value is the list's view type).
 */
public class ChatItem {
    public int type;
    /** The message of rows 2 and 3; null for dividers and tips. */
    public PrivateMessageItemBean bean;
    /** Send time in millis; a divider shows it. */
    public long time;
    /** A tip's text. */
    public String text = "";
}
