package cn.ralvitor.ecalendar.keeplive;

import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.service.MyService;

/**
 * Called when the calendar page opens: makes sure the background service runs and that the
 * keep-alive job is scheduled.
 */
public class KeepLiveHelper {

    public static void checkService() {
        Context context = ApplicationManager.sContext;
        if (context == null) {
            return;
        }
        try {
            context.startService(new Intent(context, MyService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkJob() {
        Context context = ApplicationManager.sContext;
        if (context != null) {
            KeepAliveService.start(context);
        }
    }
}
