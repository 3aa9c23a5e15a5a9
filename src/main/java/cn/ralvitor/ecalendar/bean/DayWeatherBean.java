package cn.ralvitor.ecalendar.bean;

/**
 * Sunrise and sunset ("HH:mm") of a day.
 */
public class DayWeatherBean {
    public String sunrise = "";
    public String sunset = "";
}
