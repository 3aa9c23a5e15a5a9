package cn.ralvitor.ecalendar.tools.lunar;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * The months of one lunar year in order, the leap month (if any) right after the month it
 * repeats, e.g. 2023: 正月, 二月, 闰二月, 三月 ... 腊月.
 */
public class LunarUtils {

    /** Month names of the lunar year, 12 or 13 entries. */
    public static String[] getLunarMonthNames(int lunarYear) {
        int leap = leapMonthOf(lunarYear);
        String[] names = new String[leap > 0 ? 13 : 12];
        int i = 0;
        for (int m = 1; m <= 12; m++) {
            names[i++] = CnNongLiManager.lunarMonth[m - 1];
            if (m == leap) {
                names[i++] = "闰" + CnNongLiManager.lunarMonth[m - 1];
            }
        }
        return names;
    }

    /**
     * Index into getLunarMonthNames(lunarYear) of a month; leapFlag 1 selects the leap month
     * (ignored when that month is not leap in this year).
     */
    public static int getLunarMonthIndex(int lunarYear, int month, int leapFlag) {
        int leap = leapMonthOf(lunarYear);
        if (leap == 0 || month < leap) {
            return month - 1;
        }
        if (month == leap) {
            return leapFlag == 1 ? month : month - 1;
        }
        return month;
    }

    /** The leap month of a lunar year, 0 if none. */
    private static int leapMonthOf(int lunarYear) {
        CnNongLiManager manager = new CnNongLiManager();
        for (int m = 1; m <= 12; m++) {
            long[] first = manager.nongliToGongli(lunarYear, m, 1, true);
            long[] nongli = manager.calGongliToNongli((int) first[0], (int) first[1], (int) first[2]);
            if (nongli[6] == 1) {
                return m;
            }
        }
        return 0;
    }
}
