package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

public class AlmanacUtil {

    /** 道历 (Daoist calendar) years count from the Yellow Emperor: lunar year + 2697. */
    private static final int DAOLI_OFFSET = 2697;

    /**
     * The 道历 line of a Gregorian date, e.g. 2024-02-10 gives "道历4721年正月初一". The 道历 year
     * turns with the lunar new year.
     */
    public static String getDaoliText(int year, int month, int day) {
        long[] nongli = new CnNongLiManager().calGongliToNongli(year, month, day);
        return "道历" + (nongli[0] + DAOLI_OFFSET) + "年"
                + (nongli[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) nongli[1] - 1]
                + CnNongLiManager.lunarDate[(int) nongli[2] - 1];
    }

    /**
     * Whether the zodiac animal goes with the year ganzhi: during the Spring Festival season, from
     * 小年 (lunar 12-23) to 元宵 (lunar 1-15).
     */
    public static boolean shouldShowZodiac(int year, int month, int day) {
        long[] nongli = new CnNongLiManager().calGongliToNongli(year, month, day);
        if (nongli[6] == 1) {
            return false;
        }
        return (nongli[1] == 12 && nongli[2] >= 23) || (nongli[1] == 1 && nongli[2] <= 15);
    }
}
