package cn.ralvitor.ecalendar.tools.weather;

import android.graphics.Point;

/**
 * One hour on the 24-hour curve: its label, temperature, position on the view, the icon drawn above
 * it (-1 for none) and the weather description shown in the floating label.
 */
public class HourPoint {
    public String time = "";
    public int temperature;
    public Point point;
    public int iconRes = -1;
    public String description = "";
}
