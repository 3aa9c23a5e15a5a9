package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

/** Deletes an event of the phone's calendar from a list's long-press menu. */
public class SystemCalendarHelper {
    private final TaskLoader loader;

    public SystemCalendarHelper(Context context) {
        loader = new TaskLoader(context);
    }

    public void deleteEvent(SystemCalendarEvent event, Runnable done) {
        if (event != null) {
            loader.deleteEvent(event.eventId);
        }
        if (done != null) {
            done.run();
        }
    }
}
