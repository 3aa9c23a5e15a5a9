package cn.ralvitor.ecalendar.tools.find;

import cn.ralvitor.ecalendar.bean.AdBean;

/** One entry of a "Mine" tab card: its ad/entry, the picture shown, and whether it has an unread badge. */
public class FindAdItem {
    public AdBean ad = new AdBean();
    public String imageUrl = "";
    /** The icon shown while the entry's picture loads (or when it has none). */
    public int defaultIcon;
    public boolean showRedPoint;

    public FindAdItem() {
    }

    public FindAdItem(AdBean ad, int defaultIcon) {
        this.ad = ad;
        this.imageUrl = ad.imageUrl;
        this.defaultIcon = defaultIcon;
        this.showRedPoint = AdReporter.needRedPoint(ad);
    }
}
