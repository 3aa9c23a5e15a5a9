package cn.ralvitor.ecalendar.tools.systemcalendar;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Searches the phone's calendar for events whose title, description or place holds a keyword,
 * among the occurrences from a year back to a year ahead.
 */
public class SystemEventQuery {
    private final SystemCalendarLoader loader;

    public SystemEventQuery(Context context) {
        loader = new SystemCalendarLoader(context);
    }

    public ArrayList<SystemCalendarEvent> query(String keyword) {
        ArrayList<SystemCalendarEvent> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return result;
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        long begin = c.getTimeInMillis();
        c.add(Calendar.YEAR, 2);
        for (SystemCalendarEvent e : loader.loadEvents(begin, c.getTimeInMillis())) {
            if (e.title.contains(keyword) || e.description.contains(keyword) || e.location.contains(keyword)) {
                result.add(e);
            }
        }
        return result;
    }
}
