package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.remind.RemindUtils;

import java.util.Calendar;

/**
 * The notifications around a reminder that was put off ("snoozed"): it tells the time of the next
 * ring and offers to cancel it. Notification ids follow the reminder screen: public notices use
 * request-code kind 2, items kind 1, and items with negative ids (solar terms) their own id.
 */
public class ReminderScheduler {
    private static ReminderScheduler instance;

    public static synchronized ReminderScheduler getInstance() {
        if (instance == null) {
            instance = new ReminderScheduler();
        }
        return instance;
    }

    /**
     * An item was added, edited or deleted: a put-off ring of the old version (the ShowNotice alarm
     * under this request code) and its notification no longer apply. The receivers set the new
     * alarm from the database afterwards.
     */
    public void schedule(Context context, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
                new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice"), PendingIntent.FLAG_NO_CREATE);
        if (pi != null && am != null) {
            am.cancel(pi);
            pi.cancel();
        }
        cancelNotify(context, requestCode);
    }

    /** A public notice was put off until timeMillis. */
    public void showSnoozeNotice(Context context, long timeMillis, int noticeId, String title) {
        int notifyId = CommonUtils.getAlarmRequestCode(context, noticeId, 2);
        Intent cancel = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_NOTICESNOOZE_CANCEL");
        cancel.putExtra("noticeId", noticeId);
        cancel.putExtra("isPublicNotice", true);
        post(context, notifyId, title, timeMillis, cancel);
    }

    /** An item (or an alarm clock, subCatId 5001) was put off until timeMillis. */
    public void showSnoozeRemind(long timeMillis, CalendarEvent item, Context context) {
        int notifyId = item.id < 0 ? item.id : CommonUtils.getAlarmRequestCode(context, item.id, 1);
        Intent cancel;
        if (item.subCatId == 5001) {
            cancel = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMSNOOZE_CANCEL");
            cancel.putExtra("alarmId", item.id);
        } else {
            cancel = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_NOTICESNOOZE_CANCEL");
            cancel.putExtra("noticeId", item.id);
        }
        String title = item.title;
        if (TextUtils.isEmpty(title)) {
            title = TextUtils.isEmpty(item.note) ? CommonUtils.getCategoryName(context, item.subCatId) : item.note;
        }
        post(context, notifyId, title, timeMillis, cancel);
    }

    public void cancelNotify(Context context, int notifyId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notifyId);
        }
    }

    private void post(Context context, int notifyId, String title, long timeMillis, Intent cancel) {
        cancel.setPackage(context.getPackageName());
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, notifyId, cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        String text = context.getString(R.string.next_noticetime_is)
                + CommonUtils.formatTwoDigits(time.get(Calendar.HOUR_OF_DAY)) + ":"
                + CommonUtils.formatTwoDigits(time.get(Calendar.MINUTE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RemindUtils.remindChannel(context));
        builder.setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setSmallIcon(CommonUtils.getNotificationIcon())
                .setWhen(timeMillis)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(cancelIntent)
                .addAction(0, context.getString(R.string.cancelNotice), cancelIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifyId, builder.build());
        }
    }
}
