/*
 * A bottom-sheet dialog that sends one piece of content to several share targets, a copy-link
 * action, an "other" action and up to four extra item buttons. The constructor binds the views,
 * takes the static ShareData instance and gives it this dialog's handler; callers then set
 * content, target states and statistics keys before show(). show() registers for sync events,
 * builds one ShareProcessor per target key into shareData and refreshes the link tip, so content
 * and states must be set before it runs, or applyContent must run again afterwards. A tap passes
 * the key to shareData.share, reports statistics and dismisses the sheet. Processor callbacks come
 * back as handler messages that drive the progress dialog, the toasts, the ShareCallback and the
 * share-credit task.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ShareImageManager;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.tools.share.processor.ClipboardShare;
import cn.ralvitor.ecalendar.tools.share.processor.LifeShare;
import cn.ralvitor.ecalendar.tools.share.processor.QqShare;
import cn.ralvitor.ecalendar.tools.share.processor.QqShareTask;
import cn.ralvitor.ecalendar.tools.share.processor.QzoneShare;
import cn.ralvitor.ecalendar.tools.share.action.ShareActionListener;
import cn.ralvitor.ecalendar.tools.share.processor.ShareProcessor;
import cn.ralvitor.ecalendar.tools.share.processor.SmsShare;
import cn.ralvitor.ecalendar.tools.share.processor.TextShare;
import cn.ralvitor.ecalendar.tools.share.processor.WeiboShare;
import cn.ralvitor.ecalendar.tools.share.processor.WxShareFallback;
import cn.ralvitor.ecalendar.tools.share.processor.WxShareTask;
import cn.ralvitor.ecalendar.tools.wechat.ShareImageUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends Dialog implements View.OnClickListener {
    public static String shareSource;
    public LinearLayout wxLayout, copyLinkLayout, wxMomentsLayout, sinaLayout, qqLayout, qzoneLayout, otherLayout,
            smsLifeLayout;
    public TextView cancelText, fetchShareText;
    public Button loginButton;
    private ImageView shareLifeIcon, otherIcon;
    private TextView shareLifeText, otherText;
    private Context appContext;
    private Activity activity;
    private LinearLayout mainLayout, moreLayout, moreContentLayout;
    private RelativeLayout rootLayout, tipsLayout;
    private Dialog progressDialog = null;
    /**
     * The DB item whose online share URL is awaited; -1 means none. While it is set and no content
     * exists, prepareShow starts a sync and onEvent reads the URL once sync reports back.
     */
    private int pendingShareId = -1;
    /**
     * Tracks EventBus registration so prepareShow registers at most once and dismiss unregisters
     * only what was registered.
     */
    private boolean registered = false;
    private boolean canShowCredits = false;
    /**
     * Set by the five social-target branches of onClick and cleared by copy, other and SMS/life.
     * requestShareCredits only claims the share task when it is true.
     */
    private boolean shareClicked = false;
    /**
     * Chooses what the SMS/life slot does. When true, that slot posts to the life circle and SMS
     * moves to the "other" slot. When false, the slot sends SMS and "other" is a plain text share.
     */
    private boolean isLifeCircle = false;
    /**
     * Static, so every dialog instance reads and writes the same object. Each constructor
     * overwrites it and its handler, so the most recently built dialog gets the share callbacks.
     */
    public static ShareData shareData;
    public static String currentShareKey = "";
    private boolean miniProgramEnabled;
    private String miniProgramPath = "";
    private int miniProgramImage;
    private String fromPage, fromId;
    private boolean otherDisabled = false;
    private int shareIconId = -1;
    private String shareTitleKey = "";
    private int shareTextId = -1;
    private String statKey = "", statValue = "";
    /**
     * Per-target state keyed by the same strings used as action keys. initShareStates fills every
     * key with 0, so the unboxing reads in buildShareActions and onClick never meet a missing key.
     * Values 1 and 2 change which processor is built or block the tap, and what each value means
     * depends on the key.
     */
    private Hashtable<String, Integer> shareEnabled = null;
    private int shareMode = -1;
    /**
     * Statistics event prefix; when empty, onClick sends no StatisticsUtils report.
     */
    private String statSource = "";
    private int shareSourceId, shareTypeId;
    private SignManager signManager;
    private String detailId = "";

    private ShareCallback shareListener = null;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * built the dialog. This lets processor and task callbacks from other threads reach views and
     * toasts safely. This file sends codes 0, 1, 2, 3, 4, 10, 11 and 12. The handler is also
     * stored on shareData.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Success: notify the listener first, then try the credit task. That task always
                // ends in message 11 or 12, except when its reply has no data object or fails to
                // parse.
                case 1:
                    if (shareListener != null) {
                        shareListener.onShareSuccess();
                    }

                    requestShareCredits();

                    break;
                case 2:
                    CommonUtils.showToast(activity, appContext.getResources().getString(R.string.share_fail));
                    if (shareListener != null) {
                        shareListener.onShareFail();
                    }
                    break;

                // Progress dialog. Cancelling it, by back or an outside touch, cancels the running
                // share on shareData and drops its activity reference, so later work there no
                // longer holds the page.
                case 3:
                    progressDialog = CommonUtils.createLoadingDialog(activity,
                            appContext.getResources().getString(R.string.share_now), true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (shareData != null) {
                                CommonUtils.log("share progress cancel");
                                shareData.cancel();
                                shareData.activity = null;
                            }
                        }
                    });
                    // The progress dialog is shown only while the host page is alive and this
                    // sheet is still showing; otherwise it is created but never shown.
                    if (!activity.isFinishing() && isShowing()) {
                        progressDialog.show();
                    }

                    break;

                case 4:
                    // Dismisses only when both the progress dialog and this sheet are showing, so
                    // a 4 that arrives after the sheet closed leaves the progress dialog as it is.
                    if (progressDialog != null && progressDialog.isShowing() && isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;

                case 0:
                    if (shareListener != null) {
                        shareListener.onShareCancel();
                    }
                    break;
                case 6:
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.more_share_23),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    CommonUtils.showToast(appContext, R.string.no_app_can_use);
                    // falls through to show an optional message
                case 10:
                    // Message text travels in the Bundle under "msg" (see onMessage and
                    // fallbackCB.onResult); a null or empty text shows nothing.
                    String toast = msg.getData().getString("msg");
                    if (!TextUtils.isEmpty(toast)) {
                        CommonUtils.showToast(activity, toast);
                    }
                    break;
                case 11:
                    // obj is the task name and arg1 the credits. For name "Share" and 5 credits,
                    // the toast is "Share" + task-complete text + "5" + coins text.
                    CommonUtils.showToast(activity, msg.obj + activity.getString(R.string.sign_task_complete) + msg.arg1
                            + activity.getString(R.string.sign_coins));
                    break;
                // Plain success toast, used whenever no credits are awarded or the credit task is
                // not run.
                case 12:
                    CommonUtils.showToast(activity,
                            appContext.getResources().getString(R.string.share_success));
                    break;
            }
        }
    };

    public void setLifeCircle(boolean isLifeCircle) {
        this.isLifeCircle = isLifeCircle;
    }

    public void setShareIcon(int iconId, String iconKey, int drawId) {
        shareIconId = iconId;
        shareTextId = drawId;
        shareTitleKey = iconKey;
    }

    public void setDetailId(String id) {
        detailId = id;
    }

    public void enableWxShare() {
        shareData.wxShareEnabled = true;
    }

    public void enablePyqShare() {
        shareData.pyqShareEnabled = true;
    }

    /**
     * Sets 1 for every key except "sms". The effect differs by key: "wx" and "pyq" then get
     * WxShareTask, "qq" and "qq_zone" get QqShareTask, "cpty_2_clip" taps show the not-supported
     * toast, and "life_circle" becomes usable in life-circle mode.
     */
    public void disableAllShare() {
        if (shareEnabled != null) {
            shareEnabled.put("wx", 1);
            shareEnabled.put("pyq", 1);
            shareEnabled.put("qq", 1);
            shareEnabled.put("qq_zone", 1);
            shareEnabled.put("weibo", 1);
            shareEnabled.put("life_circle", 1);
            shareEnabled.put("cpty_2_clip", 1);
        }
    }

    // 启用分享获得积分的开关
    public void setCreditsEnabled(boolean enable) {
        canShowCredits = enable;
    }

    // 设置不同需分享内容的统计key
    public void setStatKeys(String k, String v) {
        statKey = k;
        statValue = v;
    }

    // 设置不同需分享内容的统计sources
    public void setStatSource(String prefix, int source, int type) {
        statSource = prefix;
        shareSourceId = source;
        shareTypeId = type;
    }

    /**
     * Resets all eight keys to 0. It runs in the constructor, so shareEnabled is non-null from
     * then on, which updateShareStates relies on.
     */
    private void initShareStates() {
        if (shareEnabled == null) {
            shareEnabled = new Hashtable<>();
        }
        shareEnabled.put("wx", 0);
        shareEnabled.put("pyq", 0);
        shareEnabled.put("qq", 0);
        shareEnabled.put("qq_zone", 0);
        shareEnabled.put("weibo", 0);
        shareEnabled.put("life_circle", 0);
        shareEnabled.put("sms", 0);
        shareEnabled.put("cpty_2_clip", 0);
    }

    /**
     * Copies only the keys present in states, leaving the others at their current value.
     * "cpty_2_clip" is not among the keys copied, so it can only change through disableAllShare.
     * Hashtable rejects null values, so every copied value is a real Integer.
     */
    public void updateShareStates(Hashtable<String, Integer> states) {
        if (states != null && states.size() != 0) {
            if (states.containsKey("wx")) {
                shareEnabled.put("wx", states.get("wx"));
            }
            if (states.containsKey("pyq")) {
                shareEnabled.put("pyq", states.get("pyq"));
            }
            if (states.containsKey("qq")) {
                shareEnabled.put("qq", states.get("qq"));
            }
            if (states.containsKey("qq_zone")) {
                shareEnabled.put("qq_zone", states.get("qq_zone"));
            }
            if (states.containsKey("weibo")) {
                shareEnabled.put("weibo", states.get("weibo"));
            }
            if (states.containsKey("life_circle")) {
                shareEnabled.put("life_circle", states.get("life_circle"));
            }
            if (states.containsKey("sms")) {
                shareEnabled.put("sms", states.get("sms"));
            }
        }
    }

    /**
     * Theme_Translucent with share_popwindow gives the full-screen sheet. The share image
     * directory is created up front; the mkdirs result is not checked.
     */
    public ShareDialog(Activity activity) {
        super(activity, R.style.Theme_Translucent);
        appContext = activity.getApplicationContext();
        this.activity = activity;
        setContentView(R.layout.share_popwindow);

        String path = AppConfig.shareImageDir;
        File _dir = new File(path);
        if (!_dir.exists()) {
            _dir.mkdirs();
        }
        // shareData is fetched and given this handler before any view or action is set up. Because
        // the field is static, this also redirects callbacks from any earlier dialog to this one.
        shareData = ShareData.getInstance(activity);
        shareData.prepare();
        shareData.handler = handler;
        pendingShareId = -1;

        // initShareStates must run before show(), since buildShareActions unboxes every state key.
        initViews();
        initShareStates();
        signManager = SignManager.getInstance(activity);
    }

    /**
     * Anchors the window at the bottom and applies the slide animation style. show() calls this
     * right after super.show().
     */
    public void adjustWindow() {
        Window win = getWindow();
        win.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
    }


    public void setPendingShareId(int id) {
        pendingShareId = id;
    }

    /**
     * EventBus finds this method by its onEvent name and the event type, so it has no direct
     * callers; it is only reached while registered (between prepareShow and dismiss).
     */
    @SuppressWarnings("unused")
    public void onEvent(SyncStatusEvent event) {
        switch (event.type) {
            case 1:
                // Type 1 is the only case handled. Fetch the link only if no message and no URL
                // exist yet. updateViewState runs before pendingShareId is reset, so it can still
                // show the pending or login tip when the URL is empty.
                if (TextUtils.isEmpty(shareData.onlineShareUrl) & TextUtils.isEmpty(shareData.message)) {
                    shareData.onlineShareUrl = DBManager.getInstance(activity).getShareUrl(pendingShareId);
                    updateViewState();
                }
                // Cleared after any type-1 event, even when content already existed, so later
                // events do not query again.
                pendingShareId = -1;
                break;
        }
    }

    private int maxItems = 12;

    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);

        copyLinkLayout = (LinearLayout) findViewById(R.id.ll_copy2clip);
        wxLayout = (LinearLayout) findViewById(R.id.ll_wxpy);
        wxMomentsLayout = (LinearLayout) findViewById(R.id.ll_wx_pyq);

        cancelText = (TextView) findViewById(R.id.tv_cancel);

        sinaLayout = (LinearLayout) findViewById(R.id.ll_sina);
        qqLayout = (LinearLayout) findViewById(R.id.ll_qq);
        qzoneLayout = (LinearLayout) findViewById(R.id.ll_qzone);
        otherLayout = (LinearLayout) findViewById(R.id.ll_other);
        smsLifeLayout = (LinearLayout) findViewById(R.id.ll_sms_life);
        moreLayout = (LinearLayout) findViewById(R.id.ll_more);
        moreContentLayout = (LinearLayout) findViewById(R.id.ll_more_content);

        copyLinkLayout.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        wxMomentsLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        sinaLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);
        smsLifeLayout.setOnClickListener(this);
        shareLifeIcon = (ImageView) findViewById(R.id.iv_sms_life);
        shareLifeText = (TextView) findViewById(R.id.tv_sms_life);

        rootLayout = (RelativeLayout) findViewById(R.id.linearLayout_root);
        rootLayout.setOnClickListener(this);

        tipsLayout = (RelativeLayout) findViewById(R.id.rl_tips);
        loginButton = (Button) findViewById(R.id.btn_login);
        fetchShareText = (TextView) findViewById(R.id.tv_fetch_share_share);
        otherIcon = (ImageView) findViewById(R.id.iv_other);
        otherText = (TextView) findViewById(R.id.tv_other);

    }

    /**
     * Picks one of three tip states. If a URL exists, show the success tip. If a pending id
     * exists, either look the URL up (when logged in) or offer the login button. With neither,
     * hide the tip. For example, pendingShareId 42 while logged out shows the can-not-get tip and
     * a login button that opens RegistAndLoginActivity and closes the sheet.
     */
    private void updateViewState() {
        if (!TextUtils.isEmpty(shareData.onlineShareUrl)) {
            fetchShareText.setText(R.string.fetch_url_success);
            tipsLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        } else if (pendingShareId != -1) {
            tipsLayout.setVisibility(View.VISIBLE);
            // A non-empty user id counts as logged in; the DB lookup may still return nothing
            // while sync is running, which shows the fetching tip.
            if (!TextUtils.isEmpty(AccountManager.getInstance(appContext).getUserId())) {
                shareData.onlineShareUrl = DBManager.getInstance(activity).getShareUrl(pendingShareId);
                if (!TextUtils.isEmpty(shareData.onlineShareUrl)) {
                    fetchShareText.setText(R.string.fetch_url_success);
                    loginButton.setVisibility(View.GONE);
                } else {
                    fetchShareText.setText(R.string.fetch_url_ing);
                    loginButton.setVisibility(View.GONE);
                }
            } else {
                fetchShareText.setText(R.string.can_not_get_shareurl);
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, RegistAndLoginActivity.class));
                        dismiss();
                    }
                });
            }
        } else {
            tipsLayout.setVisibility(View.GONE);
        }

        // The same slot is relabeled to match the processor buildShareActions puts under
        // "life_circle".
        if (isLifeCircle) {
            shareLifeIcon.setImageResource(R.drawable.icon_share_post);
            shareLifeText.setText(R.string.tool_life);
        } else {
            shareLifeIcon.setImageResource(R.drawable.icon_share_message);
            shareLifeText.setText(R.string.duanxin);
        }
    }

    /**
     * prepareShow runs even when the page is finishing, so EventBus registration and a sync may
     * start without the sheet appearing.
     */
    @Override
    public void show() {
        prepareShow();
        if (!activity.isFinishing()) {
            super.show();
            adjustWindow();
            setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Sequence: register for sync events, start a sync if the only source of content is the
     * pending DB item, then bind the activity, rebuild actions and refresh the tip. Actions are
     * rebuilt on every call, so changes made with the setters before show() take effect.
     */
    public void prepareShow() {
        if (!registered) {
            EventBus.getDefault().register(this);
            registered = true;
        }
        // A sync is started only when there is neither message nor URL and a pending id exists;
        // its SyncStatusEvent then fills onlineShareUrl in onEvent.
        if (TextUtils.isEmpty(shareData.message) && TextUtils.isEmpty(shareData.onlineShareUrl)) {
            if (pendingShareId != -1) {
                SynService.startSync(appContext);
            }
        }
        // shareData.activity is set again here because cancelling the progress dialog clears it.
        if (!activity.isFinishing()) {
            shareData.activity = activity;
            buildShareActions();
            updateViewState();
        }
    }

    /**
     * Unregisters first so no sync event reaches a closed sheet; super.dismiss is skipped when not
     * showing, so repeated calls are harmless.
     */
    @Override
    public void dismiss() {
        unregisterEvents();
        if (isShowing()) {
            super.dismiss();
        }
    }

    public void unregisterEvents() {
        if (registered) {
            EventBus.getDefault().unregister(this);
            registered = false;
        }

    }

    /**
     * Parameters arrive as (picPath, targetUrl) but setContent takes (targetUrl, picPath), so the
     * two are swapped on the way through.
     */
    public void setShareContent(String title, String content, String picPath, String targetUrl) {
        shareData.clearContent();
        shareData.setContent(title, content, targetUrl, picPath);
    }

    /**
     * No target URL is given. shareType is set after setContent, so the value passed in here is
     * the one shareData keeps.
     */
    public void setShareContentWithType(String title, String content, int type, String picUrl) {
        shareData.clearContent();
        shareData.setContent(title, content, "", picUrl);
        shareData.shareType = type;
    }

    /**
     * One-line aliases. setScreenshotPath stores its path in shareData.shareUrl, setTopicText
     * stores its text in shareData.imageUrl, and release only dismisses the progress dialog.
     */
    public void setStatisticsParams(String prefix, int source, int type) { setStatSource(prefix, source, type); }
    public void setPlatforms(Hashtable<String, Integer> states) { updateShareStates(states); }
    public void setScreenshotPath(String path) { setShareUrl(path); }
    public void setTopicText(String text) { setShareImageUrl(text); }
    public void release() { dismissProgress(); }
    public void setShareText(String text) { setShareMessage(text); }
    public void setShareTitle(String title) { setTitle(title); }

    public void setShareUrl(String targetUrl) {
        shareData.shareUrl = targetUrl;
    }

    public void setImagePath(String picPath) {
        shareData.setImagePath(picPath);
    }

    @Deprecated
    public void setShareMessage(String content) {
        shareData.message = content;
    }

    public void setShareImageUrl(String picUrl) {
        shareData.imageUrl = picUrl;
    }

    /**
     * Sets shareData.title, not the dialog title. A null title becomes the text "null" because of
     * the string concatenation.
     */
    @Override
    @Deprecated
    public void setTitle(CharSequence title) {
        shareData.title = "" + title;
    }

    /**
     * Registers one processor per key in shareData. Each branch resets proc to null, so a state
     * with no matching branch (such as "pyq" at 2) registers nothing for that key in this call.
     */
    public void buildShareActions() {
        // Listener for the "qq", "qq_zone" and "weibo" processors: progress on start, code 0
        // reported as cancel, any other code as failure, and messages shown as toasts.
        ShareActionListener cb = new ShareActionListener() {

            @Override
            public void onSuccess() {
                // 4 is queued before 1, so the progress dialog is gone before the success callback
                // and credit toast.
                handler.sendEmptyMessage(4);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(int code, String msg) {
                handler.sendEmptyMessage(4);
                if (code == 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onStart() {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onMessage(String msg) {
                Message message = handler.obtainMessage(10);
                Bundle data = message.getData();
                data.putString("msg", msg);
                handler.sendMessage(message);
            }
        };
        // Listener for the "wx" and "pyq" processors. It shows no progress dialog, and onResult
        // only shows msg as a toast whatever the code, so the ShareCallback gets no cancel or fail
        // for these targets.
        ShareActionListener fallbackCB = new ShareActionListener() {

            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(4);
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(int code, String msg) {
                Message message = handler.obtainMessage(10);
                Bundle data = message.getData();
                data.putString("msg", msg);
                handler.sendMessage(message);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onMessage(String msg) {
            }
        };
        // "wx" has three processors. State 2 (set by disableWxShare) gives WxShareFallback with 2,
        // state 1 gives WxShareTask with 0, and state 0 gives WxShareFallback with 0. The state is
        // also passed to each processor.
        ShareProcessor proc = null;
        int stateEnabled = 0;
        stateEnabled = shareEnabled.get("wx");
        if (stateEnabled == 2) {
            proc = new WxShareFallback(2, shareData, stateEnabled).setListener(fallbackCB);
        } else if (stateEnabled == 1) {
            proc = new WxShareTask(0, shareData, stateEnabled).setListener(fallbackCB);
        } else if (stateEnabled == 0) {
            proc = new WxShareFallback(0, shareData, stateEnabled).setListener(fallbackCB);
        }

        if (proc != null) {
            shareData.putAction("wx", proc);
        }

        proc = null;
        // "pyq" handles only 0 and 1, using the same classes with 1 as the first argument.
        stateEnabled = shareEnabled.get("pyq");
        if (stateEnabled == 1) {
            proc = new WxShareTask(1, shareData, stateEnabled).setListener(fallbackCB);
        } else if (stateEnabled == 0) {
            proc = new WxShareFallback(1, shareData, stateEnabled).setListener(fallbackCB);
        }

        if (proc != null) {
            shareData.putAction("pyq", proc);
        }

        proc = null;
        // "qq" and "qq_zone" share QqShareTask, told apart by 0 and 1, when their state is 1; at
        // state 0 each gets its own processor.
        stateEnabled = shareEnabled.get("qq");
        if (stateEnabled == 1) {
            proc = new QqShareTask(0, shareData, stateEnabled).setListener(cb);
        } else if (stateEnabled == 0) {
            proc = new QqShare(shareData, stateEnabled).setListener(cb);
        }

        if (proc != null) {
            shareData.putAction("qq", proc);
        }

        proc = null;
        stateEnabled = shareEnabled.get("qq_zone");
        if (stateEnabled == 1) {
            proc = new QqShareTask(1, shareData, stateEnabled).setListener(cb);
        } else if (stateEnabled == 0) {
            proc = new QzoneShare(shareData, stateEnabled).setListener(cb);
        }

        if (proc != null) {
            shareData.putAction("qq_zone", proc);
        }

        proc = null;
        // In life-circle mode LifeShare is registered only when its state is 1; otherwise nothing
        // is registered under "life_circle" in that mode. Outside that mode SmsShare takes the key
        // regardless of state.
        if (shareEnabled.get("life_circle") == 1 && isLifeCircle) {

            proc = new LifeShare(shareData);

        } else if (!isLifeCircle) {
            proc = new SmsShare(shareData);
        }
        if (proc != null) {
            shareData.putAction("life_circle", proc);
        }

        // Weibo, copy and "other" are always registered; the weibo state is only passed into its
        // processor.
        stateEnabled = shareEnabled.get("weibo");
        proc = new WeiboShare(shareData, stateEnabled).setListener(cb);
        shareData.putAction("weibo", proc);

        proc = new ClipboardShare(shareData);
        shareData.putAction("cpty_2_clip", proc);

        // In life-circle mode SmsShare replaces TextShare under "other_share_type", since the
        // SMS/life slot is then used for the life post.
        proc = new TextShare(shareData);
        shareData.putAction("other_share_type", proc);
        if (isLifeCircle) {
            proc = new SmsShare(shareData);
            shareData.putAction("other_share_type", proc);
        }

    }

    /**
     * Shows at most four items, each a quarter of the screen width. With screenWidth 1080 and six
     * ids, the first four are laid out at 270 px each. A null or empty array hides the row.
     */
    public void setMoreItems(int[] shareItems, ShareTypeResources.OnShareItemClickListener listener) {
        if (shareItems != null && shareItems.length > 0) {
            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(AppConfig.screenWidth / 4,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            moreLayout.setVisibility(View.VISIBLE);
            // Old items are removed first, so calling this again replaces the row.
            moreContentLayout.removeAllViews();
            for (int j = 0; j < 4 && j < shareItems.length; j++) {
                View view = getLayoutInflater().inflate(R.layout.share_more_item_view, null);
                final int itemId = shareItems[j];
                final LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                ((ImageView) view.findViewById(R.id.iv_item)).setImageResource(ShareTypeResources.shareIcons
                        .get(itemId));
                ((TextView) view.findViewById(R.id.tv_item)).setText(ShareTypeResources.shareTitles.get(itemId));
                itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener runs before the sheet closes, and the sheet closes even
                        // without a listener.
                        if (listener != null) {
                            listener.onItemClick(itemLayout, itemId);
                        }
                        dismiss();
                    }
                });
                moreContentLayout.addView(view, layoutParams);
            }
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every branch ends in dismiss() except a missing app on the weibo row, which returns early
     * and keeps the sheet open. A tap on the root or main layout matches no branch and just
     * dismisses.
     */
    @Override
    public void onClick(final View view) {
        if (view == wxLayout) {
            shareClicked = true;
            ShareData.setStatKeys(statKey, statValue);

            // shareMode 0 and 1 send the title or content through ShareImageUtil directly. Any
            // other value goes through the processor registered under "wx".
            if (shareMode == 0) {
                ShareImageUtil.shareToWxFriend(activity, null, shareData.title);
            } else if (shareMode == 1) {

                ShareImageUtil.shareToWxFriend(activity, null, shareData.content);
            } else {
                shareData.share("wx");
            }

            if (!TextUtils.isEmpty(detailId)) {
                UmengStats.logEvent(appContext, "detail", detailId, "Sharewx");
            }

            if (!TextUtils.isEmpty(fromPage)) {
                if (fromPage.equals("home")) {
                    UmengStats.logHomeEvent(appContext, fromId, "Sharewx");
                }
            }

            // The report payload is the JSON text, for example {"share_to":"weixin"}; the same
            // pattern repeats in each branch with a different target name.
            if (!TextUtils.isEmpty(statSource)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("share_to", "weixin");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.reportEvent(statSource,
                        shareSourceId, shareTypeId, 0, "", data + "");
            }

        } else if (view == wxMomentsLayout) {
            shareClicked = true;
            ShareData.setStatKeys(statKey, statValue);

            if (shareMode == 0) {
                // Mode 0 builds the thumbnail only when it is missing. A failure is printed and
                // the share still goes ahead with the same File object.
                File thumbImg = new File(AppConfig.shareThumbPath);
                if (!thumbImg.exists()) {
                    try {
                        ShareImageManager.createShareThumb(appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ShareImageUtil.shareToWxMoments(activity, thumbImg, shareData.title);

                // The thumbnail is deleted two seconds later on the handler's thread, so each
                // mode-0 share to this target builds it again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        thumbImg.delete();
                    }
                }, 2000);

            } else if (shareMode == 1) {
                ShareImageUtil.shareToWxMoments(activity, new File(AppConfig.shareImageDir + "shot.jpg"),
                        shareData.content);
            } else {
                shareData.share("pyq");
            }

            if (!TextUtils.isEmpty(detailId)) {
                UmengStats.logEvent(appContext, "detail", detailId, "Sharepyq");
            }

            if (!TextUtils.isEmpty(fromPage)) {
                if (fromPage.equals("home")) {
                    UmengStats.logHomeEvent(appContext, fromId, "Sharepyq");
                }
            }

            if (!TextUtils.isEmpty(statSource)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("share_to", "weixin_moments");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.reportEvent(statSource,
                        shareSourceId, shareTypeId, 0, "", data + "");
            }

        } else if (view == sinaLayout) {
            // Share is attempted only if the target app is installed; otherwise a toast shows and,
            // because of the return, no statistics are sent and the sheet stays up.
            if (CommonUtils.isAppInstalled(activity, "com.sina.weibo")) {
                shareClicked = true;
                ShareData.setStatKeys(statKey, statValue);
                shareData.share("weibo");

                if (!TextUtils.isEmpty(detailId)) {
                    UmengStats.logEvent(appContext, "detail", detailId, "Sharewb");
                }

                if (!TextUtils.isEmpty(fromPage)) {
                    if (fromPage.equals("home")) {
                        UmengStats.logHomeEvent(appContext, fromId, "Sharewb");
                    }
                }
                if (!TextUtils.isEmpty(statSource)) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("share_to", "weibo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StatisticsUtils.reportEvent(statSource,
                            shareSourceId, shareTypeId, 0, "", data + "");
                }

            } else {
                CommonUtils.showToast(activity, R.string.weibo_not_installed);
                return;
            }

        } else if (view == qqLayout) {
            // Unlike the other social targets, qq and qzone do not call ShareData.setStatKeys
            // before sharing.
            shareClicked = true;
            if (shareMode == 1) {
                ShareData.shareImageToQq(activity, shareData.content);
            } else {
                shareData.share("qq");
            }

            if (!TextUtils.isEmpty(detailId)) {
                UmengStats.logEvent(appContext, "detail", detailId, "Shareqqf");
            }

            if (!TextUtils.isEmpty(fromPage)) {
                if (fromPage.equals("home")) {
                    UmengStats.logHomeEvent(appContext, fromId, "Shareqqf");
                }
            }

            if (!TextUtils.isEmpty(statSource)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("share_to", "QQ_friend");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.reportEvent(statSource,
                        shareSourceId, shareTypeId, 0, "", data + "");
            }

        } else if (view == qzoneLayout) {
            shareClicked = true;
            shareData.share("qq_zone");
            if (!TextUtils.isEmpty(detailId)) {
                UmengStats.logEvent(appContext, "detail", detailId, "Shareqqz");
            }

            if (!TextUtils.isEmpty(fromPage)) {
                if (fromPage.equals("home")) {
                    UmengStats.logHomeEvent(appContext, fromId, "Shareqqz");
                }
            }

            if (!TextUtils.isEmpty(statSource)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("share_to", "QQ_zone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.reportEvent(statSource,
                        shareSourceId, shareTypeId, 0, "", data + "");
            }

        } else if (view == copyLinkLayout) {
            // State 1 blocks copying. The statistics report is still sent either way.
            shareClicked = false;
            if (shareEnabled.get("cpty_2_clip") == 1) {
                CommonUtils.showToast(appContext, R.string.share_not_support);
            } else {
                shareData.share("cpty_2_clip");
            }

            if (!TextUtils.isEmpty(statSource)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("share_to", "link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.reportEvent(statSource,
                        shareSourceId, shareTypeId, 0, "", data + "");
            }

        } else if (view == otherLayout) {
            // When otherDisabled is set, shareClicked keeps its previous value and nothing is
            // reported.
            if (!otherDisabled) {
                shareClicked = false;
                shareData.share("other_share_type");
                if (!TextUtils.isEmpty(statSource)) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("share_to", "other");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StatisticsUtils.reportEvent(statSource,
                            shareSourceId, shareTypeId, 0, "", data + "");
                }

            } else {
                CommonUtils.showToast(appContext, R.string.share_not_support);

            }
        } else if (view == smsLifeLayout) {
            shareClicked = false;
            // The two modes read opposite states: in life-circle mode "life_circle" must be 1 to
            // share, while in SMS mode "sms" at 1 blocks it. Both share through the "life_circle"
            // action, which is SmsShare in SMS mode. Only SMS mode reports statistics.
            if (isLifeCircle) {
                if (shareEnabled.get("life_circle") == 1) {
                    shareData.share("life_circle");
                } else {
                    CommonUtils.showToast(appContext, R.string.share_not_support);
                }
            } else {
                if (shareEnabled.get("sms") == 1) {
                    CommonUtils.showToast(appContext, R.string.share_not_support);
                } else {
                    shareData.share("life_circle");
                }
                if (!TextUtils.isEmpty(statSource)) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("share_to", "message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StatisticsUtils.reportEvent(statSource,
                            shareSourceId, shareTypeId, 0, "", data + "");
                }

            }
        }
        // Dismissing also unregisters sync events; the share itself carries on in shareData and
        // reports back through the handler.
        dismiss();

    }


    public void setShareListener(ShareCallback listener) {
        this.shareListener = listener;
    }

    public interface ShareCallback {
        void onShareSuccess();

        void onShareCancel();

        void onShareFail();
    }

    public void dismissProgress() {
        handler.sendEmptyMessage(4);
    }

    /**
     * Claims the share task only after a social-target tap, with credits enabled and the task
     * available; every other path ends in the plain success toast (12).
     */
    private void requestShareCredits() {
        if (shareClicked && canShowCredits && signManager.isTaskAvailable("ZHWNL_SHARE")) {
            signManager.doTask("ZHWNL_SHARE", new SignManager.TaskCallback() {
                @Override
                public void onResult(String msg, boolean isSuccess) {
                    if (isSuccess) {
                        try {
                            // Reply handling: data.credits above 0 gives message 11. For example,
                            // {"status":1000,"data":{"credits":10,"task_name":"X"}} gives a toast
                            // for X with 10 and records the task time. Zero credits gives 12. A
                            // reply without data shows no toast, and a parse error is only
                            // printed.
                            final JSONObject jsonBody = new JSONObject(msg);
                            JSONObject dataBody = jsonBody.optJSONObject("data");
                            if (dataBody != null) {
                                int credits = dataBody.optInt("credits");
                                String name = dataBody.optString("task_name");
                                if (credits > 0) {
                                    // The callback is not assumed to run on the UI thread, so the
                                    // toast goes through the handler.
                                    handler.obtainMessage(11, credits, credits, name).sendToTarget();
                                } else {
                                    handler.sendEmptyMessage(12);
                                }
                            }

                            int stat = jsonBody.optInt("status");
                            if (stat == 1000) {
                                // 成功
                                signManager.setTaskTime("ZHWNL_SHARE", System.currentTimeMillis());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(12);
                    }
                }
            }, "");

        } else {
            handler.sendEmptyMessage(12);
        }

    }

    /**
     * State 2 only affects "wx", giving it WxShareFallback(2, …) at the next buildShareActions.
     */
    public void disableWxShare() {
        if (shareEnabled != null) {
            shareEnabled.put("wx", 2);
        }
    }

    public void setTagText(String tag) {
        shareData.tag = tag;
    }

    public void setShareCount(int c){
        shareData.shareCount = c;
    }

    // Names the life detail page uses (it sets up the sheet in these steps).
    /** Shows or hides the row of extra actions (report, delete...) that setMoreItems fills. */
    public void setNeedMoreActions(boolean need) {
        if (moreLayout != null) {
            moreLayout.setVisibility(need ? View.VISIBLE : View.GONE);
        }
    }

    /** The shared item (its id), its author and its feed category, for the share statistics. */
    public void setStatInfo(int itemId, String userKey, int categoryId) {
        // itemId becomes detailId, so its text is logged with the share events; userKey and
        // categoryId become statKey and statValue, passed to ShareData.setStatKeys on the social
        // taps.
        setDetailId(String.valueOf(itemId));
        setStatKeys(userKey, String.valueOf(categoryId));
    }

    /** Listens for the sync that can supply pending share content (see prepareShow). */
    public void init() {
        prepareShow();
    }

    /** Starts from empty share content. */
    public void prepare() {
        shareData.clearContent();
    }

    /** The statistics event, the shared post and the page mode it was shared from. */
    public void setEventInfo(String event, long postId, int md) {
        // postId is narrowed to int, so values above Integer.MAX_VALUE wrap; for example
        // 4294967297 becomes 1.
        setStatSource(event, (int) postId, md);
    }

    /** The text that goes with the link (SMS, copy, Weibo). */
    public void setExtraContent(String text) {
        setShareMessage(text);
    }

    /** Title, text and link shared with the app's default picture (iconRes) rather than an image URL. */
    public void setShareContent(String title, String content, int iconRes, String targetUrl) {
        setShareContent(title, content, "", targetUrl);
    }

    /** Builds the share actions from the content set. */
    public void applyContent() {
        // Rebuilds actions without refreshing the tip; show() also rebuilds, so this matters only
        // when content changes while the sheet is already prepared.
        buildShareActions();
    }

    // Names the record, notice and almanac pages use for the same steps.
    /** The DB item whose online share link is looked up (see setPendingShareId). */
    public void setDataId(int id) {
        setPendingShareId(id);
    }

    /** The item's server id, for the share statistics. */
    public void setSid(String sid) {
        setDetailId(sid);
    }

    public void setServerId(String sid) {
        setDetailId(sid);
    }

    /**
     * setupItems and initItems are both aliases of applyContent.
     */
    public void setupItems() {
        applyContent();
    }

    public void initItems() {
        applyContent();
    }

    public void setShortTitle(String title) {
        setShareTitle(title);
    }

    public void setStatsTag(String tag) {
        setTagText(tag);
    }

    public void setExtraItems(int[] shareItems, ShareTypeResources.OnShareItemClickListener listener) {
        setMoreItems(shareItems, listener);
    }

    public void setStatisticsEvent(String prefix, int source, int type) {
        setStatSource(prefix, source, type);
    }

    /** The host page pauses: a share still in progress drops its progress dialog. */
    public void onActivityPause() {
        // Sends 4, which dismisses the progress dialog only while this sheet is still showing.
        dismissProgress();
    }

    /** WeChat mini-program card: kept with the share for the WeChat targets. */
    public void enableMiniProgram() {
        miniProgramEnabled = true;
    }

    public void setMiniProgramPath(String path) {
        miniProgramPath = path;
    }

    public void setMiniProgramImage(int drawableId) {
        miniProgramImage = drawableId;
    }
}
