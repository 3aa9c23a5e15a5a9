package cn.ralvitor.ecalendar.event.busEvent;

/** Message-centre change; type is one of the TYPE_ constants. */
public class MessageEvent {
    public static final int TYPE_REFRESH = 0;
    public static final int TYPE_REPLY = 1;
    public static final int TYPE_FOLLOW = 2;
    public static final int TYPE_NEW_MSG = 3;
    public static final int TYPE_NEW_REPLY = 4;
    public static final int TYPE_NEW_MSG_AND_REPLY = 5;
    /** A private message was stored: the message lists refresh. */
    public static final int PRIVATE_MESSAGE_CHANGED = TYPE_REFRESH;

    public int type;

    public MessageEvent(int type) {
        this.type = type;
    }
}
