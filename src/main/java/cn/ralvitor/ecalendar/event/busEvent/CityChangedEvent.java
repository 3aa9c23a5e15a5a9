package cn.ralvitor.ecalendar.event.busEvent;

/**
 * Weather city change. type 0: the stored city list changed, re-read it; type 1: a new city given
 * by cityKey/cityName (isFromGps when it came from the location).
 */
public class CityChangedEvent {
    public int type = 0;
    public String cityKey = "";
    public String cityName = "";
    public boolean isFromGps = false;
}
