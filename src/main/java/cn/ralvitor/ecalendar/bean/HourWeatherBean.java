package cn.ralvitor.ecalendar.bean;

/**
 * One hour of the 24-hour view: time, temperature, weather code and text.
 */
public class HourWeatherBean {
    public String time = "";
    public String temperature = "";
    public int weatherCode;
    public String description = "";
}
