/*
 * Drives a screen for viewing and editing the user's profile in one of two modes chosen by the
 * fromType extra. Mode 0 is an account center showing login type, phone and Weixin binding, and a
 * sync button plus pull-to-refresh that talk to SynService through a pair of Messengers; any other
 * value shows a reduced profile form with a save button. Edits go to userInfo when logged in, are
 * sent to the server by uploadPhotoAndSave and are mirrored into AccountManager preferences; when
 * logged out they go to localUserInfo and are stored as JSON by saveLocalUserInfo. Worker threads
 * post codes to the SafeHandler instead of touching views, and handlerMessage does the UI updates
 * on the main thread. EventBus is registered in onCreate and released in onDestroy, and the
 * service is bound in onStart and released in onStop.
 */
package cn.ralvitor.ecalendar.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.life.wxapi.WXEntryActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.ShowNotSyncDataActivity;
import cn.ralvitor.ecalendar.event.busEvent.AccountChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.event.busEvent.LogoutEvent2;
import cn.ralvitor.ecalendar.event.busEvent.ProfileUpdatedEvent;
import cn.ralvitor.ecalendar.bean.SyncResult;
import cn.ralvitor.ecalendar.bean.AccountInfo;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EditFlags;
import cn.ralvitor.ecalendar.common.libs.LoadingProgressDialog;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.push.PushNotifier;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.BindPhoneActivity;
import cn.ralvitor.ecalendar.sync.ChangePwdActivity;
import cn.ralvitor.ecalendar.sync.MyBindingWXActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SetPwdActivity;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.event.AccountStateEvent;
import cn.ralvitor.ecalendar.sync.event.AccountUpdateEvent;
import cn.ralvitor.ecalendar.sync.event.BindPhoneEvent;
import cn.ralvitor.ecalendar.sync.event.LoginEvent;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.BaiduAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.CacheSyncer;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RenrenAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.RingSyncer;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.weather.ChooseCityActivity;
import cn.ralvitor.ecalendar.tools.wheel.DateWheelDialog;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.eloader.image.ETImageView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable row and as the MessageCallback for handler, so
 * onClick and handlerMessage are the two dispatch points: onClick for user taps, handlerMessage
 * for background results.
 */
public class UserInfoSettingsActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {

    /**
     * Message codes for handler, read back by the switch in handlerMessage. The values must stay
     * distinct, because msg.what is the only thing that tells them apart.
     */
    private static final int HANDLER_ACTION_DEFAULT = 0;
    private static final int HANDLER_ACTION_LOADING = 1;
    private static final int HANDLER_ACTION_DISMISS_UI = 2;
    private static final int HANDLER_ACTION_UPLOAD_SUCCESS = 4;
    private static final int HANDLER_ACTION_UPLOAD_FAILED = 6;
    private static final int HANDLER_ACTION_REFRESH_ACCOUNT = 7;
    private static final int HANDLER_ACTION_UPDATE_BIRTHDAY = 100;
    private static final int HANDLER_ACTION_DELAY_SHOW_LOGIN_BTN = 101;
    private static final int HANDLER_ACTION_ASSERT_SYNC_FAILED_DIALOG = 12;
    private static final int HANDLER_ACTION_AUTO_LOGIN_FAILED = 8;//第一次登陆失败，重试注册登陆
    private static final int HANDLER_ACTION_CLEAR_LOG = 16;
    private static final int HANDLER_ACTION_ACCOUNT_CHANGED_FAILED = 17;
    private static final int HANDLER_ACTION_ACCOUNT_CHANGED_DONE = 18;
    private static final int HANDLER_ACTION_UPDATE_SYNC_RATE = 1001; //更新同步进度
    private static final int HANDLER_ACTION_SYNC_DONE = 1002; //同步结束
    private static final int HANDLER_ACTION_WEIXIN_BIND_SUCCESS = 4001;
    private static final int HANDLER_ACTION_WEIXIN_BIND_FAILED = 4002;
    private static final int HANDLER_ACTION_UPDATE_SYNC_INFO = 4005;
    private static final int HANDLER_ACTION_UPDATE_SYNC_INFO_ERROR = 4006;

    /**
     * Target file for the cropped avatar: the crop intent writes its output here and
     * uploadPhotoAndSave uploads from here. It is a timestamped name under AppConfig.photoDir and
     * is renewed after each successful upload.
     */
    private String photoPath = "";
    private LoadingProgressDialog progressDialog = null;
    /**
     * Holds the return value of bindService. onStart skips rebinding while it is set, and onStop
     * uses it to choose between unbindService and stopService.
     */
    private boolean isServiceBound;
    //第一次取数据失败，则重新注册登录，再去取数据
    private boolean isRetryFirstlyFailed = false;
    //账户信息是否修改过了
    private boolean isAccountChanged = false;
    /**
     * Routes every message back to handlerMessage on this activity. Worker threads and the bound
     * service reach the UI only through it.
     */
    private HandlerHelper.SafeHandler handler = new HandlerHelper.SafeHandler(this);
    private AccountManager2 syncPrefs;
    private AccountManager accountHelper;
    /**
     * Working copy of the logged-in account. loadAccountToUserInfo fills it from AccountManager,
     * and the pickers and dialogs edit it in place. Its *Changed flags mark what
     * uploadPhotoAndSave has to push, and resetChangeFlags clears them after a successful save.
     */
    private AccountInfo userInfo;
    private Activity activity = null;
    private EditFlags editDialog;
    private ChoiceDialog sexDialog;
    private ETIconButtonTextView backButton;
    private ImageView loginTypeImage;
    private TextView loginTypeText, emailText, changePwdText, birthdayText, sexText, calendarTypeText, realNameText;
    private TextView nickNameText, addressText, signatureText, birthAddressText;
    private ETNetworkImageView avatarImage;
    private LinearLayout nickNameLayout, addressLayout, sexLayout, changePwdLayout, birthdayLayout,
            touxiangLayout, realNameLayout, signatureLayout, birthAddressLayout, bindInfoLayout;
    private RelativeLayout emailLayout;
    private TextView bindPhoneStateText;
    private RelativeLayout bindPhoneLayout, bindWeixinLayout;
    private TextView bindWeixinStateText;
    private ImageView bindWeixinImage;
    //未登录时使用的本地资料
    private AlmanacData localUserInfo = new AlmanacData();


    private DateWheelDialog dateDialog;
    /**
     * Birth date being shown and edited: year, month 1 to 12, day, and hour, where -1 means
     * unknown. Whether the date is lunar or solar comes from the calendarType of userInfo or
     * localUserInfo, not from these fields.
     */
    private int birthYear, birthMonth, birthDay, birthHour;
    private TextView withoutSynCountText;
    private TextView synRateText, ugcNumTimeText;
    /**
     * Screen mode taken from the launching intent. 0 is the account center with sync; any other
     * value is the reduced form. Only 1 triggers the server profile sync in loadAccountToUserInfo,
     * and only 1 is treated as profile mode by handleBackPressed.
     */
    private int fromType;
    /**
     * Raised when saveLocalUserInfo runs with onlySave false, which happens after a name, sex or
     * birthday change. It makes handleBackPressed and onActivityClose check isUserInfoComplete
     * before reporting the profile as done.
     */
    private boolean hasPendingClose = false;
    /**
     * One-shot flag. Result 1001 sets it so that the next loadAccountToUserInfo skips its server
     * profile sync, and that method clears it again.
     */
    private boolean isSkipCheck = false;


    private int totalMessageCount = 0;// 内容总数

    private ImageView lineAboveSaveImage;
    private TextView saveInfoText;
    private SyncResult syncResult;

    private final static int STATE_IDLE = 0;
    private final static int STATE_SYNCING = 1;
    private final static int STATE_SYNC_DONE = 2;
    private final static int STATE_SYNC_FAILED = 3;

    /**
     * serviceMessenger sends commands to SynService. clientMessenger wraps handler and travels as
     * replyTo, so replies arriving through it reach handlerMessage. Both are null while the
     * service is disconnected, which startSync and onStop check.
     */
    private Messenger serviceMessenger = null;
    private Messenger clientMessenger = null;
    private ETADLayout loginLayout;
    private TextView loginText;
    private ImageView refreshImage;
    /**
     * Set just before close() in the profile-mode paths of handleBackPressed. While it is set,
     * onActivityClose skips its own notify-or-result step.
     */
    private boolean isClosing = false;
    /**
     * Percentage at which animateProgress treats the sync as finished and calls
     * finishProgress(true).
     */
    private final int MAX_PROGRESS = 100;
    private final int PROGRESS_END = 101;
    /**
     * syncPercentage is the value the progress text last finished animating to, and nextPercentage
     * is the newest reported value. isAnimatingProgress stops a new report from starting a second
     * animator; the running one chases nextPercentage when it ends.
     */
    private int syncPercentage = 0;
    private int nextPercentage = 0;
    private boolean isAnimatingProgress = false;
    private ValueAnimator progressAnimator;

    private ObservableScrollView scrollView;
    /**
     * Mirrors the last value given to setIsCanPullToRefresh, so the scroll listener calls it only
     * when the scroll position crosses the top.
     */
    private boolean canPullToRefresh = true;
    private PullToRefreshRelativeLayout pullToRefreshLayout;
    private RotateAnimation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_setting_activity);
        activity = this;
        // A missing extra gives 0, the account center.
        fromType = getIntent().getIntExtra("fromType", 0);
        syncPrefs = AccountManager2.getInstance(activity);
        accountHelper = AccountManager.getInstance(activity);
        userInfo = new AccountInfo();
        // Each activity instance starts with its own timestamped crop file under the photo
        // directory.
        photoPath = AppConfig.photoDir + System.currentTimeMillis() + ".jpg";
        // Birth fields start at today's date with an unknown hour. Calendar.MONTH is 0-based,
        // hence the + 1, so March becomes 3.
        final Calendar c = Calendar.getInstance();
        birthYear = c.get(Calendar.YEAR);
        birthMonth = c.get(Calendar.MONTH) + 1;
        birthDay = c.get(Calendar.DATE);
        birthHour = -1;
        initViews();
        // Pairs with unregister in onDestroy. The onEvent and onEventMainThread methods below
        // receive profile, account, login and phone-binding events while the activity lives.
        EventBus.getDefault().register(this);
    }

    /**
     * Looks up every view, wires the click listeners and sets up pull-to-refresh for syncing, then
     * starts the mode-specific loading through fetchSyncCounts and updateViewVisibility. The
     * loading comes last because it writes into the views bound above.
     */
    private void initViews() {
        setTheme((LinearLayout) findViewById(R.id.ll_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        touxiangLayout = (LinearLayout) findViewById(R.id.ll_touxiang);
        nickNameLayout = (LinearLayout) findViewById(R.id.ll_nickName);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address);
        nickNameText = (TextView) findViewById(R.id.tv_nickName);
        avatarImage = (ETNetworkImageView) findViewById(R.id.img_touxiang);
        avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        addressText = (TextView) findViewById(R.id.tv_address);
        sexLayout = (LinearLayout) findViewById(R.id.ll_sex);
        sexLayout.setOnClickListener(this);
        sexText = (TextView) findViewById(R.id.text_sex);
        backButton.setOnClickListener(this);
        touxiangLayout.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        emailLayout = (RelativeLayout) findViewById(R.id.ll_email);
        emailText = (TextView) findViewById(R.id.text_email);
        changePwdLayout = (LinearLayout) findViewById(R.id.ll_change_pwd);
        changePwdLayout.setOnClickListener(this);
        changePwdText = (TextView) findViewById(R.id.text_set_change_pwd);
        birthdayLayout = (LinearLayout) findViewById(R.id.ll_birthday);
        birthdayLayout.setOnClickListener(this);
        birthdayText = (TextView) findViewById(R.id.text_birthday);
        calendarTypeText = (TextView) findViewById(R.id.text_normal);
        loginTypeText = (TextView) findViewById(R.id.text_now_login);
        loginTypeImage = (ImageView) findViewById(R.id.image_now_login);
        realNameLayout = (LinearLayout) findViewById(R.id.ll_real_name);
        realNameLayout.setOnClickListener(this);
        realNameText = (TextView) findViewById(R.id.tv_real_name);
        lineAboveSaveImage = (ImageView) findViewById(R.id.iv_line_above_save);
        saveInfoText = (TextView) findViewById(R.id.tv_save_info);
        saveInfoText.setOnClickListener(this);
        signatureLayout = (LinearLayout) findViewById(R.id.ll_signature);
        signatureLayout.setOnClickListener(this);
        signatureText = (TextView) findViewById(R.id.tv_signature);
        birthAddressLayout = (LinearLayout) findViewById(R.id.ll_birth_address);
        birthAddressText = (TextView) findViewById(R.id.tv_birth_address);
        birthAddressLayout.setOnClickListener(this);
        CommonUtils.applyTitleStyle(backButton, this);
        CommonUtils.applyTitleStyle((TextView) findViewById(R.id.tv_title), this);
        bindPhoneLayout = (RelativeLayout) findViewById(R.id.layout_bind_phone);
        bindPhoneLayout.setOnClickListener(this);
        bindPhoneStateText = (TextView) findViewById(R.id.tv_bind_phone_state);
        bindWeixinLayout = (RelativeLayout) findViewById(R.id.layout_bind_weixin);
        bindWeixinLayout.setOnClickListener(this);
        bindWeixinStateText = (TextView) findViewById(R.id.tv_bind_weixin_state);
        bindInfoLayout = (LinearLayout) findViewById(R.id.ll_bind_info);
        bindWeixinImage = (ImageView) findViewById(R.id.img_bind_weixin);

        loginLayout = (ETADLayout) findViewById(R.id.rl_login);
        CommonUtils.setCornerRadius(loginLayout, CommonUtils.dip2px(activity, 1.0F));
        loginLayout.setOnClickListener(this);
        refreshImage = (ImageView) findViewById(R.id.iv_refresh);
        loginText = (TextView) findViewById(R.id.tv_login);
        withoutSynCountText = (TextView) findViewById(R.id.tv_without_syn_count);
        // Draws the unsynced-count badge as a white rounded background with text in the theme
        // color.
        CommonUtils.setRoundBackground(withoutSynCountText, CommonUtils.dip2px(activity, 8.0F), activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.white));
        withoutSynCountText.setTextColor(AppConfig.themeColor);
        synRateText = (TextView) findViewById(R.id.tv_syn_rate);
        ugcNumTimeText = (TextView) findViewById(R.id.tv_ugc_num_time);

        pullToRefreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollview);
        // The pull layout needs the scroll view to know whether its content is scrolled to the
        // top.
        pullToRefreshLayout.setScrollView(scrollView);
        pullToRefreshLayout.setLabels(getResources().getString(R.string.refresh_release_syn),
                getResources().getString(R.string.refresh_pull_syn),
                getResources().getString(R.string.refresh_syning));
        pullToRefreshLayout.setTextColorType(0);
        // A pull gesture starts a sync just like the sync button, but without startSyncAnimation.
        // The header is reset when the sync-done message arrives or when stopSyncAnimation runs.
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                startSync();
            }

            @Override
            public void onPullReset() {
            }
        });

        if (fromType == 0) {
            scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
                @Override
                public void onScrollEdge(boolean reachTop, int scrollY) {

                }

                @Override
                public void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop) {
                    // Pull-to-refresh is allowed only while the scroll view sits at top 0. Any
                    // scroll away from the top turns it off, so the drag scrolls content instead.
                    if (top > 0) {
                        if (canPullToRefresh) {
                            canPullToRefresh = false;
                            pullToRefreshLayout.setIsCanPullToRefresh(canPullToRefresh);
                        }
                    } else {
                        if (!canPullToRefresh) {
                            canPullToRefresh = true;
                            pullToRefreshLayout.setIsCanPullToRefresh(canPullToRefresh);
                        }
                    }

                }
            });
        } else {
            // Outside the account center the pull gesture is switched off for good.
            pullToRefreshLayout.setIsCanPullToRefresh(false);
        }


        // Sync counts are fetched only in the account center, the only mode that shows
        // ugcNumTimeText.
        if (fromType == 0) {
            fetchSyncCounts();
        }
        updateViewVisibility();
    }

    /**
     * Shows or hides rows for the current mode and login state, then loads data. The account
     * center always reloads from preferences and verifies with the server. The reduced form does
     * so only when logged in; otherwise it shows the login button and the local profile. Result
     * 1001 reruns this method.
     */
    private void updateViewVisibility() {
        if (fromType == 0) {
            touxiangLayout.setVisibility(View.VISIBLE);
            lineAboveSaveImage.setVisibility(View.GONE);
            saveInfoText.setVisibility(View.GONE);
            bindInfoLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
            refreshImage.setVisibility(View.GONE);
            ugcNumTimeText.setVisibility(View.VISIBLE);
            refreshIfLoggedIn();
            verifyAccount();
        } else {
            touxiangLayout.setVisibility(View.GONE);
            nickNameLayout.setVisibility(View.GONE);
            findViewById(R.id.rl_now_login).setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            changePwdLayout.setVisibility(View.GONE);
            lineAboveSaveImage.setVisibility(View.VISIBLE);
            saveInfoText.setVisibility(View.VISIBLE);
            bindInfoLayout.setVisibility(View.GONE);
            ugcNumTimeText.setVisibility(View.GONE);
            signatureLayout.setVisibility(View.GONE);
            if (!AccountUtils.isLoggedIn(activity)) {
                // The login button is positioned by HANDLER_ACTION_DELAY_SHOW_LOGIN_BTN, which
                // needs rl_content to be measured. The 200 ms delay allows a layout pass, and the
                // handler keeps retrying until a height is known.
                handler.sendEmptyMessageDelayed(HANDLER_ACTION_DELAY_SHOW_LOGIN_BTN, 200);
                loginLayout.setVisibility(View.VISIBLE);
                refreshImage.setVisibility(View.GONE);
                loginText.setText(R.string.login_account);
                loadLocalUserInfo();
            } else {
                loginLayout.setVisibility(View.GONE);
                refreshIfLoggedIn();
                verifyAccount();
            }
        }
    }

    /**
     * Copies the cached account into userInfo and redraws it without contacting the server. When
     * logged out it does nothing, which keeps localUserInfo's values on screen.
     */
    private void refreshIfLoggedIn() {
        if (AccountUtils.isLoggedIn(activity)) {
            loadAccountToUserInfo(false);
            updateUserInfoViews();
        }
    }

    /**
     * 从服务器拉取用户信息并校准
     */
    private void verifyAccount() {
        // Logs in again with the stored user name and password. Success goes to
        // HANDLER_ACTION_REFRESH_ACCOUNT, which reloads the account and, in mode 1, also requests
        // a server profile sync. Failure hands the status string to
        // HANDLER_ACTION_AUTO_LOGIN_FAILED, which owns the register-and-retry path.
        AccountHelper.login(accountHelper.getUserName(), accountHelper.getPassword(), new AccountHelper.LoginCallback() {
            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(HANDLER_ACTION_REFRESH_ACCOUNT);
            }

            @Override
            public void onFail(String status) {
                handler.obtainMessage(HANDLER_ACTION_AUTO_LOGIN_FAILED, status).sendToTarget();
            }
        }, activity);
    }

    /**
     * Asks SynService to sync by sending what -1 with replyTo set to clientMessenger. If the
     * service is not connected, or the send throws, the spinner is stopped as a failure at once,
     * so the button and the pull header are released.
     */
    public void startSync() {
        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, -1, 0, 0);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                // ValueAnimator exists from API 11. Newer devices reset the animated progress
                // through finishProgress, while older ones only have the plain spinner to stop.
                if (AppConfig.sdkVersion >= 11) {
                    finishProgress(false);
                } else {
                    stopSyncAnimation(false);
                }
                e.printStackTrace();
            }
        } else {
            if (AppConfig.sdkVersion >= 11)
                finishProgress(false);
            else
                stopSyncAnimation(false);
        }
    }

    /**
     * Tracks the SynService binder. The messengers exist only between connect and disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that startSync and onStop see the service as gone and do not send to a
            // dead binder.
            serviceMessenger = null;
            clientMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // isServiceBound is already true once bindService has accepted the binding, so onStop
            // unbinds even before the connection arrives.
            serviceMessenger = new Messenger(service);
            clientMessenger = new Messenger(handler);
            isServiceBound = true;
        }
    };

    /**
     * Binds SynService with BIND_AUTO_CREATE each time the activity becomes visible, unless a
     * binding from an earlier onStart is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isServiceBound) {
            isServiceBound = bindService(new Intent(getApplicationContext(), SynService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        // Tells the service with what -2 that this client is leaving, before the binding is
        // dropped. A failed send is only logged.
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, -2, 0, 0);
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If the bind was never accepted there is nothing to unbind, so the service is stopped by
        // intent instead.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        } else {
            stopService(new Intent(getApplicationContext(), SynService.class));
        }
        super.onStop();
    }

    /**
     * Runs on a new thread. With a network, it posts the account uid, token and device to the UGC
     * stats endpoint, parses the reply into the syncResult field and reports back through handler.
     * Status 1000 leads to HANDLER_ACTION_UPDATE_SYNC_INFO, which stores the counts. No network,
     * an empty reply or any other status leads to the error code, which handlerMessage ignores, so
     * the old counts stay on screen.
     */
    private void fetchSyncCounts() {
        new Thread() {
            public void run() {
                if (!CommonParams.isNetworkAvailable(getApplicationContext())) {
                    handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_SYNC_INFO_ERROR);
                } else {
                    Hashtable<String, String> hash = new Hashtable<String, String>();
                    // The field is replaced before the request and read later on the main thread.
                    // The message that triggers that read is sent only after parse returns.
                    syncResult = new SyncResult();
                    hash.put("app_key", "YOUR_APP_KEY");
                    hash.put("uid", syncPrefs.getUid());
                    hash.put("acctk", syncPrefs.getAccessToken());
                    hash.put("up", "ANDROID");
                    hash.put("device", syncPrefs.getDevice());
                    // Adds the shared request parameters after the call-specific ones.
                    CommonParams.addCommonParams(ApplicationManager.sContext, hash);
                    String result = CommonParams.getInstance().doPost(ApiUrls.authUgcStatsUrl, hash);
                    if (!TextUtils.isEmpty(result)) {
                        syncResult.parse(result);
                        if ("1000".equals(syncResult.status)) {
                            handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_SYNC_INFO);
                        } else {
                            handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_SYNC_INFO_ERROR);
                        }
                    } else {
                        handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_SYNC_INFO_ERROR);
                    }
                }
            }
        }.start();
    }

    /**
     * 当用户未登录时，
     * 从本地加载用户信息
     */
    private void loadLocalUserInfo() {
        // Does nothing when logged in or when no local profile has been stored, which leaves the
        // defaults set in onCreate on screen.
        if (!AccountUtils.isLoggedIn(activity)) {
            String huangli = AppPreferences2.getInstance(this).getLocalUserInfoJson();
            if (!TextUtils.isEmpty(huangli)) {
                localUserInfo.fromJson(huangli);
                applyLocalUserInfo();
            }
        }
    }

    /**
     * Pushes localUserInfo onto the views and the birth fields. Unlike updateUserInfoViews, it
     * leaves the sex text untouched for values other than 1 and 0. It also keeps the current birth
     * fields when parsing fails, and treats birthTime "-1" as unknown, leaving birthHour as it
     * was.
     */
    private void applyLocalUserInfo() {
        avatarImage.loadImage(localUserInfo.avatarUrl, R.drawable.person_default);
        if (!TextUtils.isEmpty(localUserInfo.realName)) {
            realNameText.setText(localUserInfo.realName);
        }
        if (localUserInfo.sex == 1) {
            sexText.setText(R.string.boy);
        } else if (localUserInfo.sex == 0) {
            sexText.setText(R.string.girl);
        }
        if (!TextUtils.isEmpty(localUserInfo.birthday)) {
            // The local birthday holds digits only, for example 19900512, the form the upload path
            // makes with replace("-", ""). parseDate returns year, month and day, or null, in
            // which case the fields stay unchanged.
            int[] result = CommonUtils.parseDate(localUserInfo.birthday);
            if (result != null) {
                birthYear = result[0];
                birthMonth = result[1];
                birthDay = result[2];
            }
        }
        if (!TextUtils.isEmpty(localUserInfo.birthTime) && !TextUtils.equals(localUserInfo.birthTime, "-1")) {
            // birthTime is the hour followed by minutes, such as "0800"; only the hour from
            // parseTime is kept.
            int[] result = CommonUtils.parseTime(localUserInfo.birthTime);
            if (result != null) {
                birthHour = result[0];
            }
        }
        if (TextUtils.isEmpty(localUserInfo.address))
            addressText.setText("");
        else
            addressText.setText(localUserInfo.address);
        if (TextUtils.isEmpty(localUserInfo.birthAddress))
            birthAddressText.setText("");
        else
            birthAddressText.setText(localUserInfo.birthAddress);
        // Redraws the birthday and calendar-type text from the fields just set.
        updateBirthdayText();
    }

    /**
     * 从本地缓存读取账户资料
     *
     * @param is_get_data_from_server 是否同时向服务器同步资料（仅 fromType 为 1 时）
     */
    private void loadAccountToUserInfo(boolean is_get_data_from_server) {
        // isSkipCheck suppresses the server sync exactly once. The local copy below is loaded
        // either way.
        if (isSkipCheck) {
            isSkipCheck = false;
        } else {
            if (is_get_data_from_server && fromType == 1) {
                ProfileSyncHelper.getInstance().syncProfile(this, true);
            }
        }

        // Overwrites every listed userInfo field from the cached account, which discards edits
        // that were not saved. The *Changed flags are not touched here.
        userInfo.userName = accountHelper.getUserName();
        userInfo.password = accountHelper.getPassword();
        userInfo.nickName = accountHelper.getNickName();
        userInfo.avatarUrl = accountHelper.getAvatar();
        userInfo.sex = accountHelper.getSex();
        userInfo.birthday = accountHelper.getBirthday();
        userInfo.email = accountHelper.getEmail();
        userInfo.phone = accountHelper.getPhone();
        userInfo.city = accountHelper.getCity();
        userInfo.address = accountHelper.getAddress();
        userInfo.calendarType = accountHelper.getCalendarType();
        userInfo.phoneBindState = accountHelper.getPhoneBindState();
        userInfo.passwordState = accountHelper.getPasswordState();
        userInfo.realName = accountHelper.getRealName();
        userInfo.birthTime = accountHelper.getBirthTime();
        userInfo.birthAddress = accountHelper.getBirthPlace();
        userInfo.syncCount = accountHelper.getSyncCount();
        userInfo.syncTime = accountHelper.getSyncTime();
        userInfo.signature = accountHelper.getSignature();
    }

    /**
     * EventBus delivers this on the main thread, so the profile can be reloaded straight onto the
     * views.
     */
    public void onEventMainThread(ProfileUpdatedEvent event) {
        refreshIfLoggedIn();
    }

    /**
     * 更新界面上与AccountInfo相关的内容
     */
    private void updateUserInfoViews() {
        nickNameText.setText(userInfo.nickName);
        signatureText.setText(userInfo.signature);
        realNameText.setText(userInfo.realName);
        // Any sex other than 1, including -1 for unset, is shown as girl here.
        if (userInfo.sex == 1) {
            sexText.setText(getResources().getString(R.string.boy));
        } else {
            sexText.setText(getResources().getString(R.string.girl));
        }
        // Falls back to the city when no address has been saved.
        if (!TextUtils.isEmpty(userInfo.address)) {
            addressText.setText(userInfo.address);
        } else {
            addressText.setText(userInfo.city);
        }
        if (!TextUtils.isEmpty(userInfo.birthAddress)) {
            birthAddressText.setText(userInfo.birthAddress);
        } else {
            birthAddressText.setText("");
        }
        if (!TextUtils.isEmpty(userInfo.avatarUrl)) {
            avatarImage.loadImage(userInfo.avatarUrl, R.drawable.person_default);
        } else {
            // Without an avatar URL, a built-in avatar chosen by resource id is shown; -1 means
            // none was chosen.
            if (accountHelper.getAvatarResId() != -1) {
                avatarImage.setImageResource(accountHelper.getAvatarResId());
            } else {
                avatarImage.setImageResource(R.drawable.person_default);
            }
        }
        // The email row is hidden in mode 1 even when an email exists.
        if (TextUtils.isEmpty(userInfo.email) || fromType == 1) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            emailText.setText(userInfo.email);
        }

        // Parses the yyyy-MM-dd birthday into the birth fields; df.getCalendar holds the fields of
        // the last parse. A missing or unparsable birthday forces calendarType to 1, so later
        // saves treat the date as solar.
        try {
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.parse(userInfo.birthday);
                Calendar c = df.getCalendar();
                birthYear = c.get(Calendar.YEAR);
                birthMonth = c.get(Calendar.MONTH) + 1;
                birthDay = c.get(Calendar.DATE);
                // A birthTime such as "0800" yields hour 8 from its first two characters. "-1" or
                // an empty value means unknown.
                if (!TextUtils.isEmpty(userInfo.birthTime) && !TextUtils.equals(userInfo.birthTime, "-1"))
                    birthHour = Integer.parseInt(userInfo.birthTime.substring(0, 2));
                else
                    birthHour = -1;
                updateBirthdayText();
            } else {
                //没有生日要保存为公历类型
                userInfo.calendarType = 1;
            }
        } catch (Exception e) {
            userInfo.calendarType = 1;
            e.printStackTrace();
        }
        // The password row appears only in the account center, and only for login type "0" or a
        // bound phone. passwordState 0 means no password has been set yet. That value also decides
        // between SetPwdActivity and ChangePwdActivity in onClick.
        if ((syncPrefs.getLoginType().equals("0") || userInfo.phoneBindState == 1) && fromType == 0) {
            changePwdLayout.setVisibility(View.VISIBLE);
            if (userInfo.passwordState == 0) {
                changePwdText.setText(getResources().getString(R.string.set_pwd_title));
            } else {
                changePwdText.setText(getResources().getString(R.string.change_pwd_title));
            }
        } else {
            changePwdLayout.setVisibility(View.GONE);
        }

        if (AccountUtils.isLoggedIn(activity) && fromType == 0) {
            bindInfoLayout.setVisibility(View.VISIBLE);

            // Binding rows: a bound phone shows its number and a bound Weixin account shows its
            // nickname, both in grey, and bindWeixinImage is hidden. An unbound item shows noBind
            // in green.
            if (accountHelper.getPhoneBindState() == 1) {
                bindPhoneStateText.setTextColor(getResources().getColor(R.color.color_333333));
                bindPhoneStateText.setText(accountHelper.getPhone());
            } else {
                bindPhoneStateText.setTextColor(getResources().getColor(R.color.color_4bc91e));
                bindPhoneStateText.setText(R.string.noBind);
            }
            if (accountHelper.isWeixinBound()) {
                bindWeixinStateText.setTextColor(getResources().getColor(R.color.color_999999));
                bindWeixinStateText.setText(accountHelper.getWeixinNickName());
                bindWeixinImage.setVisibility(View.INVISIBLE);
            } else {
                bindWeixinStateText.setTextColor(getResources().getColor(R.color.color_4bc91e));
                bindWeixinStateText.setText(R.string.noBind);
                bindWeixinImage.setVisibility(View.VISIBLE);
            }
        } else {
            bindInfoLayout.setVisibility(View.GONE);
        }

        // updateUnsyncedCountText first reloads unsyncedCount from the database, so the badge
        // below shows the current count.
        if (fromType == 0) {
            updateUnsyncedCountText();
            if (unsyncedCount > 0) {
                withoutSynCountText.setVisibility(View.VISIBLE);
                withoutSynCountText.setText("" + unsyncedCount);
            } else {
                withoutSynCountText.setVisibility(View.GONE);
            }
            updateLoginTypeView();
        }
    }

    /**
     * Builds the birthday label: the formatted date, then the hour or "unknown". The day is first
     * clamped to the month length for the current calendar type, so a 31st moved to a month that
     * getMaxDayOfMonth reports as 30 days long becomes the 30th. calendarType 0 picks the lunar
     * label and passes false as the solar flag; 1 picks solar.
     */
    private void updateBirthdayText() {
        if (birthDay > CommonUtils.getMaxDayOfMonth((userInfo.calendarType == 0) ? false : true, birthYear, birthMonth, 0))
            birthDay = CommonUtils.getMaxDayOfMonth((userInfo.calendarType == 0) ? false : true, birthYear, birthMonth, 0);
        if (AccountUtils.isLoggedIn(activity)) {
            if (userInfo.calendarType == 0) {
                calendarTypeText.setText(R.string.nongli);
            } else if (userInfo.calendarType == 1) {
                calendarTypeText.setText(R.string.gongli);
            }
            birthdayText.setText(AdvanceFormatter.formatDate(birthYear, birthMonth, birthDay, (userInfo.calendarType == 0) ? false : true));
        } else {
            if (localUserInfo.calendarType == 0) {
                calendarTypeText.setText(R.string.nongli);
            } else if (localUserInfo.calendarType == 1) {
                calendarTypeText.setText(R.string.gongli);
            }
            if (!TextUtils.isEmpty(localUserInfo.birthday)) {
                birthdayText.setText(AdvanceFormatter.formatDate(birthYear, birthMonth, birthDay, (localUserInfo.calendarType == 0) ? false : true));
            }
        }
        // Hours 0 to 23 append the two-digit hour and the hour suffix; -1 or any other value
        // appends "unknown".
        if (birthHour >= 0 && birthHour <= 23)
            birthdayText.append(" " + CommonUtils.formatTwoDigits(birthHour) + getString(R.string.shijian_shi));
        else
            birthdayText.append(" " + getString(R.string.unknown));
    }

    /**
     * Shows how the account logged in. Login types 1 to 6 each read a nickname from their own
     * helper and show that helper's icon, falling back to a fixed label when the nickname is
     * empty. Type 0, any other number and an empty type show the plain account name without an
     * icon. A non-numeric type makes Integer.valueOf throw, which is swallowed and leaves the row
     * unchanged.
     */
    private void updateLoginTypeView() {
        try {
            String loginType = syncPrefs.getLoginType();
            if (!TextUtils.isEmpty(loginType)) {
                int type = Integer.valueOf(loginType);
                loginTypeImage.setVisibility(View.VISIBLE);
                switch (type) {
                    case 1:
                        String weiboStatus = RingSyncer.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_weibo_big);
                        loginTypeText.setText(TextUtils.isEmpty(weiboStatus) ? getString(R.string.login_activity_3) : weiboStatus);
                        break;
                    case 2:
                        String qqStatus = EventSyncer.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_qq_big);
                        loginTypeText.setText(TextUtils.isEmpty(qqStatus) ? getString(R.string.login_activity_2) : qqStatus);
                        break;
                    case 3:
                        String renrenStatus = RenrenAccountHelper.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_renren_big);
                        loginTypeText.setText(TextUtils.isEmpty(renrenStatus) ? getString(R.string.login_activity_1) : renrenStatus);
                        break;
                    case 4:
                        String baiduStatus = BaiduAccountHelper.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_baidu_big);
                        loginTypeText.setText(TextUtils.isEmpty(baiduStatus) ? getString(R.string.login_activity_0) : baiduStatus);
                        break;
                    case 5:
                        String weixinStatus = AccountSyncer.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_weixin_big);
                        loginTypeText.setText(TextUtils.isEmpty(weixinStatus) ? getString(R.string.login_activity_14) : weixinStatus);
                        break;
                    case 6:
                        String miStatus = CacheSyncer.getInstance(activity).getNickName();
                        loginTypeImage.setImageResource(R.drawable.ic_mi_big);
                        loginTypeText.setText(TextUtils.isEmpty(miStatus) ? getString(R.string.login_activity_15) : miStatus);
                        break;
                    case 0:
                    default:
                        String calendarStatus = syncPrefs.getAccount();
                        loginTypeImage.setVisibility(View.GONE);
                        loginTypeText.setText(TextUtils.isEmpty(calendarStatus) ? getString(R.string.login_activity_11) : calendarStatus);
                        break;
                }
            } else {
                String calendarStatus = syncPrefs.getAccount();
                loginTypeImage.setVisibility(View.GONE);
                loginTypeText.setText(TextUtils.isEmpty(calendarStatus) ? getString(R.string.login_activity_11) : calendarStatus);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Logs the user out after clearing local data. A worker thread shows the loading dialog
     * through handler, clears data, sends the refresh broadcast and calls
     * PushNotifier.refreshIfDue. HANDLER_ACTION_CLEAR_LOG then finishes the job on the main
     * thread.
     */
    public void clearCacheAndLogout() {
        new Thread() {
            @Override
            public void run() {
                handler.obtainMessage(HANDLER_ACTION_LOADING, getString(R.string.clearDataing)).sendToTarget();
                AccountHelper.clearLocalData(UserInfoSettingsActivity.this);
                activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA"));
                PushNotifier.getInstance(getApplicationContext()).refreshIfDue();
                handler.sendEmptyMessage(HANDLER_ACTION_CLEAR_LOG);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the avatar bitmap if userInfo holds one, and drops the reference so nothing draws
        // a recycled bitmap.
        if (userInfo.avatarBitmap != null) {
            userInfo.avatarBitmap.recycle();
            userInfo.avatarBitmap = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only RESULT_OK results are acted on; the superclass receives every result afterwards.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Photo picker (request 0): the first chosen path goes to the system crop, which
                // writes to photoPath and returns as request 1.
                case 0:
                    if (data != null) {
                        ArrayList<String> photos_path = data.getStringArrayListExtra("pictures");
                        if (photos_path != null && photos_path.size() > 0) {
                            cropPhoto(photos_path.get(0));
                        }
                    }
                    break;
                case 1:
                    // Crop done: the file at photoPath is uploaded, and on success the new URL is
                    // saved with the profile.
                    userInfo.avatarChanged = true;
                    uploadPhotoAndSave(false, true);
                    break;
                case 2:// 设置了密码
                    // Reloads the account so that the row switches from "set password" to "change
                    // password".
                    handler.sendEmptyMessage(HANDLER_ACTION_REFRESH_ACCOUNT);
                    break;
                case 3:
                    // Request 3 comes from ChangePwdActivity. After a password change, local data
                    // is cleared and the user must log in again.
                    clearCacheAndLogout();
                    break;
                // Address picker. Province and city are joined as "province city" unless the
                // province is empty or equals the city: province A with city B gives "A B", and a
                // city whose province has the same name stays single.
                case 1000:
                    String addressName = data.getStringExtra("cityname");
                    String addressProvinceName = data.getStringExtra("province");// 如果不为空，就显示，省份+城市
                    if (!TextUtils.isEmpty(addressProvinceName) && !TextUtils.equals(addressProvinceName, addressName)) {
                        addressName = addressProvinceName + " " + addressName;
                    }

                    // When logged in with a non-blank name, a changed address goes to the server.
                    // Otherwise the name goes into localUserInfo and is saved with onlySave true,
                    // so hasPendingClose is not raised.
                    if (AccountUtils.isLoggedIn(activity) && !TextUtils.isEmpty(addressName.trim())) {
                        if (!TextUtils.equals(userInfo.address, addressName.trim())) {
                            userInfo.addressChanged = true;
                            userInfo.address = addressName.trim();
                            addressText.setText(userInfo.address);
                            uploadPhotoAndSave(false, false);
                        }
                    } else {
                        if (!TextUtils.equals(localUserInfo.address, addressName.trim())) {
                            localUserInfo.address = addressName.trim();
                            addressText.setText(localUserInfo.address);
                            saveLocalUserInfo(true);
                        }
                    }
                    break;
                case 1001:
                    // Clears the pending-close flag, skips the next server profile sync once and
                    // rebuilds the screen for the current login state.
                    hasPendingClose = false;
                    isSkipCheck = true;
                    updateViewVisibility();
                    break;
                case 1002:
                    // Birth place picker, joined the same way as request 1000. The change is
                    // flagged through addressChanged, which uploadPhotoAndSave also uses for
                    // birthAddress.
                    addressName = data.getStringExtra("cityname");
                    addressProvinceName = data.getStringExtra("province");// 如果不为空，就显示，省份+城市
                    if (!TextUtils.isEmpty(addressProvinceName) && !TextUtils.equals(addressProvinceName, addressName)) {
                        addressName = addressProvinceName + " " + addressName;
                    }
                    if (AccountUtils.isLoggedIn(activity) && !TextUtils.isEmpty(addressName.trim())) {
                        if (!TextUtils.equals(userInfo.birthAddress, addressName.trim())) {
                            userInfo.addressChanged = true;
                            userInfo.birthAddress = addressName.trim();
                            birthAddressText.setText(userInfo.birthAddress);
                            uploadPhotoAndSave(false, false);
                        }
                    } else {
                        if (!TextUtils.equals(localUserInfo.birthAddress, addressName.trim())) {
                            localUserInfo.birthAddress = addressName.trim();
                            birthAddressText.setText(localUserInfo.birthAddress);
                            saveLocalUserInfo(true);
                        }
                    }
                    break;
                default:
                    break;

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传头像或保存资料
     *
     * @param closeAfterUpload
     * @param uploadPhoto      是否是上传头像，否的话就改文字信息
     */
    private void uploadPhotoAndSave(final boolean closeAfterUpload, final boolean uploadPhoto) {
        // Runs on a new thread. When uploadPhoto is set, it first uploads the file at photoPath
        // and takes the returned url as avatarUrl. A missing file, a status other than 1000, or an
        // exception reports HANDLER_ACTION_UPLOAD_FAILED and skips the save. Otherwise, if logged
        // in, the whole userInfo is sent to the server.
        new Thread() {
            public void run() {
                super.run();
                boolean success = true;
                try {
                    // ========= 先上传头像 =======
                    if (uploadPhoto) {
                        handler.obtainMessage(HANDLER_ACTION_LOADING, getString(R.string.uploading_photo)).sendToTarget();
                        if (new File(photoPath).exists()) { //如果存在即上传
                            ImageUploader uploader = new ImageUploader(activity);
                            JSONObject json = uploader.upload(photoPath);
                            // Only status 1000 counts as an upload success. An empty url keeps the
                            // previous avatarUrl.
                            if (json != null && json.has("status") && TextUtils.equals(json.optString("status"), "1000")) {
                                String mURLBase = json.optString("url");
                                if (!TextUtils.isEmpty(mURLBase))
                                    userInfo.avatarUrl = mURLBase;
                            } else {
                                success = false;
                                handler.sendEmptyMessage(HANDLER_ACTION_UPLOAD_FAILED);
                            }
                        } else {
                            success = false;
                            handler.sendEmptyMessage(HANDLER_ACTION_UPLOAD_FAILED);
                        }
                    }
                } catch (Exception e) {
                    success = false;
                    handler.sendEmptyMessage(HANDLER_ACTION_UPLOAD_FAILED);
                    e.printStackTrace();
                }

                // Logged-out users never reach the server; their edits are stored locally by the
                // callers.
                if (success && AccountUtils.isLoggedIn(activity)) {
                    // ======= 再保存数据 ==========
                    AccountHelper.updateUserInfo(userInfo, new AccountHelper.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            // Name, sex or birthday changes copy the profile into localUserInfo
                            // with onlySave false, which raises hasPendingClose; avatar or address
                            // changes use onlySave true. The birthday loses its dashes on the way,
                            // so 1990-05-12 becomes 19900512, the local format.
                            if (userInfo.realNameChanged || userInfo.sexChanged || userInfo.birthdayChanged) {
                                if (localUserInfo == null)
                                    localUserInfo = new AlmanacData();
                                localUserInfo.avatarUrl = userInfo.avatarUrl;
                                localUserInfo.sex = userInfo.sex;
                                localUserInfo.realName = userInfo.realName;
                                localUserInfo.calendarType = userInfo.calendarType;
                                localUserInfo.birthday = userInfo.birthday.replace("-", "");
                                localUserInfo.birthTime = userInfo.birthTime;
                                localUserInfo.address = userInfo.address;
                                localUserInfo.birthAddress = userInfo.birthAddress;
                                saveLocalUserInfo(false);
                            } else if (userInfo.avatarChanged || userInfo.addressChanged) {
                                if (localUserInfo == null)
                                    localUserInfo = new AlmanacData();
                                localUserInfo.avatarUrl = userInfo.avatarUrl;
                                localUserInfo.sex = userInfo.sex;
                                localUserInfo.realName = userInfo.realName;
                                localUserInfo.calendarType = userInfo.calendarType;
                                localUserInfo.birthday = userInfo.birthday.replace("-", "");
                                localUserInfo.birthTime = userInfo.birthTime;
                                localUserInfo.address = userInfo.address;
                                localUserInfo.birthAddress = userInfo.birthAddress;
                                saveLocalUserInfo(true);
                            }
                            // Cleared after a successful save, so the next upload flags only edits
                            // made after this one.
                            userInfo.resetChangeFlags();

                            // 更改preferences数据
                            accountHelper.setPassword(userInfo.password);
                            accountHelper.setUserName(userInfo.userName);
                            accountHelper.setPhone(userInfo.phone);
                            accountHelper.setSex(userInfo.sex);
                            accountHelper.setEmail(userInfo.email);
                            accountHelper.setNickName(userInfo.nickName);
                            accountHelper.setAvatar(userInfo.avatarUrl);
                            accountHelper.setBirthday(userInfo.birthday);
                            accountHelper.setCalendarType(userInfo.calendarType);
                            accountHelper.setCity(userInfo.city);
                            accountHelper.setAddress(userInfo.address);
                            accountHelper.setRealName(userInfo.realName);
                            accountHelper.setBirthTime(userInfo.birthTime);
                            accountHelper.setBirthPlace(userInfo.birthAddress);
                            accountHelper.setSignature(userInfo.signature);

                            // Closing happens only for text saves with closeAfterUpload, which is
                            // the retry path from handleBackPressed. isAccountChanged records
                            // whether unsaved edits remain for that prompt.
                            if (uploadPhoto) {
                                handler.sendEmptyMessage(HANDLER_ACTION_UPLOAD_SUCCESS);
                            } else {
                                isAccountChanged = false;
                                if (closeAfterUpload)
                                    handler.sendEmptyMessage(HANDLER_ACTION_ACCOUNT_CHANGED_DONE);
                            }
                            // Every successful save, photo or text, posts LoginStateEvent(2).
                            EventBus.getDefault().post(new LoginStateEvent(2));
                        }

                        @Override
                        public void onFail(String status) {
                            if (uploadPhoto) {
                                handler.sendEmptyMessage(HANDLER_ACTION_UPLOAD_FAILED);
                            } else {
                                isAccountChanged = true;
                                if (closeAfterUpload)
                                    handler.sendEmptyMessage(HANDLER_ACTION_ACCOUNT_CHANGED_FAILED);
                            }
                            // Status 1004 also hands off to AccountHelper.handleLoginExpired
                            // through HANDLER_ACTION_ASSERT_SYNC_FAILED_DIALOG, on top of the
                            // failure message.
                            if (status.equals("1004")) {
                                handler.sendEmptyMessage(HANDLER_ACTION_ASSERT_SYNC_FAILED_DIALOG);
                            }

                        }
                    }, activity);
                }

            }

        }.start();
    }

    /**
     * 显示编辑项的对话框
     *
     * @param editType 333 昵称，444 真实姓名，555 签名
     */
    private void showEditDialog(final int editType, String str) {
        // The dialog is created once and reused. Each call replaces its content, title and
        // listener, so onConfirm always applies to the requested editType.
        if (editDialog == null)
            editDialog = new EditFlags(activity);
        editDialog.setInputMode(0);
        editDialog.setContent(str);
        editDialog.setTitle(titleForEditType(editType));
        editDialog.setOnEditListener(new EditFlags.OnEditListener() {

            @Override
            public void onConfirm(String str) {
                // Length limits count GBK bytes, where a Chinese character takes two. Eight
                // Chinese characters (16 bytes) pass and nine (18 bytes) are rejected, while
                // sixteen ASCII letters still pass. If encoding throws, strLen stays 0 and the
                // byte check is skipped.
                int strLen = 0;
                try {
                    strLen = str.getBytes("gbk").length;
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                switch (editType) {
                    case 333:
                        if (strLen != 0 && strLen > 16) {
                            editDialog.showError(getString(R.string.too_long_nick_name));
                            // EditFlags.hasError is a shared static flag: each branch here sets it
                            // true on a rejection and false on an accepted value.
                            EditFlags.hasError = true;
                        } else if (str.length() >= 20) {// 昵称长度限制
                            editDialog.showError(getResources().getString(R.string.wrongName));
                            EditFlags.hasError = true;
                        } else if (TextUtils.isEmpty(str)) {
                            editDialog.showError(getResources().getString(R.string.canNotNull));
                            EditFlags.hasError = true;
                        } else {
                            // An unchanged value is accepted without a server call.
                            if (!TextUtils.equals(userInfo.nickName, str)) {// 修改昵称
                                userInfo.nickNameChanged = true;
                                userInfo.nickName = str;
                                nickNameText.setText(str);
                                uploadPhotoAndSave(false, false);
                            }
                            EditFlags.hasError = false;
                        }
                        break;
                    case 444:
                        if (strLen != 0 && strLen > 16) {
                            editDialog.showError(getString(R.string.too_long_nick_name));
                            EditFlags.hasError = true;
                        } else if (str.length() >= 20) {// 姓名长度限制
                            editDialog.showError(getResources().getString(R.string.wrongName));
                            EditFlags.hasError = true;
                        } else if (TextUtils.isEmpty(str)) {// 姓名不能为空
                            editDialog.showError(getResources().getString(R.string.canNotNull));
                            EditFlags.hasError = true;
                        } else {
                            // Real name is the only text field that can also be edited when logged
                            // out. It goes to localUserInfo with onlySave false, which raises
                            // hasPendingClose.
                            if (AccountUtils.isLoggedIn(activity)) {
                                if (!TextUtils.equals(userInfo.realName, str)) {
                                    userInfo.realNameChanged = true;
                                    userInfo.realName = str;
                                    realNameText.setText(str);
                                    uploadPhotoAndSave(false, false);
                                }
                                EditFlags.hasError = false;
                            } else {
                                if (!TextUtils.equals(localUserInfo.realName, str)) {
                                    localUserInfo.realName = str;
                                    realNameText.setText(str);
                                    saveLocalUserInfo(false);
                                }
                                EditFlags.hasError = false;
                            }
                        }
                        break;
                    case 555:
                        // Signatures have only a character limit: 30 characters or more are
                        // rejected.
                        if (str.length() >= 30) {// 签名长度限制
                            editDialog.showError(getResources().getString(R.string.too_long_signatrue));
                            EditFlags.hasError = true;
                        } else if (TextUtils.isEmpty(str)) {// 签名不能为空
                            editDialog.showError(getResources().getString(R.string.canNotNull));
                            EditFlags.hasError = true;
                        } else {
                            if (!TextUtils.equals(userInfo.signature, str)) {
                                userInfo.signatureChanged = true;
                                userInfo.signature = str;
                                signatureText.setText(str);
                                uploadPhotoAndSave(false, false);
                            }
                            EditFlags.hasError = false;
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onCancel() {

            }
        });
        editDialog.show();
    }

    /**
     * Maps an edit type to its dialog title; unknown types fall back to menu_settings.
     */
    private int titleForEditType(int type) {
        int resId;
        switch (type) {
            case 333:
                resId = R.string.user_nick;
                break;
            case 444:
                resId = R.string.real_name;
                break;
            case 555:
                resId = R.string.user_signature;
                break;

            default:
                resId = R.string.menu_settings;
                break;
        }
        return resId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Hardware back goes through the same path as the title back button, so unsaved changes
        // and incomplete profiles get the same prompts. Returning true prevents the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onClick(backButton);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void handleBackPressed() {
        // Profile mode: nothing changed closes at once; a complete profile closes with result
        // RESULT_OK; an incomplete one asks for confirmation first.
        if (fromType == 1) {
            if (!hasPendingClose) {
                isClosing = true;
                close();
            } else {
                // The result RESULT_OK tells the caller that the profile was completed.
                if (isUserInfoComplete()) {
                    setResult(RESULT_OK);
                    isClosing = true;
                    close();
                } else {
                    ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                    dialog.setTitleText(getResources().getString(R.string.warn));
                    dialog.setMessage(getString(R.string.fortune_info_not_completed));
                    dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            isClosing = true;
                            close();
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                    dialog.show();
                }
            }
        } else {
            // Account center: isAccountChanged is true after a failed text save. "Continue"
            // retries the save with closeAfterUpload, which closes on success; "Give up" closes
            // and drops the edits.
            if (isAccountChanged) {
                ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                dialog.setTitleText(getResources().getString(R.string.warn));
                dialog.setMessage(getResources().getString(R.string.unsave_setting_warming));
                dialog.setPositiveButton(getResources().getString(R.string.syn_go_on), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadPhotoAndSave(true, false);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.giveUp), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
                dialog.show();
            } else {
                close();
            }
        }

    }

    @Override
    protected void onActivityClose() {
        super.onActivityClose();
        // Skipped when isClosing was set. Otherwise, with pending local edits and a complete
        // profile, the account center marks fortune data as loading, posts AlmanacNotifyEvent and
        // sends the hide-notification broadcast, while the other mode reports RESULT_OK.
        if (!isClosing && hasPendingClose && isUserInfoComplete()) {
            if (fromType == 0) {
                FortuneLoader.isLoading = true;
                AlmanacNotifyEvent event = new AlmanacNotifyEvent();
                EventBus.getDefault().post(event);
                sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification"));
            } else {
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            handleBackPressed();
        } else if (v == nickNameLayout) {
            showEditDialog(333, userInfo.nickName);
        } else if (v == signatureLayout) {
            showEditDialog(555, userInfo.signature);
        } else if (v == realNameLayout) {
            if (AccountUtils.isLoggedIn(activity))
                showEditDialog(444, userInfo.realName);
            else
                showEditDialog(444, localUserInfo.realName);
        } else if (v == touxiangLayout) { // 点击头像
            openPhotoPicker();
        } else if (v == addressLayout) {// 修改地址
            Intent intent = new Intent(this, ChooseCityActivity.class);
            intent.putExtra("fromType", 2);
            // The chosen city comes back to onActivityResult as request 1000.
            startActivityForResult(intent, 1000);
        } else if (v == birthAddressLayout) {// 修改出生地址
            Intent intent = new Intent(this, ChooseCityActivity.class);
            intent.putExtra("fromType", 2);
            startActivityForResult(intent, 1002);
        } else if (v == sexLayout) {
            showGenderPicker();
        } else if (v == changePwdLayout) {
            // passwordState 0 opens SetPwdActivity, whose result 2 reloads the account. Otherwise
            // ChangePwdActivity opens, and its result 3 clears data and logs out.
            if (userInfo.passwordState == 0) {
                startActivityForResult(new Intent(getApplicationContext(), SetPwdActivity.class), 2);
            } else {
                startActivityForResult(new Intent(getApplicationContext(), ChangePwdActivity.class), 3);
            }
        } else if (v == birthdayLayout) {
            showBirthdayPicker();
        } else if (v == saveInfoText) {
            handleBackPressed();
        } else if (v == bindPhoneLayout) {
            // A bound phone opens the binding detail screen with the number. Otherwise
            // BindPhoneActivity opens with fromBind set, and BindPhoneEvent later updates the
            // number shown here.
            if (accountHelper.getPhoneBindState() == 1) {
                Intent intent = new Intent(this, MyBindingPhone.class);
                intent.putExtra("phone", accountHelper.getPhone());
                startActivity(intent);
            } else {
                Intent t = new Intent(this, BindPhoneActivity.class);
                t.putExtra("fromBind", true);
                startActivity(t);
            }
        } else if (v == bindWeixinLayout) {
            // An unbound Weixin account starts authorization; its outcome returns as a LoginEvent
            // handled in onEvent.
            if (accountHelper.isWeixinBound()) {
                Intent t = new Intent(this, MyBindingWXActivity.class);
                startActivity(t);
            } else {
                launchWeixinLogin();
            }
        } else if (v == loginLayout) {
            // The bottom button syncs in the account center and opens login in mode 1; in other
            // modes it does nothing.
            if (fromType == 0) {
                startSyncAnimation();
                startSync();
            } else if (fromType == 1) {
                startActivity(new Intent(this, RegistAndLoginActivity.class));
            }
        }
    }

    /**
     * Picks the Weixin app id for the build flavor reported by getAppFlavor, registers it with the
     * Weixin SDK and sends a SendAuth request with scope snsapi_userinfo and a state from
     * WXEntryActivity.newAuthState. Setting ApplicationManager.sCounter to 4 marks the request as
     * started here, and onEvent(LoginEvent) checks that value before binding. Without the Weixin
     * app a toast is shown instead.
     */
    public void launchWeixinLogin() {
        String wxAppId = "";
        int env = CommonUtils.getAppFlavor(this);
        if (env == 0) {
            wxAppId = "YOUR_WX_APP_ID_0";
        } else if (env == 1) {
            wxAppId = "YOUR_WX_APP_ID_1";
        } else if (env == 2) {
            wxAppId = "YOUR_WX_APP_ID_2";
        }else if(env == 3){
            wxAppId="YOUR_WX_APP_ID_3";
        }


        final IWXAPI wxapi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        if (wxapi.isWXAppInstalled()) {
            ApplicationManager.sCounter = 4;
            wxapi.registerApp(wxAppId);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = WXEntryActivity.newAuthState();
            wxapi.sendReq(req);
        } else {
            CommonUtils.showToastRes(this, R.string.WXNotInstalled);
        }
    }

    private void showBirthdayPicker() {
        // Opens a date wheel seeded with the current birth fields and calendar type, unless one is
        // already showing. Confirming copies year, month, day and hour back and sets calendarType
        // from isSolar (1 solar, 0 lunar). It then stores the month-day key and posts
        // HANDLER_ACTION_UPDATE_BIRTHDAY, which formats and saves the birthday. The logged-in
        // branch writes userInfo; the other branch writes localUserInfo.
        if (dateDialog == null || !dateDialog.isShowing()) {
            if (AccountUtils.isLoggedIn(activity)) {
                dateDialog = new DateWheelDialog(activity, (userInfo.calendarType == 1) ? true : false, birthYear, birthMonth, birthDay, birthHour);
                dateDialog.setTitleText(getString(R.string.select_date_title));
                dateDialog.setPositiveButton("\t" + getResources().getString(R.string.btn_ok) + "\t",
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                birthYear = dateDialog.year;
                                birthMonth = dateDialog.month;
                                birthDay = dateDialog.day;
                                birthHour = dateDialog.hour;
                                userInfo.calendarType = (dateDialog.isSolar) ? 1 : 0;
                                saveBirthdayToPrefs(userInfo.calendarType, birthYear, birthMonth, birthDay);
                                dateDialog.cancel();
                                handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_BIRTHDAY);
                            }
                        });
            } else {
                dateDialog = new DateWheelDialog(activity, (localUserInfo.calendarType == 1) ? true : false, birthYear, birthMonth, birthDay, birthHour);
                dateDialog.setTitleText(getString(R.string.select_date_title));
                dateDialog.setPositiveButton("\t" + getResources().getString(R.string.btn_ok) + "\t",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                birthYear = dateDialog.year;
                                birthMonth = dateDialog.month;
                                birthDay = dateDialog.day;
                                birthHour = dateDialog.hour;
                                localUserInfo.calendarType = (dateDialog.isSolar) ? 1 : 0;
                                dateDialog.cancel();
                                saveBirthdayToPrefs(localUserInfo.calendarType, birthYear, birthMonth, birthDay);
                                handler.sendEmptyMessage(HANDLER_ACTION_UPDATE_BIRTHDAY);
                            }
                        });
            }
            dateDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dateDialog.cancel();
                }
            });
            dateDialog.show();
        }
    }

    private void saveBirthdayToPrefs(int type, int year, int month, int date) {
        // Stores the birthday as a solar month-day key in appSettings. A lunar date (any type
        // other than 1) is first converted with nongliToGongli, whose result holds the month at
        // index 1 and the day at index 2. The year is not part of the key, and the key is written
        // only when it differs from the stored one.
        if (type != 1) {
            long[] l = new CnNongLiManager().nongliToGongli(year, month, date, false);
            month = (int) l[1];
            date = (int) l[2];
        }
        String tiemNong = "" + CommonUtils.getMonthDayValue(month, date);
        if (!appSettings.getBirthdayKey().equals(tiemNong)) {
            appSettings.setBirthdayKey(tiemNong);
        }
    }

    /**
     * 打开相册
     */
    protected void openPhotoPicker() {
        // Makes sure the folder of photoPath exists, since the crop later writes its output there,
        // then opens the in-app picker for a single image. The choice returns as request 0.
        try {
            File dir = new File(photoPath).getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            Intent intent = new Intent(this, DealImageActivity.class);
            intent.putExtra("actionType", 2);
            intent.putExtra("only", true);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cropPhoto(String path) {
        // Asks the system crop action for a 1:1 crop at 400 by 400 pixels, written to photoPath as
        // a file URI rather than returned in the intent. The result returns as request 1. If no
        // activity handles the action, the exception is logged and nothing happens.
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.parse("file://" + path), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
            intent.putExtra("output", Uri.parse("file://" + photoPath));
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In mode 1, a login completed on another screen hides the login button on return.
        if (fromType == 1) {
            if (AccountUtils.isLoggedIn(activity)) {
                loginLayout.setVisibility(View.GONE);
            }
        }
        StatisticsUtils.logEvent("page_view", -112, 15, 0, "", "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused instance reloads the cached account and verifies it again with the server.
        // fromType is not re-read from the new intent.
        super.onNewIntent(intent);
        refreshIfLoggedIn();
        verifyAccount();
    }

    @Override
    public void handlerMessage(Message msg) {
        // Main-thread dispatcher for every handler message, whether it comes from worker threads
        // in this activity or through clientMessenger.
        switch (msg.what) {
            case HANDLER_ACTION_LOADING:
                // The loading dialog is built once and reused; its text comes from msg.obj.
                if (progressDialog == null)
                    progressDialog = CommonUtils.createLoadingDialog(activity, getString(R.string.uploading_photo), false);
                String text = (String) msg.obj;
                progressDialog.setTipText(text);
                progressDialog.show();
                break;
            case HANDLER_ACTION_DISMISS_UI:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case HANDLER_ACTION_REFRESH_ACCOUNT:
                //自动登录成功，刷新账户信息
                loadAccountToUserInfo(true);
                updateUserInfoViews();
                break;
            case HANDLER_ACTION_DELAY_SHOW_LOGIN_BTN:
                RelativeLayout content = (RelativeLayout) findViewById(R.id.rl_content);
                if (content.getHeight() > 0) {
                    // Pushes the login button toward the bottom. The top margin is screen height
                    // minus status bar, minus 46 dp, minus content height, floored at 0. For
                    // example, 1920 − 60 − 138 − 1500 gives 222 px, and content taller than the
                    // space gives 0.
                    int bottomSpace = AppConfig.screenHeight - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dip2px(activity, 46.0F) - content.getHeight();
                    if (bottomSpace < 0) {
                        bottomSpace = 0;
                    }
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginLayout.getLayoutParams();
                    params.topMargin = bottomSpace;
                    loginLayout.requestLayout();
                    loginLayout.setVisibility(View.VISIBLE);
                } else {
                    // Content not measured yet, so poll again after 200 ms.
                    handler.sendEmptyMessageDelayed(HANDLER_ACTION_DELAY_SHOW_LOGIN_BTN, 200);
                }
                break;
            case HANDLER_ACTION_UPLOAD_FAILED:// 上传头像失败
                handler.sendEmptyMessage(HANDLER_ACTION_DISMISS_UI);
                CommonUtils.showToast(activity, getString(R.string.uploadlogoerr));
                break;
            case HANDLER_ACTION_UPLOAD_SUCCESS:// 上传头像成功
                handler.sendEmptyMessage(HANDLER_ACTION_DISMISS_UI);
                avatarImage.loadImage(userInfo.avatarUrl, R.drawable.person_default);
                // A new file name for the next crop, so the uploaded file is not overwritten.
                photoPath = AppConfig.photoDir + System.currentTimeMillis() + ".jpg";
                CommonUtils.showToast(activity, getString(R.string.uploadsuccess_photo));
                break;
            case HANDLER_ACTION_CLEAR_LOG:
                // Final, main-thread step of clearCacheAndLogout: dismiss the dialog, broadcast,
                // open the forced login screen, post LogoutEvent2 and close.
                handler.sendEmptyMessage(HANDLER_ACTION_DISMISS_UI);
                activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA"));
                Intent intent = new Intent(activity, RegistAndLoginActivity.class);
                intent.putExtra("isForcedLogin", true);
                startActivity(intent);
                EventBus.getDefault().post(new LogoutEvent2());
                close();
                break;
            case HANDLER_ACTION_ACCOUNT_CHANGED_FAILED:
                CommonUtils.showToast(activity, getString(R.string.uploaderr));
                break;
            case HANDLER_ACTION_ACCOUNT_CHANGED_DONE:
                CommonUtils.showToast(activity, "上传成功");
                close();
                break;
            case HANDLER_ACTION_UPDATE_BIRTHDAY:
                // Turns the birth fields into stored strings. When logged in the date becomes
                // yyyy-MM-dd and is then saved to the server. For birthTime, hour 0 gives "0000",
                // hour 8 gives "0800" and unknown gives "-1". When logged out the date is digits
                // only, uses the same birthTime rule and is saved locally with onlySave false.
                if (AccountUtils.isLoggedIn(activity)) {
                    userInfo.birthday = birthYear + "-" + CommonUtils.formatTwoDigits(birthMonth) + "-" + CommonUtils.formatTwoDigits(birthDay);
                    if (birthHour == 0)
                        userInfo.birthTime = "0000";
                    else if (birthHour > 0)
                        userInfo.birthTime = CommonUtils.formatTwoDigits(birthHour) + "00";
                    else
                        userInfo.birthTime = "-1";
                    userInfo.birthdayChanged = true;
                    uploadPhotoAndSave(false, false);
                } else {
                    localUserInfo.birthday = CommonUtils.formatTwoDigits(birthYear) + CommonUtils.formatTwoDigits(birthMonth) + CommonUtils.formatTwoDigits(birthDay);
                    if (birthHour == 0)
                        localUserInfo.birthTime = "0000";
                    else if (birthHour > 0)
                        localUserInfo.birthTime = CommonUtils.formatTwoDigits(birthHour) + "00";
                    else
                        localUserInfo.birthTime = "-1";
                    saveLocalUserInfo(false);
                }
                updateBirthdayText();
                break;
            case HANDLER_ACTION_AUTO_LOGIN_FAILED:
                // Login failure from verifyAccount: any sync progress is stopped first. Status
                // 1004 triggers one automatic register-then-login attempt per activity instance,
                // guarded by isRetryFirstlyFailed; any other status only shows read_fail.
                if (AppConfig.sdkVersion >= 11) {
                    finishProgress(false);
                } else {
                    stopSyncAnimation(false);
                }
                // 登录失败调用
                String status = (String) msg.obj;
                if (!TextUtils.equals(status, "1004")) {
                    CommonUtils.showToast(activity, getString(R.string.read_fail));
                    break;
                } else {
                    if (!isRetryFirstlyFailed) {
                        isRetryFirstlyFailed = true;
                        // 先注册，再登陆
                        new Thread() {
                            public void run() {
                                super.run();
                                // 注册成功再登陆
                                if (TextUtils.equals("" + AccountHelper.autoRegister(activity), "1000")) {
                                    verifyAccount();
                                } else {// 注册失败
                                    handler.sendEmptyMessage(HANDLER_ACTION_ASSERT_SYNC_FAILED_DIALOG);
                                }
                            }
                        }.start();
                    }
                }
                break;
            case HANDLER_ACTION_ASSERT_SYNC_FAILED_DIALOG:
                AccountHelper.handleLoginExpired(activity);
                break;
            case HANDLER_ACTION_UPDATE_SYNC_RATE:
                // Progress report: arg1 is the number done and arg2 the total, giving an integer
                // percent. 3 of 8 gives 37, and a total of 0 gives 100. With animation support a
                // report arriving mid-animation is only recorded, and the running animation
                // catches up when it ends.
                withoutSynCountText.setVisibility(View.GONE);
                int curCount = msg.arg1;
                int totalCount = msg.arg2;
                nextPercentage = totalCount == 0 ? 100 : curCount * 100 / totalCount;
                if (AppConfig.sdkVersion >= 11) {
                    if (!isAnimatingProgress) {
                        animateProgress(nextPercentage);
                    }
                } else {
                    synRateText.setText("" + nextPercentage);
                }
                break;
            case HANDLER_ACTION_SYNC_DONE: {
                // Sync finished. Inside this block syncResult is a local message string that hides
                // the SyncResult field. resultCode 1000 records the sync time and summarises the
                // upload, download and failure counts. 2001, 2002 and other codes map to fixed
                // messages, while 2003 leaves the message empty and shows nothing.
                String syncResult = "";
                int syncFailedCount = 0;
                int uploadCount = 0;
                int downloadCount = 0;
                if (pullToRefreshLayout.isRefreshing()) {
                    pullToRefreshLayout.resetHeader();
                }
                Bundle b = msg.getData();
                String resultCode = b.getString("resultCode");
                if ("1000".equals(resultCode)) {
                    syncPrefs.setLastSyncTime(System.currentTimeMillis());
                    syncFailedCount = b.getInt("fail");
                    uploadCount = b.getInt("upload");
                    downloadCount = b.getInt("download");
                    // Clean success: if anything was uploaded or downloaded, the server counts are
                    // fetched again; otherwise only the local text is redrawn.
                    if (syncFailedCount <= 0) {
                        if (uploadCount + downloadCount > 0) {
                            fetchSyncCounts();
                            syncResult = String.format(getResources().getString(R.string.tongbuSuccess_2), uploadCount, downloadCount);
                        } else {
                            updateUnsyncedCountText();
                            syncResult = getResources().getString(R.string.tongbuSuccess_3);
                        }
                    } else {
                        syncResult = String.format(getResources().getString(R.string.tongbuSuccess_1), uploadCount, downloadCount, syncFailedCount);
                    }
                    // Refreshes the sync count and time from preferences after a successful run.
                    userInfo.syncCount = accountHelper.getSyncCount();
                    userInfo.syncTime = accountHelper.getSyncTime();
                } else if (TextUtils.equals(resultCode, "2001")) {
                    syncFailedCount = 0;
                    uploadCount = 0;
                    downloadCount = 0;
                    syncResult = getResources().getString(R.string.syn_nonetwork);
                } else if (TextUtils.equals(resultCode, "2002")) {
                    syncFailedCount = 0;
                    uploadCount = 0;
                    downloadCount = 0;
                    syncResult = getResources().getString(R.string.syn_readdataerror);
                } else if (TextUtils.equals(resultCode, "2003")) {

                } else {
                    syncFailedCount = 0;
                    uploadCount = 0;
                    downloadCount = 0;
                    syncResult = getResources().getString(R.string.syn_fail);
                }
                // Any result other than 1000 stops the spinner as a failure.
                if (!TextUtils.equals(resultCode, "1000")) {
                    if (AppConfig.sdkVersion >= 11)
                        finishProgress(false);
                    else
                        stopSyncAnimation(false);
                }
                // Partial failures get a dialog with a shortcut to ShowNotSyncDataActivity. Other
                // outcomes get a toast, if there is text to show.
                if (syncFailedCount > 0 && TextUtils.equals(resultCode, "1000")) {
                    ConfirmDialog2 dialog = new ConfirmDialog2(this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage(syncResult);
                    dialog.setPositiveButtonRes(R.string.btn_ok, null);
                    dialog.setNegativeButtonRes(R.string.syn_viewfaildata, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getApplicationContext(), ShowNotSyncDataActivity.class));
                        }
                    });
                    dialog.show();

                } else {
                    if (!TextUtils.isEmpty(syncResult))
                        CommonUtils.showToast(getApplicationContext(), syncResult);
                }
                // Downloaded data triggers the same refresh broadcast used after clearing data.
                if (downloadCount > 0) {
                    sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA"));
                }
                break;
            }

            case HANDLER_ACTION_WEIXIN_BIND_SUCCESS:
                // Weixin bound: records the binding and nickname in AccountManager and updates the
                // row without a full reload.
                String nickName = (String) msg.obj;
                accountHelper.setWeixinBound(true);
                accountHelper.setWeixinNickName(nickName);
                CommonUtils.showToastRes(this, R.string.bindSuccess);
                bindWeixinStateText.setText(nickName);
                bindWeixinImage.setVisibility(View.INVISIBLE);
                break;
            case HANDLER_ACTION_WEIXIN_BIND_FAILED:
                int errCode = msg.arg1;
                // Status 1015 gets its own message. Exceptions arrive as arg1 1 and share the
                // generic binding_fail text with other statuses.
                if (errCode == 1015) {
                    CommonUtils.showToastRes(this, R.string.user_center_weixin_has_binding);
                } else {
                    CommonUtils.showToastRes(this, R.string.binding_fail);
                }
                break;
            case HANDLER_ACTION_UPDATE_SYNC_INFO:
                // Caches the server counts as JSON under the same six keys that
                // updateUnsyncedCountText adds up, then redraws the text.
                if (syncResult != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("note", syncResult.noteCount);
                        obj.put("festival", syncResult.festivalCount);
                        obj.put("event", syncResult.eventCount);
                        obj.put("notice", syncResult.noticeCount);
                        obj.put("todo", syncResult.todoCount);
                        obj.put("rec", syncResult.recCount);
                        String json = obj.toString();
                        AccountManager2.getInstance(getApplicationContext()).setUgcCountJson(json);
                        updateUnsyncedCountText();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case HANDLER_ACTION_UPDATE_SYNC_INFO_ERROR:
                // Errors keep whatever counts were shown before.
                break;
        }
    }

    private void showGenderPicker() {
        // List position 0 (boy) stores sex 1 and position 1 (girl) stores 0. The preselected row
        // is derived back the same way, with -1 selecting none for an unset sex. A changed value
        // is saved to the server when logged in, or to localUserInfo with onlySave false when
        // logged out. Picking the current value just closes the dialog.
        final String[] items = new String[]{getResources().getString(R.string.boy),
                getResources().getString(R.string.girl)};

        if (sexDialog == null)
            sexDialog = new ChoiceDialog(this);

        if (AccountUtils.isLoggedIn(activity)) {
            sexDialog.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int sex = -1;
                    switch (position) {
                        case 0:
                            sex = 1;
                            break;
                        case 1:
                            sex = 0;
                            break;
                        default:
                            break;
                    }
                    if (sex != userInfo.sex) {
                        userInfo.sex = sex;
                        if (userInfo.sex == 1) {
                            sexText.setText(getResources().getString(R.string.boy));
                        } else {
                            sexText.setText(getResources().getString(R.string.girl));
                        }
                        userInfo.sexChanged = true;
                        uploadPhotoAndSave(false, false);
                    }
                    sexDialog.cancel();
                }
            }, userInfo.sex == 1 ? 0 : (userInfo.sex == 0) ? 1 : -1);
        } else {
            sexDialog.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int sex = -1;
                    switch (position) {
                        case 0:
                            sex = 1;
                            break;
                        case 1:
                            sex = 0;
                            break;
                        default:
                            break;
                    }
                    if (sex != localUserInfo.sex) {
                        localUserInfo.sex = sex;
                        if (localUserInfo.sex == 1) {
                            sexText.setText(getResources().getString(R.string.boy));
                        } else {
                            sexText.setText(getResources().getString(R.string.girl));
                        }
                        saveLocalUserInfo(false);
                    }
                    sexDialog.cancel();
                }
            }, localUserInfo.sex == 1 ? 0 : (localUserInfo.sex == 0) ? 1 : -1);
        }
        sexDialog.show();
    }

    private void saveLocalUserInfo(boolean onlySave) {
        // Serialises localUserInfo to JSON and stores it in appPreferences. onlySave false also
        // raises hasPendingClose, so closing checks the profile for completeness. When logged out,
        // the same JSON is also sent as the "huangli" config value through runOnUiThread.
        if (localUserInfo != null) {
            if (!onlySave)
                hasPendingClose = true;
            final String a = localUserInfo.toJson();
            appPreferences.setLocalUserInfoJson(a);
            if (!AccountUtils.isLoggedIn(this))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CalendarConfigSync.getInstance().uploadConfigValue("huangli", a);
                    }
                });
        }
    }

    // 通知界面消失时，信息不完整，就不通知更新页面的。
    private boolean isUserInfoComplete() {
        // Checks the profile that matches the login state. Complete means a non-empty real name
        // and birthday, sex 0 or above and calendarType 0 or above. A logged-out user with a name
        // and birthday but sex -1 is incomplete.
        boolean isComplete = true;
        // 若姓名，性别，生日不合法，就不显示
        if (AccountUtils.isLoggedIn(activity)) {
            if (TextUtils.isEmpty(userInfo.realName) || userInfo.sex <= -1 || userInfo.calendarType < 0 || TextUtils.isEmpty(userInfo.birthday)) {
                isComplete = false;
            }
        } else {
            if (TextUtils.isEmpty(localUserInfo.realName) || localUserInfo.sex <= -1 || localUserInfo.calendarType < 0 || TextUtils.isEmpty(localUserInfo.birthday)) {
                isComplete = false;
            }
        }
        return isComplete;
    }

    public void onEvent(LoginEvent event) {// 微信授权返回后，绑定微信账号
        // Plain onEvent runs on the posting thread in this EventBus, so this only posts to handler
        // and starts a worker thread. sCounter 4 filters out logins not started by
        // launchWeixinLogin. The bind uses the openId and token that AccountSyncer holds.
        if (event != null && ApplicationManager.sCounter == 4) {
            handler.sendEmptyMessage(HANDLER_ACTION_DEFAULT);
            AccountSyncer accountSyncer = AccountSyncer.getInstance(this);
            fetchWeixinUserInfo(accountSyncer.getOpenId(), accountSyncer.getAccessToken());
        }
    }

    public void onEventMainThread(AccountChangedEvent event) {
        // Account changes made elsewhere reload the cached profile onto the screen.
        refreshIfLoggedIn();
    }

    public void onEventMainThread(AccountUpdateEvent event) {
        if (event != null) {
            refreshIfLoggedIn();
        }
    }

    public void onEventMainThread(AccountStateEvent event) {
        // Only state type 0 triggers a reload.
        if (event != null && event.type == 0)
            refreshIfLoggedIn();
    }

    private void fetchWeixinUserInfo(final String openId, final String accessToken) {
        // Binds the Weixin identity to the current account on a worker thread. It sends the
        // account token, device, Weixin openId and access token plus the common params, and adds
        // app_sign from getAppSign over the assembled set. Status 1000 passes the nickName from
        // data to the success case, another status is passed as arg1 to the failure case, and any
        // exception, including an unparsable reply, sends arg1 1.
        new Thread() {
            public void run() {
                try {
                    Hashtable<String, String> tpHash = new Hashtable<String, String>();
                    tpHash.put("acctk", syncPrefs.getAccessToken());
                    tpHash.put("up", "ANDROID");
                    tpHash.put("type", "WEIXIN");
                    tpHash.put("open_id", openId);
                    tpHash.put("access_token", accessToken);
                    tpHash.put("device", syncPrefs.getDevice());
                    CommonParams.addCommonParams(activity, tpHash);
                    String sign = CommonUtils.getAppSign(tpHash);
                    tpHash.put("app_sign", sign);
                    String result = CommonParams.getInstance().doGet(ApiUrls.oauthBindUrl, tpHash);
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("status", 0) == 1000) {
                        JSONObject data = json.optJSONObject("data");
                        Message msg = Message.obtain();
                        msg.what = HANDLER_ACTION_WEIXIN_BIND_SUCCESS;
                        msg.obj = data.optString("nickName", "");
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = HANDLER_ACTION_WEIXIN_BIND_FAILED;
                        msg.arg1 = json.optInt("status", 0);
                        handler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.what = HANDLER_ACTION_WEIXIN_BIND_FAILED;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    private void animateProgress(final int targetProgress) {
        // Animates the progress text from syncPercentage to targetProgress, shown as "%" followed
        // by the number. When the animation ends, syncPercentage becomes the target. Reaching 100
        // ends the sync as a success; otherwise a newer nextPercentage that arrived meanwhile
        // starts another leg, and if none did the animating flag is cleared.
        progressAnimator = ValueAnimator.ofInt(syncPercentage, targetProgress);
        int duration = Math.abs((targetProgress - syncPercentage) * 10);
        if (duration > 0) {
            duration = 500;
        }
        progressAnimator.setTarget(synRateText);
        progressAnimator.setDuration(duration).start();
        isAnimatingProgress = true;
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curValue = (Integer) animation.getAnimatedValue();
                synRateText.setText("%" + curValue);
            }
        });

        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                syncPercentage = targetProgress;
                if (syncPercentage >= MAX_PROGRESS) {
                    finishProgress(true);
                } else {
                    if (syncPercentage == nextPercentage) {
                        isAnimatingProgress = false;
                    } else {
                        animateProgress(nextPercentage);
                    }
                }
            }
        });

    }

    private void finishProgress(boolean isSuc) {
        // Resets the spinner and all progress state. Listeners are removed before cancel, so the
        // cancelled animator's onAnimationEnd cannot overwrite syncPercentage or start another
        // leg.
        stopSyncAnimation(isSuc);
        isAnimatingProgress = false;
        nextPercentage = 0;
        syncPercentage = 0;
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
    }

    private void startSyncAnimation() {
        // Disables the button so taps during a sync cannot start another, shows the rotating icon
        // and the percentage, and removes any pending reset from an earlier stopSyncAnimation so
        // it cannot overwrite the syncing label.
        loginLayout.setEnabled(false);
        loginText.setText(activity.getResources().getString(R.string.syning));
        handler.removeCallbacks(resetSyncTextRunnable);
        refreshImage.setVisibility(View.VISIBLE);
        refreshImage.clearAnimation();
        refreshImage.setAnimation(createRotateAnimation());
        synRateText.setVisibility(View.VISIBLE);
    }

    private void stopSyncAnimation(boolean isSuc) {
        // Restores the idle look and shows success or failure text. After 3 s,
        // resetSyncTextRunnable puts back the "sync now" label.
        pullToRefreshLayout.resetHeader();
        loginLayout.setEnabled(true);
        refreshImage.clearAnimation();
        refreshImage.setVisibility(View.GONE);
        synRateText.setVisibility(View.GONE);
        synRateText.setText("%0");
        if (isSuc) {
            loginText.setText(activity.getResources().getString(R.string.syn_login_success));
        } else {
            loginText.setText(activity.getResources().getString(R.string.syn_login_fail));
        }
        handler.postDelayed(resetSyncTextRunnable, 3000);
    }

    private Runnable resetSyncTextRunnable = new Runnable() {

        @Override
        public void run() {
            loginText.setText(activity.getResources().getString(R.string.syn_now));
        }
    };

    private RotateAnimation createRotateAnimation() {
        // A single cached 1 s linear spin around the view's centre. The end listener restarts it,
        // so it keeps turning until clearAnimation is called.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rotateAnimation.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return rotateAnimation;
    }

    /**
     * Number of local schedules not yet synced, reloaded from DBManager by refreshUnsyncedCount.
     * It drives both the badge and the count text.
     */
    private int unsyncedCount;

    //  离线日程数量文本
    private void updateUnsyncedCountText() {
        // With nothing unsynced and a logged-in user, shows the cloud item total plus the last
        // sync time (MM-dd HH:mm, or noTongbu if never synced); a logged-out user gets the line
        // hidden. With unsynced items it shows their count, worded differently for logged-out and
        // logged-in users.
        refreshUnsyncedCount();
        if (unsyncedCount <= 0) {
            if (AccountUtils.isLoggedIn(activity)) {
                long lastSyncTime = syncPrefs.getLastSyncTime();
                String timeStr = "";
                if (lastSyncTime == 0) {
                    timeStr = getResources().getString(R.string.noTongbu);
                } else {
                    Date syncTimeDate = new Date(lastSyncTime);
                    SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
                    timeStr = df.format(syncTimeDate) + getResources().getString(R.string.str_syn);
                }
                ugcNumTimeText.setVisibility(View.VISIBLE);
                String jsonStr = syncPrefs.getUgcCountJson(getApplicationContext());
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        // Adds up the six counts stored by HANDLER_ACTION_UPDATE_SYNC_INFO; a
                        // missing key adds 0, and bad JSON keeps the previous total.
                        totalMessageCount = obj.optInt("festival") + obj.optInt("notice") + obj.optInt("note")
                                + obj.optInt("event") + obj.optInt("todo") + obj.optInt("rec");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ugcNumTimeText.setText(getResources().getString(R.string.user_center_message_num_yunduan, totalMessageCount) + "，" + timeStr);
            } else {
                ugcNumTimeText.setVisibility(View.GONE);
            }

        } else {
            if (!AccountUtils.isLoggedIn(activity))
                ugcNumTimeText.setText(String.format(getResources().getString(R.string.personal_syn_num_no1), "" + unsyncedCount));
            else
                ugcNumTimeText.setText(String.format(getResources().getString(R.string.user_center_message_unsyn_num), "" + unsyncedCount));
        }
    }

    //  离线日程数量
    private void refreshUnsyncedCount() {
        DBManager dbm = DBManager.getInstance(getApplicationContext());
        unsyncedCount = dbm.countUnsyncedSchedules();
    }

    // 绑定手机通知刷新界面
    public void onEventMainThread(BindPhoneEvent event) {
        // Only the number text is replaced; its color stays as updateUserInfoViews last set it.
        String phone = AccountManager.getInstance(getApplicationContext()).getPhone();
        bindPhoneStateText.setText(phone);
    }

}
