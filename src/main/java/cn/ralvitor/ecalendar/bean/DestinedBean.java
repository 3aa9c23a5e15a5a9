package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

/**
 * The "destined" recommendations of the fortune page (share card).
 */
public class DestinedBean {
    public ArrayList<AdBean> items = new ArrayList<>();
}
