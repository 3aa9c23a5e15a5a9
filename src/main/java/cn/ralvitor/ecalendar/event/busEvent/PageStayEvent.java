package cn.ralvitor.ecalendar.event.busEvent;

/** How long the user was away from the life tab. */
public class PageStayEvent {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SHORT_AWAY = 1;
    public static final int TYPE_LONG_AWAY = 2;

    public int type = TYPE_NORMAL;
}
