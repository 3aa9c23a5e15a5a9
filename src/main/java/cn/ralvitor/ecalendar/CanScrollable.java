package cn.ralvitor.ecalendar;

/**
 * A scrolling view inside the day list's footer (the feed's pager) that the outer list turns off
 * while it scrolls itself and on again when the footer has reached the top.
 */
public interface CanScrollable {
    void setCanScroll(boolean canScroll);
}
