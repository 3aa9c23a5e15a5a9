package cn.ralvitor.ecalendar.bean;

/**
 * A place found by the place search.
 */
public class PoiItem {
    public String name = "";
    public String address = "";
    public double latitude;
    public double longitude;
}
