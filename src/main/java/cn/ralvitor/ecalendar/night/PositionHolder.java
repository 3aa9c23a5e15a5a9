/*
 * Wraps one int that is fixed at construction and read back through getValue.
 */
package cn.ralvitor.ecalendar.night;

public class PositionHolder {
    private int value;

    public PositionHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
