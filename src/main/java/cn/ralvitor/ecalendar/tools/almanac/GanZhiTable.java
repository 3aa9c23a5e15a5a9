package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * Name tables for the almanac pages. A ganzhi index n (0 = 甲子) has the stem n % 10 and the
 * branch n % 12; the zodiac animal of lunar year y is zodiacAnimals[(y - 4) % 12].
 */
public class GanZhiTable {

    /** Heavenly stems, 甲 to 癸. */
    public static final String[] tianGan = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    /** Earthly branches, 子 to 亥. */
    public static final String[] diZhi = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    public static final String[] heavenlyStems = tianGan;
    public static final String[] earthlyBranches = diZhi;
    /** Zodiac animals in branch order, 鼠 (子) to 猪 (亥). */
    public static final String[] zodiacAnimals = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    /** Lunar month names, index = month - 1. */
    public static final String[] lunarMonthNames = CnNongLiManager.lunarMonth;
    public static final String[] lunarMonths = lunarMonthNames;
    /** Lunar day names, index = day - 1. */
    public static final String[] lunarDayNames = CnNongLiManager.lunarDate;
    public static final String[] lunarDays = lunarDayNames;
}
