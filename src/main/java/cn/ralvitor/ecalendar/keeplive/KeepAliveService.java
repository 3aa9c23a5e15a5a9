package cn.ralvitor.ecalendar.keeplive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.service.MyService;

/**
 * A periodic system job that starts the background service (MyService) again when the system
 * stopped it, so reminders, the status-bar notifications and the widgets keep being refreshed.
 * MyService tells it when the screen goes on and off; the job only runs its check while the screen
 * is on or when the system runs it.
 */
public class KeepAliveService extends JobService {
    static final int JOB_ID = 0x6b61;
    private static final long PERIOD = 15 * 60 * 1000L;
    private static volatile boolean screenOn = true;

    /** Schedules the job once; later calls keep the existing schedule. */
    public static void start(Context context) {
        Context app = context.getApplicationContext();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return;
            }
        }
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(app, KeepAliveService.class))
                .setPeriodic(PERIOD)
                .setPersisted(false)
                .build();
        try {
            scheduler.schedule(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onScreenOn() {
        screenOn = true;
    }

    public static void onScreenOff() {
        screenOn = false;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            startService(new Intent(this, MyService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
