/*
 * Exposes an array to a WheelView, showing each element through toString(); a null array counts as
 * empty, and an out-of-range index or a null element gives null.
 */
package cn.ralvitor.ecalendar.tools.wheel;

/**
 * The given items, shown with toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount() || items[index] == null) {
            return null;
        }
        return items[index].toString();
    }

    @Override
    public int getMaximumLength() {
        // Null items are skipped, so an all-null array gives 0.
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String s = getItem(i);
            if (s != null && s.length() > max) {
                max = s.length();
            }
        }
        return max;
    }
}
