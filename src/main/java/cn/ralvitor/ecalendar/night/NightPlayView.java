/*
 * A full-screen overlay for the night radio player: it draws two gradient bands and a tick-mark
 * strip, inflates the player layout, and starts and binds NightPlayService to get the shared
 * VideoPlayer. Playback is driven mostly through broadcasts: the view sends pause, special-play
 * and no-wifi actions, and reacts to night-talk broadcasts and VideoPlayerListener callbacks by
 * refreshing the play button, loading spinner and progress. Item details reach the view through
 * showRadioItem, which is fed from NightModeHelper.currentItem when the service connects and on
 * the next-UI broadcast. A self-rescheduling 500 ms handler loop keeps the seek bar in step.
 * onDetachedFromWindow removes the listener, unbinds the service, unregisters the receiver and
 * clears pending handler work.
 */
package cn.ralvitor.ecalendar.night;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bus.event.DiscussChangedEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.ImagePointView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.know.home.KnowMediaService;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.life.video.VideoPlayerListener;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.util.Date;
import java.util.Random;

/**
 * Acts as its own SeekBar listener to handle user seeks, and as a VideoPlayerListener; it is added
 * to the player only after the service connects.
 */
public class NightPlayView extends FrameLayout implements SeekBar.OnSeekBarChangeListener, VideoPlayerListener {
    @BindView(R.id.iv_discuss)
    ImageView mIvDiscuss;
    /**
     * Cached from getContext() in initViews and reused to send broadcasts, register the receiver
     * and unbind, so registration and cleanup go through the same Context.
     */
    private Context context;
    /**
     * Either the view's own handler, if one exists at init time, or a new Handler; it runs both
     * the progress loop and the share-hint timeout.
     */
    private Handler handler;
    private NightHeraldActionListener actionListener;
    /**
     * Holds the most recently opened history dialog, so status broadcasts can refresh it and media
     * completion can dismiss it.
     */
    private NightTalkHistoryDialog historyDialog;
    /**
     * Mirrors the last decision made by updatePlayButton and is handed to the history dialog.
     */
    private boolean isPlaying;
    /**
     * The item's declared length, used as the total time until the player reports one; formatTime
     * reads it as milliseconds.
     */
    private long duration;
    private String dialogBgUrl;
    private RadioItemBean radioItem;
    /**
     * Null until onServiceConnected runs; each use below checks for null first.
     */
    private VideoPlayer player;
    private ServiceConnection serviceConnection;
    /**
     * Whether the current item is liked; it flips only after the server accepts a request.
     */
    private boolean isZanned;
    /**
     * Mode 1 shows the shrink icon and the swipe-up hint; any other value shows the back icon and
     * hides the hint.
     */
    private int mode = 2;
    /**
     * Routes night-talk broadcasts to UI updates; the whole body sits in a try block, so a failure
     * in one handler is only printed.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    // Reads the item from NightModeHelper rather than from the intent, and shows
                    // it with the history button visible.
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI":
                        RadioItemBean item = NightModeHelper.currentItem;
                        showRadioItem(item, true);
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE":
                        resetPlayState();
                        break;
                    // Sent by showRadioItem as well, so this view reacts to its own status
                    // broadcast by refreshing the play icon and any open history dialog.
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS":
                        updatePlayButton();
                        refreshHistoryDialog();
                        break;
                    case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.WIFI.DIALOG":
                        showWifiDialog();
                        break;
                    // Registered in the filter but handled as a no-op here.
                    case "action_unbind_service":
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @BindView(R.id.iv_dicuss_hint)
    CustomCircleView mIvDicussHint;
    @BindView(R.id.tv_up_hint)
    TextView mTvUpHint;
    @BindView(R.id.iv_scale)
    ImageView mIvScale;
    @BindView(R.id.iv_zan)
    ImageView mIvZan;
    @BindView(R.id.tv_night_click)
    TextView mTvNightClick;
    @BindView(R.id.iv_timer)
    ImageView mIvTimer;
    @BindView(R.id.iv_share)
    ETIconButtonTextView mIvShare;
    @BindView(R.id.fl_title)
    FrameLayout mFlTitle;
    @BindView(R.id.view_zan)
    RelativeLayout mViewZan;
    @BindView(R.id.view_discuss)
    RelativeLayout mViewDiscuss;
    @BindView(R.id.tv_night_discuss)
    TextView mTvNightDiscuss;
    @BindView(R.id.tv_play_title)
    TextView mTvPlayTitle;
    @BindView(R.id.layout_1)
    LinearLayout mLayout1;
    @BindView(R.id.tv_play_author)
    TextView mTvPlayAuthor;
    @BindView(R.id.rl_play)
    RelativeLayout mRlPlay;
    @BindView(R.id.ll_progress)
    LinearLayout mLlProgress;
    @BindView(R.id.tv_now_progress)
    TextView mTvNowProgress;
    @BindView(R.id.media_progress)
    SeekBar mMediaProgress;
    @BindView(R.id.tv_total_progress)
    TextView mTvTotalProgress;
    @BindView(R.id.view_history)
    FrameLayout mViewHistory;
    @BindView(R.id.img_history)
    ImagePointView mImgHistory;
    @BindView(R.id.mImg_play)
    ImageView mImgPlay;
    @BindView(R.id.img_loading)
    ImageView mLoading;
    @BindView(R.id.play_title)
    TextView mPlayTitle;

    public NightPlayView(Context context) {
        this(context, null);
    }

    /**
     * The XML-inflation constructor routes through the three-argument constructor, which does not
     * build views, so initViews runs exactly once here.
     */
    public NightPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initViews();
    }

    /**
     * Calls only super; a view created through this constructor alone gets no layout, receiver or
     * service binding.
     */
    public NightPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NightPlayView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The gradient bands are added before the layout is inflated, so the inflated content draws
     * over them; ButterKnife.bind must come after inflate because the bound views live in that
     * layout.
     */
    private void initViews() {
        View topView = new View(getContext());
        topView.setBackgroundResource(R.drawable.shape_night_top);
        topView.setAlpha(0.4f);
        addView(topView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                CommonUtils.dip2px(getContext(), 160f)));
        View bottomView = new View(getContext());
        bottomView.setBackgroundResource(R.drawable.shape_night_bottom);
        bottomView.setAlpha(0.4f);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dip2px(getContext(),
                160f));
        lp.gravity = Gravity.BOTTOM;
        addView(bottomView, lp);
        setBackgroundResource(R.color.black_50);
        inflate(getContext(), R.layout.include_neight_play, this);
        ButterKnife.bind(this);

        context = getContext();
        // Tick marks across the width, alternating short and tall; an odd count keeps both ends short
        int count = (AppConfig.screenWidth - CommonUtils.dip2px(context, 122f)) / CommonUtils.dip2px(context, 10f);
        // An even count is bumped by one, e.g. if 122 dp is 244 px and 10 dp is 20 px on a 740 px
        // screen, (740-244)/20 = 24 becomes 25.
        if (count % 2 == 0) {
            count = count + 1;
        }
        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(context);
            view.setBackgroundColor(context.getResources().getColor(R.color.white_20));
            LinearLayout.LayoutParams params;
            // Even indexes get the 17 dp bar and odd indexes the 35 dp bar, each 2 px wide.
            if (i % 2 == 0) {
                params = new LinearLayout.LayoutParams(2, CommonUtils.dip2px(context, 17f));
            } else {
                params = new LinearLayout.LayoutParams(2, CommonUtils.dip2px(context, 35f));
            }
            // Margins go only between bars, so the first bar sits flush with the strip's start.
            if (i != 0) {
                params.leftMargin = CommonUtils.dip2px(context, 10f);
            }
            mLlProgress.addView(view, params);
        }

        // Seeking is only allowed while the player is playing
        mMediaProgress.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch before the SeekBar sees it, which happens when
                // there is no player or it is not playing.
                return player == null || !player.isPlaying();
            }
        });
        mMediaProgress.setOnSeekBarChangeListener(this);
        // The service is started as well as bound, so it keeps running after this view unbinds.
        startAndBindPlayService(context);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY");
        intentfilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI");
        intentfilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
        intentfilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.WIFI.DIALOG");
        intentfilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS");
        intentfilter.addAction("action_unbind_service");
        context.registerReceiver(playReceiver, intentfilter);
        // getHandler() returns null when the view is not yet attached; the fallback Handler uses
        // the looper of the constructing thread.
        handler = getHandler();
        if (handler == null) {
            handler = new Handler();
        }
        // Applies the default mode's icon and hint visibility now that the views are bound.
        setMode(mode);
        // Publishes this instance through a static field on NightModeHelper.
        NightModeHelper.playView = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and up, the title bar is padded down by the status bar height.
            mFlTitle.setPadding(0, CommonUtils.getStatusBarHeight(getContext()), 0, 0);
        }
    }

    /**
     * Only changes the scale icon and the hint; the click handler reads the stored mode later to
     * choose between shrink and back.
     */
    public void setMode(int mode) {
        this.mode = mode;
        boolean isFull = mode == 1;
        mIvScale.setImageResource(isFull ? R.drawable.icon_night_scale : R.drawable.icon_back);
        mTvUpHint.setVisibility(isFull ? View.VISIBLE : View.GONE);
    }

    public void setOnActionListener(NightHeraldActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Starts the service, then binds with BIND_AUTO_CREATE. onServiceDisconnected does nothing, so
     * the player reference is kept after a disconnect.
     */
    private void startAndBindPlayService(Context context) {
        try {
            Intent service = new Intent(context, NightPlayService.class);
            context.startService(service);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // Assumes the binder is NightPlayService.LocalBinder; any other binder type
                    // throws ClassCastException here.
                    player = ((NightPlayService.LocalBinder) iBinder).getService().getPlayer();
                    onPlayerConnected();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                }
            };
            context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the player's state on EventBus as a PositionHolder for other subscribers, then shows
     * the current helper item with the history button visible.
     */
    private void onPlayerConnected() {
        if (player != null) {
            player.addListener(this);
            EventBus.getDefault().post(new PositionHolder(player.getState()));
        }
        showRadioItem(NightModeHelper.currentItem, true);
    }

    @OnClick({R.id.iv_scale, R.id.img_history, R.id.iv_discuss,
            R.id.tv_night_discuss, R.id.iv_share, R.id.iv_zan, R.id.tv_night_click, R.id.iv_timer})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_share:
                // Sharing needs both a loaded item and a FragmentActivity context. The return
                // skips the break; the local names hold the title, author, cover URL and share
                // link, and the dialog title joins them as "title—author".
                if (radioItem != null) {
                    if (context instanceof FragmentActivity) {
                        if (actionListener != null) {
                            actionListener.onShareClicked();
                        }
                        StatisticsUtils.logEvent("click", -4021, 10, 0, "", "");
                        try {
                            ShareDialog shareDialog = new ShareDialog((FragmentActivity) context);
                            String backupFileUri = radioItem.title;
                            String logoFileUri = radioItem.author;
                            String titlePic = radioItem.coverUrl;
                            String app_url = radioItem.shareLink;
                            String title = backupFileUri + "\u2014" + logoFileUri;
                            shareDialog.setShareContent(backupFileUri, logoFileUri, titlePic, app_url);
                            shareDialog.setShareTitle(title);
                            shareDialog.show();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
                break;
            // Opens the timer dialog through the activity's support fragment manager, passing the
            // same background URL the history dialog uses.
            case R.id.iv_timer:
                StatisticsUtils.logEvent("click", -4028, 10, 0, "", "");
                if (context instanceof FragmentActivity) {
                    TimerDialog.showTimerDialog(((FragmentActivity) context).getSupportFragmentManager(),
                            dialogBgUrl);
                }
                break;
            // The like icon and the count text share one handler that toggles the like on the
            // server.
            case R.id.iv_zan:
            case R.id.tv_night_click:
                if (radioItem != null) {
                    requestZan(radioItem.postId);
                }
                break;
            // Opening the discussion clears the red-dot hint even when there is no item to open.
            case R.id.iv_discuss:
            case R.id.tv_night_discuss:
                mIvDicussHint.setVisibility(View.GONE);
                if (radioItem != null) {
                    NightDiscussActivity.start(getContext(), radioItem);
                }
                break;
            // Builds a fresh dialog on each click and replaces the field, then hides the history
            // dot.
            case R.id.img_history:
                StatisticsUtils.logEvent("click", -4022, 10, 0, "", "");
                StatisticsUtils.logEvent("page_view", -404, 10, 0, "", "");
                historyDialog = new NightTalkHistoryDialog(getContext());
                historyDialog.setPlaying(isPlaying);
                historyDialog.loadBackground(dialogBgUrl);
                historyDialog.show();
                mImgHistory.setPointVisible(false);
                break;
            // In mode 1 the listener is told to shrink and the click is logged; in mode 2 it is
            // told to go back; with no listener nothing happens except hiding the hint.
            case R.id.iv_scale:
                if (actionListener != null) {
                    if (mode == 1) {
                        actionListener.onShrinkClicked();
                        StatisticsUtils.logEvent("click", -4027, 10, 0, "", "");
                    } else if (mode == 2) {
                        actionListener.onBackClicked();
                    }
                }
                if (mIvDicussHint != null) {
                    mIvDicussHint.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Resets the time labels, spinner and seek bar to the item's defaults before updateProgress
     * overwrites them from the player. A null bean clears radioItem and returns, leaving the old
     * views on screen.
     */
    public void showRadioItem(RadioItemBean bean, boolean isFromSpecial) {
        try {
            radioItem = bean;
            if (radioItem == null) {
                return;
            }
            duration = radioItem.duration;
            mTvNowProgress.setText(formatTime(0));
            mTvTotalProgress.setText(formatTime(duration));
            mLoading.clearAnimation();
            mLoading.setVisibility(View.GONE);
            mMediaProgress.setProgress(0);
            updatePlayButton();
            // A blank issue leaves the previous header text in place.
            if (!TextUtils.isEmpty(radioItem.issue)) {
                mPlayTitle.setText(radioItem.issue);
            }
            mPlayTitle.setSelected(true);
            mTvPlayAuthor.setText(radioItem.author);
            mTvPlayTitle.setText(radioItem.title);
            mImgHistory.setVisibility(isFromSpecial ? View.VISIBLE : View.GONE);
            setPlayExtend(radioItem);
            updateDiscussHint();
            // Starts the progress loop, which then reschedules itself, and fills in live values
            // when the player is ready.
            updateProgress();
            // The status broadcast carries the player state under a key equal to its action name.
            if (player != null) {
                Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS");
                intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS", player.getState());
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the discussion dot at most once per item id, and only while the current time lies
     * within the item's start and end times. For example, with id 42 inside the window and nothing
     * stored, the dot shows and "42" is saved, so the next call hides it.
     */
    private void updateDiscussHint() {
        if (radioItem != null) {
            long currentTimeMillis = System.currentTimeMillis();
            boolean isHint = currentTimeMillis >= radioItem.startTime && currentTimeMillis <= radioItem
                    .endTime;
            AppPreferences2 preferences = AppPreferences2.getInstance(context);
            String discussId = preferences.getString("night_discuss_hint", "");
            if (isHint && !TextUtils.equals(discussId, String.valueOf(radioItem.id))) {
                mIvDicussHint.setVisibility(View.VISIBLE);
                preferences.putString("night_discuss_hint", String.valueOf(radioItem.id));
            } else {
                mIvDicussHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the like flag from the bean into isZanned, so later toggles start from the server's
     * view of the item.
     */
    private void setPlayExtend(RadioItemBean bean) {
        if (bean != null) {
            isZanned = bean.havePrise;
            mIvZan.setImageResource(isZanned ? R.drawable.icon_night_zaned_big :
                    R.drawable.icon_night_zan_big);
            mTvNightClick.setText(CommonUtils.formatCount(bean.prises));
            // Zero or negative counts show the empty discuss icon with a single space as the
            // count.
            if (bean.commentCount <= 0) {
                mIvDiscuss.setImageResource(R.drawable.icon_night_discuss_zero);
                mTvNightDiscuss.setText(" ");
            } else {
                mIvDiscuss.setImageResource(R.drawable.icon_night_discuss_big);
                mTvNightDiscuss.setText(CommonUtils.formatCount(bean.commentCount));
            }
        }
    }

    public void setDialogBgUrl(String dialogBgUrl) {
        this.dialogBgUrl = dialogBgUrl;
    }

    /**
     * Tapping the spinner sends a PAUSE broadcast with no extra, then keeps the spinner rotating
     * if the player state is 2 or 5.
     */
    @OnClick(R.id.img_loading)
    public void onViewClicked() {
        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE");
        context.sendBroadcast(intent);
        if (player != null) {
            int state = player.getState();
            if (state == 2 || state == 5) {
                mLoading.setVisibility(View.VISIBLE);
                Animation mRotateA = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                mLoading.setAnimation(mRotateA);
            }
        }
    }

    /**
     * Continue sends the no-wifi play broadcast; Stop only dismisses the dialog.
     */
    private void showWifiDialog() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(getContext());
        dialog.setTitle(R.string.notice2);
        dialog.setMessage(R.string.str_play_dialog_msg);
        dialog.setPositiveButton(getResources().getString(R.string
                        .manager_continue),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.NOWIFI"));
                    }

                });
        dialog.setNegativeButton(getResources().getString(R.string.stop),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Requests the opposite of the current like state and changes the UI only on success. If
     * isZanned already equals the target when the response arrives, it returns so the count is not
     * changed twice. For example, 10 likes while unliked becomes 11 with the filled icon and the
     * animation; on error a toast is shown and nothing changes.
     */
    private void requestZan(long id) {
        final boolean zan = !isZanned;
        NightModeHelper.requestZan("NightTalkMainActivity", id, zan,
                new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        super.onSuccess(result);
                        if (isZanned == zan) {
                            return;
                        }
                        if (!isZanned) {
                            playZanAnimation();
                            mTvNightClick.setText(String.valueOf(++radioItem.prises));
                        } else {
                            mTvNightClick.setText(String.valueOf(--radioItem.prises));
                        }
                        isZanned = !isZanned;
                        radioItem.havePrise = isZanned;
                        mIvZan.setImageResource(isZanned ?
                                R.drawable.icon_night_zaned_big : R.drawable.icon_night_zan_big);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        super.onError(error);
                        CommonUtils.showToast(getContext(), "稍后再试");
                    }
                });
    }

    /**
     * Shows the floating tv_anim view for one run of zan_anim, hides it when the run ends, and
     * then may show the share hint.
     */
    private void playZanAnimation() {
        final View tvAnim = findViewById(R.id.tv_anim);
        tvAnim.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.zan_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                tvAnim.setVisibility(View.GONE);
                showShareHint();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tvAnim.startAnimation(animation);

    }

    /**
     * Shows one of three hint images, chosen at random, at most once per day, tracked by
     * saveToday. It hides again after 5 seconds unless a touch clears it sooner. Pending hide
     * callbacks are removed before the new one is posted.
     */
    private void showShareHint() {
        AppPreferences2 preferences = AppPreferences2.getInstance(getContext());
        if (!preferences.isSavedToday("night_share_hint")) {
            final int[] images = {R.drawable.night_share_hint1, R.drawable.night_share_hint2,
                    R.drawable.night_share_hint3};
            int i = new Random().nextInt(images.length);
            ImageView hintView = (ImageView) findViewById(R.id.iv_share_hint);
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setImageResource(images[i]);
                handler.removeCallbacks(hideShareHintRunnable);
            }
            preferences.saveToday("night_share_hint");
            handler.postDelayed(hideShareHintRunnable, 5000);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ImageView hint = (ImageView) findViewById(R.id.iv_share_hint);
        if (hint != null && hint.getVisibility() == View.VISIBLE) {
            hint.setImageResource(0);
            hint.setVisibility(View.GONE);
            if (handler != null) {
                handler.removeCallbacks(hideShareHintRunnable);
            }
        }
        return super.onTouchEvent(event);
    }

    Runnable hideShareHintRunnable = new Runnable() {
        @Override
        public void run() {
            ImageView hint = (ImageView) findViewById(R.id.iv_share_hint);
            if (hint != null && hint.getVisibility() == View.VISIBLE) {
                hint.setImageResource(0);
                hint.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * EventBus delivers this on the main thread by the method-name convention. It moves the cached
     * comment count by one; the discuss views show the new count the next time setPlayExtend runs.
     */
    public void onEventMainThread(DiscussChangedEvent event) {
        if (radioItem != null) {
            if (event.added) {
                radioItem.commentCount = ++radioItem.commentCount;
            } else {
                radioItem.commentCount = --radioItem.commentCount;
            }
        }
    }

    Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // Refreshes the progress views and reschedules itself every 500 ms
    private void updateProgress() {
        // The next tick is posted before the null and state checks, so the loop keeps running
        // while there is no player or the state is 1.
        try {
            if (handler != null) {
                handler.postDelayed(updateProgressRunnable, 500);
            }
            if (player == null) {
                return;
            }
            if (player.getState() == 1) {
                return;
            }
            int proTime = player.getDuration();
            // A duration of -1 from the player falls back to the item's declared duration.
            if (proTime == -1) {
                proTime = (int) duration;
            }
            int current = player.getCurrentPosition();
            mTvNowProgress.setText(formatTime(current));
            mTvTotalProgress.setText(formatTime(proTime));
            mMediaProgress.setMax(proTime);
            // The seek bar works in milliseconds, e.g. a position of 65000 reads "01:05" and sets
            // progress 65000.
            mMediaProgress.setProgress(current);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as minutes and seconds in GMT, so the hour wraps away: 3,725,000 ms,
     * which is 1 h 2 min 5 s, shows "02:05".
     */
    private String formatTime(long time) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("mm:ss", java.util
                .Locale.getDefault());
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    @Override
    public void onMediaPrepared() {
        // Preparation ends any loading spinner and refreshes progress and the play icon
        // immediately, rather than waiting for the next tick.
        mLoading.clearAnimation();
        mLoading.setVisibility(View.GONE);
        updateProgress();
        updatePlayButton();
    }

    @Override
    public void onMediaCompletion() {
        // A completed track closes an open history dialog.
        if (historyDialog != null && historyDialog.isShowing()) {
            historyDialog.dismiss();
        }
    }

    @Override
    public void onMediaBuffering() {
        // The spinner turns on during buffering and turns off again in onMediaBufferingEnd.
        mLoading.setVisibility(View.VISIBLE);
        mLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_anim));
    }

    @Override
    public void onMediaBufferingEnd() {
        mLoading.setVisibility(View.GONE);
        mLoading.clearAnimation();
    }

    @Override
    public void onMediaError() {
        updatePlayButton();
    }

    @Override
    public void onSeekComplete() {
        updatePlayButton();
    }

    /**
     * If KnowMediaService is running, it pauses the shared player and broadcasts that service's
     * cancel action. Then, if the player state is 1, it sends PAUSE with a false extra. Nothing
     * happens before the service connects.
     */
    public void checkAndPlay() {
        if (player != null) {
            if (CommonUtils.isServiceRunning(context,
                    KnowMediaService.class.getName())) {
                if (player.isPlaying()) {
                    player.pause();
                }
                Intent maxintent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE");
                context.sendBroadcast(maxintent);
            }
            if (player.getState() == 1) {
                Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE");
                intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE", false);
                context.sendBroadcast(intent);
            }
            updatePlayButton();
        }
    }

    /**
     * Shows the item with the history button hidden, then broadcasts it as a serializable extra
     * under a key equal to the action name.
     */
    public void playSpecialItem(RadioItemBean data) {
        if (data != null) {
            showRadioItem(data, false);
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.SPECIAL");
            intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PLAY.SPECIAL", data);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Any state other than 1 or 4 shows icon_zanting and sets isPlaying true; states 1 and 4 show
     * icon_bofang. With no player, the icon and flag are left as they are.
     */
    private void updatePlayButton() {
        if (player != null) {
            int state = player.getState();
            if (state != 1 && state != 4) {
                mImgPlay.setImageResource(R.drawable.icon_zanting);
                isPlaying = true;
            } else {
                mImgPlay.setImageResource(R.drawable.icon_bofang);
                isPlaying = false;
            }
        }
    }

    /**
     * Only touches a dialog that is currently showing, pushing the latest play flag before
     * reloading its list.
     */
    private void refreshHistoryDialog() {
        if (player != null && historyDialog != null && historyDialog.isShowing()) {
            historyDialog.setPlaying(isPlaying);
            historyDialog.refreshList();
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

    }

    /**
     * Resets only the view: progress, spinner visibility, play icon and elapsed time. The player
     * and the total-time label are left unchanged.
     */
    public void resetPlayState() {
        mMediaProgress.setProgress(0);
        mLoading.setVisibility(View.GONE);
        mImgPlay.setImageResource(R.drawable.icon_bofang);
        isPlaying = false;
        mTvNowProgress.setText(formatTime(0));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player != null) {
            int pos = seekBar.getProgress();
            // Seeks only to a position within 0 through the bar's max, which updateProgress keeps
            // equal to the track length.
            if (pos < 0 || pos > seekBar.getMax()) {
                return;
            }
            player.seekTo(pos);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleanup runs in an order that undoes init: detach from the player, unbind the service,
        // unregister the receiver, then drop every queued handler callback, which stops both the
        // progress loop and the hint timer.
        if (player != null) {
            player.removeListener(this);
        }
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        context.unregisterReceiver(playReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Toggles the history icon's dot, which the history click also turns off.
     */
    public void setHistoryChecked(boolean checked) {
        mImgHistory.setPointVisible(checked);
    }

    public void setHistoryVisible(boolean visible) {
        mImgHistory.setVisibility(visible ? VISIBLE : GONE);
    }
}
