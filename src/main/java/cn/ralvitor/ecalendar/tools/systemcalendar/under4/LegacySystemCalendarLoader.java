package cn.ralvitor.ecalendar.tools.systemcalendar.under4;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarLoader;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemEventQuery;

/**
 * The phone's calendar for old systems, read by a start time and a number of days. It reads the
 * same provider as SystemCalendarLoader.
 */
public class LegacySystemCalendarLoader {
    private final Context context;
    private final SystemCalendarLoader loader;

    public LegacySystemCalendarLoader(Context context) {
        this.context = context;
        this.loader = new SystemCalendarLoader(context);
    }

    /** The occurrences of the days days starting at startMillis. */
    public ArrayList<SystemCalendarEvent> loadEvents(int days, long startMillis) {
        return loader.loadEvents(startMillis, startMillis + days * DateUtils.DAY_IN_MILLIS - 1);
    }

    public ArrayList<SystemCalendarEvent> query(String keyword) {
        return new SystemEventQuery(context).query(keyword);
    }
}
