package cn.ralvitor.ecalendar.nongliManager;

/**
 * Solar terms and the 数九 / 三伏 periods of one Gregorian month.
 * <p>
 * 数九: nine periods of nine days (一九 ... 九九) from the day of 冬至.
 * 三伏: 初伏 starts on the third 庚 day counted from 夏至 (夏至 itself counts), 中伏 on the fourth,
 * and 末伏 on the first 庚 day from 立秋 on; 初伏 and 末伏 last ten days, 中伏 lasts until 末伏.
 */
public class CnJieQiManager {

    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /** Day-ganzhi stem index of 庚. */
    private static final int GENG = 6;

    private final CnNongLiManager manager = new CnNongLiManager();
    private final int year;
    private final int month;
    private final int firstTermDay;
    private final int secondTermDay;

    public CnJieQiManager(int year, int month) {
        this.year = year;
        this.month = month;
        firstTermDay = manager.getJieqi(year, (month - 1) * 2);
        secondTermDay = manager.getJieqi(year, (month - 1) * 2 + 1);
    }

    /** The name of the solar term on this day of the month, or "" if there is none. */
    public String getJieQi(int day) {
        if (day == firstTermDay) {
            return CnNongLiManager.jieqi[(month - 1) * 2];
        } else if (day == secondTermDay) {
            return CnNongLiManager.jieqi[(month - 1) * 2 + 1];
        }
        return "";
    }

    /**
     * @return {数九 label, 三伏 label} for this day of the month, e.g. {"一九第1天", ""} or
     * {"", "初伏第3天"}; an entry is "" when the day is outside that period.
     */
    public String[] getShuJiuOrShufu(int day) {
        return new String[]{shuJiu(year, month, day), sanFu(year, month, day)};
    }

    /** Whether any day of this month lies in 数九 or 三伏. */
    public static boolean isHaveShuJiuOrShufu(int year, int month) {
        CnNongLiManager manager = new CnNongLiManager();
        int days = manager.getGongliOneMonthDays(year, month);
        for (int d = 1; d <= days; d++) {
            if (shuJiu(year, month, d).length() > 0 || sanFu(year, month, d).length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String shuJiu(int year, int month, int day) {
        CnNongLiManager manager = new CnNongLiManager();
        int dayNum = CnNongLiManager.toDayNumber(year, month, day);
        int solstice = CnNongLiManager.toDayNumber(year, 12, manager.getJieqi(year, 23));
        if (dayNum < solstice) {
            solstice = CnNongLiManager.toDayNumber(year - 1, 12, manager.getJieqi(year - 1, 23));
        }
        int offset = dayNum - solstice;
        if (offset < 0 || offset >= 81) {
            return "";
        }
        return NUMBERS[offset / 9] + "九第" + (offset % 9 + 1) + "天";
    }

    private static String sanFu(int year, int month, int day) {
        if (month < 7 || month > 8) {
            return "";
        }
        CnNongLiManager manager = new CnNongLiManager();
        int dayNum = CnNongLiManager.toDayNumber(year, month, day);
        int summer = CnNongLiManager.toDayNumber(year, 6, manager.getJieqi(year, 11));
        int autumn = CnNongLiManager.toDayNumber(year, 8, manager.getJieqi(year, 14));
        int chuFu = nextGeng(manager, summer) + 20;
        int zhongFu = chuFu + 10;
        int moFu = nextGeng(manager, autumn);
        if (dayNum >= chuFu && dayNum < zhongFu) {
            return "初伏第" + (dayNum - chuFu + 1) + "天";
        } else if (dayNum >= zhongFu && dayNum < moFu) {
            return "中伏第" + (dayNum - zhongFu + 1) + "天";
        } else if (dayNum >= moFu && dayNum < moFu + 10) {
            return "末伏第" + (dayNum - moFu + 1) + "天";
        }
        return "";
    }

    /** The first 庚 day on or after the given day number. */
    private static int nextGeng(CnNongLiManager manager, int dayNum) {
        int[] ymd = CnNongLiManager.fromDayNumber(dayNum);
        int stem = (int) (manager.calGongliToNongli(ymd[0], ymd[1], ymd[2])[5] % 10);
        return dayNum + (GENG - stem + 10) % 10;
    }
}
