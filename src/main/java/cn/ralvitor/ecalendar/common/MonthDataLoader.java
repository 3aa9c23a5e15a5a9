/*
 * Reads Android system calendar events for a whole month or a single day, going through
 * SystemCalendarLoader or SystemEventQuery on API 14 and later and through
 * LegacySystemCalendarLoader below that. Whole-month results are kept in a static Hashtable keyed
 * by year plus two-digit month, shared by every instance, while day queries and queryEvents go to
 * the provider on each call. Each public query returns an empty list while the launch count from
 * AppPreferences2 is 1 or less, and none returns null. A month once read is served from the cache
 * until clearCaches, clear or release empties it.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarLoader;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemEventQuery;
import cn.ralvitor.ecalendar.tools.systemcalendar.under4.LegacySystemCalendarLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class MonthDataLoader {
    /**
     * Lazy singleton without synchronisation; it keeps the Context given on the first call, and
     * contexts passed to later getInstance calls are ignored.
     */
    private static MonthDataLoader instance = null;
    /**
     * Shared across instances and never evicted, so it grows by one entry per distinct month
     * loaded until cleared.
     */
    private static Hashtable<String, ArrayList<SystemCalendarEvent>> monthCache = new Hashtable<>();
    private static ArrayList<JSONObject> jsonCache = new ArrayList<>();
    private Context context;
    public MonthDataLoader(Context context){
        this.context = context;
    }
    public static MonthDataLoader getInstance(Context context) {
        if(instance == null)
            instance = new MonthDataLoader(context);
        return instance;
    }
    public static void clearCaches() {
        monthCache.clear();
        jsonCache.clear();
    }
    public static void clear() { clearCaches(); }
    private static SystemCalendarLoader calendarLoader = null;
    private static LegacySystemCalendarLoader legacyCalendarLoader;
    public void release(){
        // Dropping the static loaders makes the next query build new ones with this instance's
        // context.
        calendarLoader = null;
        legacyCalendarLoader = null;
        monthCache.clear();
        jsonCache.clear();
        System.gc();
    }

    private CnNongLiManager nongLiManager = null;

    public ArrayList<SystemCalendarEvent>getMonthEvents(int year, int month){
        ArrayList<SystemCalendarEvent> monthItems = null;
        int appLunchTime = AppPreferences2.getInstance(context).getAppLunchTime();
        // Before the second launch no calendar is read and nothing is cached, so a fresh empty
        // list is returned on each call.
        if (appLunchTime <= 1) {
            return new ArrayList<SystemCalendarEvent>();
        }
        // The key is the year followed by the month padded to two digits, so month 3 gives the
        // year digits then "03"; it has to match the key loadMonth stores under or no call ever
        // hits the cache.
        String monthKey = year + CommonUtils.formatTwoDigits(month);
        if(monthCache.containsKey(monthKey)){
            // Returns the cached list itself, so a caller that modifies it changes what later
            // calls for that month see.
            monthItems =  monthCache.get(monthKey);
        }else{
            monthItems = loadMonth(year, month);
            if (monthItems == null)
                monthItems = new ArrayList<SystemCalendarEvent>();
        }

        return monthItems;
    }


    public ArrayList<SystemCalendarEvent> queryEvents(String month){
        ArrayList<SystemCalendarEvent> monthItems = null;
        int appLunchTime = AppPreferences2.getInstance(context).getAppLunchTime();
        if (appLunchTime <= 1) {
            return new ArrayList<SystemCalendarEvent>();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SystemEventQuery seq = new SystemEventQuery(context);
            // The month string is passed unchanged to a new SystemEventQuery built on each call,
            // and the result is not cached.
            monthItems = seq.query(month);
        } else {
            if (legacyCalendarLoader == null) {
                legacyCalendarLoader = new LegacySystemCalendarLoader(context);
            }
            monthItems = legacyCalendarLoader.query(month);
        }

        if (monthItems == null)
            monthItems = new ArrayList<SystemCalendarEvent>();
            return monthItems;
    }

    private ArrayList<SystemCalendarEvent> loadMonth(int year , int month){
        ArrayList<SystemCalendarEvent> monthItems = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (calendarLoader == null)
                calendarLoader = new SystemCalendarLoader(context);

            if (nongLiManager == null)
                nongLiManager = new CnNongLiManager();

            // Spans day 1 through the month's last day, with the day count taken from
            // CnNongLiManager.getGongliOneMonthDays.
            monthItems = calendarLoader.loadEvents(year, month, 1, year, month,
                nongLiManager.getGongliOneMonthDays(year, month));
        } else {
            if (legacyCalendarLoader == null) {
                legacyCalendarLoader = new LegacySystemCalendarLoader(context);
            }
            if (nongLiManager == null)
                nongLiManager = new CnNongLiManager();
            Time time = new Time();
            // Time.set takes the month zero-based, hence month - 1; normalize(true) then returns
            // epoch milliseconds for local midnight of day 1, ignoring DST.
            time.set(1, month - 1, year);
            time.hour= 0;
            time.minute = 0;
            time.second = 0;
            long startDate = time.normalize(true);
            int endDate = nongLiManager.getGongliOneMonthDays(year, month);
            // The legacy loader takes a number of days and a start time, here the month's length
            // counted from day 1.
            monthItems = legacyCalendarLoader.loadEvents(endDate , startDate);

        }
        if(monthItems == null)
            monthItems = new ArrayList<SystemCalendarEvent>();
        String monthKey = year+""+ CommonUtils.formatTwoDigits(month);
        // Empty results are cached too, so a month with no events is not queried again until the
        // cache is cleared.
        monthCache.put(monthKey, monthItems);
        return monthItems;
    }

    public ArrayList<SystemCalendarEvent> getSystemEvents(int year, int month, int day) { return getDayEvents(year, month, day); }
    public ArrayList<SystemCalendarEvent> getEvents(int year, int month, int day) { return getDayEvents(year, month, day); }
    public ArrayList<SystemCalendarEvent> getDayEvents(int year, int month, int day) {
        ArrayList<SystemCalendarEvent> monthItems = null;
        int appLunchTime = AppPreferences2.getInstance(context).getAppLunchTime();
        if (appLunchTime <= 1) {
            return new ArrayList<SystemCalendarEvent>();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (calendarLoader == null)
                calendarLoader = new SystemCalendarLoader(context);

            if (nongLiManager == null)
                nongLiManager = new CnNongLiManager();

            // The requested day is both start and end, and the result is not cached.
            monthItems = calendarLoader.loadEvents(year, month, day, year, month, day);

        } else {
            if (legacyCalendarLoader == null) {
                legacyCalendarLoader = new LegacySystemCalendarLoader(context);
            }
            if (nongLiManager == null)
                nongLiManager = new CnNongLiManager();
            Time time = new Time();
            time.set(day, month -1 , year);
            time.hour= 0;
            time.minute = 0;
            time.second = 0;
            long startDate = time.normalize(true);
            // One day counted from local midnight of the requested day.
            int endDate = 1;
            monthItems = legacyCalendarLoader.loadEvents(endDate, startDate);

        }
        if(monthItems == null)
            monthItems = new ArrayList<SystemCalendarEvent>();

        return monthItems;
    }
}
