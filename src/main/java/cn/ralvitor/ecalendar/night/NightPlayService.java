/*
 * Runs background audio playback for a night-listening playlist held in static fields of
 * NightModeHelper, driven almost entirely by broadcasts. onCreate wires up the shared VideoPlayer,
 * a BroadcastReceiver for control actions, EventBus and a call-state listener. Control broadcasts
 * go through controlReceiver into playItem/startPlayback/stopPlayback. Player callbacks and
 * PlayStateEvent posts feed back into an ongoing notification and into status broadcasts for the
 * UI. Listening progress is reported as statistics whenever the item changes, playback pauses or
 * stops, or the user logs out, using the start position saved in a static field.
 */
package cn.ralvitor.ecalendar.night;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.PlayStateEvent;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.life.video.VideoPlayerListener;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;
import cn.ralvitor.eloader.image.ImageLoader;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class NightPlayService extends Service implements VideoPlayerListener {
    /**
     * Playback position in milliseconds where the current listening stretch began; -1 until set,
     * and reportPlayStats moves it forward after each report.
     */
    private static int playStartPosition = -1;
    /**
     * Position in milliseconds last read by reportPlayStats; reset to -1 in onDestroy.
     */
    private static int lastPosition = -1;
    /**
     * Static, so the same player outlives a single service instance until onDestroy nulls it;
     * onCreate then fetches it again and re-adds this service as listener.
     */
    public static VideoPlayer player;// 播放器单例
    public static NightPlayService instance;
    private IntentFilter actionFilter;
    /**
     * Sent inverted as the CANCLE extra when the list runs out or the final item completes, so a
     * true value here makes that CANCLE broadcast leave the service running.
     */
    public static boolean stopRequested = false;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when this listener pauses for a call, so hanging up resumes only playback the call
     * interrupted, never playback the user paused.
     */
    private boolean pausedByCall = false;

    private ImageLoaderManager imageLoaderManager;
    /**
     * URL last passed to loadCover, compared against the current item's cover to decide between
     * reusing coverBitmap and loading a new image.
     */
    private String coverUrl = "";
    private Bitmap coverBitmap;
    /**
     * Set only by the PLAY.NOWIFI action and never cleared, so after one confirmation playItem
     * skips the network check for this service's lifetime.
     */
    private boolean noWifiAllowed; //是否允许非WIFI下播放
    /**
     * Cached copy of the timer so setTimer can skip unchanged values; -1 means no timer, 0 means
     * stop after the current item.
     */
    private int timerMinutes = -1; //当前定时分钟数
    /**
     * Gates the NEXT action; PLAY.SPECIAL clears it so a single chosen item does not roll on to
     * the list.
     */
    private boolean autoNext = true;
    /**
     * Recomputed by each handled broadcast; only CANCLE can set it true, which makes the receiver
     * call stopSelf after handling.
     */
    private boolean shouldStop = false;

    /**
     * Pauses playback when a call rings or is answered, and resumes it on hang-up if the pause
     * came from the call.
     */
    private class CallStateListener extends PhoneStateListener {
        @SuppressWarnings("deprecation")
        public void onCallStateChanged(int state, String incomingNumber) {
            if (player == null) {
                return;
            }
            // State is read before the switch, so the paused-state checks below see the player as
            // it was when the call state changed.
            int media_status = player.getState();
            super.onCallStateChanged(state, incomingNumber);
            // RINGING has no break and falls into OFFHOOK, so both ringing and answering pause
            // playback unless the player is already in state 4, the paused state per the
            // receiver's comments.
            switch (state) {
                //电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    //电话接听
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 来电时若未暂停则暂停播放
                    if (media_status != 4) {
                        pausedByCall = true;
                        player.pause();
                    }
                    break;
                //电话挂机
                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedByCall) {
                        if (media_status == 4) {
                            pausedByCall = false;
                            player.start();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // cancelNotification calls stopSelf only when isBound is true; binding clears it here and
        // unbinding sets it in onUnbind.
        isBound = false;
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = true;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task clears the ongoing notification, which also stops the service when
        // isBound is true.
        cancelNotification(-90800);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Lets a bound client get this service instance directly.
     */
    class LocalBinder extends Binder {
        public NightPlayService getService() {
            return NightPlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before setup so other code can reach the service through the static field even
        // if a later step throws.
        instance = this;
        try {
            // The player and listener are attached only once per shared player, so re-creation
            // does not register this service twice.
            if (player == null) {
                player = VideoPlayer.getInstance();
                player.addListener(this);
            }
            if (actionFilter == null) {
                actionFilter = new IntentFilter();
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.NOWIFI");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE");
                actionFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER.FINISH");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.SPECIAL");
                actionFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.STOP.SERVICE");
                // Every control action listed above, plus headphone unplug, arrives in
                // controlReceiver.
                registerReceiver(controlReceiver, actionFilter);
            }

            // Registration enables the two onEventMainThread handlers for PlayStateEvent and
            // LoginStateEvent.
            EventBus.getDefault().register(this);

            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
                phoneStateListener = new CallStateListener();
                // Call-state changes now reach CallStateListener until onDestroy switches
                // listening off.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE");
            // Sent on each service start, before the status broadcast and timer restore below.
            sendBroadcast(intent);
            // Pushes the player's current state to the UI right away.
            sendPlayStatus(); // 初始化UI
            // Restores the stored timer; with timerMinutes starting at -1, a stored -1 changes
            // nothing and a stored value re-arms the alarm.
            setTimer(NightModeHelper.getTimerMinutes());
        } catch (Exception e) {
            // Any setup failure is only logged, so the service can keep running with some of the
            // registrations above not done.
            e.printStackTrace();
        }

    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public int getPlayState() {
        // Without a player this reports state 1, the state that playItem and the PAUSE action
        // treat as ready for a fresh start.
        return player != null ? player.getState() : 1;
    }

    public int getPlayMode() {
        // -1 means no player; startPlayback sets type 1 and stopPlayback sets -1 again.
        return player != null ? player.getMediaType() : -1;
    }

    private void playItem(int position, boolean showWifiDialog, boolean fromList) {
        // Asking for the item already loaded is ignored unless the player is in state 1, so
        // repeated list taps do not restart the audio.
        if (position == NightModeHelper.currentIndex
                && player != null
                && player.getState() != 1) { //同一条目且播放器不处于状态1时不重新播放
            return;
        }

        // Reported before the index changes, so the statistics are filed against the outgoing
        // item.
        reportPlayStats();
        if (NightModeHelper.playList == null || position >= NightModeHelper.playList.size() || position < 0) {
            //已设置定时则从第一条开始播放
            if (NightModeHelper.getTimerMinutes() != -1 && NightModeHelper.playList != null && NightModeHelper.playList.size() > 0) {
                playItem(0, showWifiDialog, fromList);
                return;
            }

            // 到列表最后一条或错误位置
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
            // Without a timer, an empty list or out-of-range index shuts playback through the
            // CANCLE action instead of playing.
            intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE", !stopRequested);
            sendBroadcast(intent);
            return;
        }

        RadioItemBean item = NightModeHelper.playList.get(position);
        // Index and item are updated even when the Wi-Fi check below blocks playback, so a later
        // PLAY.NOWIFI plays this item.
        NightModeHelper.currentIndex = position;
        NightModeHelper.currentItem = item;

        // Playback starts when no dialog is wanted, Wi-Fi was already allowed, or the network type
        // is Wi-Fi.
        if (!showWifiDialog || noWifiAllowed || CommonUtils.getNetworkType(getApplicationContext()).equals("WIFI")) {
            startPlayback();
        } else {
            // On a blocked non-Wi-Fi play, only list-origin calls ask the UI for the dialog; other
            // callers just leave the item selected and silent.
            if (fromList) {
                sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.WIFI.DIALOG"));
            }
        }
    }

    /**
     * 同步NightModeHelper.currentItem和NightModeHelper.currentIndex
     */
    private void syncCurrentIndex() {
        // Linear scan by id: the first matching list entry wins, and the index stays -1 when the
        // item is absent or there is no list.
        NightModeHelper.currentIndex = -1;
        if (NightModeHelper.currentItem != null) {
            for (int i = 0; NightModeHelper.playList != null
                    && i < NightModeHelper.playList.size(); i++) {
                if (NightModeHelper.currentItem.id == NightModeHelper.playList
                        .get(i).id) {
                    NightModeHelper.currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * 播放NightModeHelper.currentItem
     */
    private void startPlayback() {
        // Requires NightModeHelper.currentItem to be set; the player is reset before each play so
        // the previous stream is dropped.
        if (player != null) {
            player.reset();
            player.setPendingPlay(true);
            player.setMediaType(1);
            player.play(NightModeHelper.currentItem.audioUrl, null);
        }

        // Run after play so an item supplied from outside the list, as with PLAY.SPECIAL, still
        // gets its list index or -1.
        syncCurrentIndex();
    }

    private void stopPlayback() {
        // Statistics are sent before the reset, while the player still has the current position.
        reportPlayStats();

        if (player != null) {
            player.reset();
            player.setMediaType(-1);
        }

        // 移除通知常驻
        cancelNotification(-90800);
    }

    /**
     * currentState comes from PlayStateEvent and picks the tap target; the play/pause icon is
     * decided from the player's own state instead.
     */
    private void showNotification(int currentState) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.night_small_icon).setContentTitle("中华万年历").setContentText("中华万年历小鲤夜读通知栏");
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setGroup("cn.ralvitor.ecalendar NightTalk notification");
            Intent intent;
            // State 2 opens the player screen for the current item; otherwise the main screen
            // opens, with a time-based action so each build yields a distinct PendingIntent.
            if (currentState == 2) {
                intent = new Intent(this, NightPlayActivity.class);
                intent.putExtra("night_radio_id", NightModeHelper.currentItem.id);
            } else {
                intent = new Intent(this, NightTalkMainActivity.class);
                intent.setAction(System.currentTimeMillis() + "");
            }
            //设置点击在通知Bar上的跳转
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            //获取远程视图
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_know_media_notification);
            builder.setContent(views);
            builder.setCustomBigContentView(views);

            //更新播放状态
            int media_status = player.getState();
            // Player states 2 and 3 show the pause icon; every other state shows play.
            if (media_status == 3
                    || media_status == 2) {
                views.setImageViewResource(R.id.img_play, R.drawable.icon_notification_pause);
            } else {
                views.setImageViewResource(R.id.img_play, R.drawable.icon_notification_play);
            }
            //更新标题
            views.setTextViewText(R.id.tv_title, NightModeHelper.currentItem.title);
            //更新封面
            if (coverUrl.equals(NightModeHelper.currentItem.coverUrl)) {
                if (coverBitmap != null) {
                    views.setImageViewBitmap(R.id.img_cover, coverBitmap);
                }
            } else {
                loadCover(NightModeHelper.currentItem.coverUrl, currentState);
            }

            //更新下一条
            if (NightModeHelper.finalItem != null
                    && NightModeHelper.currentItem.id == NightModeHelper.finalItem.id) {
                views.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next_disabled);
                views.setOnClickPendingIntent(R.id.img_next, null);
            } else {
                int nextIndex = NightModeHelper.currentIndex + 1;
                //无下一条
                if (NightModeHelper.playList == null
                        || nextIndex >= NightModeHelper.playList.size() || nextIndex < 0) {
                    views.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next_disabled);
                    views.setOnClickPendingIntent(R.id.img_next, null);
                } else {
                    views.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next);
                    views.setOnClickPendingIntent(R.id.img_next, PendingIntent.getBroadcast(this, 0, new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
            //更新播放、暂停
            PendingIntent playIntent = PendingIntent.getBroadcast(this, 0, new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY"), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.img_play, playIntent);
            //设置点击关闭
            Intent close = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
            // The close button sends CANCLE with true, which sets shouldStop and stops the service
            // after playback is torn down.
            close.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE", true);
            PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.img_close, closeIntent);

            //设置优先级
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Notifying with the fixed id replaces the previous notification rather than
                // adding another.
                nm.notify(-90800, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载封面图
     */
    private void loadCover(String url, final int currentState) {
        if (imageLoaderManager == null) {
            // Obtained lazily on the first cover load.
            imageLoaderManager = ImageLoaderManager.getInstance(this);
        }

        // Requests a 48dp bitmap converted to pixels for this device.
        final int size = CommonUtils.dip2px(NightPlayService.this, 48f);
        // Recorded before the load finishes, so after a failed load later calls see a match, find
        // coverBitmap null, and show no cover without retrying.
        coverUrl = url;
        imageLoaderManager
                .getImageLoader()
                .loadImage(url, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoaded(ImageLoader.ImageResult result, boolean asyncLoaded) {
                        // Successful loads rebuild the notification with the original state so the
                        // new bitmap appears.
                        coverBitmap = result.getBitmap();
                        showNotification(currentState);
                    }

                    @Override
                    public void onFailed(LoadError error) {
                        coverBitmap = null;
                    }
                }, size, ImageOptions.LoadMode.AUTO, false, false);
    }

    /**
     * 取消通知
     */
    public void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }

        // The service stops itself here only when isBound is true.
        if (isBound) {
            stopSelf();
        }
    }

    /**
     * Handles each control action, then stops the service if that action left shouldStop true.
     */
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Intents without an action are ignored, including the stop check.
                if (action == null) {
                    return;
                }
                switch (action) {
                    case AudioManager.ACTION_AUDIO_BECOMING_NOISY: //耳机拔出 暂停
                        shouldStop = false;
                        if (player != null) {
                            // The player is only paused if it is not already in state 4.
                            if (player.getState() != 4) { //已暂停则不再暂停
                                player.pause();
                            }
                            sendPlayStatus();
                        }

                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE": //播放、暂停
                        shouldStop = false;
                        if (player != null) {
                            int media_status = player.getState();
                            // From state 1 a fresh play begins at the synced index of currentItem,
                            // or at 0 when it is not in the list.
                            if (media_status == 1) {
                                // A sender that leaves this extra out is treated as coming from
                                // the list, so it may get the Wi-Fi dialog.
                                boolean fromList = intent.getBooleanExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE", true);
                                syncCurrentIndex();
                                int target = NightModeHelper.currentIndex >= 0 ? NightModeHelper.currentIndex : 0;
                                playItem(target, true, fromList);
                            } else if (media_status == 3) {
                                player.pause();
                            } else if (media_status == 4) { //暂停时恢复播放
                                player.start();
                            }

                            sendPlayStatus();
                        }

                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.SPECIAL": //播放指定条目
                        // autoNext is turned off so that when this item completes,
                        // onMediaCompletion only reports statistics.
                        autoNext = false;
                        shouldStop = false;
                        // The item comes straight from the intent extra, bypassing the list and
                        // the Wi-Fi check.
                        NightModeHelper.currentItem = intent.getParcelableExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.SPECIAL");
                        startPlayback();
                        sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI"));
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY": //通知 播放、暂停
                        shouldStop = false;
                        if (player != null) {
                            int media_status = player.getState();
                            if (media_status == 3) {
                                player.pause();
                            } else if (media_status == 4) { //暂停时恢复播放
                                player.start();
                            }
                            sendPlayStatus();
                        }

                        // Setting autoNext only when the extra is present leaves the earlier value
                        // alone for plain notification taps.
                        if (intent.hasExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY")) {
                            autoNext = intent.getBooleanExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY", true);
                        }
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.STOP.SERVICE": //停止服务
                        // Nothing is done, and the stop check below uses whatever shouldStop the
                        // previous broadcast left.
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE": //关闭
                        autoNext = true;
                        // Closing from the notification passes true and ends the service; internal
                        // CANCLE sends carry !stopRequested or nothing.
                        shouldStop = intent.getBooleanExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE", false);
                        stopPlayback();
                        // Clears any pending timer alarm; setTimer does nothing if the timer was
                        // already -1.
                        setTimer(-1); //手动关闭，释放alarm
                        if (intent.hasExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT")) {
                            autoNext = intent.getBooleanExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT", true);
                        }
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT": //通知 下一个
                        shouldStop = false;
                        // Both the notification button and onMediaCompletion arrive here, so a
                        // cleared autoNext blocks both.
                        if (autoNext) {
                            // Advances from the current index, e.g. 2 to 3, with no Wi-Fi dialog;
                            // past the end playItem wraps or cancels.
                            playItem(NightModeHelper.currentIndex + 1, false, false);
                            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI"));
                        }
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN": //定时列表 从头播放
                        shouldStop = false;
                        if (NightModeHelper.countdownList != null && NightModeHelper.countdownList.size() > 0) {
                            // Switches the playlist to the countdown list and plays its first
                            // entry.
                            NightModeHelper.useCountdownList();
                            playItem(0, false, false);
                            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI"));
                        }
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK": //点击列表某个条目
                        shouldStop = false;
                        // A missing position plays entry 0; the Wi-Fi check applies but no dialog
                        // is requested.
                        int pos = intent.getIntExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK", 0);
                        playItem(pos, true, false);
                        sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI"));
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.NOWIFI": //播放非Wifi下的mp3
                        // Confirms mobile-data playback for the rest of this service's life and
                        // plays the item playItem left selected.
                        noWifiAllowed = true;
                        shouldStop = false;
                        startPlayback();
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER": //定时
                        shouldStop = false;
                        // A missing extra passes -1, which clears the timer.
                        int minutes = intent.getIntExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER", -1);
                        setTimer(minutes);
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER.FINISH": //定时时间到
                        shouldStop = false;
                        if (player != null) {
                            // The timer alarm pauses rather than stops, keeping the item loaded.
                            player.pause();
                            sendPlayStatus();
                        }
                        // Only the stored value is cleared, not timerMinutes, so playItem's wrap
                        // check sees no timer while onMediaCompletion still reads the cached
                        // value.
                        NightModeHelper.setTimerMinutes(-1);
                        break;
                    default:
                        // Unknown actions return before the stop check.
                        return;
                }

                if (shouldStop) {
                    stopSelf();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void setTimer(int minutes) {
        // Unchanged values do nothing, so repeated TIMER broadcasts do not reset the alarm.
        if (timerMinutes != minutes) {
            timerMinutes = minutes;
            NightModeHelper.setTimerMinutes(minutes);

            try {
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER.FINISH");
                intent.putExtra("id", -90800);
                // FLAG_CANCEL_CURRENT with a fixed request code replaces any earlier
                // PendingIntent, and the cancel call below drops any alarm already set for it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), -90800, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (am != null) {
                    am.cancel(pendingIntent);
                }

                long startTime = NightModeHelper.getStartTime();
                // 0 and -1 set no alarm, and neither does a stored start time of 0; 0 is instead
                // handled in onMediaCompletion.
                if (startTime != 0 && timerMinutes != 0 && timerMinutes != -1) {
                    // Fires at start time plus the minutes in milliseconds: 30 minutes gives
                    // startTime + 30 * 60 * 1000 = startTime + 1,800,000.
                    CommonUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, startTime + timerMinutes * 60 * 1000, pendingIntent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBound = false;

    @Override
    public void onMediaPrepared() {

    }

    @Override
    public void onMediaCompletion() {
        if (NightModeHelper.finalItem != null
                && NightModeHelper.currentItem.id == NightModeHelper.finalItem.id) {
            if (NightModeHelper.playList != null && NightModeHelper.playList.size() > 0) {
                // Listeners are told the playlist changed only when a non-empty list exists.
                EventBus.getDefault().post(new PlaylistChangedEvent());
            }
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
            intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE", !stopRequested);
            sendBroadcast(intent);
        } else if (!autoNext) {
            reportPlayStats();
        } else if (timerMinutes != 0) {
            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT"));
        } else {
            NightModeHelper.setTimerMinutes(-1);
            // This CANCLE has no extra, so shouldStop becomes false and the service keeps running
            // with playback stopped.
            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE"));
        }
    }

    @Override
    public void onMediaBuffering() {

    }

    @Override
    public void onMediaBufferingEnd() {

    }

    @Override
    public void onMediaError() {
        //重置VideoPlayer
        if (player != null) {
            // On a player error the player is only reset; no status broadcast or notification
            // update follows.
            player.reset();
        }
    }

    @Override
    public void onSeekComplete() {

    }

    /**
     * 发送UI更新信息
     */
    private void sendPlayStatus() {
        // UI screens get the raw player state in this broadcast's extra.
        if (player != null) {
            int media_status = player.getState();
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS");
            intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS", media_status);
            sendBroadcast(intent);
        }
    }

    /**
     * 播放状态改变事件处理
     */
    public void onEventMainThread(PlayStateEvent event) {
        // Only event states 1 and 2 refresh the notification and update statistics tracking.
        if (event.state == 1
                || event.state == 2) {
            // 播放状态变化，需要更新通知常驻
            showNotification(event.state);

            int media_status = player.getState();
            // Entering states 2 or 3 marks a new start position; state 4 closes the stretch by
            // reporting it.
            if (media_status == 2
                    || media_status == 3) {
                // 开始播放或播放中，记录播放开始位置
                playStartPosition = player.getCurrentPosition();
            } else if (media_status == 4) {
                // 暂停时提交播放统计
                reportPlayStats();
            }
        }
    }

    public void onEventMainThread(LoginStateEvent event) {
        // On login event state 1, the current stretch is reported, the player reset and the
        // notification removed.
        if (event.state == 1) {
            try {
                reportPlayStats();
                player.reset();
                cancelNotification(-90800);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse of onCreate and clears the shared static state so the next start
        // begins fresh.
        super.onDestroy();
        instance = null;
        NightModeHelper.clear();
        // Called without a guard, so it relies on onCreate having registered the receiver.
        unregisterReceiver(controlReceiver);
        cancelNotification(-90800);
        EventBus.getDefault().unregister(this);

        stopRequested = false;
        if (player != null) {
            player.removeListener(this);
            player.reset();
            player.setMediaType(-1);
            // Nulling the static player makes the next onCreate fetch the player and add the
            // listener again.
            player = null;
        }
        if (actionFilter != null) {
            actionFilter = null;
        }
        if (telephonyManager != null) {
            if (phoneStateListener != null) {
                // Stops call-state callbacks so CallStateListener no longer touches the player.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            telephonyManager = null;
        }

        //重置NightModeHelper变量，播放位置
        NightModeHelper.currentIndex = -1;
        NightModeHelper.currentItem = null;
        coverUrl = "";
        coverBitmap = null;
        lastPosition = -1;
        playStartPosition = -1;
    }

    /**
     * 提交播放统计
     */
    private static void reportPlayStats() {
        // Reports the seconds between the saved start and the current position, then makes the
        // current position the new start, so successive calls cover consecutive stretches.
        try {
            if (player != null) {
                lastPosition = player.getCurrentPosition();
                JSONObject jsObj = new JSONObject();
                // Integer division: playStartPosition 12500 and lastPosition 47900 give 12 and 47
                // seconds, so 35 is reported; a start of -1 becomes 0.
                int startTime = playStartPosition / 1000;
                int endTime = lastPosition / 1000;
                playStartPosition = lastPosition;
                // Nothing is sent when the position did not move forward, or when the duration is
                // not a positive number of seconds.
                if (endTime - startTime > 0) {
                    int totalTime = player.getDuration() / 1000;
                    if (totalTime > 0) {
                        jsObj.put("p_t", "" + (endTime - startTime));
                        jsObj.put("s_t", "" + startTime);
                        jsObj.put("e_t", "" + endTime);
                        jsObj.put("t_t", "" + totalTime);
                        RadioItemBean item = NightModeHelper.currentItem;
                        // The report goes to whichever item is current at call time, so callers
                        // send it before changing currentItem.
                        if (item != null) {
                            StatisticsUtils.addEvent("play",
                                    item.id, 10,
                                    0, "",
                                    jsObj.toString(), item.contentModel);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
