package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The days of a city's forecast for the 24-hour view; date of day i is today - todayIndex + i.
 */
public class CityWeatherBean {
    public ArrayList<DayWeatherBean> forecastDays = new ArrayList<>();
    /** date (yyyyMMdd) of the first forecast day */
    public int firstDate = 0;

    /**
     * @return index of today in forecastDays, -1 when it is not there
     */
    public int getTodayIndex() {
        Calendar today = Calendar.getInstance();
        if (firstDate <= 0) {
            return forecastDays.isEmpty() ? -1 : 0;
        }
        Calendar first = Calendar.getInstance();
        first.set(firstDate / 10000, firstDate / 100 % 100 - 1, firstDate % 100, 0, 0, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        int days = (int) Math.round((today.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
        return days >= 0 && days < forecastDays.size() ? days : -1;
    }
}
