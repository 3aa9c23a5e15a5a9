package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.bean.AdBean;

/**
 * One tool entry of the fortune page's grid: a title, an icon (URL or drawable) and what it
 * opens (an ad, or an inner module such as "ETZeRi").
 */
public class FortuneGridItem {
    public String title;
    public String iconUrl = "";
    public int iconRes;
    public AdBean ad;

    /** An entry from the ad server. */
    public FortuneGridItem(String title, String iconUrl, AdBean ad, int defaultIcon) {
        this.title = title;
        this.iconUrl = iconUrl == null ? "" : iconUrl;
        this.ad = ad;
        this.iconRes = defaultIcon;
    }

    /** A built-in entry opening an inner module (ETADLayout.openAd's module keys). */
    public FortuneGridItem(String moduleKey, int iconRes, String title) {
        this.title = title;
        this.iconRes = iconRes;
        ad = new AdBean();
        ad.actionType = "inner";
        ad.innerModule = moduleKey;
        ad.title = title;
    }
}
