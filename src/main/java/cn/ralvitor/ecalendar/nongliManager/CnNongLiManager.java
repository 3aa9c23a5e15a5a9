package cn.ralvitor.ecalendar.nongliManager;

import java.util.ArrayList;

/**
 * Gregorian (gongli) / Chinese lunar (nongli) conversion, ganzhi, zodiac animals and the 24 solar
 * terms. Supported range: 1900-01-31 (lunar 1900-1-1) to 2100-12-31; dates outside it are clamped
 * to the nearest supported day.
 * <p>
 * The lunar data is the public-domain table of lunar years 1900-2100 (one int per year: bits 0-3 the
 * leap month or 0, bits 4-15 month 12..1 with 1 = 30 days, bit 16 the length of the leap month). It
 * agrees with the new moons and principal terms computed in Beijing time (UTC+8) for 1921-2100.
 * Solar-term days are in Beijing time, from the sun's apparent longitude (a multiple of 15 degrees).
 */
public class CnNongLiManager {

    /** Month names, index = lunar month - 1. */
    public static final String[] lunarMonth = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    /** Day names, index = lunar day - 1. */
    public static final String[] lunarDate = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    /** Index = Calendar.DAY_OF_WEEK - 1 (0 = Sunday). */
    public static final String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    /** The 24 solar terms of a Gregorian year: index 2*(month-1) and 2*(month-1)+1, from 小寒. */
    public static final String[] jieqi = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑",
            "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};
    public static final String[] Gan = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    public static final String[] Zhi = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    public static final String[] Animals = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06aa0, 0x1a6c4, 0x0aae0, // 2050-2059
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
            0x0d520, // 2100-2100
    };

    /** Smallest day of each solar term in 1900-2100; the table below holds day - this value. */
    private static final int[] TERM_BASE = {4, 19, 3, 18, 4, 19, 4, 19, 4, 20, 4, 20, 6, 22, 6, 22, 6, 22, 7, 22, 6, 21, 6, 21};

    /** One string per year 1900-2100; character i is the day of solar term i minus TERM_BASE[i]. */
    private static final String[] TERM_DAYS = {
            "211122112122112121222211", "221122122222212222222221", "222122222232222222222222", "222233223232223232222222", "322222112122112121222211", // 1900-1904
            "221122122222212222222221", "222122222222222222222222", "222233223232223232222222", "322222112122112121222211", "221122122222212222222221", // 1905-1909
            "222122222222222222222222", "222233223232223232222222", "322222112122112121222211", "211122122222212222222221", "221122122222222222222222", // 1910-1914
            "222223222232222232222222", "222222112122112121122111", "211122122122212221222211", "221122122222222222222221", "222223222232222232222222", // 1915-1919
            "222222112122112121122111", "211122112122212221222211", "221122122222222222222221", "222122222232222232222222", "222222112122112121122111", // 1920-1924
            "211122112122212221222211", "221122122222212222222221", "222122222232222222222222", "222222112121112121111111", "211122112122112121222211", // 1925-1929
            "221122122222212222222221", "222122222232222222222222", "222222112121112121111111", "211122112122112121222211", "221122122222212222222221", // 1930-1934
            "222122222222222222222222", "222222112121112121111111", "211122112122112121222211", "221122122222212222222221", "222122222222222222222222", // 1935-1939
            "222222112121112121111111", "211122112122112121222211", "221122122222212222222221", "222122222222222222222222", "222222111121112121111111", // 1940-1944
            "211122112122112121122111", "211122122222212221222221", "221122122222222222222222", "222212111121111121111111", "111122112122112121122111", // 1945-1949
            "211122112122212221222221", "221122122222222222222222", "222212111121111121111111", "111122112122112121122111", "211122112122212221222211", // 1950-1954
            "221122122222212222222221", "222211111121111121111111", "111122112122112121122111", "211122112122112121222211", "221122122222212222222221", // 1955-1959
            "222111111121111111111111", "111122112121112121111111", "211122112122112121222211", "221122122222212222222221", "222111111121111111111111", // 1960-1964
            "111122112121112121111111", "211122112122112121222211", "221122122222212222222221", "222111111111111111111111", "111122112121112121111111", // 1965-1969
            "211122112122112121222211", "221122122222212222222221", "222111111111111111111111", "111122111121112121111111", "211122112122112121222211", // 1970-1974
            "221122122222212221222221", "222111011111111111111111", "111122111121111121111111", "211122112122112121122211", "221122122122212221222221", // 1975-1979
            "222111011111111111111111", "111122111121111121111111", "211122112122112121122111", "211122112122212221222221", "221111011111101111111111", // 1980-1984
            "111112111121111121111111", "111122112122112121122111", "211122112122112221222211", "221111011111101111111110", "111111111121111111111111", // 1985-1989
            "111122112121112121122111", "211122112122112121222211", "221111011111101111111110", "111011111121111111111111", "111122112121112121111111", // 1990-1994
            "211122112122112121222211", "221111011111101111111110", "111011111111111111111111", "111122112121112121111111", "211122112122112121222211", // 1995-1999
            "221111011111101111111110", "111011111111111111111111", "111122112121112121111111", "211122112122112121222211", "221111011111101111111110", // 2000-2004
            "111011111111111111111111", "111122111121111121111111", "211122112122112121222211", "221111011111101110111110", "111011011111111111111111", // 2005-2009
            "111122111121111121111111", "211122112122112121122211", "221111011011101110111110", "111011011111101111111111", "111122111121111121111111", // 2010-2014
            "211122112122112121122111", "211111001011101110111110", "110011011111101111111111", "111112111121111121111111", "111122112121112121122111", // 2015-2019
            "211111001011001010111110", "110011011111101111111110", "111111111121111111111111", "111122112121112121122111", "211111001011001010111100", // 2020-2024
            "110011011111101111111110", "111011111111111111111111", "111122112121112121111111", "211111001011001010111100", "110011011111101111111110", // 2025-2029
            "111011111111111111111111", "111122112121112121111111", "211111001011001010111100", "110011011111101111111110", "111011111111111111111111", // 2030-2034
            "111122111121111121111111", "211111001011001010111100", "110011011111101111111110", "111011111111111111111111", "111122111121111121111111", // 2035-2039
            "211111001011001010111100", "110011011011101110111110", "111011011111111111111111", "111122111121111121111111", "211111001011001010011100", // 2040-2044
            "110011001011101110111110", "111011011111101111111111", "111122111121111121111111", "211111001010001010011000", "100011001011001010111110", // 2045-2049
            "110011011111101111111111", "111111111121111111111111", "111111001010001010011000", "100011001011001010111110", "110011011111101111111111", // 2050-2054
            "111111111111111111111111", "111111001010001010011000", "100011001011001010111100", "110011011111101111111110", "111111111111111111111111", // 2055-2059
            "111111001010001010000000", "100011001011001010111100", "110011011111101111111110", "111011111111111111111111", "111111001010001010000000", // 2060-2064
            "100011001011001010111100", "110011011111101111111110", "111011111111111111111111", "111111000010000010000000", "100011001011001010111100", // 2065-2069
            "110011011011101110111110", "111011111111111111111111", "111111000010000010000000", "100011001011001010011100", "110011011011101110111110", // 2070-2074
            "111011011111101111111111", "111111000010000010000000", "100011001011001010011100", "110011001011001110111110", "111011011111101111111111", // 2075-2079
            "111111000010000010000000", "100011001010001010011000", "110011001011001010111110", "110011011111101111111111", "111100000010000000000000", // 2080-2084
            "000011001010001010011000", "100011001011001010111110", "110011011111101111111111", "111100000000000000000000", "000011001010001010011000", // 2085-2089
            "100011001011001010111100", "110011011111101111111110", "111100000000000000000000", "000011001010001010000000", "100011001011001010111100", // 2090-2094
            "110011011111101111111110", "111000000000000000000000", "000011001010000010000000", "100011001011001010111100", "110011011111101111111110", // 2095-2099
            "111011111111111111111111", // 2100-2100
    };

    /** Day number (see toDayNumber) of lunar 1900-1-1 = 1900-01-31. */
    private static final int LUNAR_EPOCH = toDayNumber(1900, 1, 31);
    /** Day number of the first day of each lunar year 1900..2101. */
    private static final int[] YEAR_START = new int[MAX_YEAR - MIN_YEAR + 2];

    static {
        YEAR_START[0] = LUNAR_EPOCH;
        for (int i = 1; i < YEAR_START.length; i++) {
            YEAR_START[i] = YEAR_START[i - 1] + lunarYearDays(MIN_YEAR + i - 1);
        }
    }

    /**
     * @return {lunar year, lunar month (1-12), lunar day (1-30), year ganzhi index, month ganzhi index,
     * day ganzhi index, 1 if the month is a leap month else 0}. Ganzhi indexes run 0 (甲子) to 59 (癸亥);
     * the year ganzhi follows the lunar year, the month ganzhi changes on the 节 terms (立春 starts 寅月)
     * and the day ganzhi at midnight.
     */
    public long[] calGongliToNongli(int year, int month, int day) {
        int dayNum = clampDay(toDayNumber(year, month, day));
        int[] ymd = fromDayNumber(dayNum);
        year = ymd[0];
        month = ymd[1];
        day = ymd[2];

        int yi = 0;
        while (yi + 1 < YEAR_START.length && YEAR_START[yi + 1] <= dayNum) {
            yi++;
        }
        int lunarYear = MIN_YEAR + yi;
        int offset = dayNum - YEAR_START[yi];
        int leap = leapMonth(lunarYear);
        int lunarMonth = 1;
        boolean isLeap = false;
        while (true) {
            int days = isLeap ? leapDays(lunarYear) : monthDays(lunarYear, lunarMonth);
            if (offset < days) {
                break;
            }
            offset -= days;
            if (!isLeap && lunarMonth == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                lunarMonth++;
            }
        }
        long[] result = new long[7];
        result[0] = lunarYear;
        result[1] = lunarMonth;
        result[2] = offset + 1;
        result[3] = mod60(lunarYear - 4);
        // 1900-01 after 小寒 is 丁丑 (13); each 节 term starts the next month.
        int monthNum = (year - MIN_YEAR) * 12 + month - 1;
        if (day < getJieqi(year, (month - 1) * 2)) {
            monthNum--;
        }
        result[4] = mod60(monthNum + 13);
        // 1900-01-01 was a 甲戌 day (10).
        result[5] = mod60(dayNum - toDayNumber(1900, 1, 1) + 10);
        result[6] = isLeap ? 1 : 0;
        return result;
    }

    /**
     * Converts a lunar date to {year, month, day}. A leap flag for a month that is not leap in that
     * year is ignored, and a day past the end of the lunar month is taken as its last day.
     */
    public long[] nongliToGongli(int lunarYear, int lunarMonth, int lunarDay, boolean isLeap) {
        if (lunarYear < MIN_YEAR) {
            lunarYear = MIN_YEAR;
        } else if (lunarYear > MAX_YEAR) {
            lunarYear = MAX_YEAR;
        }
        lunarMonth = Math.max(1, Math.min(12, lunarMonth));
        int leap = leapMonth(lunarYear);
        isLeap = isLeap && leap == lunarMonth;
        int offset = 0;
        for (int m = 1; m < lunarMonth; m++) {
            offset += monthDays(lunarYear, m);
            if (m == leap) {
                offset += leapDays(lunarYear);
            }
        }
        int days;
        if (isLeap) {
            offset += monthDays(lunarYear, lunarMonth);
            days = leapDays(lunarYear);
        } else {
            days = monthDays(lunarYear, lunarMonth);
        }
        offset += Math.max(1, Math.min(days, lunarDay)) - 1;
        int[] ymd = fromDayNumber(clampDay(YEAR_START[lunarYear - MIN_YEAR] + offset));
        return new long[]{ymd[0], ymd[1], ymd[2]};
    }

    /** One calGongliToNongli result per day of the Gregorian month, from day 1. */
    public ArrayList<long[]> calNongliByMonth(int year, int month) {
        int days = getGongliOneMonthDays(year, month);
        ArrayList<long[]> list = new ArrayList<long[]>(days);
        for (int d = 1; d <= days; d++) {
            list.add(calGongliToNongli(year, month, d));
        }
        return list;
    }

    /** Number of days of a Gregorian month (month 1-12). */
    public int getGongliOneMonthDays(int year, int month) {
        switch (month) {
            case 2:
                return isGregorianLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Day of the month (Beijing time) of solar term n (0 = 小寒 ... 23 = 冬至) in Gregorian year y.
     * Term n falls in month n / 2 + 1.
     */
    public int getJieqi(int year, int n) {
        if (year >= MIN_YEAR && year <= MAX_YEAR) {
            return TERM_BASE[n] + TERM_DAYS[year - MIN_YEAR].charAt(n) - '0';
        }
        // Outside the table: mean tropical year and mean term offsets from the 1900 小寒
        // (1900-01-06 02:05 Beijing time); may be a day off near midnight.
        double ms = 31556925974.7 * (year - 1900) + TERM_MINUTES[n] * 60000.0 + TERM_EPOCH_MS;
        int[] ymd = fromDayNumber((int) Math.floor(ms / 86400000.0) + toDayNumber(1970, 1, 1));
        return ymd[2];
    }

    private static final int[] TERM_MINUTES = {0, 21208, 42467, 63836, 85337, 107014, 128867, 150921,
            173149, 195551, 218072, 240693, 263343, 285989, 308563, 331033, 353350, 375494, 397447, 419210,
            440795, 462224, 483532, 504758};
    private static final double TERM_EPOCH_MS =
            (toDayNumber(1900, 1, 6) - toDayNumber(1970, 1, 1)) * 86400000.0 + (2 * 60 + 5) * 60000.0;

    /** Ganzhi name of a cyclical index, 0 = 甲子 ... 59 = 癸亥. */
    public String cyclicalm(int num) {
        num = mod60(num);
        return Gan[num % 10] + Zhi[num % 12];
    }

    /** Zodiac animal of a lunar year, e.g. 2024 = 龙. */
    public String AnimalsYear(int year) {
        return Animals[((year - 4) % 12 + 12) % 12];
    }

    /**
     * The twelve double hours of a day, 子 to 亥: {hour ganzhi index, 1 for a 黄道 (auspicious) hour or
     * 0 for a 黑道 hour}. Hour stems follow the day stem (甲己日 start at 甲子); 黄道 hours are those of
     * 青龙, 明堂, 金匮, 天德, 玉堂 and 司命, with 青龙 placed by the day branch (子午日 at 申 ...).
     */
    public ArrayList<int[]> calDayTimeCyclical(int year, int month, int day) {
        int dayIdx = (int) calGongliToNongli(year, month, day)[5];
        int firstStem = (dayIdx % 10) % 5 * 2;
        int qingLong = ((dayIdx % 12) % 6 * 2 + 8) % 12;
        ArrayList<int[]> list = new ArrayList<int[]>(12);
        for (int branch = 0; branch < 12; branch++) {
            int stem = (firstStem + branch) % 10;
            int god = (branch - qingLong + 12) % 12;
            boolean lucky = god == 0 || god == 1 || god == 4 || god == 5 || god == 7 || god == 10;
            list.add(new int[]{cyclicalIndex(stem, branch), lucky ? 1 : 0});
        }
        return list;
    }

    /** Clash and sha direction of a ganzhi (day or hour), e.g. 甲子 gives 冲马(戊午)煞南. */
    public String calChongSha(int num) {
        num = mod60(num);
        int stem = (num % 10 + 4) % 10;
        int branch = (num % 12 + 6) % 12;
        String[] sha = {"南", "东", "北", "西"};
        return "冲" + Animals[branch] + "(" + Gan[stem] + Zhi[branch] + ")煞" + sha[num % 12 % 4];
    }

    // ---- lunar table helpers ----

    static int leapMonth(int year) {
        return LUNAR_INFO[year - MIN_YEAR] & 0xf;
    }

    static int leapDays(int year) {
        if (leapMonth(year) == 0) {
            return 0;
        }
        return (LUNAR_INFO[year - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
    }

    static int monthDays(int year, int month) {
        return (LUNAR_INFO[year - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    static int lunarYearDays(int year) {
        int sum = 348;
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            if ((LUNAR_INFO[year - MIN_YEAR] & bit) != 0) {
                sum++;
            }
        }
        return sum + leapDays(year);
    }

    // ---- Gregorian helpers (proleptic Gregorian day numbers, no time zone involved) ----

    static boolean isGregorianLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /** Days since 0000-03-01; month and day may overflow (e.g. day 0 is the previous month's last day). */
    static int toDayNumber(int year, int month, int day) {
        int m = month - 1;
        year += Math.floorDiv(m, 12);
        m = Math.floorMod(m, 12) + 1;
        if (m <= 2) {
            year--;
            m += 12;
        }
        return 365 * year + Math.floorDiv(year, 4) - Math.floorDiv(year, 100) + Math.floorDiv(year, 400)
                + (153 * (m - 3) + 2) / 5 + day - 1;
    }

    static int[] fromDayNumber(int dayNum) {
        int year = (int) Math.floor((dayNum + 0.5) / 365.2425);
        while (toDayNumber(year + 1, 3, 1) <= dayNum) {
            year++;
        }
        while (toDayNumber(year, 3, 1) > dayNum) {
            year--;
        }
        int rest = dayNum - toDayNumber(year, 3, 1);
        int m = (5 * rest + 2) / 153;
        int day = rest - (153 * m + 2) / 5 + 1;
        int month = m < 10 ? m + 3 : m - 9;
        if (month <= 2) {
            year++;
        }
        return new int[]{year, month, day};
    }

    private static int clampDay(int dayNum) {
        int last = YEAR_START[YEAR_START.length - 1] - 1;
        if (dayNum < LUNAR_EPOCH) {
            return LUNAR_EPOCH;
        }
        int end = Math.min(last, toDayNumber(MAX_YEAR, 12, 31));
        return dayNum > end ? end : dayNum;
    }

    private static int mod60(int n) {
        return ((n % 60) + 60) % 60;
    }

    /** The index 0-59 whose stem is stem (0-9) and branch is branch (0-11); stem and branch must have the same parity. */
    static int cyclicalIndex(int stem, int branch) {
        return mod60(6 * stem - 5 * branch);
    }
}
