package cn.ralvitor.ecalendar.common;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.manager.HolidayManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Attaches the computed extra events of a month (the floating holidays of HolidayManager, which
 * depend on the festival region) to the days they fall on, in CalendarDay.extraEvents. The month
 * lists are kept per region until clear().
 */
public class ExtraDayEventLoader {

    /** region + "yyyyMM" -> the month's extra events (never null). */
    private static final HashMap<String, ArrayList<ExtraEvent>> cache = new HashMap<String, ArrayList<ExtraEvent>>();

    /**
     * days are consecutive solar days starting at day 1 of sYear-sMonth; the lunar arguments describe
     * the lunar months the days run through, as CalendarDataManager passes them.
     */
    public void loadExtraEvents(Context context, ArrayList<CalendarDay> days, int sYear, int sMonth,
                                int sLunarYear, int sLunarMonth, int eLunarYear, int eLunarMonth,
                                int dayCount, int sLMaxDays, int eLMaxDays, int sLunarDay) {
        if (days == null) {
            return;
        }
        ArrayList<ExtraEvent> events = getMonthEvents(context, sYear, sMonth);
        for (ExtraEvent event : events) {
            if (event.syear != sYear || event.smonth != sMonth) {
                continue;
            }
            int index = event.sdate - 1;
            if (index >= 0 && index < days.size() && index < dayCount) {
                CalendarDay day = days.get(index);
                if (day.extraEvents == null) {
                    day.extraEvents = new ArrayList<ExtraEvent>();
                }
                day.extraEvents.add(event);
            }
        }
    }

    private static ArrayList<ExtraEvent> getMonthEvents(Context context, int year, int month) {
        String key = AppPreferences2.getInstance(context).getWhereFes() + year + (month < 10 ? "0" : "") + month;
        synchronized (cache) {
            ArrayList<ExtraEvent> events = cache.get(key);
            if (events != null) {
                return events;
            }
        }
        ArrayList<ExtraEvent> events = HolidayManager.getHolidayEvents(context, year, month);
        if (events == null) {
            events = new ArrayList<ExtraEvent>();
        }
        synchronized (cache) {
            cache.put(key, events);
        }
        return events;
    }

    /** Drops the kept month lists (after a change of account or region). */
    public static void clear(Context context) {
        synchronized (cache) {
            cache.clear();
        }
    }
}
