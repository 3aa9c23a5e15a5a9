package cn.ralvitor.ecalendar.widget.bean;


public class WidgetData {
    public String aqiDesc = "";
    public String aqi = "";
    public String cityKey = "";
    public String cityName = "";
    public String currentTemp = "";
    public int dayWeatherCode;
    public int day;
    public String extraInfo = "";
    public int halfOfDay;
    public String highTemp = "";
    public int hour;
    public String humidity = "";
    public int indexInfo;
    public String lowTemp = "";
    public String lunarDay = "";
    public String lunarMonth = "";
    public String minute = "";
    public String month = "";
    public int nightWeatherCode;
    public long publishTime;
    public String shiChen = "";
    public String taskText = "";
    public boolean weatherDesc;
    public String weatherIcon = "";
    public String weekName = "";
    public String wind = "";
    public String year = "";

}
