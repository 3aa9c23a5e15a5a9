package cn.ralvitor.ecalendar.bus.event;

/** Page refresh with a key naming the cause ("1" calendar day page, "2"/"1" pull directions, "4" almanac). */
public class RefreshEvent2 {
    public String key = "";
}
