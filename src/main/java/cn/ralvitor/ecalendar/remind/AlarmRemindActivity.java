/*
 * Full-screen alarm page for a calendar reminder or a public notice: it wakes the screen, rings
 * through RingService, posts an ongoing notification and shows the event's title, time, countdown
 * and a cover image. The item id and kind arrive as intent extras, and RemindPresenter loads the
 * data on a worker thread; its callbacks (onRemindDataLoaded, onNoticeLoaded, onNoticeEmpty,
 * onDataDeleted) fill the views. A message handler drives the bouncing hint animation, the
 * drop-screen ad and the automatic snooze, using codes 1001 to 1004. The user leaves by swiping up
 * (open the detail page), swiping down or tapping close (dismiss), or snoozing, which schedules an
 * AlarmManager broadcast for the next ring. Every exit goes through close(), which marks the close
 * as user-made so that onDestroy does not relaunch the page.
 */
package cn.ralvitor.ecalendar.remind;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.service.RingService;
import cn.ralvitor.ecalendar.service.ReminderScheduler;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetailsActivity;
import cn.ralvitor.ecalendar.tools.notice.FestivalDetailActivity;
import cn.ralvitor.ecalendar.tools.notice.festival.FestivalDetailWebActivity;
import cn.ralvitor.ecalendar.tools.pubnotice.detail.PublicNoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.PeacockManager;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟提醒
 */
public class AlarmRemindActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback, RemindView {
    /**
     * Vertical drag container whose settle direction decides dismiss, close or bounce back (see
     * scrollListener).
     */
    private RemindScrollView remindScrollView;
    /**
     * Block that gets the up-and-down hint animation while the page is idle.
     */
    private LinearLayout alarmLayout;
    private TextView titleText;
    private TextView timeText;
    private TextView remarkText;

    private TextView lunarTimeText;
    private TextView countdownText;
    private ImageView closeButton;
    /**
     * Cover image: starts with the default background and may later be replaced by the drop-screen
     * ad or by the first image of the loaded notice.
     */
    private ETNetworkCustomView coverView;
    private TextView tipsText;
    private TextView closeText;
    private TextView snoozeText;

    /**
     * Id of the item being shown, read from the "festvial_id" extra; -1 when the extra is missing.
     */
    private int festivalId = -1;
    /**
     * Filled in onRemindDataLoaded when isPublicNotice is false; stays null for public notices and
     * until loading finishes, so every user action checks it before use.
     */
    private CalendarEvent remindItem = null;
    /**
     * Counterpart of remindItem, set only when isPublicNotice is true.
     */
    private EventInfo publicNotice = null;
    /**
     * Snooze length in seconds, taken from the item's "interval" JSON; the code divides it by 60
     * for minutes, so 300 means 5 minutes. Zero selects the 10-minute default.
     */
    private int snoozeInterval = 0;
    private boolean isPublicNotice = false;
    /**
     * True when the page was reopened by tapping its own notification; in that case no new
     * notification is posted and the ring service is not started again.
     */
    private boolean fromNotification = false;

    private RemindPresenter loader;

    /**
     * True only after onNoticeLoaded got a non-null notice; openDetail needs it before it hands
     * the tap to the ad handler.
     */
    private boolean hasNoticeData = false;
    /**
     * Set once the notice image has loaded; after that a late drop-screen ad (message 1004) no
     * longer replaces the cover.
     */
    private boolean adClicked = false;
    private AdBean noticeData;


    private Activity activity;

    /**
     * Registered only in onRemindDataLoaded, so it stays null if loading never finishes; onDestroy
     * unregisters it only when it is set.
     */
    private CloseActionReceiver closeReceiver;

    /**
     * Creation time in milliseconds, used by onDestroy to spot a page destroyed within its first
     * 2000 ms.
     */
    private long startTime = 0;
    /**
     * From the "isActivityShowWhenLocked" extra, default true. The copy relaunched by onDestroy
     * passes false, so it can never relaunch again.
     */
    private boolean showWhenLocked = true;
    /**
     * True while the hint animation is stopped; onResume restarts the animation only when this is
     * set.
     */
    private boolean animationEnded = false;
    /**
     * Set by close(); any destroy without it counts as not chosen by the user.
     */
    private boolean userClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else so the 2000 ms check in onDestroy measures from the very
        // start.
        startTime = System.currentTimeMillis();
        showWhenLocked = getIntent().getBooleanExtra("isActivityShowWhenLocked", true);
        activity = this;
        Window win = getWindow();
        if (showWhenLocked) {
            // Lets the page show above the keyguard; skipped for the relaunched copy, which is
            // started with the flag off.
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                isPublicNotice = b.getBoolean("isPublicNotice", false);
                // The key is spelled "festvial_id" in every intent built here, so it must stay the
                // same on both the sending and the reading side.
                festivalId = b.getInt("festvial_id", -1);
                // Asks any older reminder page showing the same id and kind to close itself. This
                // page's own receiver is registered only after loading, so it does not catch this
                // broadcast.
                Intent intent = new Intent("Action_closeCurrentActivity");
                intent.putExtra("noticeId", festivalId);
                intent.putExtra("isPublicNotice", isPublicNotice);
                sendBroadcast(intent);
                fromNotification = b.getBoolean("isFromNotifycation", false);
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
        // Views must exist before the ad thread or the presenter can post results that touch them.
        setContentView(R.layout.activity_alarm_remind);
        initViews();
        loadDropScreenAd();
        loader = new RemindPresenter(this, activity);
        // Loading runs off the UI thread; isPublicNotice and festivalId are already fixed at this
        // point and choose which loader call runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isPublicNotice) {
                    loader.loadPublicNotice(festivalId);
                } else {
                    loader.loadRemind(festivalId);
                }
            }
        }).start();
    }

    /**
     * Looks up the views and wires the close button, the snooze text and the scroll listener; the
     * countdown label gets a rounded background in the theme color.
     */
    private void initViews() {
        setThemeAttr((RelativeLayout) findViewById(R.id.rl_root_2));
        remindScrollView = (RemindScrollView) findViewById(R.id.remind_scroll);
        remindScrollView.setScrollOnListener(scrollListener);
        alarmLayout = (LinearLayout) findViewById(R.id.ll_alarm_remind);
        titleText = (TextView) findViewById(R.id.text_title);
        timeText = (TextView) findViewById(R.id.text_time);
        remarkText = (TextView) findViewById(R.id.text_remark);
        snoozeText = (TextView) findViewById(R.id.text_snooze);
        snoozeText.setOnClickListener(this);
        coverView = (ETNetworkCustomView) findViewById(R.id.iv_cover);
        coverView.setImageResource(R.drawable.remind_default_bg);
        tipsText = (TextView) findViewById(R.id.text_tips);
        closeText = (TextView) findViewById(R.id.text_close);
        lunarTimeText = (TextView) findViewById(R.id.text_time_2);
        countdownText = (TextView) findViewById(R.id.text_Countdown);
        closeButton = (ImageView) findViewById(R.id.image_close);
        closeButton.setOnClickListener(this);
        CommonUtils.setRoundBackground(countdownText, 4, AppConfig.themeColor,
                AppConfig.themeColor);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void handlerMessage(Message msg) {
        // Messages can still arrive after close() (delayed auto-snooze, ad results), so nothing is
        // done once the page is finishing.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 1001: // snooze
                snooze();
                break;
            case 1002: // stop the tip animation
                alarmLayout.clearAnimation();
                animationEnded = true;
                break;

            case 1003: // start the tip animation
                // While paused, the request is dropped; animationEnded stays as it was, so
                // onResume can restart the animation later.
                if (paused) {
                    break;
                }
                MLog.d("alarmRemind-- MSG_START_ANIMATION");
                animationEnded = false;
                startTipAnimation();
                break;
            case 1004: // show the drop screen ad
                // A drop-screen ad is shown only if the notice image has not loaded yet; see
                // adClicked.
                if (!adClicked) {
                    AdBean adItem = (AdBean) msg.obj;
                    if (adItem != null) {
                        coverView.loadImage(adItem.coverUrl, R.drawable.remind_default_bg);
                    }
                }
                break;
        }
    }

    /**
     * Fetches "drop_screen" ads on a worker thread and sends the first one whose time window
     * contains now to the handler as message 1004. The UI change happens on the handler, not here.
     */
    private void loadDropScreenAd() {
        final PeacockManager peacockManager = PeacockManager
                .getInstance(getApplicationContext(), AppConfig.peacockAppKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdList adList = AdList.parse(peacockManager.getCommonADJSONData(
                        ApplicationManager.sContext, 28,
                        "drop_screen", false), AppPreferences2.getInstance(activity));

                // No ads or an empty list leaves the default cover as it is.
                if (adList == null || adList.ads.size() <= 0) {
                    return;
                }
                long currentTime = Calendar.getInstance().getTimeInMillis();
                for (int i = 0; i < adList.ads.size(); i++) {
                    AdBean bean = adList.ads.get(i);
                    // Both ends count: with startTime 100, endTime 200 and now 200 the ad is still
                    // picked. Later ads are ignored once one matches.
                    if (bean.startTime <= currentTime && bean.endTime >= currentTime) {
                        messageHandler.obtainMessage(1004,
                                bean).sendToTarget();
                        break;
                    }
                }

            }
        }).start();
    }

    /**
     * Stops the ringing; msg only goes to the log and gives the reason.
     */
    private void stopRingService(String msg) {
        stopService(new Intent(this, RingService.class));
        MLog.e("关闭提醒声音---->" + msg);
    }

    /**
     * Moves the block up by 10 dp over 500 ms and back again, repeating without end, which gives a
     * steady bounce.
     */
    private void startTipAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -CommonUtils
                .dip2px(activity, 10f));
        translateAnimation.setDuration(500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        // Clearing first keeps a restart from stacking a second animation on the old one.
        alarmLayout.clearAnimation();
        alarmLayout.setAnimation(translateAnimation);
        translateAnimation.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Time has passed while the page was away, so the countdown is rebuilt.
        refreshLunarText();
        // Restarts the bounce only if it was stopped before (by a pause or a drag).
        if (animationEnded && messageHandler != null) {
            messageHandler.sendEmptyMessage(1003);
        }
        MLog.d("alarmRemind-- onResume");
    }

    @Override
    protected void onPause() {
        // Set before message 1002 is sent so that any 1003 still queued is ignored while paused.
        paused = true;
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(1002);
        }
        super.onPause();
    }

    @Override
    public void close() {
        // Must be set before super.close() so that onDestroy sees a close chosen by the user and
        // does not start the page again.
        userClosed = true;
        super.close();
    }

    /**
     * Unregisters the close receiver, then decides whether to bring the page back. A page shown on
     * the lock screen that dies within 2000 ms without close() is started again as a new task,
     * with the same id, kind and notification flag but with isActivityShowWhenLocked set to false.
     */
    @Override
    protected void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        super.onDestroy();
        if (!userClosed) {
            if (showWhenLocked) {
                if (System.currentTimeMillis() - startTime < 2000) {
                    Intent intent = new Intent(getApplicationContext(),
                            AlarmRemindActivity.class);
                    intent.putExtra("isActivityShowWhenLocked", false);
                    intent.putExtra("festvial_id", festivalId);
                    intent.putExtra("isPublicNotice", isPublicNotice);
                    intent.putExtra("isFromNotifycation", fromNotification);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Close means stop ringing, remove the notification and leave, without opening any detail
        // page.
        if (v == closeButton) {
            stopRingService("点击关闭按钮");
            cancelAlarmRemind();
            close();
        } else if (v == snoozeText) {
            snooze();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key on key-down, so the page can only be left by the close button, a
        // swipe or snooze.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean openActivityPeacock() {
        return false;
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    /**
     * Presenter callback for no notice: falls back to the default source text, and for calendar
     * items shows the note through updateRemark.
     */
    @Override
    public void onNoticeEmpty() {
        hasNoticeData = false;
        tipsText.setText(getResources().getString(
                R.string.app_name3)
                + getResources().getString(R.string.notice_u));
        if (!isPublicNotice) {
            updateRemark();
        }
    }

    /**
     * Presenter callback with notice content. The first comma-separated image URL becomes the
     * cover, sourceName (or the default name) goes before the tip text, and desc, when present,
     * replaces the item's own remark.
     */
    @Override
    public void onNoticeLoaded(AdBean notice) {
        if (notice != null) {
            noticeData = notice;
            hasNoticeData = true;
            if (!TextUtils.isEmpty(notice.imageUrls)) {
                // For "a.jpg,b.jpg" only "a.jpg" is loaded; an empty imageUrls skips the image
                // entirely.
                String[] temp = notice.imageUrls.split(",");
                if (temp.length > 0) {
                    coverView.loadImage(temp[0], R.drawable.remind_default_bg,
                            new ETNetCustomView.ImageStateListener() {

                                @Override
                                public void onSuccess(ETNetCustomView selfView) {
                                    adClicked = true;
                                    StatisticsUtils.logAdEvent("view", noticeData.id, 6, noticeData.statExtra, "",
                                            "");
                                }

                                @Override
                                public void onFail(ETNetCustomView selfView, String url) {

                                }
                            });
                }
            }
            if (!TextUtils.isEmpty(notice.sourceName)) {
                tipsText.setText(notice.sourceName + getResources().getString(R.string.notice_u));
            } else {
                tipsText.setText(getResources().getString(R.string.app_name3)
                        + getResources().getString(R.string.notice_u));
            }
            if (!TextUtils.isEmpty(notice.desc)) {
                remarkText.setVisibility(View.VISIBLE);
                remarkText.setText(notice.desc);
            } else if (!isPublicNotice) {
                updateRemark();
            }
        } else {
            hasNoticeData = false;
            tipsText.setText(getResources().getString(R.string.app_name3)
                    + getResources().getString(R.string.notice_u));
        }
    }

    /**
     * Called once the item is loaded. It registers the close receiver from now on, stores the data
     * under the type isPublicNotice selects, fills the page, and starts the bounce unless paused.
     */
    @Override
    public void onRemindDataLoaded(Object remindData) {
        // Registered only now, so the broadcast this page sent in onCreate cannot close the page
        // itself.
        closeReceiver = new CloseActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Action_closeCurrentActivity");
        registerReceiver(closeReceiver, filter);
        if (isPublicNotice) {
            publicNotice = (EventInfo) remindData;
            showPublicNotice();
        } else {
            remindItem = (CalendarEvent) remindData;
            showAlarmView();
        }
        refreshLunarText();
        if (!paused) {
            messageHandler.sendEmptyMessage(1003);
        }
    }

    /**
     * Schedules the next ring and leaves. Any pending automatic snooze (1001) is removed first so
     * the same snooze cannot run twice, and ringing stops. The alarm time is now plus the snooze
     * length, with seconds set to zero. A snooze notice is shown and a toast gives the next time
     * as date plus HH:mm.
     */
    public void snooze() {
        if (messageHandler != null) {
            messageHandler.removeMessages(1001);
        }
        stopRingService("延迟5分钟导致铃声关闭");
        if (isPublicNotice) {
            if (publicNotice != null) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent ints = new Intent();
                ints.setAction("cn.ralvitor.ecalendar_ACTION_PUBLIC_NOTICE_SHOW");
                ints.putExtra("id", publicNotice.id);
                ints.putExtra("isDelay", true);
                // Request code kind 2 is used for public notices; FLAG_CANCEL_CURRENT replaces any
                // earlier snooze for the same item instead of adding a second one.
                PendingIntent scheduleIntent = PendingIntent.getBroadcast(activity,
                        CommonUtils.getAlarmRequestCode(activity, publicNotice.id, 2), ints,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar time = Calendar.getInstance();
                time.set(Calendar.SECOND, 0);
                // Public notices always snooze 10 minutes: at 08:03:45 the next ring is at
                // 08:13:00.
                time.add(Calendar.MINUTE, 10);
                CommonUtils.setAlarm(alarmMgr, AlarmManager.RTC_WAKEUP,
                        time.getTimeInMillis(), scheduleIntent);
                // The notice text is the title, else the subtitle, else empty.
                String title = "";
                if (!TextUtils.isEmpty(publicNotice.title)) {
                    title = publicNotice.title;
                } else if (!TextUtils.isEmpty(publicNotice.subTitle)) {
                    title = publicNotice.subTitle;
                }
                ReminderScheduler.getInstance().showSnoozeNotice(
                        getApplicationContext(), time.getTimeInMillis(), publicNotice.id,
                        title);
                CommonUtils.showToast(
                        ApplicationManager.sContext,
                        ApplicationManager.sContext.getString(R.string.next_noticetime_is)
                                + CommonUtils.formatDate(ApplicationManager.sContext,
                                time.get(Calendar.YEAR),
                                time.get(Calendar.MONTH) + 1,
                                time.get(Calendar.DAY_OF_MONTH), true)
                                + CommonUtils.formatTwoDigits((time.get(Calendar.HOUR_OF_DAY)))
                                + ":"
                                + CommonUtils.formatTwoDigits(time.get(Calendar.MINUTE)));
            }
        } else if (remindItem != null) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent ints = new Intent();
            // Items with subCatId 5001 go to a separate action and pass the id as "alarmId"; all
            // other items use the ShowNotice action with "id".
            if (remindItem.subCatId == 5001) {
                ints.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
                ints.putExtra("alarmId", remindItem.id);
                ints.putExtra("isDelay", true);
            } else {
                ints.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice");
                ints.putExtra("id", remindItem.id);
                ints.putExtra("isDelay", true);
            }
            PendingIntent scheduleIntent = PendingIntent.getBroadcast(activity,
                    CommonUtils.getAlarmRequestCode(activity, remindItem.id, 1), ints,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar time = Calendar.getInstance();
            time.set(Calendar.SECOND, 0);
            if (snoozeInterval != 0) {
                // Interval is in seconds: 300 at 07:00:30 gives 07:05:00. A value under 60 gives a
                // 0-minute step, so the ring lands at the current minute with seconds set to zero.
                time.add(Calendar.MINUTE, snoozeInterval / 60);
            } else {
                time.add(Calendar.MINUTE, 10);
            }
            // For 5001 items the snooze time is also saved to the database as {"snoozeAtTime":
            // millis}, so it lasts beyond this page.
            if (remindItem.subCatId == 5001) {
                DBManager dbManager = DBManager.getInstance(activity);
                JSONObject settings = new JSONObject();
                try {
                    settings.put("snoozeAtTime", time.getTimeInMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dbManager.updateAlarmData(remindItem.id, settings.toString());
            }
            CommonUtils.setAlarm(alarmMgr, AlarmManager.RTC_WAKEUP,
                    time.getTimeInMillis(), scheduleIntent);
            ReminderScheduler.getInstance().showSnoozeRemind(time.getTimeInMillis(), remindItem,
                    getApplicationContext());
            CommonUtils.showToast(
                    ApplicationManager.sContext,
                    ApplicationManager.sContext.getString(R.string.next_noticetime_is)
                            + CommonUtils.formatDate(ApplicationManager.sContext,
                            time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1,
                            time.get(Calendar.DAY_OF_MONTH), true)
                            + CommonUtils.formatTwoDigits((time.get(Calendar.HOUR_OF_DAY)))
                            + ":"
                            + CommonUtils.formatTwoDigits(time.get(Calendar.MINUTE)));
        }
        // Runs in every branch, so snooze closes the page even when no data has loaded.
        close();
    }

    /**
     * Used by the upward swipe: stops any pending automatic snooze and the ringing, opens the
     * item's detail page, then closes.
     */
    public void dismiss() {
        if (messageHandler != null) {
            messageHandler.removeMessages(1001);
        }
        stopRingService("关闭提醒导致铃声关闭");
        openDetail();
        close();
    }

    @Override
    public void onDataDeleted() {
        CommonUtils.showToast(ApplicationManager.sContext,
                ApplicationManager.sContext.getString(R.string.data_has_been_del));
        close();
    }

    /**
     * Chooses what to open for an upward swipe and then clears the item's notification. For public
     * notices and 998/999 items a loaded ad gets the tap first, and it is logged as a "click" only
     * if ETADLayout took it; otherwise the detail screen is opened.
     */
    private void openDetail() {
        if (isPublicNotice) {
            ETADLayout etad = new ETADLayout(activity);
            if (hasNoticeData && noticeData != null && etad.handleAdClick(noticeData)) {
                StatisticsUtils.logAdEvent("click", noticeData.id, 6, noticeData.statExtra, "",
                        "");
            } else {
                try {
                    if (publicNotice != null) {
                        // Public notice notifications use request code kind 2, the same as in
                        // showRemindNotification.
                        ReminderScheduler.getInstance().cancelNotify(getApplicationContext(), CommonUtils.getAlarmRequestCode(activity, publicNotice.id, 2));
                        Intent intent = new Intent(activity,
                                PublicNoticeDetailActivity.class);
                        intent.putExtra("id",
                                Long.parseLong(publicNotice.serverId));
                        intent.putExtra("isComeRemind", true);
                        intent.putExtra(ECalendar.FROM_CLASS_NAME,
                                AlarmRemindActivity.class.getName()
                                        + "_ugc");
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (remindItem != null) {
            // 5001 items open no page; they only have their notification cleared below.
            if (remindItem.subCatId != 5001) {
                if (remindItem.subCatId == 999
                        || remindItem.subCatId == 998) {
                    ETADLayout etad = new ETADLayout(activity);
                    if (hasNoticeData && noticeData != null && etad.handleAdClick(noticeData)) {
                        StatisticsUtils.logAdEvent("click", noticeData.id, 6,
                                noticeData.statExtra, "", "");
                    } else {
                        Intent f_intent = new Intent(activity,
                                FestivalDetailWebActivity.class);
                        f_intent.putExtra("year", remindItem.showYear);
                        f_intent.putExtra("month", remindItem.showMonth);
                        f_intent.putExtra("date", remindItem.showDate);
                        f_intent.putExtra("dataId",
                                remindItem.id);
                        f_intent.putExtra("isComeRemind", true);
                        f_intent.putExtra(ECalendar.FROM_CLASS_NAME,
                                AlarmRemindActivity.class.getName()
                                        + "_festival");
                        activity.startActivity(f_intent);
                    }

                } else if ((remindItem.lineType == 2
                        && (remindItem.subCatId == 1003
                        || remindItem.subCatId == 1005
                        || remindItem.subCatId == 1004))) {
                    Intent intent = new Intent(activity,
                            FestivalDetailActivity.class);
                    intent.putExtra("dataId",
                            remindItem.id);
                    intent.putExtra("sub_catid", remindItem.subCatId);
                    intent.putExtra("isComeRemind", true);
                    intent.putExtra(ECalendar.FROM_CLASS_NAME,
                            AlarmRemindActivity.class.getName()
                                    + "_ugc");
                    activity.startActivity(intent);
                } else if (remindItem.lineType == 4) {
                    Intent intent = new Intent(activity,
                            UGCDataAddActivity.class);
                    intent.putExtra("selectType", 2);
                    intent.putExtra("data_id",
                            remindItem.id);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity,
                            RecordsDetailsActivity.class);
                    intent.putExtra("noteId",
                            remindItem.id);
                    intent.putExtra("isSysCalendar", remindItem.isSysCalendar);
                    intent.putExtra("sub_catid", remindItem.subCatId);
                    intent.putExtra("line_type", remindItem.lineType);
                    intent.putExtra("isComeRemind", true);
                    intent.putExtra(ECalendar.FROM_CLASS_NAME,
                            AlarmRemindActivity.class.getName()
                                    + "_ugc");
                    // For system calendar items the source event is handed over through
                    // GlobalState before starting, so the detail screen can read it; this cast
                    // needs the item to be a CalendarEventBean.
                    if (remindItem.isSysCalendar) {
                        GlobalState.systemCalendarHelper = ((CalendarEventBean) remindItem).sysCalendarEvent;
                    }
                    activity.startActivity(intent);
                }
            }

            // Negative ids are used as the notification id directly; other ids go through the
            // kind-1 request code, matching the id used when the notification was posted.
            if (remindItem.id < 0) {
                ReminderScheduler.getInstance().cancelNotify(getApplicationContext(),
                        remindItem.id);
            } else {
                ReminderScheduler.getInstance().cancelNotify(getApplicationContext(), CommonUtils.getAlarmRequestCode(activity, remindItem.id, 1));
            }
        }
    }

    /**
     * Removes the item's notification without opening anything, using the same id mapping as
     * openDetail.
     */
    private void cancelAlarmRemind() {
        if (isPublicNotice) {
            if (publicNotice != null) {
                ReminderScheduler.getInstance().cancelNotify(getApplicationContext(), CommonUtils.getAlarmRequestCode(activity, publicNotice.id, 2));
            }
        } else if (remindItem != null) {
            if (remindItem.id < 0) {
                ReminderScheduler.getInstance().cancelNotify(getApplicationContext(),
                        remindItem.id);
            } else {
                ReminderScheduler.getInstance().cancelNotify(getApplicationContext(), CommonUtils.getAlarmRequestCode(activity, remindItem.id, 1));
            }
        }
    }

    /**
     * Posts an ongoing notification that reopens this page with the same id and kind. The
     * notification id equals the alarm request code (kind 2 for public notices, kind 1 for
     * positive ids, otherwise the raw id), which is the id the cancel paths remove.
     */
    private void showRemindNotification(int id, String noticeString, Context context) {
        //创建要启动哪个Activity的intent
        Intent intent = new Intent(context, AlarmRemindActivity.class);
        //封装你需要的数据
        Bundle bundle = new Bundle();
        bundle.putInt("festvial_id", id);
        intent.putExtra("isPublicNotice", isPublicNotice);
        if (!isPublicNotice && remindItem != null
                && remindItem.subCatId == 5001) {
            // A 5001 item reopened from the notification rings and notifies again; every other
            // kind is marked as coming from the notification, which prevents a second ring.
            intent.putExtra("isFromNotifycation", false);
        } else {
            intent.putExtra("isFromNotifycation", true);
        }
        //将封装好的bundle数据放入intent中
        intent.putExtras(bundle);
        //你启动的Activity的遍历参数（同一个Activity，参数不同的通知）
        int notifyId = id;
        if (isPublicNotice) {
            notifyId = CommonUtils.getAlarmRequestCode(activity, notifyId, 2);
        } else if (notifyId > 0) {
            notifyId = CommonUtils.getAlarmRequestCode(activity, notifyId, 1);
        }
        //创建PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notifyId,
                intent,
                0);
        //创建Notification.Builder构建其
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RemindUtils.remindChannel(context));
        builder.setContentTitle(noticeString)
                .setContentText(context.getString(R.string.notice_notify_text))
                .setSmallIcon(CommonUtils.getNotificationIcon())
                .setAutoCancel(true)
                .setTicker(noticeString)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, notification);
    }

    /**
     * Fills the page for a public notice. A fresh alarm (not from the notification) posts the
     * notification and starts the ring in notice mode. Then it asks for an ad tied to the notice's
     * serverId on a worker thread and shows the title, time text and HH:mm.
     */
    private void showPublicNotice() {
        if (!fromNotification) {
            String content = "";
            if (!TextUtils.isEmpty(publicNotice.title)) {
                content = publicNotice.title;
            } else if (!TextUtils.isEmpty(publicNotice.subTitle)) {
                content = publicNotice.subTitle;
            }
            showRemindNotification(publicNotice.id,
                    content, getApplicationContext());
            Intent intent = new Intent(activity, RingService.class);
            intent.putExtra("isNotice", true);
            try {
                startService(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A serverId that is not a number just skips the ad request; the exception is
                // swallowed on purpose.
                try {
                    long id = Long.parseLong(publicNotice.serverId);
                    loader.loadAdByNoticeId(id);
                } catch (Exception e) {

                }
            }
        }).start();
        // Public notices have no own interval, so snooze falls back to 10 minutes.
        snoozeInterval = 0;
        snoozeText.setVisibility(View.VISIBLE);
        snoozeText.setText(getString(R.string.delaysomemin, 10));
        updateTitleStyle(publicNotice.title);
        titleText.setText(publicNotice.title);
        timeText.setText(publicNotice.timeDesc);
        lunarTimeText.setText(CommonUtils
                .formatTwoDigits((publicNotice.hour))
                + ":"
                + CommonUtils
                .formatTwoDigits((publicNotice.minute)));
        closeText.setText(R.string.remind_tips_3);
    }

    /**
     * Picks the title size: 27 dp normally, or 18 dp bold when the title measured at 27 dp is
     * wider than the screen minus 76 dp. At 1080 px and density 3 the limit is 852 px and the test
     * size is 81 px. An empty title keeps 27 dp regular.
     */
    private void updateTitleStyle(String noticeData) {
        int maxWidth = AppConfig.screenWidth - CommonUtils.dip2px(this, 76f);
        int textSize = CommonUtils.dip2px(this, 27f);
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(noticeData)) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textSize);
            float titleWidth = textPaint.measureText(noticeData);
            if (titleWidth > maxWidth) {
                textSize = CommonUtils.dip2px(this, 18f);
                typeface = Typeface.DEFAULT_BOLD;
            }
        }
        // Size is set in pixels because it was already converted from dp above.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleText.setTypeface(typeface);
    }

    /**
     * Fills the page for a calendar item. A fresh alarm posts the notification and starts
     * RingService, with the item's own ring settings for 5001 items. It then sets snooze, tips and
     * ad loading by subCatId, and finally the title, time text and HH:mm.
     */
    private void showAlarmView() {
        MLog.d("alarmRemind-- showUGCView");
        if (!fromNotification) {
            // Notification text is the title, else the note, else the category name for subCatId.
            String content;
            if (!TextUtils.isEmpty(remindItem.title)) {
                content = remindItem.title;
            } else if (!TextUtils.isEmpty(remindItem.note)) {
                content = remindItem.note;
            } else {
                content = CommonUtils.getCategoryName(this, remindItem.subCatId);
            }
            showRemindNotification(remindItem.id,
                    content, getApplicationContext());
            Intent intent = new Intent(activity, RingService.class);
            // 5001 items ring as an alarm with their own ring path and state; all others ring in
            // notice mode.
            intent.putExtra(
                    "isNotice",
                    remindItem.subCatId != 5001);
            if (remindItem.subCatId == 5001) {
                intent.putExtra("ringPath",
                        remindItem.ring);
                intent.putExtra("ringState",
                        remindItem.isRing);
            }
            try {
                startService(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (remindItem.subCatId == 5001) {
            try {
                JSONObject jsonObject = new JSONObject(remindItem.data);
                // optInt gives 0 when "interval" is missing, which selects the 10-minute default.
                // Bad JSON also leaves the value at 0.
                snoozeInterval = jsonObject.optInt("interval");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            snoozeText.setVisibility(View.VISIBLE);
            if (snoozeInterval != 0) {
                snoozeText.setText(getString(R.string.snoozesomemin, snoozeInterval / 60));
                // With an interval set, the page snoozes by itself after 60 seconds if the user
                // does nothing; snooze and dismiss remove this message.
                messageHandler.sendEmptyMessageDelayed(1001, 60000);
            } else {
                snoozeText.setText(getString(R.string.snoozesomemin, 10));
            }
            closeText.setText(R.string.remind_tips_2);
            tipsText.setText(getResources().getString(R.string.app_name3)
                    + getResources().getString(R.string.notice_u));
        } else if (remindItem.subCatId == 999
                || remindItem.subCatId == 998) {
            // Ad lookup by the item's start date. When isNormal is 0 the stored year/month/day
            // first go through nongliToGongli, whose result month is 1-based like the stored one,
            // hence the minus 1 for Calendar. The hour of the date is the current time, since only
            // year, month and day are set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    if (remindItem.isNormal == 0) {
                        CnNongLiManager cnNongLiManager = new CnNongLiManager();
                        long[] temp = cnNongLiManager.nongliToGongli(
                                remindItem.syear,
                                remindItem.smonth,
                                remindItem.sdate, remindItem.isLeapMonth == 1);
                        calendar.set((int) temp[0], (int) temp[1] - 1,
                                (int) temp[2]);
                    } else {
                        calendar.set(remindItem.syear,
                                remindItem.smonth - 1,
                                remindItem.sdate);
                    }
                    loader.loadAdByDate(calendar.getTimeInMillis());
                }
            }).start();
            closeText.setText(R.string.remind_tips_1);
            // 998/999 items cannot be snoozed, so the button stays hidden; scrollListener keeps it
            // hidden too.
            snoozeText.setVisibility(View.GONE);

        } else if (remindItem.subCatId == 1003
                || remindItem.subCatId == 1005
                || remindItem.subCatId == 1004) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loader.loadAdByCategory(remindItem.subCatId);
                }
            }).start();
            closeText.setText(R.string.remind_tips_1);
            snoozeText.setVisibility(View.VISIBLE);
            snoozeText.setText(getString(R.string.delaysomemin, 10));
        } else {
            closeText.setText(R.string.remind_tips_1);
            tipsText.setText(getResources().getString(
                    R.string.app_name3)
                    + getResources().getString(R.string.notice_u));
            snoozeText.setVisibility(View.VISIBLE);
            snoozeText.setText(getString(R.string.delaysomemin, 10));
        }

        updateTitleStyle(remindItem.title);
        titleText.setText(remindItem.title);
        timeText.setText(remindItem.timeText);
        lunarTimeText.setText(CommonUtils.formatTwoDigits(remindItem.shour)
                + ":"
                + CommonUtils.formatTwoDigits(remindItem.sminute));
    }

    /**
     * Shows the note as the remark only for categories 1003/1004/1005 with a non-empty note; in
     * every other case the remark is hidden.
     */
    private void updateRemark() {
        if (remindItem.subCatId == 1003
                || remindItem.subCatId == 1005
                || remindItem.subCatId == 1004) {
            if (!TextUtils.isEmpty(remindItem.note)) {
                remarkText.setText(remindItem.note);
                remarkText.setVisibility(View.VISIBLE);
            } else {
                remarkText.setVisibility(View.GONE);
            }
        } else {
            remarkText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the countdown label from the item's date and time. Public notices with calendarType
     * 0 and items with isNormal 0 first convert the date through nongliToGongli. 5001 items and
     * unloaded data get an empty string, which hides the label.
     */
    private void refreshLunarText() {
        String countDown = "";
        if (isPublicNotice) {
            if (publicNotice != null) {
                int year = publicNotice.year;
                int month = publicNotice.month;
                int day = publicNotice.date;
                if (publicNotice.calendarType == 0) {
                    CnNongLiManager cnNongLiManager = new CnNongLiManager();
                    long[] temp = cnNongLiManager.nongliToGongli(
                            publicNotice.year,
                            publicNotice.month,
                            publicNotice.date,
                            publicNotice.isLeapMonth == 1);
                    year = (int) temp[0];
                    month = (int) temp[1];
                    day = (int) temp[2];
                }
                countDown = RemindDataLoader.formatCountdown(year, month, day,
                        publicNotice.hour,
                        publicNotice.minute);
            }
        } else if (remindItem != null && remindItem.subCatId != 5001) {
            int year = remindItem.syear;
            int month = remindItem.smonth;
            int day = remindItem.sdate;
            if (remindItem.isNormal == 0) {
                CnNongLiManager cnNongLiManager = new CnNongLiManager();
                long[] temp = cnNongLiManager.nongliToGongli(
                        remindItem.syear,
                        remindItem.smonth,
                        remindItem.sdate, remindItem.isLeapMonth == 1);
                year = (int) temp[0];
                month = (int) temp[1];
                day = (int) temp[2];
            }
            countDown = RemindDataLoader.formatCountdown(year, month, day, remindItem.shour, remindItem.sminute);
        }
        if (!TextUtils.isEmpty(countDown)) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(countDown);
        } else {
            countdownText.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to where the drag settles. -1 (up) dismisses and opens the detail, 1 (down) closes
     * without opening anything, and 0 restores the page. Any other value does nothing.
     */
    RemindScrollView.RemindScrollListener scrollListener = new RemindScrollView.RemindScrollListener() {
        @Override
        public void onSettle(int scrollDirection) {
            if (scrollDirection == -1) {
                dismiss();
            } else if (scrollDirection == 1) {
                stopRingService("向下滑动关闭");
                cancelAlarmRemind();
                close();
            } else if (scrollDirection == 0) {
                // The short delay lets the view finish settling before the bounce restarts.
                messageHandler.sendEmptyMessageDelayed(1003,
                        10);
                // Shows snooze again, except for 998/999 calendar items, which never have one.
                if (!isPublicNotice && (remindItem != null && (remindItem.subCatId == 999
                        || remindItem.subCatId == 998))) {
                    snoozeText.setVisibility(View.GONE);
                } else {
                    snoozeText.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onScroll(float pos) {
            // Stops the bounce once at the start of a drag; animationEnded stops repeated stop
            // messages on later scroll events.
            if (!animationEnded) {
                messageHandler.sendEmptyMessage(1002);
            }
            // Snooze is hidden while dragging and shown again by onSettle(0).
            if (snoozeText.getVisibility() == View.VISIBLE) {
                snoozeText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Built with this page as its MessageCallback; the codes it carries are handled in
     * handlerMessage. As a field initializer it already exists when onCreate runs.
     */
    private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);

    /**
     * Closes this page when another reminder page starts for the same item. It acts only when both
     * the "isPublicNotice" kind and the "noticeId" match the loaded data, so a page whose data has
     * not loaded ignores it.
     */
    class CloseActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Action_closeCurrentActivity".equals(intent.getAction())) {
                int id = intent.getIntExtra("noticeId", -1);
                boolean publicNotice = intent.getBooleanExtra("isPublicNotice", false);
                if (!publicNotice) {
                    if (remindItem != null && remindItem.id == id) {
                        close();
                    }
                } else {
                    // The outer field is named explicitly because the local boolean publicNotice
                    // hides it here.
                    if (AlarmRemindActivity.this.publicNotice != null
                            && AlarmRemindActivity.this.publicNotice.id == id) {
                        close();
                    }
                }
            }
        }
    }

    /**
     * Set in onPause and cleared in onResume; it blocks the bounce from starting (message 1003 and
     * onRemindDataLoaded) while the page is not in front.
     */
    private boolean paused = false;
}
