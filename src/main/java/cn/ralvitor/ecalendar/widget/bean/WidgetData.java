package cn.ralvitor.ecalendar.widget.bean;

/**
 * What a weather widget shows: the time (hour in 12-hour form with amPm / halfOfDay, 1 am and
 * 2 pm), the solar and lunar date, ganzhi, two-hour period, the city's weather and today's tasks.
 * Each widget keeps one instance and redraws from it.
 */
public class WidgetData {
    // time and date
    public int hour;
    public int minute;
    public int amPm;
    public int halfOfDay;
    public int year;
    public int month;
    public int day;
    public String yearText = "";
    public String weekDay = "";
    public String weekName = "";
    public String lunarMonth = "";
    public String lunarDay = "";
    public String ganZhiYear = "";
    public String ganZhiMonth = "";
    public String ganZhiDay = "";
    public String shiChen = "";
    // weather
    public String cityId = "";
    public String cityKey = "";
    public String cityName = "";
    public String currentTemp = "";
    public String highTemp = "";
    public String lowTemp = "";
    public String humidity = "";
    public String wind = "";
    public String aqi = "";
    public String aqiDesc = "";
    public String environmentDesc = "";
    public String weatherText = "";
    public String weatherDesc = "";
    public int weatherIcon;
    public int dayTypeCode;
    public int nightTypeCode;
    public int dayWeatherCode;
    public int nightWeatherCode;
    public boolean isDay = true;
    public long pubTime;
    public long publishTime;
    public String remark = "";
    public String tips = "";
    public String summary = "";
    public String extraInfo = "";
    public String indexInfo = "";
    // tasks
    public String taskNotice = "";
    public String taskText = "";
}
