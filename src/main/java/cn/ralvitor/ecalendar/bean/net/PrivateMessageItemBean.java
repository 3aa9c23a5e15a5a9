package cn.ralvitor.ecalendar.bean.net;

/**
 * A private chat message (gson; keys as the message server sends them). type 1 text, 2 picture;
 * status 100 while sending.
 */
public class PrivateMessageItemBean {
    public long messageId;
    public String localMsgId = "";
    public int type;
    public int status;
    public long sendTime;
    public UserInfo userInfo;
    public Message message;

    /** The sender. */
    public static class UserInfo {
        public long sender;
        public String name = "";
        public String avatar = "";
    }

    /** The text, or a picture's path/url and size. */
    public static class Message {
        public String content = "";
        public String width = "";
        public String height = "";
    }
}
