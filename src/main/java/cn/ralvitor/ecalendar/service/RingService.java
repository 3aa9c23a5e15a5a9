package cn.ralvitor.ecalendar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppSettings;

import java.io.File;

/**
 * Plays the sound of a reminder while its screen shows. Extras: "isNotice" (an item reminder:
 * the chosen notice ring, once), "ringPath"/"ringState" (an alarm clock: its own ring, looped;
 * ringState 0 = vibrate only), "KEY_DAILY_REMIND" (the morning briefing: the notification sound,
 * once). Stopping the service (the screen closes) stops the sound; an alarm stops by itself after
 * a minute.
 */
public class RingService extends Service {
    private static final long MAX_RING_MILLIS = 60 * 1000;
    private MediaPlayer player;
    private Vibrator vibrator;
    private final Handler handler = new Handler();
    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRing();
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean daily = intent.getBooleanExtra("KEY_DAILY_REMIND", false);
        boolean isNotice = intent.getBooleanExtra("isNotice", true);
        Uri uri;
        boolean loop;
        if (daily) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            loop = false;
        } else if (isNotice) {
            uri = toUri(AppSettings.getInstance(this).getRingPath(), RingtoneManager.TYPE_NOTIFICATION);
            loop = false;
        } else {
            if (intent.getIntExtra("ringState", 1) == 0) {
                vibrate();
                handler.postDelayed(stopTask, MAX_RING_MILLIS);
                return START_NOT_STICKY;
            }
            uri = toUri(intent.getStringExtra("ringPath"), RingtoneManager.TYPE_ALARM);
            loop = true;
        }
        play(uri, loop);
        handler.postDelayed(stopTask, MAX_RING_MILLIS);
        return START_NOT_STICKY;
    }

    private Uri toUri(String path, int defaultType) {
        if (!TextUtils.isEmpty(path)) {
            if (path.startsWith("content:") || path.startsWith("file:") || path.startsWith("android.resource:")) {
                return Uri.parse(path);
            }
            File file = new File(path);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return RingtoneManager.getDefaultUri(defaultType);
    }

    private void play(Uri uri, boolean loop) {
        if (uri == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(loop ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            player.setLooping(loop);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopSelf();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopRing();
        }
    }

    private void vibrate() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 800, 800}, 0);
        }
    }

    private void stopRing() {
        handler.removeCallbacks(stopTask);
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        stopRing();
        super.onDestroy();
    }
}
