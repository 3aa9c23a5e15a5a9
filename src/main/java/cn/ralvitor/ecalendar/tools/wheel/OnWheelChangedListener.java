package cn.ralvitor.ecalendar.tools.wheel;

/**
 * The wheel's current item changed from oldValue to newValue (item indexes).
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
