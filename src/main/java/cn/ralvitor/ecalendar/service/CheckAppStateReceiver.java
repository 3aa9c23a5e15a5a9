/*
 * Runs a repeating check of the app's state. A start broadcast registers a 20-second repeating
 * alarm that sends the check action, and each check broadcast calls CommonUtils.checkAppState.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class CheckAppStateReceiver extends BroadcastReceiver {
    private Context context;
    /**
     * Static, so it lasts only as long as the process; a start broadcast in a new process
     * schedules again.
     */
    public static boolean isRunning = false;
    private final String checkAction = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.CHECKAPPISRUN";

    public CheckAppStateReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action
                .equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.STARTALARM")) {
            CommonUtils.printLog("检查接收器启动  isRun--" + isRunning);
            if (!isRunning) {
                // Set the alarm here.
                cancelCheck(context);
                scheduleCheck(context);
                isRunning = true;
            }
        } else if (action.equals(checkAction)) {
            CommonUtils.printLog("20s 自动检查");
            // Also set here, so a check that arrives before any start broadcast in this process
            // stops the start branch from rescheduling.
            isRunning = true;
            CommonUtils.checkAppState(context);
        }
    }

    public void scheduleCheck(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(checkAction);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime();
        // The first trigger waits until the next wall-clock 10-second boundary, counted on the
        // elapsed clock: at 3,400 ms past a boundary the delay is 6,600 ms.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime
                + (10 * 1000 - System.currentTimeMillis() % (10 * 1000)),
                20 * 1000, sender);
    }

    public void cancelCheck(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(checkAction);
        // Uses the same action and request code 0 as scheduleCheck, so it matches the repeating
        // alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(sender);
    }
}
