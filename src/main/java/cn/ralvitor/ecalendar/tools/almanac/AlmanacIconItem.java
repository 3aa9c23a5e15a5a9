package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.bean.AdBean;

/** One icon link under the almanac: a title, an icon (URL, or a drawable when it has none) and its ad. */
public class AlmanacIconItem {
    public String title;
    public String iconUrl;
    public AdBean ad;
    public int defaultIcon;

    public AlmanacIconItem(String title, String iconUrl, AdBean ad, int defaultIcon) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.ad = ad;
        this.defaultIcon = defaultIcon;
    }
}
