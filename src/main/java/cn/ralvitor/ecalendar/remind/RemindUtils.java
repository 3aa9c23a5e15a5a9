package cn.ralvitor.ecalendar.remind;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * What the reminder receivers need before they show a reminder: whether another app fills the
 * screen in landscape (a video, a game), in which case only a notification is posted; the item in
 * the background; the notification itself.
 */
public class RemindUtils {

    public interface WindowCheckCallback {
        /**
         * @param isFullWindow another app shows full screen (no status bar)
         * @param isDouble     the screen is in landscape
         */
        void onCheckResult(boolean isFullWindow, boolean isDouble);
    }

    /**
     * Finds out on the main thread whether the screen is taken by a full-screen landscape app. A
     * 1-pixel overlay (only with the overlay permission) reports where the system places it: at
     * the very top means no status bar is shown. Without the permission the screen is taken as
     * not full, so the reminder screen opens.
     */
    public static void checkOverlayPermission(final Context context, final WindowCheckCallback callback) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final boolean landscape = app.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(app)) {
                    callback.onCheckResult(false, landscape);
                    return;
                }
                final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                final View probe = new View(app);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT);
                lp.gravity = Gravity.TOP | Gravity.START;
                try {
                    wm.addView(probe, lp);
                } catch (Exception e) {
                    callback.onCheckResult(false, landscape);
                    return;
                }
                probe.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] pos = new int[2];
                        probe.getLocationOnScreen(pos);
                        boolean full = probe.isAttachedToWindow() && pos[1] == 0;
                        try {
                            wm.removeView(probe);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callback.onCheckResult(full, landscape);
                    }
                });
            }
        });
    }

    /**
     * Loads the item (or public notice) with this id on a background thread and answers on the
     * main thread.
     */
    public static void loadAdInBackground(final Context context, final int id, final boolean isPublicNotice,
                                          final DataCallback callback) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object data = isPublicNotice ? RemindDataLoader.loadPublicNotice(app, id)
                        : RemindDataLoader.loadEvent(app, id);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data == null) {
                            callback.onDataEmpty();
                        } else {
                            callback.onRemindDataLoaded(data);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the reminder as a notification; a tap opens the reminder screen without ringing again.
     * The id rule is the reminder screen's: negative ids as they are, others as request codes.
     */
    public static void showNotification(int id, String title, Context context, boolean isPublicNotice) {
        int notifyId;
        if (isPublicNotice) {
            notifyId = CommonUtils.getAlarmRequestCode(context, id, 2);
        } else {
            notifyId = id > 0 ? CommonUtils.getAlarmRequestCode(context, id, 1) : id;
        }
        Intent intent = new Intent(context, AlarmRemindActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("festvial_id", id);
        bundle.putBoolean("isPublicNotice", isPublicNotice);
        bundle.putBoolean("isFromNotifycation", true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, remindChannel(context));
        builder.setContentTitle(title)
                .setContentText(context.getString(R.string.notice_notify_text))
                .setSmallIcon(CommonUtils.getNotificationIcon())
                .setTicker(title)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifyId, builder.build());
        }
    }

    /** The reminders' notification channel, which Android 8 and later need to post them. */
    public static String remindChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel("remind",
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return "remind";
    }
}
