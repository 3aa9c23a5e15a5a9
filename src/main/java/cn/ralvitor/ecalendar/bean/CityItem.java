/*
 * Holds one city entry as plain public fields, with strings defaulting to empty text and numbers
 * and flags to zero or false; nothing in this class reads or sets them.
 */
package cn.ralvitor.ecalendar.bean;


public class CityItem {
    public String addressName = "";
    public String airQuality = "";
    public String cityKey = "";
    public String cityName = "";
    public String currentTemp = "";
    public String highTemp = "";
    public int id;
    public boolean isDay;
    public boolean isLocation;
    public String key = "";
    public String lowTemp = "";
    public String name = "";
    public String province = "";
    public int sort;
    public int weatherIcon;
    public String weatherType = "";

}
