package cn.ralvitor.ecalendar.event.busEvent;

/** Shows, hides or auto-shows the bottom tab bar. */
public class FootVisibilityEvent {
    public static final int SHOW = 0;
    public static final int HIDE = 1;
    public static final int AUTO = 2;

    public int state = AUTO;
}
