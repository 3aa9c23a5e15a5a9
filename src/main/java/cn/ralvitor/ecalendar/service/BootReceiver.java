/*
 * Fifteen seconds after the device finishes booting, this receiver clears the boot record,
 * schedules the daily ad update and starts MyService. onReceive stores the context and creates the
 * timer, and the task field later uses both.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.common.AdUpdateScheduler;
import cn.ralvitor.ecalendar.common.AppPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class BootReceiver extends BroadcastReceiver {
    private Context context;
    private Timer timer;
    private final String bootAction = Intent.ACTION_BOOT_COMPLETED;

    public BootReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action.equals(bootAction)) {
            timer = new Timer();
            timer.schedule(task, 15 * 1000);
        }
    }

    TimerTask task = new TimerTask() {
        public void run() {
            // A one-shot task: cancelling ends the timer's thread once it runs.
            timer.cancel();
            if (context != null) {
                AppPreferences.getInstance(context).setBootRecord("");
                AdUpdateScheduler.scheduleDailyAdUpdate(context);
                // The system can refuse to start the service; the exception is printed and
                // swallowed on the timer thread.
                try {
                    context.startService(new Intent(context, MyService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
