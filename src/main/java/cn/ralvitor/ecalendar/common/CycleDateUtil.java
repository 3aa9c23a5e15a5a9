package cn.ralvitor.ecalendar.common;

public class CycleDateUtil {

    /**
     * The next occurrence of a repeating item counted from the current date; see
     * {@link CalendarBeanFactory#create(boolean, int, int, int, boolean, int, int, int, int, int)}.
     *
     * @return {days left, year, month, day, leap flag}
     */
    public static int[] getNextDate(boolean isSolar, int curYear, int curMonth, int curDay, boolean curLeap,
                                    int year, int month, int day, int cycle, int cycleWeek) {
        return CalendarBeanFactory.create(isSolar, curYear, curMonth, curDay, curLeap, year, month, day, cycle, cycleWeek);
    }
}
