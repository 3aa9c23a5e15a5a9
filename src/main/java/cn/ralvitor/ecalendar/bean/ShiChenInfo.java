package cn.ralvitor.ecalendar.bean;

/** One of the twelve double hours (时辰) of a day on the almanac's hour page. */
public class ShiChenInfo {
    /** Name of the hour, e.g. 子时. */
    public String shiChen = "";
    /** Ganzhi of the hour. */
    public String ganZhi = "";
    /** 1 for an auspicious (吉) hour, 0 for an inauspicious (凶) one. */
    public int luck;
    /** Clash and sha direction, e.g. 冲马(戊午)煞南. */
    public String chongSha = "";
    public String detail = "";
    public String yiText = "";
    public String jiText = "";
}
