/*
 * Checks CnNongLiManager's conversion from Gregorian to lunar and back, its ganzhi names,
 * CnJieQiManager's solar terms and counts, and CalendarBeanFactory's next-occurrence search
 * against known dates. calGongliToNongli returns an array holding the lunar year, month and day,
 * then the year, month and day ganzhi indexes, then at index 6 a flag that is 1 in a leap month.
 * `lunar` keeps only the date and that flag. One test converts every day from 1901 to 2099 to
 * lunar and back.
 */
package cn.ralvitor.ecalendar.nongliManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.tools.lunar.LunarUtils;

/** Gregorian / lunar conversion, ganzhi, solar terms and repeat dates against known dates. */
public class CnNongLiManagerTest {

    private final CnNongLiManager m = new CnNongLiManager();

    @Test
    public void springFestival2024() {
        long[] l = m.calGongliToNongli(2024, 2, 10);
        // In the sixty-name cycle counted from 0, index 40 names 甲辰 and index 2 names 丙寅; the
        // final 0 marks a month that is not a leap month.
        assertArrayEquals(new long[]{2024, 1, 1, 40, 2, 40, 0}, l); // 甲辰年 丙寅月 甲辰日
        assertEquals("甲辰", m.cyclicalm((int) l[3]));
        assertEquals("龙", m.AnimalsYear((int) l[0]));
        assertEquals("正月初一", CnNongLiManager.lunarMonth[0] + CnNongLiManager.lunarDate[0]);
        // the day before is 除夕, the 30th of the 12th month of 2023
        assertArrayEquals(new long[]{2023, 12, 30}, sub(m.calGongliToNongli(2024, 2, 9), 3));
    }

    @Test
    public void leapMonth2023() {
        // The last entry is the leap flag: 2023-03-22 opens the leap second month, so 03-21 is the
        // 30th of the ordinary second month.
        assertArrayEquals(new long[]{2023, 2, 30, 0}, lunar(2023, 3, 21));
        assertArrayEquals(new long[]{2023, 2, 1, 1}, lunar(2023, 3, 22)); // 闰二月初一
        assertArrayEquals(new long[]{2023, 3, 1, 0}, lunar(2023, 4, 20));
        // The leap flag chooses between 2023's two second months, which begin on 03-22 and 02-20.
        assertArrayEquals(new long[]{2023, 3, 22}, m.nongliToGongli(2023, 2, 1, true));
        assertArrayEquals(new long[]{2023, 2, 20}, m.nongliToGongli(2023, 2, 1, false));
        assertEquals("闰二月", LunarUtils.getLunarMonthNames(2023)[LunarUtils.getLunarMonthIndex(2023, 2, 1)]);
        // A year with a leap month has 13 month names.
        assertEquals(13, LunarUtils.getLunarMonthNames(2023).length);
    }

    @Test
    public void rangeEdges() {
        // 1901-01-01 and 2099-12-31 are the first and last days the round trip covers, and the
        // first still falls in lunar 1900.
        assertArrayEquals(new long[]{1900, 11, 11, 0}, lunar(1901, 1, 1));
        assertEquals("庚子", m.cyclicalm((int) m.calGongliToNongli(1901, 1, 1)[3]));
        assertArrayEquals(new long[]{2099, 11, 20, 0}, lunar(2099, 12, 31));
        assertArrayEquals(new long[]{2099, 1, 21}, m.nongliToGongli(2099, 1, 1, false));
    }

    @Test
    public void roundTripEveryDay1901To2099() {
        for (int y = 1901; y <= 2099; y++) {
            for (int mo = 1; mo <= 12; mo++) {
                ArrayList<long[]> days = m.calNongliByMonth(y, mo);
                // calNongliByMonth yields one entry per Gregorian day, so its size must equal the
                // month's length, for example 29 for 2024-02.
                assertEquals(m.getGongliOneMonthDays(y, mo), days.size());
                for (int d = 1; d <= days.size(); d++) {
                    long[] l = days.get(d - 1);
                    // Passing l[6] back is required, or a day in a leap month would map to the
                    // ordinary month's date.
                    assertArrayEquals(y + "-" + mo + "-" + d, new long[]{y, mo, d},
                            m.nongliToGongli((int) l[0], (int) l[1], (int) l[2], l[6] == 1));
                }
            }
        }
    }

    @Test
    public void solarTerms() {
        // The second argument is the term's index from 0, two per month starting in January (0 is
        // 小寒, 2 立春, 6 清明, 23 冬至), and the result is its day of the month.
        assertEquals(6, m.getJieqi(2024, 0));   // 小寒 2024-01-06
        assertEquals(4, m.getJieqi(2024, 2));   // 立春 2024-02-04
        assertEquals(4, m.getJieqi(2024, 6));   // 清明 2024-04-04
        assertEquals(21, m.getJieqi(2024, 23)); // 冬至 2024-12-21
        // This term falls a minute before midnight in Beijing, so the day must be reckoned in
        // Beijing time; a zone one hour further east would put it on the 22nd.
        assertEquals(21, m.getJieqi(2021, 23)); // 冬至 2021-12-21 23:59 Beijing time
        assertEquals("小寒", new CnJieQiManager(2024, 1).getJieQi(6));
        // A day without a term gives an empty string.
        assertEquals("", new CnJieQiManager(2024, 1).getJieQi(7));
        // month ganzhi turns on the 节: 2024-02-03 is still 乙丑月, 02-04 is 丙寅月
        assertEquals("乙丑", m.cyclicalm((int) m.calGongliToNongli(2024, 2, 3)[4]));
        assertEquals("丙寅", m.cyclicalm((int) m.calGongliToNongli(2024, 2, 4)[4]));
    }

    @Test
    public void shuJiuAndSanFu() {
        // 2024: 夏至 06-21, 初伏 07-15, 中伏 07-25, 末伏 08-14 (to 08-23); 冬至 2023-12-22
        assertEquals("初伏第1天", new CnJieQiManager(2024, 7).getShuJiuOrShufu(15)[1]);
        // Entry 1 of the result holds the 伏 count and entry 0 the 九 count.
        assertEquals("中伏第1天", new CnJieQiManager(2024, 7).getShuJiuOrShufu(25)[1]);
        assertEquals("末伏第10天", new CnJieQiManager(2024, 8).getShuJiuOrShufu(23)[1]);
        // 08-24 follows the tenth and last day of 末伏, so nothing is shown.
        assertEquals("", new CnJieQiManager(2024, 8).getShuJiuOrShufu(24)[1]);
        assertEquals("一九第1天", new CnJieQiManager(2023, 12).getShuJiuOrShufu(22)[0]);
        // Each 九 lasts nine days: 一九 starts at 冬至 on 2023-12-22, so 二九 starts on 12-31.
        assertEquals("二九第1天", new CnJieQiManager(2023, 12).getShuJiuOrShufu(31)[0]);
        // March still holds the end of the 九 count begun at the December 冬至, while May has neither
        // count.
        assertEquals(true, CnJieQiManager.isHaveShuJiuOrShufu(2024, 3));
        assertEquals(false, CnJieQiManager.isHaveShuJiuOrShufu(2024, 5));
    }

    /**
     * CalendarBeanFactory.create takes a solar flag, today's date, a boolean left false in every
     * case, the event's date, a repeat kind (0 one-off, 1 yearly, 2 monthly, 3 weekly) and the
     * weekly days. Its result starts with the number of days until the next occurrence, followed
     * by that occurrence's date.
     */
    @Test
    public void nextOccurrence() {
        // solar yearly 10-01 seen from 2024-10-02: next is 2025-10-01, 364 days on
        assertArrayEquals(new int[]{364, 2025, 10, 1, 0}, CalendarBeanFactory.create(true, 2024, 10, 2, false, 2000, 10, 1, 1, 0));
        // lunar yearly 正月初一 seen from lunar 2023-12-30 (2024-02-09): tomorrow
        assertArrayEquals(new int[]{1, 2024, 1, 1, 0}, CalendarBeanFactory.create(false, 2023, 12, 30, false, 0, 1, 1, 1, 0));
        // one-off in the past stays negative
        assertEquals(-9, CalendarBeanFactory.create(true, 2024, 1, 10, false, 2024, 1, 1, 0, 0)[0]);
        // weekly Monday-Friday (124) from Saturday 2024-02-10: Monday 02-12
        assertArrayEquals(new int[]{2, 2024, 2, 12, 0}, CalendarBeanFactory.create(true, 2024, 2, 10, false, 2024, 1, 1, 3, 124));
        // monthly on the 31st in April falls on the 30th
        assertArrayEquals(new int[]{0, 2024, 4, 30, 0}, CalendarBeanFactory.create(true, 2024, 4, 30, false, 2024, 1, 31, 2, 0));
    }

    private long[] lunar(int y, int mo, int d) {
        // Keeps the year, month, day and the leap flag at index 6, and drops the ganzhi indexes.
        long[] l = m.calGongliToNongli(y, mo, d);
        return new long[]{l[0], l[1], l[2], l[6]};
    }

    private static long[] sub(long[] a, int n) {
        // Copies the first n entries; with n = 3 only the lunar year, month and day remain.
        long[] r = new long[n];
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }
}
