package cn.ralvitor.ecalendar.manager;

public class TimeUtils {

    /**
     * Formats a time of day: 24-hour "08:05" / "20:05", or 12-hour "8:05" / "上午 8:05" / "下午 8:05"
     * when is24Hour is false (the period word only when showPeriod is true).
     */
    public static String formatTime(boolean is24Hour, int hour, int minute, boolean showPeriod) {
        String mm = minute < 10 ? "0" + minute : String.valueOf(minute);
        if (is24Hour) {
            return (hour < 10 ? "0" + hour : String.valueOf(hour)) + ":" + mm;
        }
        int h = hour % 12 == 0 ? 12 : hour % 12;
        String text = h + ":" + mm;
        return showPeriod ? (hour < 12 ? "上午 " : "下午 ") + text : text;
    }
}
