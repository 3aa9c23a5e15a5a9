package cn.ralvitor.ecalendar.tools.notice;

/**
 * Told about a tab pager: its scroll state (0 idle), so the host can allow its swipe-back
 * gesture only when idle, and the page shown.
 */
public interface GestureStateListener {
    void onPageScrollStateChanged(int gestureStatus);

    default void onPageChanged(int position) {
    }
}
