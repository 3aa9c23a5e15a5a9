package cn.ralvitor.ecalendar.bean;

/**
 * A point of the temperature trend chart: the day's high and low (1000 and above = no data),
 * the label and where the view drew them.
 */
public class DailyWeather {
    public int high = 1000;
    public int low = 1000;
    public String dateText = "";
    public float highX;
    public float highY;
    public float lowX;
    public float lowY;
}
