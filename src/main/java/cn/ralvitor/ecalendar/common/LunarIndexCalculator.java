package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;

/**
 * Japanese 六曜 (rokuyo) of each day of a Gregorian month, from the lunar month and day:
 * (month + day) % 6 gives 大安, 赤口, 先勝, 友引, 先負, 仏滅 for 0 to 5, so 1-1 is always 先勝.
 */
public class LunarIndexCalculator {

    /**
     * @return one index per day of the month, from day 1, into
     * {"先勝", "友引", "先負", "仏滅", "大安", "赤口"}.
     */
    public int[] calculateIndexes(int year, int month) {
        ArrayList<long[]> days = new CnNongLiManager().calNongliByMonth(year, month);
        int[] indexes = new int[days.size()];
        for (int i = 0; i < indexes.length; i++) {
            long[] nongli = days.get(i);
            indexes[i] = (int) ((nongli[1] + nongli[2] + 4) % 6);
        }
        return indexes;
    }
}
