package cn.ralvitor.ecalendar.tools.wheel;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {
    int getItemsCount();

    /** The text of the item; null outside 0..count-1. */
    String getItem(int index);

    /** The longest item text, in characters. */
    int getMaximumLength();
}
