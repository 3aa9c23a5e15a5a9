/*
 * Settings screen that sends each row to a sub-settings screen or runs an action there, logging
 * most taps with StatisticsUtils. The update check, cache clearing and logout each run on a
 * background thread and post numbered messages to the main-thread handler, which owns the
 * progress, loading and confirm dialogs and all UI changes. State is shared across threads and
 * callbacks: updateResult is written by the checker thread and read in showUpdateDialog,
 * progressDialog is opened by message 11 or 14 and closed by later messages, and isVip/vipDate are
 * refreshed in initViews, onResume and onEvent before updateVipInfo renders them. Messages must
 * arrive in order: 11 before 10/12/13, 14 before 15, and 17 before 18.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.VipStatusEvent;
import cn.ralvitor.ecalendar.event.busEvent.LogoutEvent2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.update.UpdatePreferences;
import cn.ralvitor.ecalendar.update.UpdateResult;
import cn.ralvitor.ecalendar.update.UpdateChecker;
import cn.ralvitor.ecalendar.update.UpdateDialog;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.CacheManager2;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.settings.cover.CoverStoryActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RingSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RenrenAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.BaiduAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.sync.oauth.CacheSyncer;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.history.HelpActivity;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.message.PrivateMsgShieldActivity;
import cn.ralvitor.ecalendar.tools.vip.VipChargeActivity;
import cn.ralvitor.ecalendar.push.PushNotifier;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends EFragmentActivity implements OnClickListener {
    private TextView calendarText, ringText, weatherText, accountDataText, statusBarText, aboutUsText, newVersionText;
    private TextView newVersionCodeText;
    private ETIconButtonTextView backButton;
    private ChannelUtils versionInfo;
    /**
     * Written on the update-check thread and read on the UI thread in showUpdateDialog, which only
     * runs after message 10 has been posted.
     */
    private UpdateResult updateResult;
    /**
     * Shared by the update check (created in message 11) and cache clearing (created in message
     * 14), so whichever flow ran last owns it.
     */
    private ProgressDialog progressDialog;
    private UpdatePreferences updatePreferences;
    private LinearLayout clearCacheLayout;
    private Activity activity;
    private AccountManager2 accountManager;
    /**
     * Loading dialog for logout: created in message 17, cancelled in 18, and also cancelled before
     * a new logout confirm opens in 16.
     */
    private Dialog dialog = null;
    private TextView feedBackHotText;
    private RelativeLayout vipLayout;
    private TextView vipText;
    private TextView vipTimeText;
    private ImageView vipIcon;
    private LinearLayout vipTimeLayout;
    /**
     * True only when the account's VIP status equals 1.
     */
    private boolean isVip = false;
    /**
     * Expiry as epoch milliseconds, formatted through new Date(vipDate); a value of 0 means no
     * expiry date is known, which updateVipInfo treats differently from a past date.
     */
    private long vipDate = 0;
    private ETADLayout checkUpdateLayout;
    private LinearLayout logoutLayout;
    private LinearLayout privateMsgLayout;
    private TextView timeManagerText;
    private RelativeLayout feedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the anonymous listeners, threads and handler can reach the activity as a
        // Context.
        activity = this;
        setContentView(R.layout.settingsactivity);

        accountManager = AccountManager2.getInstance(activity);
        updatePreferences = UpdatePreferences.getInstance(this);
        versionInfo = new ChannelUtils(activity);

        // Must run after setContentView, because it looks up views in the inflated layout.
        initViews();
    }

    private void initViews() {
        // settingsLayout is declared at the end of the class and passed to setTheme on each
        // resume.
        settingsLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
        backButton = (ETIconButtonTextView) findViewById(R.id.button_back);
        statusBarText = (TextView) findViewById(R.id.text_setting_statusbar);
        calendarText = (TextView) findViewById(R.id.text_settings_calendar);
        ringText = (TextView) findViewById(R.id.text_settings_ring);
        weatherText = (TextView) findViewById(R.id.text_settings_weather);
        accountDataText = (TextView) findViewById(R.id.text_settings_account_data);
        aboutUsText = (TextView) findViewById(R.id.text_about_us);
        clearCacheLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_clear_cache);
        newVersionText = (TextView) findViewById(R.id.tv_more_isnewversion);//有新版本标签
        newVersionCodeText = (TextView) findViewById(R.id.tv_more_isnewversion_code);//有新版本号

        backButton.setOnClickListener(this);
        statusBarText.setOnClickListener(this);
        calendarText.setOnClickListener(this);
        ringText.setOnClickListener(this);
        weatherText.setOnClickListener(this);
        accountDataText.setOnClickListener(this);
        aboutUsText.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);

        TextView coverStoryText = (TextView) findViewById(R.id.tv_cover_story);
        coverStoryText.setOnClickListener(this);

        logoutLayout = (LinearLayout) findViewById(R.id.ll_logout);
        TextView logout = (TextView) findViewById(R.id.text_logout);
        CommonUtils.setViewBackground(logout, 2, getResources().getColor(R.color.color_e14d31), getResources().getColor(R.color.color_d44429));
        logout.setOnClickListener(this);

        privateMsgLayout = (LinearLayout) findViewById(R.id.ll_private_msg_shield);
        privateMsgLayout.setOnClickListener(this);

        // Needs newVersionText and newVersionCodeText to be found first; it shows the result of
        // the last stored check before any new check runs.
        updateVersionInfo();

        CommonUtils.applyThemeColor(backButton, this);
        CommonUtils.applyThemeColor((TextView) findViewById(R.id.tv_title), this);

        vipLayout = (RelativeLayout) findViewById(R.id.rl_vip);
        vipLayout.setOnClickListener(this);

        vipText = (TextView) findViewById(R.id.tv_vip);
        vipTimeText = (TextView) findViewById(R.id.tv_vip_time);
        vipIcon = (ImageView) findViewById(R.id.iv_vip);
        vipTimeLayout = (LinearLayout) findViewById(R.id.ll_vip_time);
        // Same VIP reads as onResume, so the first frame already shows the right VIP row.
        isVip = AccountManager.getInstance(activity).getVipStatus() == 1;
        vipDate = AccountManager.getInstance(activity).getVipExpireTime();
        updateVipInfo();

        timeManagerText = (TextView) findViewById(R.id.tv_time_manager);
        timeManagerText.setOnClickListener(this);

        feedLayout = (RelativeLayout) findViewById(R.id.layout_feed);
        feedLayout.setOnClickListener(this);
        feedBackHotText = (TextView) findViewById(R.id.tv_feed_back_hot);
        // The badge is shown from the stored flag only here; tapping the feedback row clears the
        // flag, but the view keeps its state until the screen is rebuilt.
        feedBackHotText.setVisibility(settingsPrefs.isFeedbackHotShown() ? View.VISIBLE : View.GONE);

        scrollView = (ObservableScrollView) findViewById(R.id.scrollView1);
        // When scrolling stops, the exposure check runs again for the current scroll position.
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollStopped(boolean isBottom, int scrollBarBottom) {
                updateScrollPosition();
            }

            @Override
            public void onScrollChanged(View v, int x, int y, int oldX, int oldY) {

            }
        });

        checkUpdateLayout = (ETADLayout) findViewById(R.id.et_checkUpdate);
        checkUpdateLayout.setOnClickListener(this);
        checkUpdateLayout.setAdInfo(-1151, 15, 0);
    }

    /**
     * Shows a stored new-version name in red with the badge visible; an empty name hides the badge
     * and shows the current-version label plus the local version name in grey. checkUpdate stores
     * or clears that name, so calling this after a check reflects its result.
     */
    private void updateVersionInfo() {
        String versionCodeStr = updatePreferences.getNewVersionName();
        if (!TextUtils.isEmpty(versionCodeStr)) {
            newVersionText.setVisibility(View.VISIBLE);
            newVersionCodeText.setTextColor(getResources().getColor(R.color.red));
            newVersionCodeText.setText(versionCodeStr);
        } else {
            newVersionText.setVisibility(View.GONE);
            newVersionCodeText.setTextColor(getResources().getColor(R.color.color_999999));
            newVersionCodeText.setText(getResources().getString(R.string.visioncode_now) + versionInfo.getVersionName());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Most branches start a screen and then log a click event; the update check and logout
        // branches do more work, described below.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.text_setting_statusbar:
                intent = new Intent(this, WeatherNotificationSettingActivity.class);
                startActivity(intent);
                StatisticsUtils.trackEvent("click", -401, 15, 0, "", "");
                break;
            case R.id.text_settings_calendar:
                intent = new Intent(this, CalendarSettingActivity.class);
                startActivity(intent);
                StatisticsUtils.trackEvent("click", -402, 15, 0, "", "");
                break;
            case R.id.text_settings_ring:
                intent = new Intent(this, RemindSettingActivity.class);
                startActivity(intent);
                StatisticsUtils.trackEvent("click", -403, 15, 0, "", "");
                break;
            case R.id.text_settings_weather:
                intent = new Intent(this, WeatherSettingActivity.class);
                startActivity(intent);
                StatisticsUtils.trackEvent("click", -404, 15, 0, "", "");
                break;
            case R.id.text_settings_account_data:
                intent = new Intent(this, AccountAndDataActivity.class);
                startActivity(intent);
                StatisticsUtils.trackEvent("click", -405, 15, 0, "", "");
                break;
            case R.id.rl_vip:
                startActivity(new Intent(this, VipChargeActivity.class));
                break;
            case R.id.ll_private_msg_shield:
                startActivity(new Intent(activity, PrivateMsgShieldActivity.class));
                break;
            case R.id.tv_cover_story:
                startActivity(new Intent(this, CoverStoryActivity.class));
                StatisticsUtils.trackEvent("click", -407, 15, 0, "", "");
                break;
            case R.id.tv_time_manager:
                // An empty uid means no one is logged in, so the login screen opens instead of the
                // user info center.
                if (TextUtils.isEmpty(accountManager.getUid())) {
                    startActivity(new Intent(this, RegistAndLoginActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), UserInfoCenterActivity.class));
                }
                break;
            case R.id.layout_feed:
                // Clearing the flag keeps the feedback badge hidden the next time initViews runs.
                settingsPrefs.setFeedbackHotShown(false);
                HelpActivity.start(activity, 0);
                break;
            case R.id.et_checkUpdate:
                checkUpdateLayout.reportClick();
                // Network availability is tested on the UI thread before a checker thread is
                // started; with no network only a toast appears.
                if (!CommonParams.isNetworkAvailable(SettingsActivity.this)) {
                    CommonUtils.showToast(SettingsActivity.this, getString(R.string.netException));
                    return;
                }
                checkUpdate();
                break;
            case R.id.linearLayout_settings_clear_cache:
                //清除缓存
                showClearCacheDialog();
                StatisticsUtils.trackEvent("click", -406, 15, 0, "", "");
                break;
            case R.id.text_about_us:
                //关于我们
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                StatisticsUtils.trackEvent("click", -409, 15, 0, "", "");
                break;
            case R.id.text_logout:
                // A confirm opens only when a uid and a login type are both stored; the type
                // string is parsed as an int. Types 0–6 append a provider note to the user name,
                // and other values leave the name bare.
                if (!TextUtils.isEmpty(accountManager.getUid())) {
                    String type = accountManager.getLoginType();
                    if (!TextUtils.isEmpty(type)) {
                        String msg = AccountManager.getInstance(activity).getUserName();
                        int nType = Integer.valueOf(type);
                        switch (nType) {
                            case 0:
                                msg += getResources().getString(R.string.loginNote_zhwnl);
                                break;
                            case 1:
                                msg += getResources().getString(R.string.loginNote_sina);
                                break;
                            case 2:
                                msg += getResources().getString(R.string.loginNote_qq);
                                break;
                            case 3:
                                msg += getResources().getString(R.string.loginNote_renren);
                                break;
                            case 4:
                                msg += getResources().getString(R.string.loginNote_baidu);
                                break;
                            case 5:
                                msg += getResources().getString(R.string.loginNote_weixin);
                                break;
                            case 6:
                                msg += getResources().getString(R.string.loginNote_xiaomi);
                                break;
                            default:
                                break;
                        }
                        // The type travels in obj and the text in the data bundle, so handler case
                        // 16 can build the dialog on the UI thread.
                        Message msgDialog = handler.obtainMessage(16, nType);
                        msgDialog.getData().putString("msg", msg);
                        handler.sendMessage(msgDialog);
                    }
                }
                // Logged on every logout tap, even when no account is logged in and no dialog
                // opens.
                StatisticsUtils.trackEvent("click", -410, 15, 0, "", "");
                break;
            default:
                break;
        }
    }

    /**
     * Does network work on a new thread and reports back only through handler messages 10 (update
     * found), 12 (no update) and 13 (failure).
     */
    private void checkUpdate() {
        // 检测新版本
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean forceupdate = false;
                    // Sent first so the progress dialog exists before message 10, 12 or 13 cancels
                    // it.
                    handler.sendEmptyMessage(11);
                    // The check time is saved before the request, so a failed check still counts
                    // as a check.
                    updatePreferences.setLastCheckTime(System.currentTimeMillis());
                    UpdateChecker checker = new UpdateChecker();
                    checker.checkUpdate(activity, versionInfo.getChannel());
                    updateResult = checker.getInfo();
                    int remoteVersionCode = 0, localVersionCode = 0;
                    try {
                        if (!TextUtils.isEmpty(versionInfo.getVersionName().trim())) {
                            // The dotted name is turned into a number by dropping dots, e.g.
                            // "7.2.1" becomes 721; a blank name or a parse failure leaves 0.
                            localVersionCode = Integer.parseInt(versionInfo.getVersionName().trim().replaceAll("\\.", ""));
                        }
                    } catch (Exception e1) {
                        localVersionCode = 0;
                    }

                    try {
                        if (!TextUtils.isEmpty(updateResult.versionName)) {
                            remoteVersionCode = Integer.parseInt(updateResult.versionName.trim().replaceAll("\\.", ""));
                        }
                    } catch (Exception e) {
                        remoteVersionCode = 0;
                    }

                    // An update is found when the remote versionCode is higher, or when the codes
                    // are equal, the names differ and the remote name number is larger. For
                    // example, with both codes at 100, local "7.2.0" (720) and remote "7.2.1"
                    // (721), the second test is met.
                    if (updateResult.versionCode > versionInfo.getVersionCode()
                            || (updateResult.versionCode == versionInfo.getVersionCode()
                            && !TextUtils.equals(updateResult.versionName, versionInfo.getVersionName())
                            && remoteVersionCode > localVersionCode)) {
                        // Forced only when the installed versionCode is below the server's
                        // minVersionCode.
                        if (versionInfo.getVersionCode() < updateResult.minVersionCode) {
                            forceupdate = true;
                        }
                        updatePreferences.setForceUpdate(forceupdate);
                        // Storing the name makes updateVersionInfo show the red new-version label
                        // when message 10 arrives.
                        updatePreferences.setNewVersionName(updateResult.versionName);
                        handler.sendEmptyMessage(10);
                    } else {
                        // A nonzero remote versionCode means the server gave real data that is not
                        // newer. The stored update state is cleared and any downloaded APK at the
                        // stored path is deleted.
                        if (updateResult.versionCode != 0) {
                            updatePreferences.setForceUpdate(false);
                            updatePreferences.setNewVersionName("");
                            File file = new File(UpdatePreferences.getInstance(activity).getApkPath());
                            if (file.exists()) {
                                file.delete();
                            }
                            handler.sendEmptyMessage(12);
                        } else if (updateResult.status == 1000) {
                            handler.sendEmptyMessage(12);
                        } else {
                            handler.sendEmptyMessage(13);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the check ends in message 13, which closes the progress
                    // dialog opened by 11.
                    e.printStackTrace();
                    handler.sendEmptyMessage(13);
                }
            }
        }.start();
    }

    /**
     * The deletion runs only after the positive button is tapped; cancel does nothing.
     */
    private void showClearCacheDialog() {
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
        confirmDialog.setTitleText(getString(R.string.setting_clear_cache));
        confirmDialog.setMessage(getString(R.string.settings_clear_content));
        confirmDialog.setPositiveButton(getString(R.string.btn_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Message 14 opens the progress dialog and message 15 shows the toast and
                        // closes it, so both messages bracket the file deletions.
                        handler.sendEmptyMessage(14);
                        CacheManager2.deleteFiles(AppConfig.cacheDir);
                        CacheManager2.deleteFiles(AppConfig.tempDir);
                        CacheManager2.deleteFiles(AppConfig.dataCacheDir);
                        // The account cache directory is cleared only while someone is logged in.
                        if (!TextUtils.isEmpty(accountManager.getUid())) {
                            CacheManager2.deleteFiles(AppConfig.accountCacheDir);
                        }
                        handler.sendEmptyMessage(15);
                    }
                }).start();
            }
        });
        confirmDialog.setNegativeButton(getString(R.string.btn_cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        confirmDialog.show();
    }

    /**
     * Built during construction on the main thread, so every message below is handled on the UI
     * thread no matter which worker thread sent it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:// 有新版本
                    // Cases 10, 12 and 13 cancel progressDialog without a null check and rely on
                    // message 11 having created it first.
                    progressDialog.cancel();
                    updateVersionInfo();
                    showUpdateDialog();
                    break;
                case 11:
                    progressDialog = new ProgressDialog(SettingsActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getResources().getString(R.string.settings_checking));
                    progressDialog.show();
                    break;
                case 12:// 没有新版本
                    progressDialog.cancel();
                    updateVersionInfo();
                    showTipDialog(1);
                    break;
                case 13:// 检测失败
                    progressDialog.cancel();
                    showTipDialog(2);
                    break;
                case 14:
                    // Skips creating a second dialog while one is still showing, so repeated
                    // clears do not stack progress dialogs.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new ProgressDialog(SettingsActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getResources().getString(R.string.clearDataing));
                        progressDialog.show();
                    }
                    break;
                case 15:
                    CommonUtils.showToast(SettingsActivity.this,
                            getResources().getString(R.string.setting_clear_cache_tips));
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    break;
                case 16:
                    // Login type from the logout branch in onClick: 1–6 pick a provider-specific
                    // logout, while 0 or any other value only runs the shared logout().
                    final int type = (Integer) msg.obj;
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                    // The message is the user name plus provider note from onClick, followed by a
                    // fixed warning string.
                    ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                    confirmDialog.setTitleText(getResources().getString(R.string.warn));
                    confirmDialog.setMessage(msg.getData().getString("msg") + getResources().getString(R.string.manager_login_user_dialogMsg));
                    confirmDialog.setPositiveButton(getResources().getString(R.string.manager_continue), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (type == 2) {
                                EventSyncer.getInstance(getApplicationContext()).logout();
                            } else if (type == 1) {
                                RingSyncer.getInstance(getApplicationContext()).logout();
                            } else if (type == 3) {
                                RenrenAccountHelper.getInstance(getApplicationContext()).logout();
                            } else if (type == 4) {
                                BaiduAccountHelper.getInstance(getApplicationContext()).logout();
                            } else if (type == 5) {
                                AccountSyncer.getInstance(getApplicationContext()).logout();
                            } else if (type == 6) {
                                CacheSyncer.getInstance(getApplicationContext()).logout();
                            }
                            // Runs after any provider-specific logout so the account is always
                            // cleared once the user confirms.
                            logout();
                        }
                    });
                    confirmDialog.setNegativeButton(getResources().getString(R.string.btn_cancel),
                            null);
                    confirmDialog.show();
                    break;
                case 17:
                    // Returns early if a loading dialog is already up, so a second logout does not
                    // open a second dialog.
                    if (dialog != null && dialog.isShowing())
                        return;
                    dialog = CommonUtils.createLoadingDialog(activity, getResources().getString(R.string.clearDataing), false);
                    dialog.show();
                    break;
                case 18:
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                    // After the account is cleared, a broadcast and a LogoutEvent2 tell other
                    // components, the login screen opens with isForcedLogin set, and the logout
                    // row is hidden here.
                    activity.sendBroadcast(
                            new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA"));
                    Intent intent = new Intent(activity, RegistAndLoginActivity.class);
                    intent.putExtra("isForcedLogin", true);
                    startActivity(intent);
                    EventBus.getDefault().post(new LogoutEvent2());
                    logoutLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * 退出登录
     */
    public void logout() {
        // Account clearing and the push refresh run off the UI thread; message 17 shows the
        // loading dialog first and message 18 closes it and finishes the logout in the UI.
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(17);
                AccountHelper.clearAccount(activity);
                PushNotifier.getInstance(getApplicationContext()).refreshIfDue();
                handler.sendEmptyMessage(18);
            }
        }.start();
    }

    private void showUpdateDialog() {
        // Does nothing unless isActive is true and a result has been stored.
        if (isActive && updateResult != null) {
            UpdateDialog updateDialog = new UpdateDialog(activity, 1);
            updateDialog.setUpdateResult(updateResult);
            updateDialog.show();
        }
    }

    /**
     * Type 1 shows a no-update notice with only an OK button. Type 2 shows a failure notice whose
     * positive button starts checkUpdate again, so a retry goes through the same message sequence.
     */
    private void showTipDialog(int type) {
        if (isActive) {
            try {
                ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
                if (type == 1) {
                    confirmDialog.setTitleText(getResources().getString(R.string.settingsActivity_9));
                    confirmDialog.setMessage(getResources().getString(R.string.settingsActivity_7));
                    confirmDialog.setNegativeButton(getResources().getString(R.string.btn_ok),
                            null);
                } else if (type == 2) {
                    confirmDialog.setTitleText(getResources().getString(R.string.notice));
                    confirmDialog.setMessage(getResources().getString(R.string.settingsActivity_8));
                    confirmDialog.setNegativeButton(getResources().getString(R.string.settingsActivity_6),
                            null);
                    confirmDialog.setPositiveButton(getResources().getString(R.string.settingsActivity_10),
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkUpdate();
                                }
                            });
                }
                confirmDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatisticsUtils.trackEvent("page_view", -115, 15, 0, "", "");

        // Theme and login-dependent rows are reapplied on every resume, since another screen may
        // have changed the theme or the account.
        setTheme(settingsLayout);
        // The title colors are only reapplied when the static theme-changed flag is set.
        if (MainActivity.isThemeChanged) {
            CommonUtils.applyThemeColor(backButton, this);
            CommonUtils.applyThemeColor((TextView) findViewById(R.id.tv_title), this);
        }

        if (TextUtils.isEmpty(accountManager.getUid())) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }
        // Reloads VIP data in case it changed while another screen was on top, such as after a
        // charge on VipChargeActivity.
        isVip = AccountManager.getInstance(activity).getVipStatus() == 1;
        vipDate = AccountManager.getInstance(activity).getVipExpireTime();
        updateVipInfo();
        // Only on the first resume of this instance, the exposure check is posted with a 500 ms
        // delay to give the layout time to settle.
        if (!hasShownScrollHint) {
            hasShownScrollHint = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScrollPosition();
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Three states: VIP shows the privilege text and "valid until" date. Non-VIP with a positive
     * vipDate shows an expired-on line. Non-VIP with vipDate 0 shows only the icon and hides the
     * date row. Dates are formatted as yyyy-MM-dd in the device time zone.
     */
    private void updateVipInfo() {
        if (isVip) {
            vipText.setText(R.string.vip_privilege);
            vipIcon.setVisibility(View.GONE);
            vipTimeLayout.setVisibility(View.VISIBLE);
            String vipEndDate = "";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                vipEndDate = formatter.format(new Date(vipDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
            vipTimeText.setText(getString(R.string.indate) + vipEndDate);
        } else {
            vipText.setText(R.string.became_vip);
            if (vipDate > 0) {
                vipIcon.setVisibility(View.GONE);
                vipTimeLayout.setVisibility(View.VISIBLE);
                String vipEndDate = "";

                String overdate = getString(R.string.vip_overdate_at);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    vipEndDate = formatter.format(new Date(vipDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The expiry sentence is built as prefix + date + suffix from two string
                // resources.
                vipEndDate = overdate + vipEndDate + getString(R.string.over_date);
                vipTimeText.setText(vipEndDate);
            } else {
                vipIcon.setVisibility(View.VISIBLE);
                vipTimeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates VIP state from a VipStatusEvent. An expiry of 0 in the event keeps the previous
     * vipDate, so a status-only event does not erase a known date.
     */
    public void onEvent(VipStatusEvent event) {
        if (event != null) {
            isVip = event.vipStatus == 1;
            if (event.vipExpireDate != 0) {
                vipDate = event.vipExpireDate;
            }
            updateVipInfo();
        }
    }

    private ObservableScrollView scrollView;
    /**
     * The visible area starts below the status bar plus 46 dp and extends to the stored screen
     * height; any exception while measuring is only printed.
     */
    private void updateScrollPosition() {
        try {
            // For example, a 72 px status bar plus 46 dp at 138 px gives 210.
            int scrollY = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f);
            int screenHeight = AppConfig.screenHeight;
            ExposureTracker.checkExposure(scrollView, scrollY, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private LinearLayout settingsLayout;
    /**
     * Makes sure onResume posts the delayed exposure check only once per activity instance.
     */
    private boolean hasShownScrollHint = false;

}
