/*
 * Arms at most one wake-up broadcast per day for refreshing ads, at a random minute from 19:00 to
 * 22:59. It is gated on two "year-month-day" strings kept in AppPreferences: the ad-update date,
 * which this class only reads, and the ad-schedule date, which scheduleDailyAdUpdate writes once
 * the alarm is set.
 */
package cn.ralvitor.ecalendar.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * 广告更新定时任务
 * 每天最多安排1次, 在19:00 - 22:59之间的随机时间点触发
 */
public class AdUpdateScheduler {

    /**
     * The stored date must be joined the same way, as unpadded ints separated by '-', or it never
     * matches today's string.
     */
    private static boolean isAdUpdatedToday(Context ctx) {
        int[] today = CommonUtils.getToday();
        String lastUpdate = AppPreferences.getInstance(ctx).getAdUpdateDate();
        String todayStr = today[0] + "-" + today[1] + "-" + today[2];
        return lastUpdate.equals(todayStr);
    }

    private static boolean isAdShownToday(Context ctx) {
        int[] today = CommonUtils.getToday();
        String lastUpdate = AppPreferences.getInstance(ctx).getAdScheduleDate();
        String todayStr = today[0] + "-" + today[1] + "-" + today[2];
        return lastUpdate.equals(todayStr);
    }

    public static void scheduleDailyAdUpdate(Context ctx) {
        if (!isAdShownToday(ctx) && !isAdUpdatedToday(ctx)) {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_UPDATE_AD_PER_DAY");
            // FLAG_CANCEL_CURRENT with the fixed request code replaces any earlier pending
            // broadcast for this action.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, -30000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Random random = new Random();
            int minute = random.nextInt(60);
            // nextInt(4) gives 0..3 and nextInt(60) gives 0..59, so for example 2 and 15 give
            // 21:15 today.
            int hour = 19 + random.nextInt(4);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            long now = calendar.getTimeInMillis();
            CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, now, pi);
            int[] today = CommonUtils.getToday();
            String todayStr = today[0] + "-" + today[1] + "-" + today[2];
            AppPreferences.getInstance(ctx).setAdScheduleDate(todayStr);
        }
    }

}
