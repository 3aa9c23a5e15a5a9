/*
 * Turns a range of ints into wheel items: index i shows minValue + i, passed through format when
 * there is one, so -5..3 has 9 items and item 0 is "-5".
 */
package cn.ralvitor.ecalendar.tools.wheel;

/**
 * The numbers min..max, each written with format (e.g. "%02d"); item 0 is min.
 */
public class NumberWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumberWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumberWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // A maxValue below minValue gives a count of zero or less, and getItem then always returns
        // null.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getMaximumLength() {
        // For -5..3 the larger magnitude is 5, which has one digit; the minus sign adds one,
        // giving 2. With "%02d" the formatted maxValue "03" is also 2 long, so 2 is returned.
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int len = Integer.toString(max).length();
        if (minValue < 0) {
            len++;
        }
        return format != null ? Math.max(len, String.format(format, maxValue).length()) : len;
    }
}
