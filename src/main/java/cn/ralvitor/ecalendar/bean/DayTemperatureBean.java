package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

/**
 * A bar of the temperature histogram: high and low (1000 and above = no data), label, icon and
 * drawing position.
 */
public class DayTemperatureBean {
    public int high = 1000;
    public int low = 1000;
    public String dateText = "";
    public Bitmap icon;
    public float highX;
    public float highY;
    public float lowX;
    public float lowY;
}
