package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

/**
 * The result of a place search: the total and the places.
 */
public class PoiResult {
    public int total;
    public ArrayList<PoiItem> items = new ArrayList<>();
}
