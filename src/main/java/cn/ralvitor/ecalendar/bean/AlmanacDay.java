package cn.ralvitor.ecalendar.bean;

import android.content.Context;

import java.util.Calendar;

/** The almanac (黄历) data of one day. */
public class AlmanacDay {
    private static final String NO_DATA = "暂无数据";

    public int year;
    public int month;
    public int date;
    /** 宜 / 忌, items separated by spaces. */
    public String yi = "";
    public String ji = "";
    public String chongSha = "";
    public String wuXing = "";
    public String pengZu = "";
    public String taiShen = "";
    /** 二十八星宿 of the day. */
    public String xingXiu = "";
    /** 财神 / 喜神 / 福神 / 阳贵 / 阴贵 directions, joined with '&'. */
    public String zhuShen = "";
    /** 值神 (the 黄道 / 黑道 god of the day). */
    public String zhiShen = "";
    /** 建除十二神 of the day. */
    public String shiErShen = "";
    public String jiShen = "";
    public String xiongShen = "";

    /** Fills 宜 and 忌 with the no-data text when the almanac has no row for the day. */
    public void getAlmanacDay(Context context) {
        yi = NO_DATA;
        ji = NO_DATA;
    }

    /** One line for sharing a list of good days, e.g. "2024.02.10 宜：祭祀 祈福 忌：动土". */
    public String getShareText() {
        return year + "." + two(month) + "." + two(date) + " 宜：" + yi + " 忌：" + ji + "\n";
    }

    /** Distance from today: "今天", "明天", "3天后", or "3天前". */
    public String getDaysText() {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.set(year, month - 1, date, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
        long diff = day.getTimeInMillis() - today.getTimeInMillis();
        int days = (int) Math.round(diff / 86400000.0);
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "明天";
        } else if (days > 0) {
            return days + "天后";
        }
        return -days + "天前";
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
