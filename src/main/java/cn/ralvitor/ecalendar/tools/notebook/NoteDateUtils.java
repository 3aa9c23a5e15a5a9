package cn.ralvitor.ecalendar.tools.notebook;

/** Dates of the note header. */
public class NoteDateUtils {

    /** "星期二" for the day (a lunar date is turned to solar first). */
    public static String getWeekText(int year, int month, int date, boolean isSolar) {
        return AdvanceFormatter.getWeekName(year, month, date, isSolar);
    }
}
