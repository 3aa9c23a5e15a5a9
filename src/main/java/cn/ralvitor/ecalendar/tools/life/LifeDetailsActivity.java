/*
 * Shows one post in a scrolling list: the header holds the post body and the rows hold its
 * comments. bindDetail picks the body from detail.type: an HTML body in a WebView, an external
 * page or video, a photo/text post, or a dated calendar card when categoryId is "27". Network work
 * runs on plain threads. Each thread updates shared fields such as detail, comments, hotComments
 * and relatedGroups, then posts a code to DetailHandler, which applies the result to views on the
 * main thread. onCreate reads the intent and calls initViews, which starts the first load.
 * MSG_DETAIL_LOADED then binds the header and starts the comment, related-read and read-task
 * requests, while EventBus events and lifecycle callbacks drive reloads, full-screen video,
 * statistics and cleanup.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.AudioItem;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.LifeReplyBean;
import cn.ralvitor.ecalendar.bean.LifeRelatedGroup;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.bean.net.CommentBean;
import cn.ralvitor.ecalendar.bus.event.CollectEvent;
import cn.ralvitor.ecalendar.bus.event.CommentCountEvent;
import cn.ralvitor.ecalendar.bus.event.DurationEvent;
import cn.ralvitor.ecalendar.bus.event.PostStatEvent;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CommentMenu;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.LogTags;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.common.customviews.KeyboardListenRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.life.video.ETMediaPlayer;
import cn.ralvitor.ecalendar.life.video.ETMediaView;
import cn.ralvitor.ecalendar.life.video.MediaViewEvent;
import cn.ralvitor.ecalendar.manager.ActivityHelper;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.tools.life.avatar.ZanAvatarView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.read.CollectTipDialog;
import cn.ralvitor.ecalendar.tools.share.ShareActionPanel;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.share.ShareStatus;
import cn.ralvitor.eloader.image.ETImageView;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import suishen.mobi.market.download.DownloadFileUtils;
import suishen.mobi.market.download.DownloadInfo;
import suishen.mobi.market.download.DownloadMarketService;

/**
 * Fields and methods used below but not declared here, such as prefs, deviceInfo, activityStack,
 * isIntentFromPush, immersiveStatusBar, close() and onExitReport(), are inherited through
 * EFragmentActivity.
 */
public class LifeDetailsActivity extends EFragmentActivity {
    /**
     * Static, so every instance of this screen shares it. It starts from the "hasAdded" extra and
     * is updated by DurationEvent. When true, the external page is requested with "?alert=1"
     * appended. onDestroy resets it to false.
     */
    public static boolean hasAdded;
    /**
     * Static id of the detail last brought to the foreground. onResume copies adItemId into it,
     * and a DurationEvent with itemId -1 compares it with adItemId to decide whether this screen
     * reloads its page.
     */
    public static int currentDetailId = -1;
    private String title;
    private Context context;
    private Activity activity;
    private ETIconButtonTextView backButton;
    private ETIconButtonTextView moreButton;
    private View keyboardMask;
    private ETIconButtonTextView collectButton;
    private View headView;
    private ETNetworkImageView avatarView;
    private ImageView genderView;
    private TextView nickText;
    private TextView cityText;
    private TopicAndUrlTextView descText;
    private LinearLayout pictureLayout;
    private LinearLayout webViewLayout;
    private TextView timeText;
    /**
     * Two thirds of the screen height; for example, 1920 px gives 1280 px. It is the web
     * container's minimum height and the threshold below which a reported page height is treated
     * as possibly incomplete.
     */
    private int minWebHeight;
    /**
     * Screen height times the fold ratio from prefs. A page reported taller than this is cut to
     * this height behind a "more" bar, and scrolling the header past this distance sets
     * scrolledFar.
     */
    private int maxWebHeight;
    private ETWebView webView;
    private LoadingView loadingView;
    private LoadingViewBottom bottomLoading;
    /**
     * Page number of the time-ordered comments last received, taken from the response's "page"
     * field. Together with commentTotalPages it decides whether scrolling to the end requests the
     * next page.
     */
    private int commentPage = 0;
    /**
     * Post id from the "tid" extra. onCreate turns a missing value into an empty string, so it is
     * never null when sent as post_id.
     */
    private String postId = null;
    private String objString = null;
    private boolean playVideo = false;
    private LinearLayout mediaLayout;
    private ETMediaView mediaView;
    /**
     * Module code passed to statistics calls and share events; it is 7 unless the "md" extra
     * overrides it.
     */
    private int md = 7;
    /**
     * Item id from the "ad_item_id" extra, 0 when absent. bindDetail raises it to 1 for RTEXT and
     * EXT_URL posts. A value above 0 hides the avatar strip and shows the dislike button; only a
     * value above 1 lets the collect button appear.
     */
    private int adItemId;
    private int isAnchor = 0;
    private String pos = "";
    private String args = "";
    private String statParam = "";
    private boolean forbidden = false;
    private boolean showSoftKeyboard;
    /**
     * Starts as an empty bean so views can read it before any response arrives. Worker threads
     * parse into this same instance rather than replacing it.
     */
    private LifeReplyBean detail = new LifeReplyBean();
    private AccountManager2 accountManager;
    /**
     * Backing list of the time-ordered comment rows shown by CommentAdapter. Its entries are
     * replaced, appended and removed inside DetailHandler, so the adapter is notified on the main
     * thread.
     */
    private ArrayList<CommentBean> comments = new ArrayList<>();
    private MyListView listView;
    private CommentAdapter adapter;
    private CommentMenu commentMenu;
    /**
     * True until the first MSG_DETAIL_LOADED starts the two comment requests. onCreate clears it
     * when the "is_feedback" extra is present, and detail loads then never fetch comments
     * themselves.
     */
    private boolean firstLoad = true;
    private boolean isFeedback = false;
    /**
     * Volatile guard, set on the main thread before the praise thread starts and cleared by that
     * thread when the request ends. Taps made during a request are ignored.
     */
    private volatile boolean praising = false;
    /**
     * Set and checked inside the reply thread. A second submitReply that starts while one is
     * running returns without sending a request or posting a result.
     */
    private boolean replying = false;
    /**
     * Comment target passed as replyTo in submitReply. It is reset to an empty string when the
     * delete key is pressed on an empty input and after a successful publish.
     */
    private String replyTarget = "";
    private String shareTitle = "";
    private String[] commentHints;
    /**
     * Snapshot of praise, comment and collect values, posted on exit when action is non-zero.
     * MSG_REFRESH_DETAIL sets action 1 and MSG_POST_DELETED sets action 2.
     */
    private PostStatEvent statEvent = new PostStatEvent();
    /**
     * Total page count of the time-ordered comments, from the response's "total" field.
     */
    private int commentTotalPages;
    /**
     * Both are written by the list's scroll callback. lastVisibleItem is the first visible
     * position plus the visible count, header included, and the idle handler compares it with
     * comments.size() to trigger paging.
     */
    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;
    /**
     * Becomes true once the header has scrolled at least maxWebHeight. After that, height reports
     * from the page script are ignored, so the web view stops resizing under the reader.
     */
    private boolean scrolledFar = false;
    private LinearLayout noCommentLayout;
    private LinearLayout heightMoreLayout;
    private LinearLayout heightBtnLayout;
    private TextView heightMoreText;
    private ImageView heightArrow;
    private RelativeLayout commentNumLayout;
    private ArrayList<LifeRelatedGroup> relatedGroups = new ArrayList<>();
    /**
     * Set before an external page is loaded. The next onPageFinished loads the bottom ad once and
     * clears the flag, so later page finishes do not load the ad again.
     */
    private boolean waitPageFinish = false;
    private RelativeLayout contentLayout;
    /**
     * The comment thread replaces it as a whole when a hot-order request returns at least one
     * item. Edits by comment id keep it in step with the time-ordered list.
     */
    private ArrayList<CommentBean> hotComments = new ArrayList<>();
    /**
     * True when the hot-order response reports more pages than the one returned; for example,
     * total 3 and page 1 gives true. It controls the "see all" entry of the hot comments view.
     */
    private boolean hotHasMore = false;
    private RelativeLayout noDataLayout;
    private TextView noDataText;
    private TextView commentText;
    private TextView commentNumText;
    private LinearLayout actionBottomLayout;
    private ImageView lineTitleView;
    private KeyboardListenRelativeLayout commentInputLayout;
    private EditText commentEdit;
    private TextView replyButton;
    private TextView zanText;
    private LinearLayout zanCenterLayout;
    private LinearLayout zanListLayout;
    private TextView centerZanText;
    private ETIconTextView centerZanIcon;
    private RelativeLayout centerZanLayout;
    private ETIconTextView commentIcon;
    private ETIconTextView shareIcon;
    private ETIconTextView zanIcon;
    private ImageView daRenView;
    private GifImageView vipView;
    private LinearLayout titleLayout;
    private LinearLayout dislikeLayout;
    private LinearLayout lifeTimeLayout;
    private TextView yearText;
    private TextView dateText;
    private TextView nongliYearText;
    private TextView weekText;
    private TextView nongliText;
    private TextView timePictureDesc;
    private LinearLayout hotCommentLayout;
    private HotCommentsPostView hotCommentsView;
    private RelatedReadBuilder relatedBuilder;
    private LinearLayout relatedLayout;
    private LinearLayout remindLayout;
    /**
     * Whether the web chrome client may show the loading view while progress is below 80.
     * bindDetail sets it only for external pages loaded into the web view.
     */
    private boolean showProgress;
    private LinearLayout innerShareLayout;
    private ETNetworkImageView innerShareImage;
    private ImageView videoIcon;
    private TextView innerShareTitle;
    private TextView innerShareDesc;
    /**
     * Becomes true on the first MSG_DETAIL_LOADED. From then on MSG_LOAD_FAILED no longer replaces
     * the content with the error page, so a failed refresh keeps what is already shown.
     */
    private boolean dataLoaded;
    private boolean fromLifeList;
    private String widgetIdAndTime;
    private boolean fromWeatherWidget;
    private LinearLayout titleNavLayout;
    private TextView titleNavText;
    private TextView titleNavUrl;
    private ETADLayout kuaimaAdLayout;
    private ETNetworkImageView kuaimaAdImage;
    /**
     * Offset from the list top at which the first comment row is placed after tapping the comment
     * icon: 46 dp plus the current height of the hot comments block.
     */
    private int commentScrollTop;
    private LifeNetHelper netHelper;
    /**
     * Set by onPause after it pauses the web view, so onResume resumes the view only after a pause
     * actually happened.
     */
    private boolean webPaused;
    private TextView mediaUserText;
    private ETNetworkImageView mediaUserImage;
    private TextView mediaTitleText;
    private boolean supportsVideo;//是否支持播放视频
    private FrameLayout fullScreenLayout;//全屏播放container
    private int fullScreenIndex;//全屏时view的原来父container下标
    private ViewGroup fullScreenParent;//全屏时view的原来父container
    private ViewGroup.LayoutParams fullScreenParams;//全屏时view的原来的LayoutParams
    private View fullScreenView;//全屏播放的view
    private boolean fromCircle;//是否从生活圈点进来
    /**
     * True from the first onResume until onDestroy; checkReadTask does nothing while it is false.
     */
    private boolean active;
    private boolean resumed;//activity是否处于前台
    private boolean inFullScreen;//当前是否全屏播放
    /**
     * The script creates a link to "webh:" plus the body's scroll height and clicks it after 100
     * ms. The resulting navigation reaches shouldOverrideUrlLoading, which reads the number back
     * from the URL and resizes the web view.
     */
    private String jsHeightScript = "javascript:var a=document.createElement('a');a.href='webh:'+document.body.scrollHeight;setTimeout(function() {var e = document.createEvent('MouseEvents');e.initEvent('click', true, true);a.dispatchEvent(e);}, 100);";//获取网页高度
    /**
     * These two measure foreground time. Each onPause adds the time since the last onResume, so
     * resuming at 10,000 ms and pausing at 25,000 ms adds 15,000 ms, and onDestroy reports the sum
     * as "t".
     */
    private long resumeTime;
    private long stayDuration;
    /**
     * Set by any LoginStateEvent. The next onResume clears it and reloads the detail and both
     * comment orders, so state that depends on the account is fetched again.
     */
    private boolean needRefresh;
    private SignManager signManager;
    /**
     * Calendar mode and the two fields after it are filled by MSG_DETAIL_LOADED when the detail's
     * categoryId is "27". bindDetail then shows a dated card built from calendarTime, or from the
     * current date when calendarTime is 0.
     */
    private boolean calendarMode = false;
    private String calendarContent = "";
    private long calendarTime = 0;
    /**
     * Written by the post-state thread and true only after a 1000 status. The dynamic-detail
     * thread posts MSG_PRAISE_UPDATED only while it is true.
     */
    private boolean detailLoaded = false;
    /**
     * Starts true so the first onResume skips the delayed trackViews call, which MSG_DETAIL_LOADED
     * schedules itself. Each later resume schedules one call after 500 ms.
     */
    private boolean skipRefresh = true;
    private String dislikeTags = "";
    private int headlineCategoryId = -1;
    private String userKey = "";
    private int rcmdTagType = 0;
    private String contactScheme = "";
    /**
     * Every showShare call builds a new dialog here, and onDestroy releases whichever one is
     * current.
     */
    private ShareDialog shareDialog;

    /**
     * Each picture view's tag holds its index in detail.picPaths, set in bindDetail. The viewer
     * opens at that index with the full path array. A tag that is not a number is caught, and
     * nothing opens.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int pos = Integer.valueOf(v.getTag().toString());
                Intent intent = new Intent(LifeDetailsActivity.this, ImageViewer.class);
                intent.putExtra("pic_paths", detail.picPaths);
                intent.putExtra("position", pos);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        active = true;
        // Marks the start of this foreground interval; onPause adds the elapsed part to
        // stayDuration.
        resumeTime = System.currentTimeMillis();
        currentDetailId = adItemId;
        // A share that finished while this screen was in the background is detected through the
        // static ShareStatus flag. The flag is cleared first, so the credit request and the share
        // count increase happen once per share.
        if (ShareStatus.shareFinished) {
            ShareStatus.shareFinished = false;
            sendShareCredit();
            shareCallback.onShareSuccess();
        }
        // The web view is resumed through reflection, and only after onPause has paused it.
        try {
            if (webView != null && webPaused) {
                webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a login change the detail is reloaded the same way initViews first loaded it. Page
        // 1 of both the hot (4) and time-ordered (1) comments is requested again.
        if (needRefresh) {
            needRefresh = false;
            if (fromCircle) {
                loadDetail(postId, 0);
            } else {
                loadPraiseState(postId);
                loadDynamicDetail(postId);
            }
            loadComments(postId, 1, 4);
            loadComments(postId, 1, 1);
        }
        // The first resume skips exposure tracking because MSG_DETAIL_LOADED schedules it. Each
        // later return to the screen tracks again after 500 ms.
        if (skipRefresh) {
            skipRefresh = false;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackViews();
                }
            }, 500);
        }
        // The page-view event depends on how the screen was opened. Push opens log the post id as
        // content_id, calendar mode uses its own codes, and all other opens pass md, pos and args.
        if (this.isIntentFromPush) {
            JSONObject paramObject = new JSONObject();
            try {
                paramObject.put("content_id", postId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StatisticsUtils.logEvent("page_view", -6, 28, 0, "", paramObject + "");
        } else if (calendarMode) {
            StatisticsUtils.logEvent("page_view", -3, 10, 0, "", "");
        } else {
            StatisticsUtils.logEvent("page_view", -2, md, 0, pos, args + "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the time since the last onResume to the running stay total.
        stayDuration += System.currentTimeMillis() - resumeTime;
        resumed = false;
        // Pausing the web view through reflection stops its page activity while the screen is
        // hidden. The shared media player is reset so a playing video does not continue.
        try {
            if (webView != null) {
                webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
                webPaused = true;
            }
            if (mediaView != null) {
                ETMediaPlayer.getInstance().reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks SignManager to complete the reading task for this post. A credit award is shown 3 s
     * later through MSG_TASK_CREDITS, whose arg1 and arg2 both carry the credits and whose obj
     * carries the task name. Status 1000 records the task time. MSG_DETAIL_LOADED calls this on
     * every detail load, and isTaskAvailable decides whether a request is made.
     */
    private void checkReadTask() {
        if (active && signManager.isTaskAvailable("ZHWNL_READ")) {
            signManager.doTask("ZHWNL_READ", new SignManager.SignCallback() {
                @Override
                public void onResult(String result, boolean success) {
                    if (success) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            if (jsonData != null) {
                                String taskName = jsonData.optString("task_name");
                                int credits = jsonData.optInt("credits");
                                if (credits > 0) {
                                    Message msg = handler.obtainMessage(DetailHandler.MSG_TASK_CREDITS, credits, credits, taskName);
                                    handler.sendMessageDelayed(msg, 3000);
                                    SignManager.taskCompleted = true;
                                }
                            }
                            final int status = jsonObject.optInt("status");
                            if (status == 1000) {
                                signManager.saveTaskTime("ZHWNL_READ", System.currentTimeMillis());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, postId);
        }
    }

    /**
     * The cards are hidden in calendar mode and when no groups are loaded. The builder is created
     * once and reused; its view is removed and added back each time so it reflects the current
     * relatedGroups. MSG_RELATED_LOADED calls this, and so does a DurationEvent that changes a
     * related item.
     */
    private void updateRelatedCards() {
        if (calendarMode) {
            relatedLayout.setVisibility(View.GONE);
            return;
        }
        if (relatedGroups.size() == 0) {
            relatedLayout.setVisibility(View.GONE);
            return;
        }
        relatedLayout.setVisibility(View.VISIBLE);
        relatedLayout.removeAllViews();
        if (relatedBuilder == null) {
            relatedBuilder = new RelatedReadBuilder(this, fromCircle);
        }
        relatedBuilder.show(relatedGroups, postId, adItemId);
        relatedLayout.addView(relatedBuilder.getView(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.removeActivity(this);
        hasAdded = false;
        if (shareDialog != null) {
            shareDialog.release();
        }
        active = false;
        // The return event uses adItemId when it is positive and otherwise the numeric postId.
        // args is parsed as a JSON object so the stay time can be added as "t". A non-numeric
        // postId or args that is not JSON throws, and the event is skipped.
        try {
            int pid = -1;
            if (adItemId > 0) {
                pid = adItemId;
            } else if (!TextUtils.isEmpty(postId)) {
                pid = Integer.parseInt(postId);
            }
            JSONObject paramObject;
            if (TextUtils.isEmpty(args)) {
                paramObject = new JSONObject();
            } else {
                paramObject = new JSONObject(args);
            }
            paramObject.put("t", stayDuration);
            StatisticsUtils.logEventWithCm("return", pid, md, 0, pos, paramObject + "", statParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The web view is detached from its parent and its clients are cleared before destroy, so
        // no callback reaches this activity afterwards. The field is then nulled, so later checks
        // see no view.
        try {
            if (webView != null) {
                ((LinearLayout) webView.getParent()).removeView(webView);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The player is a shared singleton, so it is released here as well as reset in onPause.
        ETMediaPlayer.getInstance().release();
        super.onDestroy();
        System.gc();
    }


    /**
     * Handles a reminder change for a post. If the window has no focus and the event concerns this
     * screen's item, the page reloads with the new hasAdded value. The item is matched by itemId,
     * or through currentDetailId when itemId is -1. Otherwise the matching related item gets the
     * new remindValue and the cards are rebuilt; break leaves only the inner loop, so a match in
     * each group is updated.
     */
    public void onEvent(DurationEvent event) {
        try {
            if (event.itemId != -1) {
                if (!this.hasWindowFocus() && event.itemId == adItemId) {
                    hasAdded = event.value > 0;
                    handler.sendEmptyMessage(DetailHandler.MSG_RELOAD_EXT_URL);
                } else {
                    for (int i = 0; i < relatedGroups.size(); i++) {
                        for (int j = 0; j < relatedGroups.get(i).items.size(); j++) {
                            LifeItemBean bean = relatedGroups.get(i).items.get(j);
                            if (bean.itemId == event.itemId) {
                                bean.remindValue = event.value;
                                updateRelatedCards();
                                break;
                            }
                        }
                    }
                }
            } else {
                if (!this.hasWindowFocus() && currentDetailId == adItemId) {
                    hasAdded = event.value > 0;
                    handler.sendEmptyMessage(DetailHandler.MSG_RELOAD_EXT_URL);
                } else {
                    for (int i = 0; i < relatedGroups.size(); i++) {
                        for (int j = 0; j < relatedGroups.get(i).items.size(); j++) {
                            LifeItemBean bean = relatedGroups.get(i).items.get(j);
                            if (bean.itemId == event.itemId) {
                                bean.remindValue = event.value;
                                updateRelatedCards();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type match ignores case, and a null detail yields false.
     */
    private boolean isExtUrl() {
        return detail != null && "EXT_URL".equalsIgnoreCase(detail.type);
    }

    /**
     * For external posts this returns the share link, not detail.url; for any other post it
     * returns an empty string. The hot comments view receives it.
     */
    private String extUrl() {
        return detail != null && "EXT_URL".equalsIgnoreCase(detail.type) ? detail.shareLink : "";
    }

    /**
     * The mask covers the content while typing. Tapping it reaches clickListener, which calls
     * hideCommentInput.
     */
    private void showCommentInput() {
        CommonUtils.showKeyboard(commentEdit);
        keyboardMask.setVisibility(View.VISIBLE);
    }

    private void hideCommentInput() {
        CommonUtils.hideKeyboard(commentEdit);
        keyboardMask.setVisibility(View.GONE);
    }

    /**
     * Switches the button to the target look before the request: type 3 when the post is
     * collected, 14 when not, the opposite of what updateCollectState shows for the current state.
     * The request runs on a new cached thread pool, sends adItemId as the value, and reports
     * through MSG_COLLECT_SUCCESS or MSG_COLLECT_FAILED. collectState itself changes only in
     * DetailHandler.
     */
    private void toggleCollect() {
        if (detail != null) {
            collectButton.setButtonType(detail.collectState != 0 ? 3 : 14);
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();
                    CommonParams.addCommonParams(context, mhashtable);
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    JSONObject paramObject = new JSONObject();
                    try {
                        paramObject.put("type", "post");
                        paramObject.put("value", adItemId + "");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // collectState still holds its value from before the tap, so the add endpoint
                    // is chosen when the post is not collected and the delete endpoint when it is.
                    String url = detail.collectState == 0 ? ApiUrls.ADD_COLLECT : ApiUrls.DELETE_COLLECT;
                    String result = CommonParams.getInstance().postJson(url, mhashtable, paramObject.toString());

                    CommonUtils.log("result:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            if (jo.optInt("status") == 1000) {
                                handler.sendEmptyMessage(DetailHandler.MSG_COLLECT_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(DetailHandler.MSG_COLLECT_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(DetailHandler.MSG_COLLECT_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(DetailHandler.MSG_COLLECT_FAILED);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In lock-screen mode the window is flagged so it shows over the lock screen.
        if (ApplicationManager.isLockScreenMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Video needs API 14 or higher. When this is false, the media view is never looked up and
        // stays null.
        supportsVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        setContentView(R.layout.life_details_activity);
        ShareStatus.shareFinished = false;
        context = getApplicationContext();
        activity = this;
        // For example, a 1920 px screen gives minWebHeight 1280 px; the fold ratio from prefs
        // gives maxWebHeight.
        minWebHeight = AppConfig.screenHeight * 2 / 3;
        maxWebHeight = (int) (AppConfig.screenHeight * prefs.getWebFoldRatio());

        statusBarHeight = CommonUtils.getStatusBarHeight(getApplicationContext());
        title = getIntent().getStringExtra("title");
        postId = getIntent().getStringExtra("tid");
        md = getIntent().getIntExtra("md", md);
        playVideo = getIntent().getBooleanExtra("isPlayVideo", playVideo);
        adItemId = getIntent().getIntExtra("ad_item_id", 0);
        isAnchor = getIntent().getIntExtra("is_anchor", isAnchor);
        objString = getIntent().getStringExtra("objstring");
        forbidden = getIntent().getBooleanExtra("isForbiden", false);
        fromCircle = getIntent().getBooleanExtra("isFromLifeCircle", false);//生活圈跳转过来
        showSoftKeyboard = getIntent().getBooleanExtra("showSoftKeyboard", false);
        fromLifeList = getIntent().getBooleanExtra("fromLifeList", false);
        hasAdded = getIntent().getBooleanExtra("hasAdded", false);
        fromFunnyCard = getIntent().getBooleanExtra("isFromFunnyCard", false);
        collId = getIntent().getLongExtra("coll_id", -1);
        rcmdTagType = getIntent().getIntExtra("rcmd_tag_type", 0);
        contactScheme = getIntent().getStringExtra("contact_scheme");
        // A missing "tid" becomes an empty string, so later string operations and request
        // parameters never see null.
        if (postId == null) {
            postId = "";
        }
        // The mere presence of the extra, whatever its value, stops the first detail load from
        // fetching comments. Only the value 1 marks feedback, which hides the central praise area,
        // skips related reads and loads comments directly in initViews.
        if (getIntent().hasExtra("is_feedback")) {
            int feedbackType = getIntent().getIntExtra("is_feedback", 0);
            isFeedback = feedbackType == 1;
            firstLoad = false;
        }
        widgetIdAndTime = getIntent().getStringExtra("widgetIdAndTime");
        pos = getIntent().getStringExtra("pos");
        if (TextUtils.isEmpty(pos)) {
            pos = "";
        }
        args = getIntent().getStringExtra("args");
        if (TextUtils.isEmpty(args)) {
            args = "";
        }
        statParam = getIntent().getStringExtra("c_m");
        if (TextUtils.isEmpty(statParam)) {
            statParam = "";
        }
        dislikeTags = getIntent().getStringExtra("transDislikeTags");
        headlineCategoryId = getIntent().getIntExtra("headline_category_id", -1);
        // A widget id and time is saved, and a broadcast asks the widget to update its ad.
        if (!TextUtils.isEmpty(widgetIdAndTime)) {
            prefs.saveWidgetIdAndTime(widgetIdAndTime);
            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_AD_UPDATE"));
        }
        userKey = CommonUtils.getBundleString(getIntent().getExtras(), "userKey");
        fromWeatherWidget = getIntent().getBooleanExtra("from_weather_widget", false);
        // Opens from the weather widget are logged as a click on adItemId.
        if (fromWeatherWidget) {
            StatisticsUtils.logEvent("click", adItemId, md, isAnchor, pos, "");
        }
        accountManager = AccountManager2.getInstance(context);
        commentHints = getResources().getStringArray(R.array.life_comment_arr);
        signManager = SignManager.getInstance(context);
        // The unregister in onExitReport matches this registration. The onEvent methods below
        // receive DurationEvent, MediaViewEvent and LoginStateEvent.
        EventBus.getDefault().register(this);
        // initViews starts the first detail request, so the fields its threads use
        // (accountManager, signManager, commentHints) are set above it.
        initViews();
        initSystemBar();
        netHelper = LifeNetHelper.getInstance();

        // The exit event identifies circle opens by their numeric postId, falling back to 0 when
        // it is not a number, and all other opens by adItemId.
        int pid;
        if (fromCircle) {
            try {
                pid = Integer.valueOf(postId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                pid = 0;
            }
        } else {
            pid = adItemId;
        }
        setExitEventParams("exit", pid, md, 0, pos, args, statParam);
    }

    @Override
    protected boolean isUseGestureView() {
        return true;
    }

    /**
     * Looks up the title bar, comment bar and header views and wires them to clickListener. It
     * adds the inflated header and a loading footer to the list, then starts the first detail
     * request and, for feedback, the comment request.
     */
    private void initViews() {
        backButton = (ETIconButtonTextView) findViewById(R.id.button1);
        backButton.setOnClickListener(clickListener);

        moreButton = (ETIconButtonTextView) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(clickListener);
        moreButton.setVisibility(View.GONE);
        titleNavLayout = (LinearLayout) findViewById(R.id.ll_nav_title);
        titleNavText = (TextView) findViewById(R.id.tv_nav_title);
        titleNavUrl = (TextView) findViewById(R.id.tv_nav_title_url);

        keyboardMask = findViewById(R.id.v_forkeyboard);
        keyboardMask.setOnClickListener(clickListener);

        collectButton = (ETIconButtonTextView) findViewById(R.id.btn_collect);
        collectButton.setOnClickListener(clickListener);
        setCollectVisible(View.GONE);
        contentLayout = (RelativeLayout) findViewById(R.id.rl_1);
        // With an immersive status bar, the title area grows to the status bar height plus 46 dp.
        if (immersiveStatusBar) {
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth, statusBarHeight + CommonUtils.dip2px(context, 46));
            contentLayout.setLayoutParams(contentParams);
        }
        RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
        RelativeLayout rlRootNoChange = (RelativeLayout) findViewById(R.id.rl_root_nochange);
        String model = Build.MODEL;
        // On device models whose name starts with "mi 2", running API 11 or higher, the root is
        // drawn with a software layer.
        if (!TextUtils.isEmpty(model) && model.toLowerCase().startsWith("mi 2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rlRoot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The media view is sized 16:9 to the screen width (1080 px wide gives 607 px high). It
        // stays hidden until an EXT_URL post with a video is bound.
        if (supportsVideo) {
            fullScreenLayout = (FrameLayout) findViewById(R.id.fl_full_screen);
            fullScreenLayout.setVisibility(View.GONE);
            mediaView = (ETMediaView) findViewById(R.id.mediaView);
            mediaView.setVisibility(View.GONE);
            int height = AppConfig.screenWidth * 9 / 16;
            RelativeLayout.LayoutParams mediaViewParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth, height);
            mediaView.setLayoutParams(mediaViewParams);
        }
        setThemeAttr(rlRootNoChange);
        setThemeOnly(rlRoot);
        listView = (MyListView) findViewById(R.id.listView1);
        listView.setOnRefreshListener(null);
        // Each up or down swipe of the list is reported to PeacockManager as "scr-swipe", with
        // orient 4 when the direction is 0 and 3 otherwise.
        listView.setOnUpDownScrollListener(new ETBaseListView.UpDownScrollListener() {
            @Override
            public void onScroll(int scrollDirection) {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("path", "cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity");
                    jsonObject.put("orient", scrollDirection == 0 ? 4 : 3);
                    jsonObject.put("components", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommonUtils.log("peacock---->args:" + jsonObject);
                PeacockManager.getInstance(LifeDetailsActivity.this, AppConfig.peacockKey).onEvent(LifeDetailsActivity.this, "scr-swipe", jsonObject);
            }
        });

        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        noDataLayout.setOnClickListener(clickListener);
        noDataText = (TextView) findViewById(R.id.tv_nodata);
        actionBottomLayout = (LinearLayout) findViewById(R.id.action_bottom);

        lineTitleView = (ImageView) findViewById(R.id.imageView_line_title);
        commentText = (TextView) findViewById(R.id.tv_comment);
        commentText.setOnClickListener(clickListener);
        commentInputLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rl_comment_input);
        commentInputLayout.setFocusable(true);
        // State -2 is handled as the keyboard closing. The input loses focus, the mask goes away,
        // and the input bar hides unless the post is comment-only, in which case it stays visible.
        commentInputLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    case -2:
                        commentEdit.clearFocus();
                        if (detail.commentOnly == 0) {
                            commentInputLayout.setVisibility(View.GONE);
                        }
                        keyboardMask.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loadingView1);
        replyButton = (TextView) findViewById(R.id.button_reply);
        replyButton.setOnClickListener(clickListener);
        commentEdit = (EditText) findViewById(R.id.editText1);
        // Each reset of the input picks a random hint from the life_comment_arr array.
        commentEdit.setHint(commentHints[new Random().nextInt(commentHints.length)]);

        // Header views are inflated without a parent and stay invisible until bindDetail, so an
        // empty header never shows while the detail loads.
        headView = getLayoutInflater().inflate(R.layout.life_details_activity_headview, null);
        mediaLayout = (LinearLayout) headView.findViewById(R.id.ll_root_media);
        mediaUserImage = (ETNetworkImageView) headView.findViewById(R.id.img_media_user);
        mediaUserText = (TextView) headView.findViewById(R.id.tv_media_user);
        mediaTitleText = (TextView) headView.findViewById(R.id.tv_media_title);
        mediaLayout.setVisibility(View.GONE);
        nickText = (TextView) headView.findViewById(R.id.textView_nick);
        cityText = (TextView) headView.findViewById(R.id.textView_city);
        descText = (TopicAndUrlTextView) headView.findViewById(R.id.textView_desc);
        timeText = (TextView) headView.findViewById(R.id.textView_time);
        avatarView = (ETNetworkImageView) headView.findViewById(R.id.imageView2);
        avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        genderView = (ImageView) headView.findViewById(R.id.iv_gender);
        pictureLayout = (LinearLayout) headView.findViewById(R.id.linearLayout_picture);
        webViewLayout = (LinearLayout) headView.findViewById(R.id.linearLayout_webview);
        heightMoreLayout = (LinearLayout) headView.findViewById(R.id.ll_height_more);
        heightBtnLayout = (LinearLayout) headView.findViewById(R.id.ll_height_btn);
        heightMoreText = (TextView) headView.findViewById(R.id.tv_height_more);
        heightArrow = (ImageView) headView.findViewById(R.id.iv_height_arrow);
        heightMoreLayout.setOnClickListener(clickListener);
        // The rounded outline and fill of the "more" button use the light theme color at alphas
        // 127 and 30, with a 22 dp radius.
        CommonUtils.setRoundBackground(heightBtnLayout, CommonUtils.dip2px(context, 1), CommonUtils.colorWithAlpha(127, AppConfig.themeColorLight), CommonUtils.colorWithAlpha(127, AppConfig.themeColorLight), CommonUtils.colorWithAlpha(30, AppConfig.themeColorLight), CommonUtils.colorWithAlpha(30, AppConfig.themeColorLight), CommonUtils.dip2px(context, 22));
        heightMoreText.setTextColor(AppConfig.themeColor);
        heightArrow.setImageBitmap(CommonUtils.tintBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_arrow_down), AppConfig.themeColorLight));

        lifeTimeLayout = (LinearLayout) headView.findViewById(R.id.ll_life_time_picture);
        yearText = (TextView) headView.findViewById(R.id.tv_year);
        dateText = (TextView) headView.findViewById(R.id.tv_date);
        nongliYearText = (TextView) headView.findViewById(R.id.tv_nongli_year);
        weekText = (TextView) headView.findViewById(R.id.tv_week);
        nongliText = (TextView) headView.findViewById(R.id.tv_nongli);
        timePictureDesc = (TextView) headView.findViewById(R.id.tv_time_picture_desc);
        zanCenterLayout = (LinearLayout) headView.findViewById(R.id.ll_center_zan);
        CommonUtils.setRoundBackground(zanCenterLayout, CommonUtils.dip2px(this, 1), context.getResources().getColor(R.color.color_EAEAEA), context.getResources().getColor(R.color.color_EAEAEA), context.getResources().getColor(R.color.trans), context.getResources().getColor(R.color.light_grey), CommonUtils.dip2px(context, 35));
        zanCenterLayout.setOnClickListener(clickListener);
        zanListLayout = (LinearLayout) headView.findViewById(R.id.ll_center_zan_list);
        zanListLayout.setOnClickListener(clickListener);
        dislikeLayout = (LinearLayout) headView.findViewById(R.id.ll_center_dislike);
        CommonUtils.setRoundBackground(dislikeLayout, CommonUtils.dip2px(this, 1), context.getResources().getColor(R.color.color_EAEAEA), context.getResources().getColor(R.color.color_EAEAEA), context.getResources().getColor(R.color.trans), context.getResources().getColor(R.color.light_grey), CommonUtils.dip2px(context, 35));
        dislikeLayout.setOnClickListener(clickListener);
        centerZanText = (TextView) headView.findViewById(R.id.tv_center_zan);
        centerZanIcon = (ETIconTextView) headView.findViewById(R.id.ettv_center_zan);
        centerZanLayout = (RelativeLayout) headView.findViewById(R.id.rl_center_zan_layout);
        relatedLayout = (LinearLayout) headView.findViewById(R.id.ll_related);
        commentNumLayout = (RelativeLayout) headView.findViewById(R.id.rl_comment_num);
        noCommentLayout = (LinearLayout) headView.findViewById(R.id.ll_no_comment);
        noCommentLayout.setOnClickListener(clickListener);
        titleLayout = (LinearLayout) headView.findViewById(R.id.linearLayout_title);
        titleLayout.setOnClickListener(clickListener);
        commentIcon = (ETIconTextView) findViewById(R.id.ettv_coment);
        zanIcon = (ETIconTextView) findViewById(R.id.ettv_zan);
        shareIcon = (ETIconTextView) findViewById(R.id.ettv_share);

        zanText = (TextView) findViewById(R.id.tv_zan);
        commentNumText = (TextView) findViewById(R.id.tv_comment_num);
        CommonUtils.setRoundBackground(commentNumText, CommonUtils.dip2px(this, 1), getResources().getColor(R.color.white), getResources().getColor(R.color.white), AppConfig.themeColor, AppConfig.themeColor, CommonUtils.dip2px(this, 50));
        CommonUtils.setRoundBackground(zanText, CommonUtils.dip2px(this, 1), getResources().getColor(R.color.white), getResources().getColor(R.color.white), AppConfig.themeColor, AppConfig.themeColor, CommonUtils.dip2px(this, 50));
        commentIcon.setOnClickListener(clickListener);
        zanIcon.setOnClickListener(clickListener);
        shareIcon.setOnClickListener(clickListener);
        zanText.setOnClickListener(clickListener);
        commentNumText.setOnClickListener(clickListener);
        remindLayout = (LinearLayout) headView.findViewById(R.id.linearLayout_remind_me);
        hotCommentLayout = (LinearLayout) headView.findViewById(R.id.ll_hot_comment);

        daRenView = (ImageView) headView.findViewById(R.id.iv_daren);
        daRenView.setOnClickListener(clickListener);
        vipView = (GifImageView) headView.findViewById(R.id.iv_vip);
        innerShareLayout = (LinearLayout) headView.findViewById(R.id.ll_inner_share);
        innerShareLayout.setOnClickListener(clickListener);
        innerShareImage = (ETNetworkImageView) headView.findViewById(R.id.iv_inner_share_img);
        videoIcon = (ImageView) headView.findViewById(R.id.iv_video);
        innerShareTitle = (TextView) headView.findViewById(R.id.tv_inner_share_title);
        innerShareDesc = (TextView) headView.findViewById(R.id.tv_inner_share_desc);
        kuaimaAdLayout = (ETADLayout) headView.findViewById(R.id.et_kuaima_ad);
        kuaimaAdImage = (ETNetworkImageView) headView.findViewById(R.id.iv_kuaima_ad);
        kuaimaAdImage.setAdjustViewBounds(true);
        headView.setVisibility(View.INVISIBLE);
        // The footer shows its loading indicator only while more comment pages remain;
        // MSG_COMMENTS_FIRST_PAGE and MSG_COMMENTS_MORE switch it.
        bottomLoading = new LoadingViewBottom(context);
        bottomLoading.setBackground(R.drawable.blank);
        bottomLoading.setDialogVisibility(View.GONE);
        listView.addHeaderView(headView);
        listView.addFooterView(bottomLoading);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, exposures are tracked again and the next time-ordered page
                // is requested once the last visible position reaches the comment count. Positions
                // include the header: header plus 10 comments, with positions 5 to 11 visible,
                // gives 12, which is >= 10. commentLoading prevents a second request while one is
                // running.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    trackViews();
                    if (lastVisibleItem >= comments.size() && commentPage < commentTotalPages && !commentLoading) {
                        loadComments(postId, commentPage + 1, 1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                LifeDetailsActivity.this.firstVisibleItem = firstVisibleItem;
                LifeDetailsActivity.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
                // The header's top goes negative as it scrolls off, so its absolute value is the
                // distance scrolled.
                if (headView != null && Math.abs(headView.getTop()) >= maxWebHeight) {
                    scrolledFar = true;
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by the header count, and the range check drops the header
                // and footer rows. Tapping a comment opens the publish screen as a reply to it, or
                // the login screen when the user is signed out.
                int pos = position - listView.getHeaderViewsCount();
                if (pos >= 0 && pos < comments.size()) {
                    if (AccountUtils.isLogin(context)) {
                        CommentBean comment = comments.get(pos);
                        Intent publishIntent = new Intent(getApplicationContext(), LifePublishActivity.class);
                        publishIntent.putExtra("Show_Fishpool", isExtUrl());
                        publishIntent.putExtra("flag", 3);
                        publishIntent.putExtra("post_id", postId);
                        publishIntent.putExtra("reply_to_comment_id", comment.id + "");
                        publishIntent.putExtra("reply_to_nick", comment.user_nick);
                        publishIntent.putExtra("base_comment_id", comment.id + "");
                        // For external posts with a share link, the reply also carries the link,
                        // the headline category, the item id and any userKey.
                        if (isExtUrl() && !TextUtils.isEmpty(detail.shareLink)) {
                            publishIntent.putExtra("share_link", detail.shareLink);
                            publishIntent.putExtra("major_tag_id", headlineCategoryId);
                            publishIntent.putExtra("ad_item_id", adItemId);
                            if (!TextUtils.isEmpty(userKey)) {
                                publishIntent.putExtra("userKey", userKey);
                            }
                        }
                        startActivityForResult(publishIntent, REQUEST_PUBLISH);
                    } else {
                        RegistAndLoginActivity.launch(LifeDetailsActivity.this, getResources().getString(R.string.please_login));
                    }
                }
            }
        });

        commentEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deleting on an empty input also drops the reply target and picks a new hint.
                // Returning false lets the key's normal handling continue.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (TextUtils.isEmpty(commentEdit.getText().toString())) {
                        replyTarget = "";
                        commentEdit.setHint(commentHints[new Random().nextInt(commentHints.length)]);
                    }
                }
                return false;
            }
        });

        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        // Circle opens with an "objstring" extra parse it at once and post MSG_DETAIL_LOADED
        // without a request; circle opens without it fetch through loadDetail. All other opens run
        // the post-state and dynamic-detail requests in parallel.
        if (fromCircle) {
            if (!TextUtils.isEmpty(objString)) {
                parseDetail(objString);
                Message msg = handler.obtainMessage();
                msg.what = DetailHandler.MSG_DETAIL_LOADED;
                handler.sendMessage(msg);
            } else {
                loadDetail(postId, 0);
            }
        } else {
            loadPraiseState(postId);
            loadDynamicDetail(postId);
        }
        // Feedback opens fetch the time-ordered comments here, because onCreate turned off
        // firstLoad.
        if (isFeedback) {
            loadComments(postId, 1, 1);
        }
        // When the keyboard was requested, the input bar is shown, the list moves to position 2
        // and the input takes focus.
        if (showSoftKeyboard) {
            commentInputLayout.setVisibility(View.VISIBLE);
            listView.setSelection(2);
            showCommentInput();
        }
        CommonUtils.setIconButtonTheme(backButton, this);
        CommonUtils.setIconButtonTheme(moreButton, this);
    }

    /**
     * Fills the header from detail and picks the body layout: calendar card, RTEXT in the web
     * view, EXT_URL as video or web page, or text with pictures for any other type. It then
     * updates the praise, collect, reminder and bottom-bar views. It runs on every
     * MSG_DETAIL_LOADED.
     */
    private void bindDetail() {
        showProgress = false;
        headView.setVisibility(View.VISIBLE);
        avatarView.loadImage(detail.avatar, R.drawable.person_default);
        // Gender 1 shows the male icon, 0 the female icon, and any other value hides the icon.
        if (detail.gender == 1) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.icon_sex_male);
        } else if (detail.gender == 0) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.icon_sex_female);
        } else {
            genderView.setVisibility(View.GONE);
        }
        nickText.setText(detail.nick);
        // The publish time is shown only when showTime is 1.
        if (detail.showTime == 1) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(detail.timeText);
        } else {
            timeText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(detail.city)) {
            cityText.setVisibility(View.GONE);
        } else {
            cityText.setVisibility(View.VISIBLE);
            cityText.setText(detail.city);
        }

        daRenView.setVisibility(detail.isDaren ? View.VISIBLE : View.GONE);
        vipView.setVisibility(detail.isVip ? View.VISIBLE : View.GONE);
        // Feedback and comment-only posts hide the central praise area.
        if (!isFeedback && detail.commentOnly == 0) {
            centerZanLayout.setVisibility(View.VISIBLE);
        } else {
            centerZanLayout.setVisibility(View.GONE);
        }

        // An embedded shared item shows its image, or a default link picture when it has none.
        // With a description, the title uses one 18 dp line; without one, it uses two 14 dp lines
        // and the description row is hidden.
        if (detail.innerShare != null) {
            innerShareLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(detail.innerShare.imageUrl)) {
                innerShareImage.loadImage(detail.innerShare.imageUrl, R.drawable.blank);
            } else {
                innerShareImage.setImageResource(R.drawable.fish_pic_link);
            }
            videoIcon.setVisibility(detail.innerShare.isVideo ? View.VISIBLE : View.GONE);
            innerShareTitle.setText(detail.innerShare.title);
            if (!TextUtils.isEmpty(detail.innerShare.desc)) {
                innerShareTitle.setTextColor(getResources().getColor(R.color.color_222222));
                innerShareTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                innerShareTitle.setMaxLines(1);
                innerShareDesc.setVisibility(View.VISIBLE);
                innerShareDesc.setText(detail.innerShare.desc);
            } else {
                innerShareTitle.setTextColor(getResources().getColor(R.color.gray5));
                innerShareTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                innerShareTitle.setMaxLines(2);
                innerShareDesc.setVisibility(View.GONE);
            }
        } else {
            innerShareLayout.setVisibility(View.GONE);
        }
        if (calendarMode) {
            loadingView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.GONE);
            mediaLayout.setVisibility(View.GONE);
            relatedLayout.setVisibility(View.GONE);
            centerZanLayout.setVisibility(View.GONE);

            lifeTimeLayout.setVisibility(View.VISIBLE);

            // The card uses calendarTime when it is set and today otherwise. The month is shifted
            // from Calendar's 0-based value, so March gives m = 3.
            Calendar calendar = Calendar.getInstance();
            if (calendarTime > 0) {
                calendar.setTimeInMillis(calendarTime);
            }
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH) + 1;
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            yearText.setText(CommonUtils.formatTwoDigits(y) + "." + CommonUtils.formatTwoDigits(m));
            dateText.setText(CommonUtils.formatTwoDigits(d));
            weekText.setText(CommonUtils.getWeekText(y, m, d, 1));
            CnNongLiManager manager = new CnNongLiManager();
            // The lunar result array is read by index. Index 6 equal to 1 adds the leap prefix.
            // Indices 1 and 2 are the 1-based month and day and select from lunarMonth and
            // lunarDate, so lunar month 3 uses lunarMonth[2]. Index 3 gives the cyclical year name
            // and index 0 the zodiac year.
            long[] nl = manager.calGongliToNongli(y, m, d);
            String nlstr = (nl[6] == 1 ? context.getString(R.string.run) : "") + CnNongLiManager.lunarMonth[(int) nl[1] - 1] + CnNongLiManager.lunarDate[(int) nl[2] - 1];
            String nyear = manager.cyclicalm((int) nl[3]) + manager.AnimalsYear((int) nl[0]) + context.getString(R.string.str_year);
            nongliYearText.setText(nyear);
            nongliText.setText(nlstr);

            if (!TextUtils.isEmpty(calendarContent)) {
                timePictureDesc.setText(calendarContent);
            }
        } else if (detail.type.equals("RTEXT")) {
            // RTEXT and EXT_URL posts without an item id get 1. That makes the adItemId > 0 checks
            // true (dislike shown, avatar strip hidden), while setCollectVisible still hides the
            // collect button because it needs a value above 1.
            if (adItemId <= 0) {
                adItemId = 1;
            }
            // A titleType of -1 hides the title and time. After 300 ms it loads the bottom ad and
            // fills the title navigation.
            if (detail.titleType == -1) {
                titleLayout.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                        refreshTitleNav();
                    }
                }, 300);
            } else {
                titleLayout.setVisibility(View.VISIBLE);
            }
            descText.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);
            initWebView();
            if (webView != null) {
                // Clearing the load flags lets the next onPageFinished measure the page height
                // again, and lets navigations during this load stay inside the web view.
                webView.loadFinished = false;
                webView.loadHandled = false;
                webView.resetState();
                // The body is wrapped in a page with a device-width viewport, and images are
                // capped at the view's width.
                StringBuffer style = new StringBuffer();
                style.append("<html><head>");
                style.append("<meta name=\"viewport\" content=\"initial-scale=1.0,width=device-width\" />");
                style.append("<style>img{max-width:100%;height:auto !important;}</style>");
                style.append("</head><body>");
                style.append(detail.content);

                // The script wraps any existing onload handler and replaces each <br> with a 4 px
                // div. The tag list is live, so replacing element 0 on each pass walks through all
                // of them; len is read before the loop, so the count does not shrink with the
                // list.
                style.append("<script>\n" +
                        "        var old = window.onload;\n" +
                        "        window.onload = function() {\n" +
                        "            var br_col = document.getElementsByTagName('br');\n" +
                        "            for (var i = 0, len = br_col.length; i < len; i++) {\n" +
                        "                br_col[0].outerHTML = '<div class=\"br\" style=\"height:4px;\"></div>';\n" +
                        "            }\n" +
                        "            old && old();\n" +
                        "        }\n" +
                        "    </script>");

                style.append("</body></html>");
                String body = "";
                body = style.toString();
                // The page loads with an empty base URL and a null history URL.
                webView.loadDataWithBaseURL("", body, "text/html", "UTF-8", null);
            }
            loadingView.setVisibility(View.GONE);
        } else if (detail.type.equals("EXT_URL")) {
            if (adItemId <= 0) {
                adItemId = 1;
            }
            timeText.setVisibility(View.GONE);
            // On API 14 and above, a video post turns the title area into a 16:9 player area,
            // adding the status bar height on API 19 and above. Playback starts by itself only
            // when the network type is "WIFI".
            if (!TextUtils.isEmpty(detail.videoUrl) && supportsVideo) {
                int height = AppConfig.screenWidth * 9 / 16;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth, height + statusBarHeight);
                    contentLayout.setLayoutParams(contentParams);
                } else {
                    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth, height);
                    contentLayout.setLayoutParams(contentParams);
                }
                moreButton.setVisibility(View.GONE);
                setCollectVisible(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
                pictureLayout.setVisibility(View.GONE);
                webViewLayout.setVisibility(View.GONE);
                mediaLayout.setVisibility(View.VISIBLE);
                mediaView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                mediaUserImage.loadImage(detail.avatar, -1);
                mediaUserText.setText(detail.nick);
                mediaTitleText.setText(detail.title);
                mediaView.setVideoData(detail.videoUrl, detail.coverUrl, detail.title, "", false);
                if (CommonUtils.getNetworkType(context).equals("WIFI")) {
                    mediaView.startPlay();
                }
            } else {
                // Web-page posts show the loading view until progress reaches 80, and they load
                // the ad after the first page finish.
                showProgress = true;
                waitPageFinish = true;

                titleLayout.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
                pictureLayout.setVisibility(View.GONE);
                webViewLayout.setVisibility(View.VISIBLE);
                initWebView();
                if (webView != null) {
                    webView.loadFinished = false;
                    webView.loadHandled = false;
                    webView.resetState();
                    // When hasAdded is true the URL gets "?alert=1" appended; MSG_RELOAD_EXT_URL
                    // follows the same rule.
                    if (hasAdded) {
                        webView.loadUrl(detail.url + "?alert=1");
                    } else {
                        webView.loadUrl(detail.url);
                    }
                }
                refreshTitleNav();
            }
        } else {
            // For text and picture posts, the content is parsed together with its topics into the
            // description, and each picture becomes a tappable view whose tag is its index.
            titleLayout.setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(detail.content)) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(LifeApiManager.parseContent(detail.content, detail.topics, true));
            } else {
                descText.setVisibility(View.GONE);
            }
            if (detail.picPaths != null && detail.picPaths.length > 0) {
                pictureLayout.removeAllViews();
                pictureLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < detail.picPaths.length; i++) {
                    ETNetworkCustomView netImage = new ETNetworkCustomView(this);
                    netImage.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first picture gets a 15 dp top margin and each later one 10 dp.
                    lpImage.topMargin = CommonUtils.dip2px(this, i == 0 ? 15 : 10);
                    netImage.loadImage(detail.picPaths[i], R.drawable.life_pic_default);
                    pictureLayout.addView(netImage, lpImage);
                    netImage.setTag(i);
                    netImage.setOnClickListener(imageClickListener);
                }
            } else {
                pictureLayout.setVisibility(View.GONE);
            }
            loadingView.setVisibility(View.GONE);
        }

        if (adItemId > 0) {
            dislikeLayout.setVisibility(View.VISIBLE);
        } else {
            dislikeLayout.setVisibility(View.GONE);
        }
        updateZanArea();
        // The collect state is read from the local database, not from the response, and only when
        // there is an item id.
        if (adItemId != 0) {
            loadCollectState();
        }
        updateCollectState();

        if (detail.commentOnly == 1) {
            commentInputLayout.setVisibility(View.VISIBLE);
        }

        // Reminder rows are rebuilt from the JSON array on every bind. A parse error ends the loop
        // and keeps the rows added so far.
        try {
            remindLayout.removeAllViews();
            if (!TextUtils.isEmpty(detail.remindJson)) {
                remindLayout.setVisibility(View.VISIBLE);
                JSONArray jsonArray;
                jsonArray = new JSONArray(detail.remindJson);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                    RemindItemData reminder = new RemindItemData(jsonObj);
                    RemindItemView item = new RemindItemView(this, reminder, detail.shareLink);
                    remindLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } else {
                remindLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }

        actionBottomLayout.setVisibility(View.VISIBLE);
        // Forbidden posts keep the bottom bar's space but hide the bar, and they hide the comment
        // count row.
        if (forbidden) {
            actionBottomLayout.setVisibility(View.INVISIBLE);
            lineTitleView.setVisibility(View.INVISIBLE);
            commentNumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the web view once and adds it to the header; later calls return at once. The client
     * sorts navigations by URL: share links, "webh:" height reports, app-scheme links, and
     * ordinary links. Ordinary links load in place until loadFinished is set and open elsewhere
     * after that.
     */
    private void initWebView() {
        if (webView == null) {
            try {
                webView = new ETWebView(this);
                webView.setIsNeedReceive(true);
                webViewLayout.setMinimumHeight(minWebHeight);
                webView.init(this, true);
                webViewLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!TextUtils.isEmpty(url)) {
                            // The share platform is the text after the first "=", so a link ending
                            // "=wx" gives "wx". Without "=" the platform is empty, and showShare
                            // opens the dialog.
                            if (url.contains("zhwnl://tools/share")) {//有分享
                                String platform = "";
                                if (url.contains("=")) {
                                    int urlIndex = TextUtils.indexOf(url, "=");
                                    platform = TextUtils.substring(url, urlIndex + 1, url.length());
                                }
                                showShare(platform, false);
                            } else if (url.startsWith("webh:")) {
                                CommonUtils.log("theHeight url:" + url);
                                try {
                                    // The reported CSS height is converted to device pixels. Below
                                    // minWebHeight, the first report only schedules a new
                                    // measurement after 500 ms and remembers the value; the second
                                    // report sets that height, raising anything under 150 to
                                    // minWebHeight. At or above minWebHeight, heights over
                                    // maxWebHeight are cut to it. With min 1280 and max 2880,
                                    // reports of 1000 then 1200 set 1200, and a report of 4000
                                    // folds to 2880.
                                    if (!scrolledFar) {
                                        String height = url.trim().replace("webh:", "");
                                        int theHeight = Integer.valueOf(height);
                                        theHeight = CommonUtils.dip2px(context, theHeight);
                                        CommonUtils.log("theHeight:" + theHeight);
                                        heightMoreLayout.setVisibility(View.GONE);
                                        centerZanLayout.setVisibility(View.VISIBLE);
                                        if (theHeight < minWebHeight) {
                                            // A lastWebHeight of -1 means no earlier short report
                                            // is waiting.
                                            if (lastWebHeight == -1) {
                                                //网页可能还没加载完，稍后再次获取高度
                                                if (handler.hasMessages(DetailHandler.MSG_MEASURE_WEB_HEIGHT)) {
                                                    handler.removeMessages(DetailHandler.MSG_MEASURE_WEB_HEIGHT);
                                                }
                                                handler.sendEmptyMessageDelayed(DetailHandler.MSG_MEASURE_WEB_HEIGHT, 500);
                                            } else {
                                                if (theHeight < 150) {
                                                    theHeight = minWebHeight;
                                                }
                                                LinearLayout.LayoutParams wvLp = (LinearLayout.LayoutParams) webView.getLayoutParams();
                                                wvLp.height = theHeight;
                                                webView.setLayoutParams(wvLp);
                                                webViewLayout.setMinimumHeight(theHeight);
                                                webView.requestLayout();
                                            }
                                            lastWebHeight = theHeight;
                                        } else {
                                            // A tall page is cut to maxWebHeight and the "more"
                                            // bar replaces the praise area. Tapping that bar
                                            // switches the view back to wrap content.
                                            if ((theHeight > maxWebHeight) && (maxWebHeight > 0)) {
                                                LinearLayout.LayoutParams wvLp = (LinearLayout.LayoutParams) webView.getLayoutParams();
                                                wvLp.height = maxWebHeight;
                                                webView.setLayoutParams(wvLp);
                                                webViewLayout.setMinimumHeight(maxWebHeight);
                                                webView.requestLayout();

                                                heightMoreLayout.setVisibility(View.VISIBLE);
                                                centerZanLayout.setVisibility(View.GONE);
                                            } else {
                                                // After a short report, a later report more than 30
                                                // px larger returns the view to wrap content, with
                                                // half the new height as its minimum. For example,
                                                // 1200 followed by 1500 qualifies, but 1200 followed
                                                // by 1220 changes nothing.
                                                if ((lastWebHeight != -1) && (theHeight > (lastWebHeight + 30))) {
                                                    LinearLayout.LayoutParams wvLp = (LinearLayout.LayoutParams) webView.getLayoutParams();
                                                    wvLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    webView.setLayoutParams(wvLp);
                                                    webView.setMinimumHeight(theHeight / 2);
                                                    webView.requestLayout();
                                                }
                                            }
                                            // Any report at or above minWebHeight clears the
                                            // waiting short value.
                                            lastWebHeight = -1;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            } else if (url.startsWith(CommonUtils.schemePrefix) && (CommonUtils.handleLifeUrl(LifeDetailsActivity.this, url, adItemId))) {
                                // 已在应用内处理
                            } else {
                                if (webView.loadFinished) {
                                    // An add-data link opened from a loaded page is logged as a
                                    // reminder event for the item.
                                    if (url.startsWith("zhwnl://main/adddata") && adItemId > 0) {
                                        StatisticsUtils.logEvent("remind", adItemId, 1, 0, "", "");
                                    }
                                    // Links that the scheme handler does not take open in
                                    // WebViewActivity.
                                    if (!CommonUtils.handleSchemeUrl(LifeDetailsActivity.this, url)) {
                                        Intent mIntent = new Intent(LifeDetailsActivity.this, WebViewActivity.class);
                                        mIntent.putExtra("webUrl", url);
                                        startActivity(mIntent);
                                    }
                                } else {
                                    // Before loadFinished is set, navigation stays in this view,
                                    // so redirects of the initial load remain inside it.
                                    view.loadUrl(url);
                                }
                            }
                        }
                        // Returning true means the WebView never navigates by itself; every URL
                        // goes through the branches above.
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String urlString) {
                        super.onPageFinished(view, urlString);
                        // Only the first finish after bindDetail sets the flag loads the ad.
                        if (waitPageFinish) {
                            loadAd();
                            waitPageFinish = false;
                        }
                        // Each finish while loadFinished is false replaces any waiting measure
                        // message with an immediate one.
                        if (webView != null && !webView.loadFinished) {
                            if (handler.hasMessages(DetailHandler.MSG_MEASURE_WEB_HEIGHT)) {
                                handler.removeMessages(DetailHandler.MSG_MEASURE_WEB_HEIGHT);
                            }
                            handler.sendEmptyMessage(DetailHandler.MSG_MEASURE_WEB_HEIGHT);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // Error -2 or 404 posts MSG_POST_GONE with a non-null obj, which shows the
                        // deleted-article text and disables tap-to-retry.
                        if (errorCode == -2 || errorCode == 404) {
                            handler.obtainMessage(DetailHandler.MSG_POST_GONE, 1).sendToTarget();
                        }
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // Progress of 80 or more hides the loading view; below that, the view is
                        // shown only when showProgress is set.
                        if (newProgress >= 80) {
                            loadingView.setVisibility(View.GONE);
                        } else if (showProgress) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        super.onProgressChanged(view, newProgress);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the praise and comment counters from detail. When adItemId is 0 or less, the avatar
     * strip shows up to maxZanCount praising users followed by a "more" image, or an empty-state
     * text; items with an id hide the strip. Icon and text colors follow hasPraised, and the
     * method ends by updating the comment header.
     */
    private void updateZanArea() {
        if (adItemId > 0) {
            zanListLayout.setVisibility(View.GONE);
        } else {
            zanListLayout.setVisibility(View.VISIBLE);
            zanListLayout.removeAllViews();
        }
        // A count under 1 hides the badge and shows the label without a number.
        if (detail.praiseCount < 1) {
            zanText.setVisibility(View.GONE);
            centerZanText.setText("赞");
            if (adItemId <= 0) {
                addEmptyZanView();
            }
        } else {
            zanText.setVisibility(View.VISIBLE);
            zanText.setText(CommonUtils.formatCount(detail.praiseCount));
            centerZanText.setText(CommonUtils.formatCount(detail.praiseCount) + "赞");
            if (adItemId <= 0) {
                if (detail.zanUsers.size() > 0) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 30), ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(CommonUtils.dip2px(context, 5), 0, CommonUtils.dip2px(context, 5), 0);
                    // For example, maxZanCount 6 with 9 users draws 6 avatars, and with 4 users
                    // draws 4.
                    int max = maxZanCount();
                    int real = detail.zanUsers.size();
                    int min = max > real ? real : max;
                    for (int i = 0; i < min; i++) {
                        ZanAvatarView smallIcon = new ZanAvatarView(this);
                        smallIcon.setAvatar(detail.zanUsers.get(i).avatar);
                        smallIcon.getView().setLayoutParams(layoutParams);
                        zanListLayout.addView(smallIcon.getView());
                    }
                    ImageView moreImage = new ImageView(context);
                    moreImage.setLayoutParams(layoutParams);
                    moreImage.setImageResource(R.drawable.yutang_button_morezan);
                    // The "more" image logs a click and opens the full praise list, or praises the
                    // post when no user is listed.
                    moreImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("host_id", postId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            StatisticsUtils.logEvent("click", -1203, 7, 0, "", jsonObject.toString());
                            if (detail.zanUsers.size() > 0) {
                                Intent intent = new Intent(LifeDetailsActivity.this, ZanListActivity.class);
                                intent.putExtra("postId", detail.postId);
                                startActivity(intent);
                            } else {
                                onPraiseClicked();
                            }
                        }
                    });
                    zanListLayout.addView(moreImage);
                } else {
                    addEmptyZanView();
                }
            }
        }

        if (detail.commentCount < 1) {
            commentNumText.setVisibility(View.GONE);
        } else {
            commentNumText.setVisibility(View.VISIBLE);
            commentNumText.setText(CommonUtils.formatCount(detail.commentCount));
        }

        // Icon color and glyph switch on hasPraised, where 0 means not praised.
        zanIcon.setTextColor(detail.hasPraised == 0 ? ContextCompat.getColor(this, R.color.gray2) : AppConfig.themeColor);
        zanIcon.setText(detail.hasPraised == 0 ? "\ue609" : "\ue611");

        centerZanIcon.setTextColor(detail.hasPraised == 0 ? getResources().getColor(R.color.color_333333) : AppConfig.themeColor);
        centerZanIcon.setText(detail.hasPraised == 0 ? "\ue609" : "\ue611");
        centerZanText.setTextColor(detail.hasPraised == 0 ? getResources().getColor(R.color.color_333333) : AppConfig.themeColor);
        updateCommentCount();
    }

    /**
     * Placeholder text for the avatar strip when nobody has praised the post yet.
     */
    private void addEmptyZanView() {
        TextView zanEmptyTv = new TextView(this);
        zanEmptyTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        zanEmptyTv.setTextColor(getResources().getColor(R.color.color_999999));
        zanEmptyTv.setTextSize(14);
        zanEmptyTv.setText(R.string.zanlist_empty_text);
        zanListLayout.addView(zanEmptyTv);
    }

    /**
     * Button type 3 means not collected and 14 means collected. Without an item id the button is
     * left alone.
     */
    private void updateCollectState() {
        if (detail != null && adItemId != 0) {
            collectButton.setButtonType(detail.collectState == 0 ? 3 : 14);
        }
    }

    /**
     * The collect button can appear only for item ids above 1, so the value 1 given in bindDetail
     * never shows it.
     */
    private void setCollectVisible(int visibility) {
        if (adItemId > 1) {
            collectButton.setVisibility(visibility);
        } else {
            collectButton.setVisibility(View.GONE);
        }
    }

    /**
     * The comment header row is only ever turned on here, never off. The empty-state row follows
     * whether any time-ordered comment is loaded.
     */
    private void updateCommentCount() {
        if (detail.commentCount > 0) {
            commentNumLayout.setVisibility(View.VISIBLE);
        }
        noCommentLayout.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches the full post on a new thread with a signed parameter table and parses it into
     * detail on that thread. Status 4010 posts MSG_POST_GONE, and status 1000 posts
     * MSG_DETAIL_LOADED when isUpdate is 0 or MSG_PRAISE_UPDATED otherwise. Any other status posts
     * MSG_LOAD_FAILED, including 0 after an exception.
     */
    private void loadDetail(final String id, final int isUpdate) {
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                try {
                    // The auth token encodes the access token, platform and device as JSON. The
                    // device id is an MD5 of the IMEI, MAC address and IMSI joined together.
                    JSONObject authObject = new JSONObject();
                    authObject.put("acctk", accountManager.getAccessToken());
                    authObject.put("up", "ANDROID");
                    authObject.put("device", accountManager.getDevice());
                    String auth_token = TokenEncoder.encode(authObject.toString().getBytes());

                    String dev = CommonUtils.md5((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();

                    mhashtable.put("app_key", "YOUR_APP_KEY");
                    mhashtable.put("app_ts", System.currentTimeMillis() + "");
                    mhashtable.put("devid", dev);
                    mhashtable.put("local_svc_version", version);
                    mhashtable.put("auth_token", auth_token);
                    mhashtable.put("uid", accountManager.getUid());
                    mhashtable.put("post_id", id);
                    mhashtable.put("locale", "zh_CN");
                    mhashtable.put("vercode", new ChannelUtils(getApplicationContext()).getVersionCode() + "");
                    CommonParams.addCommonParams(ApplicationManager.appContext, mhashtable);
                    // app_sign is added last and is computed over the parameters already in the
                    // table.
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    String result = CommonParams.getInstance().doGet(ApiUrls.LIFE_POST_DETAIL, mhashtable);

                    JSONObject jo = new JSONObject(result);
                    status = jo.optInt("status", 0);
                    CommonUtils.log("details desc=" + jo.optString("desc"));
                    if (status == 1000) {
                        JSONObject data = jo.optJSONObject("data");
                        if (data != null) {
                            parseDetail(data.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == 4010) {
                    Message msg = handler.obtainMessage();
                    msg.what = DetailHandler.MSG_POST_GONE;
                    handler.sendMessage(msg);
                } else if (status == 1000) {
                    if (isUpdate == 0) {
                        Message msg = handler.obtainMessage();
                        msg.what = DetailHandler.MSG_DETAIL_LOADED;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(DetailHandler.MSG_PRAISE_UPDATED);
                    }
                } else {
                    handler.sendEmptyMessage(DetailHandler.MSG_LOAD_FAILED);
                }
            }
        }.start();
    }

    /**
     * Parses into the existing bean, so views bound to detail see the new values. shareTitle is
     * copied out for showShare.
     */
    private void parseDetail(String data) {
        if (detail == null) {
            detail = new LifeReplyBean();
        }
        detail.parse(data);
        shareTitle = detail.shareTitle;
    }

    private void loadCollectState() {
        if (DBManager.getInstance(context).isCollected("post", adItemId + "")) {
            detail.collectState = 1;
        } else {
            detail.collectState = 0;
        }
    }

    /**
     * Type 0 is passed for the post state and 1 for the dynamic detail. A video request from the
     * intent is kept; otherwise the detail's autoplay flag decides.
     */
    private void setDetailData(final int type, String data) {
        if (detail == null) {
            detail = new LifeReplyBean();
        }
        detail.parseByType(type, data);
        shareTitle = detail.shareTitle;
        if (!playVideo) {
            playVideo = detail.autoPlayVideo;
        }
    }

    /**
     * Fetches the post state with only the id parameter. For non-circle opens this request drives
     * the first bind: status 1000 sets detailLoaded and posts MSG_DETAIL_LOADED, 4010 posts
     * MSG_POST_GONE, and anything else posts MSG_LOAD_FAILED.
     */
    private void loadPraiseState(String id) {
        final String postId = id;
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                try {
                    Hashtable<String, String> mhashtable = new Hashtable<>();
                    mhashtable.put("id", postId);
                    String result = CommonParams.getInstance().doGet(ApiUrls.POST_STATE, mhashtable);
                    JSONObject jo = new JSONObject(result);
                    status = jo.optInt("status", 0);
                    if (status == 1000) {
                        JSONObject data = jo.optJSONObject("data");
                        if (data != null) {
                            setDetailData(0, data.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == 4010) {
                    detailLoaded = false;
                    Message msg = handler.obtainMessage();
                    msg.what = DetailHandler.MSG_POST_GONE;
                    handler.sendMessage(msg);
                } else if (status == 1000) {
                    detailLoaded = true;
                    Message msg = handler.obtainMessage();
                    msg.what = DetailHandler.MSG_DETAIL_LOADED;
                    handler.sendMessage(msg);
                } else {
                    detailLoaded = false;
                    handler.sendEmptyMessage(DetailHandler.MSG_LOAD_FAILED);
                }
            }
        }.start();
    }

    /**
     * Fetches the dynamic detail with the same signed parameters as loadDetail and parses it into
     * detail. It posts MSG_PRAISE_UPDATED only for status 1000 while detailLoaded is already true,
     * and posts nothing on failure, so the first bind never waits on it.
     */
    private void loadDynamicDetail(String id) {
        final String postId = id;
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                try {
                    JSONObject authObject = new JSONObject();
                    authObject.put("acctk", accountManager.getAccessToken());
                    authObject.put("up", "ANDROID");
                    authObject.put("device", accountManager.getDevice());
                    String auth_token = TokenEncoder.encode(authObject.toString().getBytes());

                    String dev = CommonUtils.md5((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();

                    mhashtable.put("app_key", "YOUR_APP_KEY");
                    mhashtable.put("app_ts", System.currentTimeMillis() + "");
                    mhashtable.put("devid", dev);
                    mhashtable.put("local_svc_version", version);
                    mhashtable.put("auth_token", auth_token);
                    mhashtable.put("uid", accountManager.getUid());
                    mhashtable.put("post_id", postId);
                    mhashtable.put("locale", "zh_CN");
                    mhashtable.put("vercode", new ChannelUtils(getApplicationContext()).getVersionCode() + "");
                    CommonParams.addCommonParams(ApplicationManager.appContext, mhashtable);
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    String result = CommonParams.getInstance().doGet(ApiUrls.POST_DYNAMIC_DETAIL, mhashtable);

                    JSONObject jo = new JSONObject(result);
                    status = jo.optInt("status", 0);
                    CommonUtils.log("details desc=" + jo.optString("desc"));
                    if (status == 1000) {
                        JSONObject data = jo.optJSONObject("data");
                        if (data != null) {
                            setDetailData(1, data.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == 1000 && detailLoaded) {
                    Message msg = handler.obtainMessage();
                    msg.what = DetailHandler.MSG_PRAISE_UPDATED;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Starts true, so scrolling requests no further page until some comment request has finished.
     * Each loadComments thread sets it when it starts and clears it when it ends.
     */
    private boolean commentLoading = true;

    /**
     * @param id
     * @param page
     * @param orderType 1按时间 4按热度
     */
    private void loadComments(final String id, final int page, final int orderType) {
        // Loads one page of comments on a new thread; orderType 1 sorts by time and 4 by heat.
        // Time order updates commentPage and commentTotalPages, then posts
        // MSG_COMMENTS_FIRST_PAGE, which replaces the list, for page values below 2, or
        // MSG_COMMENTS_MORE, which appends. Heat order stores the result in hotComments and posts
        // MSG_HOT_COMMENTS only when it is not empty.
        new Thread() {
            @Override
            public void run() {
                ArrayList<CommentBean> data = new ArrayList<CommentBean>();
                try {
                    commentLoading = true;
                    JSONObject authObject = new JSONObject();
                    authObject.put("acctk", accountManager.getAccessToken());
                    authObject.put("up", "ANDROID");
                    authObject.put("device", accountManager.getDevice());
                    String auth_token = TokenEncoder.encode(authObject.toString().getBytes());

                    String dev = CommonUtils.md5((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String version = LifeDetailsActivity.this.getPackageManager().getPackageInfo(LifeDetailsActivity.this.getPackageName(), 0).versionCode + "";
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();

                    mhashtable.put("app_key", "YOUR_APP_KEY");
                    mhashtable.put("app_ts", System.currentTimeMillis() + "");
                    mhashtable.put("auth_token", auth_token);
                    mhashtable.put("uid", accountManager.getUid());
                    mhashtable.put("devid", dev);
                    mhashtable.put("local_svc_version", version);
                    mhashtable.put("post_id", id);
                    mhashtable.put("order_type", orderType + "");
                    mhashtable.put("page", page + "");
                    mhashtable.put("locale", "zh_CN");
                    CommonParams.addCommonParams(ApplicationManager.appContext, mhashtable);
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    String result = CommonParams.getInstance().doGet(ApiUrls.COMMENT_LIST, mhashtable);

                    JSONObject jo = new JSONObject(result);
                    if (jo.optInt("status") == 1000) {
                        // Only time order tracks page numbers; heat order keeps only whether more
                        // pages exist.
                        if (orderType == 1) {
                            commentPage = jo.optInt("page", 1);
                            commentTotalPages = jo.optInt("total", 1);
                        } else if (orderType == 4) {
                            hotHasMore = jo.optInt("total", 1) > jo.optInt("page", 1);
                        }
                        JSONArray array = jo.optJSONArray("data");
                        int len = 0;
                        if (array != null) {
                            len = array.length();
                        }
                        for (int i = 0; i < len; i++) {
                            JSONObject commentJson = array.getJSONObject(i);
                            CommentBean comment = new CommentBean();
                            comment.jsonToBean(commentJson);
                            data.add(comment);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On failure the data list is empty and commentPage keeps its old value. A failed
                // first load (commentPage 0) therefore clears the list, while a failed later page
                // appends nothing.
                if (orderType == 1) {
                    if (commentPage < 2) {
                        Message msg = handler.obtainMessage();
                        msg.what = DetailHandler.MSG_COMMENTS_FIRST_PAGE;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = DetailHandler.MSG_COMMENTS_MORE;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    }
                } else if (orderType == 4) {
                    if (data.size() > 0) {
                        hotComments = data;
                        handler.sendEmptyMessage(DetailHandler.MSG_HOT_COMMENTS);
                    }
                }
                commentLoading = false;
            }
        }.start();
    }

    /**
     * Sends a reply on a new thread. Status 1000 posts a success result, raises commentCount, asks
     * for a detail refresh and shows any task credits. Every other outcome posts MSG_REPLY_RESULT
     * with its status, including status 0 after an empty response or an exception, and
     * DetailHandler turns that status into a message.
     */
    private void submitReply(final Context context, final String content, final String targetPostId, final String replyTo) {
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                try {
                    // A second call while a reply is in progress returns here without posting
                    // anything.
                    if (replying) {
                        return;
                    }
                    replying = true;
                    String result = LifeApiManager.getInstance().reply(context, content, targetPostId, replyTo, "");
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        status = json.optInt("status");
                        if (status == 1000) {
                            Message msg = handler.obtainMessage();
                            msg.what = DetailHandler.MSG_REPLY_RESULT;
                            msg.arg1 = status;
                            handler.sendMessage(msg);
                            // commentCount rises on this thread before MSG_REFRESH_DETAIL copies
                            // it into statEvent.
                            detail.commentCount++;
                            handler.sendEmptyMessage(DetailHandler.MSG_REFRESH_DETAIL);
                            replying = false;
                            JSONObject jsonData = json.optJSONObject("data");
                            if (jsonData != null) {
                                String taskName = jsonData.optString("task_name");
                                int credits = jsonData.optInt("credits");
                                if (credits > 0) {
                                    Message message = handler.obtainMessage(DetailHandler.MSG_TASK_CREDITS, credits, credits, taskName);
                                    message.sendToTarget();
                                }
                            }
                            return;

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = DetailHandler.MSG_REPLY_RESULT;
                msg.arg1 = status;
                handler.sendMessage(msg);
                replying = false;
            }
        }.start();
    }

    /**
     * Toggles the post's praise optimistically: the new state and count are written to detail and
     * drawn at once, and the request runs afterwards. Success asks for a refresh; failure shows a
     * toast and restores the old values, including a down vote that praising removed. With 5
     * praises, not praised and down-voted, the screen shows 6 without the down vote; a failure
     * returns it to 5 with the down vote back.
     */
    private void onPraiseClicked() {
        // Without a network connection only a toast is shown, and praising stays false.
        if (CommonParams.isNetworkAvailable(context)) {
            if (praising) {
                return;
            }
            praising = true;
            new Thread() {
                @Override
                public void run() {
                    boolean isPraise = detail.hasPraised == 0;
                    // Keeps the down-vote state from before the toggle so a failed praise can
                    // restore it.
                    int isDown = detail.hasDowned;
                    if (isPraise) {
                        detail.hasPraised = 1;
                        detail.praiseCount++;
                        if (detail.hasDowned == 1) {
                            detail.hasDowned = 0;
                            detail.downCount--;
                        }
                    } else {
                        detail.hasPraised = 0;
                        detail.praiseCount--;
                    }
                    // Views change only on the main thread, so the redraw is posted to the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (detail != null) {
                                try {
                                    updateZanArea();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    boolean isSuccess = false;
                    try {
                        // isPraise holds the direction taken, so the server is asked to praise or
                        // unpraise to match the optimistic change.
                        String result = LifeApiManager.getInstance().praise(context, detail.postId + "", userKey, isPraise, adItemId, true);
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject json = new JSONObject(result);
                            int status = json.optInt("status", 0);
                            isSuccess = (status == 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isSuccess) {
                        handler.sendEmptyMessage(DetailHandler.MSG_REFRESH_DETAIL);
                    } else {
                        if (isPraise) {
                            Message msg = handler.obtainMessage();
                            msg.what = DetailHandler.MSG_TOAST;
                            msg.obj = context.getString(R.string.praise_failed);
                            handler.sendMessage(msg);
                            detail.hasPraised = 0;
                            detail.praiseCount--;
                            if (isDown == 1) {
                                detail.hasDowned = 1;
                                detail.downCount++;
                            }
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = DetailHandler.MSG_TOAST;
                            msg.obj = context.getString(R.string.unpraise_failed);
                            handler.sendMessage(msg);
                            detail.hasPraised = 1;
                            detail.praiseCount++;
                        }
                        handler.sendEmptyMessage(DetailHandler.MSG_REFRESH_DETAIL);
                    }
                    praising = false;
                }
            }.start();
        } else {
            CommonUtils.showToast(context, context.getString(R.string.checknet));
        }
    }

    /**
     * Reports the post with reason code 6 and turns the status into a toast: 1000 success, 1005
     * already reported, 4010 post deleted, anything else failure.
     */
    private void reportPost() {
        new Thread() {
            @Override
            public void run() {
                int status = 0;
                try {
                    String result = LifeApiManager.getInstance().report(context, detail.postId + "", 6);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        status = json.optInt("status", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                msg.what = DetailHandler.MSG_TOAST;
                switch (status) {
                    case 1000:
                        msg.obj = context.getString(R.string.jubao_success);
                        break;
                    case 1005:
                        msg.obj = context.getString(R.string.jubao_exist);
                        break;
                    case 4010:
                        msg.obj = context.getString(R.string.jubao_thread_delete);
                        break;
                    default:
                        msg.obj = context.getString(R.string.jubao_failed);
                        break;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Praises or unpraises one time-ordered comment through LifeNetHelper. On success the
     * comment's state and count change, and the hot comment with the same id changes too, so both
     * lists agree. Failure only shows a toast naming the attempted direction.
     */
    private void praiseComment(final int position) {
        final CommentBean comment = comments.get(position);
        netHelper.praise(context, comment, new LifeNetHelper.PraiseCallback() {
            @Override
            public void onResult(boolean success, boolean isPraise) {
                if (success) {
                    if (isPraise) {
                        comment.has_praised = 1;
                        comment.praise_num += 1;
                    } else {
                        comment.has_praised = 0;
                        comment.praise_num -= 1;
                    }
                    handler.sendEmptyMessage(DetailHandler.MSG_NOTIFY_COMMENTS);
                    if (hotComments != null && hotComments.size() > 0) {
                        for (int i = 0; i < hotComments.size(); i++) {
                            CommentBean bCommentBean = hotComments.get(i);
                            if (bCommentBean.id == comment.id) {
                                if (isPraise) {
                                    bCommentBean.has_praised = 1;
                                    bCommentBean.praise_num += 1;
                                } else {
                                    bCommentBean.has_praised = 0;
                                    bCommentBean.praise_num -= 1;
                                }
                                handler.sendEmptyMessage(DetailHandler.MSG_HOT_COMMENTS);
                                break;
                            }
                        }
                    }

                } else {
                    if (isPraise) {
                        Message msg = handler.obtainMessage();
                        msg.what = DetailHandler.MSG_TOAST;
                        msg.obj = context.getString(R.string.praise_failed);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = DetailHandler.MSG_TOAST;
                        msg.obj = context.getString(R.string.unpraise_failed);
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Deletes the post on a new thread, passing whether it is comment-only. Success posts
     * MSG_POST_DELETED, which closes the screen; failure posts a toast.
     */
    private void deletePost() {
        new Thread() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    String str = LifeApiManager.getInstance().deletePost(context, detail.postId + "", detail.commentOnly == 1);
                    if (!TextUtils.isEmpty(str)) {
                        JSONObject json = new JSONObject(str);
                        if (json.optInt("status", 0) == 1000) {
                            result = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                if (result) {
                    msg.what = DetailHandler.MSG_POST_DELETED;
                } else {
                    msg.what = DetailHandler.MSG_TOAST;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The helper supplies the toast text, which is shown through MSG_TOAST.
     */
    private void reportComment(final String commentId) {
        netHelper.report(context, commentId, new LifeNetHelper.ReportCallback() {
            @Override
            public void onResult(String msg) {
                Message msgObj = handler.obtainMessage();
                msgObj.what = DetailHandler.MSG_TOAST;
                msgObj.obj = msg;
                handler.sendMessage(msgObj);
            }
        });
    }

    /**
     * On success DetailHandler removes the comment by its id (arg2) from both lists. commentCount
     * drops by one, a refresh is requested, and a CommentCountEvent of type 1 reports the removal;
     * type 0 is used when a comment is added.
     */
    private void deleteComment(final int cid, final int pos) {
        netHelper.delete(context, cid, new LifeNetHelper.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                Message msg = handler.obtainMessage();
                if (result) {
                    msg.what = DetailHandler.MSG_COMMENT_DELETED;
                    msg.arg1 = pos;
                    msg.arg2 = cid;
                    handler.sendMessage(msg);
                    detail.commentCount--;
                    handler.sendEmptyMessage(DetailHandler.MSG_REFRESH_DETAIL);
                    CommentCountEvent countEvent = new CommentCountEvent();
                    countEvent.type = 1;
                    countEvent.postId = postId;
                    EventBus.getDefault().post(countEvent);
                } else {
                    msg.what = DetailHandler.MSG_TOAST;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Per-screen guard, so the post is stored in notes at most once while this screen lives.
     */
    private boolean saved = false;

    /**
     * Stores the post as a note for the current minute, with the same start and end time, wrapped
     * HTML content, pictures for PHOTO posts, and cached weather. After inserting the note it
     * notifies RefreshManager. When the post is not collected, it also sends the collect
     * statistic, whose reply marks the post collected.
     */
    private void saveToNote() {
        if (saved) {
            CommonUtils.showToast(context, "您已保存，无需重复操作");
        } else {
            CalendarRecord record = new CalendarRecord();
            record.dataType = 5;
            record.subType = 0;
            // The title falls back from the intent title to the detail title, then to an empty
            // string.
            record.title = TextUtils.isEmpty(title) ? (TextUtils.isEmpty(detail.title) ? "" : detail.title) : title;
            // External posts also get a link to detail.url after the content.
            if (detail.type.equals("EXT_URL")) {
                record.content = "<div suishen-format='full'>" + detail.content + "</br><a href=\"" + detail.url + "\">" + detail.url + "</a></div>";
            } else {
                record.content = "<div suishen-format='full'>" + detail.content + "</div>";
            }
            record.ringType = 0;
            Calendar c = Calendar.getInstance();
            record.dateType = 1;
            record.year = c.get(Calendar.YEAR);
            record.month = c.get(Calendar.MONTH) + 1;
            record.date = c.get(Calendar.DAY_OF_MONTH);
            record.hour = c.get(Calendar.HOUR_OF_DAY);
            record.minute = c.get(Calendar.MINUTE);
            record.endYear = record.year;
            record.endMonth = record.month;
            record.endDate = record.date;
            record.endHour = record.hour;
            record.endMinute = record.minute;
            record.advance = 0;
            record.startTime = c.getTimeInMillis();
            record.catId = -1;
            record.updateTime = System.currentTimeMillis();
            // Pictures are stored as media items with mediaType "A".
            if (detail.type.equals("PHOTO") && detail.picPaths != null) {
                if (record.images == null)
                    record.images = new ArrayList<AudioItem>();
                for (String url : detail.picPaths) {
                    AudioItem audio = new AudioItem();
                    audio.path = url;
                    audio.mediaType = "A";
                    record.images.add(audio);
                }
            }
            record.userId = deviceInfo.getSyncUserId();
            // 记录当前城市当天的天气
            try {
                // Uses the forecast entry at getTodayIndex when that index lies inside the list,
                // and takes the day or night description according to CommonUtils.isDaytime. Any
                // exception leaves the weather fields unset.
                String ppCity = deviceInfo.getCityKey();
                if (!TextUtils.isEmpty(ppCity)) {
                    WeatherData w = WeatherLoader.getCachedWeather(context, ppCity);
                    int todayPos = w.getTodayIndex();
                    if (todayPos > -1 && (todayPos < w.forecasts.size())) {
                        DailyWeather2 wd = w.forecasts.get(todayPos);
                        boolean dayTime = CommonUtils.isDaytime(wd);
                        record.tempHigh = wd.high;
                        record.tempLow = wd.low;
                        record.weather = dayTime ? wd.dayWeather : wd.nightWeather;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            record.data = record.buildData();
            // The new row id goes to RefreshManager together with the record's type and subtype.
            int id = (int) DBManager.getInstance(context).insertRecord(record);
            RefreshManager.getInstance(context).notifyChange(id, record.dataType, record.subType, record.dataSub);
            saved = true;
            CommonUtils.showToast(context, "已保存到记事");
            if (detail.collectState == 0) {
                sendCollectStat();
            }
        }
    }

    /**
     * Runs the exit bookkeeping. It unregisters from EventBus, posts statEvent when an action was
     * recorded for a positive post id, and posts a CollectEvent when the screen was opened with a
     * coll_id and the post is no longer collected.
     */
    @Override
    protected void onExitReport() {
        EventBus.getDefault().unregister(this);
        if (statEvent.action != 0 && statEvent.postId > 0) {
            EventBus.getDefault().post(statEvent);
        }
        if (collId > 0 && detail != null && detail.collectState == 0) {
            EventBus.getDefault().post(new CollectEvent(collId));
        }
        CommonUtils.hideKeyboard(commentEdit);
        super.onExitReport();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the player's source type is 1, Back first leaves full-screen video by putting the
        // view back into its saved parent at the saved index with the saved params. If no view is
        // saved, the key is consumed and nothing else happens. Otherwise the screen closes,
        // opening MainActivity first when no other activity is in the stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (ETMediaPlayer.getInstance().getSourceType() == 1) {
                    if (fullScreenView == null) {
                        return true;
                    }
                    inFullScreen = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullScreenLayout.removeAllViews();
                    fullScreenLayout.setVisibility(View.GONE);
                    fullScreenParent.addView(fullScreenView, fullScreenIndex, fullScreenParams);
                    ETMediaPlayer.getInstance().setSourceType(0);
                    ((ETMediaView) fullScreenView).updateFullScreenUi();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (activityStack.getActivityCount() > 0) {
                close();
            } else {
                Intent intent = new Intent(LifeDetailsActivity.this, MainActivity.class);
                startActivity(intent);
                close();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getAsGestureViewScale() {
        return 8;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a successful publish started from this screen, a comment row or the hot comments
        // view. A CommentCountEvent of type 0 is posted, commentCount rises, the reply target
        // resets, and both comment orders reload.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PUBLISH) {
            CommentCountEvent countEvent = new CommentCountEvent();
            countEvent.type = 0;
            countEvent.postId = postId;
            EventBus.getDefault().post(countEvent);
            if (detail != null) {
                detail.commentCount++;
            }
            replyTarget = "";
            commentEdit.setHint(commentHints[new Random().nextInt(commentHints.length)]);
            final InputMethodManager imManager = (InputMethodManager) ApplicationManager.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            loadComments(postId, 1, 4);
            loadComments(postId, 1, 1);
            EventBus.getDefault().post(new RefreshEvent());
        }
    }

    /**
     * Same flow as checkReadTask, but for the share task: the credit toast is posted without delay
     * and no post id is passed.
     */
    private void sendShareCredit() {
        if (signManager.isTaskAvailable("ZHWNL_SHARE")) {
            signManager.doTask("ZHWNL_SHARE", new SignManager.SignCallback() {
                @Override
                public void onResult(String result, boolean success) {
                    MLog.e(LogTags.TAG, "分享-->" + success);
                    if (success) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            if (jsonData != null) {
                                int credit = jsonData.optInt("credits");
                                String task_name = jsonData.optString("task_name");
                                if (credit > 0) {
                                    handler.obtainMessage(DetailHandler.MSG_TASK_CREDITS, credit, credit, task_name).sendToTarget();
                                }
                            }
                            final int status = jsonObject.optInt("status");
                            if (status == 1000) {
                                signManager.saveTaskTime("ZHWNL_SHARE", System.currentTimeMillis());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "");
        }
    }

    /**
     * Reports exposure of the related cards, and of the ad when it is visible, within a band from
     * the computed top offset to 50 dp above the screen bottom.
     */
    public void trackViews() {
        try {
            int top = CommonUtils.getStatusBarHeight(this) + CommonUtils.getStatusBarHeight(this) + CommonUtils.dip2px(this, 48);
            int bottom = AppConfig.screenHeight - CommonUtils.dip2px(this, 50);
            ExposureTracker.trackExposure(relatedLayout, top, bottom);
            if (kuaimaAdLayout.getVisibility() == View.VISIBLE) {
                kuaimaAdLayout.reportView(top, bottom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches related reads on a new thread. On status 1000 it clears relatedGroups and rebuilds
     * it group by group, parsing each list entry into a LifeItemBean. MSG_RELATED_LOADED is posted
     * only when the response has at least one group, so an empty answer leaves the list cleared
     * without a redraw.
     */
    private void loadRelated() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject authObject = new JSONObject();
                    authObject.put("acctk", accountManager.getAccessToken());
                    authObject.put("up", "ANDROID");
                    authObject.put("device", accountManager.getDevice());
                    String auth_token = TokenEncoder.encode(authObject.toString().getBytes());

                    String dev = CommonUtils.md5((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();

                    mhashtable.put("app_key", "YOUR_APP_KEY");
                    mhashtable.put("app_ts", System.currentTimeMillis() + "");
                    mhashtable.put("devid", dev);
                    mhashtable.put("local_svc_version", version);
                    mhashtable.put("auth_token", auth_token);
                    mhashtable.put("uid", accountManager.getUid());
                    // An item id of 0 is sent as an empty string.
                    if (adItemId != 0) {
                        mhashtable.put("item_id", adItemId + "");
                    } else {
                        mhashtable.put("item_id", "");
                    }
                    mhashtable.put("post_id", postId);
                    mhashtable.put("channel", ChannelUtils.getChannel(ApplicationManager.appContext));
                    mhashtable.put("platform", "ANDROID");
                    mhashtable.put("locale", "zh_CN");
                    mhashtable.put("vercode", new ChannelUtils(context.getApplicationContext()).getVersionCode() + "");
                    mhashtable.put("os_version", CommonUtils.getOsVersion() + "");
                    CommonParams.addCommonParams(ApplicationManager.appContext, mhashtable);
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    String result = CommonParams.getInstance().doGet(ApiUrls.RELATED_LIST, mhashtable);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jo = new JSONObject(result);

                            if (jo.optInt("status") == 1000) {
                                JSONArray data = jo.optJSONArray("data");
                                relatedGroups.clear();
                                if (data != null && data.length() > 0) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject obj = data.optJSONObject(i);
                                        LifeRelatedGroup group = new LifeRelatedGroup();
                                        group.hasMore = obj.optInt("hasMore", 0) == 1;
                                        group.moldId = obj.optInt("mold_id");
                                        group.moldName = obj.optString("mold_name");
                                        JSONArray list = obj.optJSONArray("list");
                                        if (list != null && list.length() > 0) {
                                            for (int j = 0; j < list.length(); j++) {
                                                JSONObject listObj = list.optJSONObject(j);
                                                LifeItemBean item = new LifeItemBean();
                                                item.parse(listObj);
                                                if (item.source.equals("gdt")) {
                                                    group.items.add(item);
                                                } else {
                                                    group.items.add(item);
                                                }
                                            }
                                        }
                                        relatedGroups.add(group);
                                    }
                                    handler.obtainMessage(DetailHandler.MSG_RELATED_LOADED).sendToTarget();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the collect statistic for this post on a new thread. Status 1000 posts
     * MSG_COLLECT_STAT_DONE, which marks the post collected and refreshes it.
     */
    private void sendCollectStat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject authObject = new JSONObject();
                try {
                    authObject.put("acctk", accountManager.getAccessToken());
                    authObject.put("up", "ANDROID");
                    authObject.put("device", accountManager.getDevice());
                    String auth_token = TokenEncoder.encode(authObject.toString().getBytes());

                    String dev = CommonUtils.md5((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
                    Hashtable<String, String> mhashtable = new Hashtable<String, String>();

                    mhashtable.put("app_key", "YOUR_APP_KEY");
                    mhashtable.put("app_ts", System.currentTimeMillis() + "");
                    mhashtable.put("devid", dev);
                    mhashtable.put("local_svc_version", version);
                    mhashtable.put("auth_token", auth_token);
                    mhashtable.put("uid", accountManager.getUid());
                    mhashtable.put("post_id", postId);
                    mhashtable.put("locale", "zh_CN");
                    mhashtable.put("vercode", new ChannelUtils(context.getApplicationContext()).getVersionCode() + "");
                    CommonParams.addCommonParams(ApplicationManager.appContext, mhashtable);
                    mhashtable.put("app_sign", CommonUtils.getSign(mhashtable));
                    String result = CommonParams.getInstance().doPost(ApiUrls.COLLECT_STAT, mhashtable);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jo = new JSONObject(result);

                            if (jo.optInt("status") == 1000) {
                                handler.obtainMessage(DetailHandler.MSG_COLLECT_STAT_DONE).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a new ShareDialog and fills it from detail. shareSource can name a platform to share
     * to directly: "wx", "pyq", "weibo", "qq", "qzone" and "copy" map to the dialog's share codes.
     * Any other value, including an empty one, shows the dialog. forShareClick adds the report,
     * delete or save actions.
     */
    public void showShare(String shareSource, boolean forShareClick) {
        shareDialog = new ShareDialog(this);
        shareDialog.setShareListener(shareCallback);
        shareDialog.setNeedMoreActions(true);
        shareDialog.setStatInfo(adItemId, detail.userKey, headlineCategoryId);
        shareDialog.init();
        shareDialog.dismiss();
        shareDialog.prepare();
        shareDialog.setEventInfo("share", detail.postId, md);

        // The default thumbnail width is a third of the screen width minus 36 dp, so 1080 px at
        // density 3 gives (1080 - 108) / 3 = 324 px. With one or two pictures shown, the first
        // picture view's width is used instead.
        int imageWidth = (AppConfig.screenWidth - CommonUtils.dip2px(context.getApplicationContext(), 36)) / 3;
        if (pictureLayout.getChildCount() > 0 && detail.picPaths.length <= 2) {
            try {
                imageWidth = ((ETNetworkImageView) pictureLayout.getChildAt(0)).getViewWidth();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        String imgUrlThumb = "";
        String imgUrl = "";
        // The first picture is preferred, then the cover. imgUrl is a thumbnail sized to
        // imageWidth, and imgUrlThumb keeps the source address and is stored in the shared share
        // data.
        if (detail.picPaths != null && detail.picPaths.length > 0) {
            imgUrlThumb = detail.picPaths[0];
            imgUrl = ImageLoaderManager.getInstance(context).getThumbUrl(detail.picPaths[0], imageWidth);
        } else if (!TextUtils.isEmpty(detail.coverUrl)) {
            imgUrlThumb = detail.coverUrl;
            imgUrl = ImageLoaderManager.getInstance(context).getThumbUrl(detail.coverUrl, imageWidth);
        }
        // Non-photo posts share the title and link as text, with the link as target. Photo posts
        // share the title with a subtitle and the picture, or a default drawable when there is no
        // picture.
        if (!detail.type.equals("PHOTO")) {
            String netUrl = this.detail.shareLink;
            shareDialog.setShareContent(shareTitle + "\n" + netUrl, "", imgUrl, netUrl);
            shareDialog.setExtraContent(shareTitle + getString(R.string.share_from_zhwnl));
        } else {
            if (!TextUtils.isEmpty(imgUrl)) {
                shareDialog.setShareContent(this.shareTitle, getString(R.string.share_from_lifecircle), imgUrl, detail.shareLink);
            } else {
                shareDialog.setShareContent(this.shareTitle, getString(R.string.share_from_lifecircle), R.drawable.share_comment, detail.shareLink);
            }
            shareDialog.setExtraContent(shareTitle);
        }
        if (!TextUtils.isEmpty(imgUrlThumb)) {
            ShareDialog.shareData.setImageUrl(imgUrlThumb);
        }
        shareDialog.applyContent();
        if (forShareClick) {
            showShareMoreItems();
        }
        switch (shareSource) {
            case "wx":
                ShareDialog.shareData.shareTo("wx");
                break;
            case "pyq":
                ShareDialog.shareData.shareTo("pyq");
                break;
            case "weibo":
                ShareDialog.shareData.shareTo("weibo");
                break;
            case "qq":
                ShareDialog.shareData.shareTo("qq");
                break;
            case "qzone":
                ShareDialog.shareData.shareTo("qq_zone");
                break;
            case "copy":
                ShareDialog.shareData.shareTo("cpty_2_clip");
                break;
            default:
                shareDialog.show();
                break;
        }
    }

    /**
     * The actions depend on the post. Own posts get 2 (delete after confirmation) and 3 (save to
     * notes). Items with an id get 1 (report) and 10 (other share). All other posts get 1 and 3.
     * When detail is null, null is passed.
     */
    private void showShareMoreItems() {
        int[] moreItems = null;
        if (detail != null) {
            if (detail.isMine == 1) {
                moreItems = new int[]{2, 3};
            } else if (adItemId > 0) {
                moreItems = new int[]{1, 10};
            } else {
                moreItems = new int[]{1, 3};
            }
        }
        shareDialog.setMoreItems(moreItems, new ShareActionPanel.OnActionClickListener() {
            @Override
            public void onActionClick(View v, int actionItem) {
                switch (actionItem) {
                    case 1:
                        reportPost();
                        break;
                    case 2:
                        ConfirmDialog2 dialog = new ConfirmDialog2(LifeDetailsActivity.this);
                        dialog.setMessage(R.string.delete_my_thread_notice);
                        dialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deletePost();
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, null);
                        dialog.show();
                        break;
                    case 3:
                        saveToNote();
                        break;
                    case 10:
                        ShareDialog.shareData.shareTo("other_share_type");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Moves the video view between its place in the layout and the full-screen container. State 1
     * saves the parent, index and layout params, detaches the view and adds it to the container in
     * landscape. State 0 puts it back with the saved values in portrait. While the screen is not
     * resumed, an event only records the view.
     */
    public void onEvent(MediaViewEvent event) {
        try {
            fullScreenView = event.view;
            if (fullScreenView == null || !resumed) {
                return;
            }
            if (event.state == 0) {//窗口模式
                inFullScreen = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fullScreenLayout.removeAllViews();
                fullScreenLayout.setVisibility(View.GONE);
                fullScreenParent.addView(fullScreenView, fullScreenIndex, fullScreenParams);
            } else if (event.state == 1) {//全屏
                inFullScreen = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullScreenParent = (ViewGroup) fullScreenView.getParent();
                fullScreenParams = fullScreenView.getLayoutParams();
                fullScreenIndex = fullScreenParent.indexOfChild(fullScreenView);
                fullScreenParent.removeView(fullScreenView);
                fullScreenLayout.removeAllViews();
                fullScreenLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                fullScreenLayout.addView(fullScreenView, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            inFullScreen = false;
        }
    }

    /**
     * Any login change marks the screen for a reload in onResume.
     */
    public void onEvent(LoginStateEvent event) {
        if (event != null) {
            needRefresh = true;
        }
    }

    /**
     * Counts the 40 dp avatar slots that fit in the screen width minus 100 dp, capped at 7. For
     * example, 1080 px at density 3 gives (1080 - 300) / 120 = 6.
     */
    private int maxZanCount() {
        int itemWidth = CommonUtils.dip2px(context, 40);
        return Math.min(7, (AppConfig.screenWidth - CommonUtils.dip2px(context, 100)) / itemWidth);
    }

    /**
     * First ad from the last loadAd call; the click listener's non-APK branch opens it.
     */
    private AdBean adBean;

    /**
     * On API 19 and above, takes the first ad for position 45 "bottom" from PeacockManager. The ad
     * appears below the content once its image loads, and a view is reported at that moment.
     */
    private void loadAd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String pkg = "";
            AdList adList = AdList.parse(PeacockManager.getInstance(this, AppConfig.peacockKey).getCommonADJSONData(this, 45, "bottom"), prefs);
            if (adList != null && adList.ads != null && adList.ads.size() > 0) {
                adBean = adList.ads.get(0);
            }
            if (adBean != null && !TextUtils.isEmpty(adBean.imageUrl)) {
                try {
                    // The package name comes from the ad's extra JSON; a missing or invalid extra
                    // leaves it empty.
                    JSONObject jo = new JSONObject(adBean.extra);
                    pkg = jo.optString("pkg");
                } catch (Exception e) {
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host_id", postId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                kuaimaAdLayout.setAdInfo(adBean.itemId, md, adBean.adSource);
                kuaimaAdLayout.setPosInfo("", "", jsonObject.toString());
                kuaimaAdImage.setOnClickListener(new AdClickListener(adBean.title, adBean.downloadUrl, pkg, adBean.itemId));
                kuaimaAdImage.loadImage(adBean.imageUrl, R.drawable.blank, new ETNetImageView.OnImageLoadListener() {
                    @Override
                    public void onLoadSuccess(ETNetImageView img) {
                        kuaimaAdLayout.setVisibility(View.VISIBLE);
                        int top = CommonUtils.getStatusBarHeight(context) + CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 48);
                        int bottom = AppConfig.screenHeight - CommonUtils.dip2px(context, 50);
                        kuaimaAdLayout.reportView(top, bottom);
                    }

                    @Override
                    public void onLoadFailed(ETNetImageView img, String txt) {
                        kuaimaAdLayout.setVisibility(View.GONE);
                    }
                });
            }
            // A background download starts only on an available Wi-Fi network, when no download is
            // running, the URL contains ".apk" and no completed download of it exists. The
            // callback registered here tracks the download's state.
            if (downloadState != DOWNLOAD_STATE_DOWNLOADING && CommonParams.isNetworkAvailable(this) && CommonParams.isWifi(this)
                    && adBean != null) {
                if (!TextUtils.isEmpty(adBean.downloadUrl) && !isApkDownloaded(adBean.downloadUrl) && adBean.downloadUrl.contains(".apk")) {
                    DownloadMarketService.setCallback(downloadListener);
                    DownloadMarketService.startDownload(LifeDetailsActivity.this, TextUtils.isEmpty(adBean.title) ? "快马小报" : adBean.title, false, "", adBean.downloadUrl, "", true);
                }
            }
        }
    }

    /**
     * An APK counts as downloaded only when the saved download path equals the path computed for
     * this URL and that file exists.
     */
    private boolean isApkDownloaded(String urlStr) {
        if (!TextUtils.isEmpty(urlStr)) {
            if (!TextUtils.isEmpty(prefs.getDownloadedApkPath())) {
                String filePath = DownloadFileUtils.getApkPath(urlStr);
                if (TextUtils.equals(prefs.getDownloadedApkPath(), filePath)) {
                    File file = new File(filePath);
                    return file.exists();
                }
            }
        }
        return false;
    }

    /**
     * IDLE is the start state and also follows a completed download. DOWNLOADING blocks new
     * downloads and clicks. FAILED makes the next click delete the partial file before retrying.
     */
    private static final int DOWNLOAD_STATE_IDLE = 0;
    private static final int DOWNLOAD_STATE_DOWNLOADING = 1;
    private static final int DOWNLOAD_STATE_FAILED = 2;

    private int downloadState = DOWNLOAD_STATE_IDLE;
    /**
     * Download callback registered in loadAd. Completion saves the APK path that isApkDownloaded
     * checks.
     */
    private DownloadMarketService.DownloadCallback downloadListener = new DownloadMarketService.DownloadCallback() {
        @Override
        public void onStart(DownloadInfo downloadInfo) {
            LifeDetailsActivity.this.downloadState = DOWNLOAD_STATE_DOWNLOADING;
        }

        @Override
        public void onComplete(String downloadApkPath, String downloadZipPath) {
            LifeDetailsActivity.this.downloadState = DOWNLOAD_STATE_IDLE;
            prefs.setDownloadedApkPath(downloadApkPath);
        }

        @Override
        public void onError(String errMessage) {
            LifeDetailsActivity.this.downloadState = DOWNLOAD_STATE_FAILED;
            DownloadFileUtils.onDownloadError(errMessage);
        }

        @Override
        public void onMessage(String msg) {

        }
    };

    /**
     * Click handler for the ad image. For APK links it launches the app if installed, installs an
     * APK already downloaded, or starts a download. It asks first on mobile data and only shows a
     * toast without network. Other links open through the ad layout.
     */
    private class AdClickListener implements View.OnClickListener {
        private String name;
        private String url;
        private String pkg;
        private int itemId;

        AdClickListener(String name, String url, String pkg, int item_id) {
            this.name = name;
            this.url = url;
            this.pkg = pkg;
            itemId = item_id;
        }

        @Override
        public void onClick(View v) {
            if (url.contains(".apk")) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("host_id", postId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                StatisticsUtils.logEvent("click", itemId, md, 0, "", jsonObject.toString());
                // While a download runs, taps only show a toast.
                if (downloadState == DOWNLOAD_STATE_DOWNLOADING) {
                    CommonUtils.showToast(LifeDetailsActivity.this, "正在下载中,请稍后");
                } else {
                    // After a failed download the partial file is deleted, so the retry starts
                    // from nothing.
                    if (downloadState == DOWNLOAD_STATE_FAILED) {
                        String filePath;
                        try {
                            filePath = DownloadFileUtils.getApkPath(url);
                            File file = new File(filePath);
                            file.delete();
                        } catch (Exception e1) {
                        }
                    }
                    if (!TextUtils.isEmpty(pkg) && CommonUtils.isAppInstalled(LifeDetailsActivity.this, pkg)) {
                        PackageManager packageManager = getPackageManager();
                        Intent it = packageManager.getLaunchIntentForPackage(pkg);
                        if (it != null) {
                            try {
                                startActivity(it);
                            } catch (Exception e1) {
                            }
                        }
                    } else {
                        String downloadPath = url;
                        if (isApkDownloaded(downloadPath)) {
                            try {
                                Uri uri = Uri.fromFile(new File(DownloadFileUtils.getApkPath(downloadPath)));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                startActivity(intent);
                            } catch (Exception e1) {
                            }
                        } else {
                            if (!TextUtils.isEmpty(downloadPath)) {
                                if (!CommonParams.isNetworkAvailable(LifeDetailsActivity.this)) {
                                    CommonUtils.showToast(LifeDetailsActivity.this, getString(R.string.netException));
                                } else if (!CommonParams.isWifi(LifeDetailsActivity.this)) {
                                    ConfirmDialog2 dialog = new ConfirmDialog2(LifeDetailsActivity.this);
                                    dialog.setTitle(R.string.notice2);
                                    dialog.setMessage(R.string.str_downlod_dialog_msg);
                                    dialog.setPositiveButton(getString(R.string.str_downlod), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DownloadMarketService.startDownload(LifeDetailsActivity.this, TextUtils.isEmpty(name) ? "快马小报" : name, false, "", url, "", false);
                                        }
                                    });
                                    dialog.setNegativeButton(getString(R.string.btn_cancel), null);
                                    dialog.show();
                                } else {
                                    DownloadMarketService.startDownload(LifeDetailsActivity.this, TextUtils.isEmpty(name) ? "快马小报" : name, false, "", downloadPath, "", false);
                                }
                            }
                        }
                    }
                }
            } else {
                if (adBean != null) {
                    kuaimaAdLayout.openAd(adBean, false);
                }
            }
        }
    }

    /**
     * Adapter over comments; getItem returns the position, not the bean.
     */
    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentBean comment;
            CommentItemView commentItem;
            try {
                comment = comments.get(position);
                commentItem = null;
                // Rows are reused through the view tag. Reply enablement, request code, source
                // flag, user key and the delete listener are set only when the row view is
                // created; share info and the bound comment are applied on every call.
                if (convertView != null) {
                    commentItem = (CommentItemView) convertView.getTag();
                } else {
                    commentItem = new CommentItemView(LifeDetailsActivity.this);
                    convertView = commentItem.getView();
                    commentItem.setReplyEnabled(detail.commentOnly != 1);
                    commentItem.setRequestCode(REQUEST_PUBLISH);
                    commentItem.setFromDetail(true);
                    commentItem.setUserKey(detail.userKey);
                    commentItem.setOnReplyDeleteListener(replyDeleteListener);
                    convertView.setTag(commentItem);
                }
                if (isExtUrl()) {
                    commentItem.setShareInfo(detail.shareLink, headlineCategoryId, detail.userKey);
                }
                commentItem.bind(comment, position, commentClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Row buttons carry their row position in the tag. The more button opens a menu created once:
     * action 0 reports the comment and action 1 deletes it after confirmation. The praise button
     * praises that comment.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.imageView_more:
                        int position = Integer.valueOf(v.getTag().toString());
                        if (commentMenu == null) {
                            commentMenu = new CommentMenu(LifeDetailsActivity.this, new CommentMenu.CommentMenuListener() {
                                @Override
                                public void onMenuItemClick(final int pos, int action) {
                                    if (action == 0) {
                                        reportComment(comments.get(pos).id + "");
                                    } else if (action == 1) {
                                        ConfirmDialog2 dialog = new ConfirmDialog2(LifeDetailsActivity.this);
                                        dialog.setMessage(R.string.delete_my_comment_notice);
                                        dialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteComment(comments.get(pos).id, pos);
                                            }
                                        });
                                        dialog.setNegativeButton(R.string.btn_cancel, null);
                                        dialog.show();
                                    }
                                }
                            });
                        }
                        // Before showing, the menu is told whether the comment at this position is
                        // the user's own.
                        commentMenu.setIsMine(comments.get(position).is_my_commont == 1);
                        commentMenu.show(v, position);
                        break;
                    case R.id.ll_zan:
                        int clickedPos = Integer.valueOf(v.getTag().toString());
                        praiseComment(clickedPos);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * onShareSuccess raises shareCount and logs a success event for items with an id; onResume
     * also calls it after a share finished outside this screen.
     */
    private ShareDialog.ShareCallback shareCallback = new ShareDialog.ShareCallback() {

        @Override
        public void onShareFail() {
        }

        @Override
        public void onShareCancel() {
        }

        @Override
        public void onShareSuccess() {
            detail.shareCount++;
            if (adItemId > 0) {
                StatisticsUtils.logEventWithCm("share_success", adItemId, md, 0, pos, "", statParam);
            }
        }
    };
    /**
     * Request code for the publish screen. It is passed to comment rows and to the hot comments
     * view so their publish results come back to onActivityResult here.
     */
    private final int REQUEST_PUBLISH = 1000;

    /**
     * A Handler runs on the looper of the thread that builds it. The field is initialized during
     * activity construction, which Android performs on the main thread, so every case below may
     * touch views.
     */
    class DetailHandler extends Handler {
        private static final int MSG_DETAIL_LOADED = 1;
        private static final int MSG_REPLY_RESULT = 2;
        private static final int MSG_COMMENTS_FIRST_PAGE = 3;
        private static final int MSG_COMMENTS_MORE = 4;
        private static final int MSG_REFRESH_DETAIL = 5;
        private static final int MSG_TOAST = 6;
        private static final int MSG_POST_DELETED = 7;
        private static final int MSG_COMMENT_DELETED = 8;
        private static final int MSG_POST_GONE = 9;
        private static final int MSG_NOTIFY_COMMENTS = 10;
        private static final int MSG_LOAD_FAILED = 11;
        private static final int MSG_RELATED_LOADED = 12;
        private static final int MSG_COLLECT_STAT_DONE = 13;
        private static final int MSG_TASK_CREDITS = 101;
        private static final int MSG_MEASURE_WEB_HEIGHT = 102;
        private static final int MSG_RELOAD_EXT_URL = 103;
        private static final int MSG_HOT_COMMENTS = 104;
        private static final int MSG_PRAISE_UPDATED = 105;
        private static final int MSG_COLLECT_SUCCESS = 106;
        private static final int MSG_COLLECT_FAILED = 107;

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish are dropped, so the views of a closing screen are
            // left alone.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_DETAIL_LOADED:
                    dataLoaded = true;
                    // A categoryId of "27" turns on calendar mode, taking the detail's content and
                    // record time before the bind.
                    if (TextUtils.equals(detail.categoryId, "27")) {
                        calendarMode = true;
                        calendarContent = detail.content;
                        calendarTime = detail.recordTime;
                        StatisticsUtils.logEvent("page_view", -3, 10, 0, "", "");
                    }
                    noDataLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    actionBottomLayout.setVisibility(forbidden ? View.GONE : View.VISIBLE);
                    lineTitleView.setVisibility(forbidden ? View.GONE : View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                    setCollectVisible(View.VISIBLE);
                    bindDetail();
                    // Comments load only on the first bind. Opening from the life list also
                    // scrolls to the comments after 500 ms by simulating a tap on the count.
                    if (firstLoad) {
                        firstLoad = false;
                        loadComments(postId, 1, 4);
                        loadComments(postId, 1, 1);
                        if (fromLifeList) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clickListener.onClick(commentNumText);
                                }
                            }, 500);
                        }
                    }
                    if (!isFeedback && detail.commentOnly == 0) {
                        loadRelated();
                    }
                    checkReadTask();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackViews();
                        }
                    }, 500);

                    break;
                case MSG_REPLY_RESULT:
                    // Status 1000 confirms and reloads both comment orders. Statuses 4000, 4001,
                    // 4002, 4010 and 4011 each map to a specific message, and any other status to
                    // a generic failure.
                    if (msg.arg1 == 1000) {
                        CommonUtils.showToast(LifeDetailsActivity.this, "回复成功");
                        final InputMethodManager imManager = (InputMethodManager) ApplicationManager.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                        loadComments(postId, 1, 4);
                        loadComments(postId, 1, 1);
                        EventBus.getDefault().post(new RefreshEvent());
                    } else {
                        String tips;
                        switch (msg.arg1) {
                            case 4000:
                                tips = context.getString(R.string.life_publish_error_5);
                                break;
                            case 4001:
                                tips = context.getString(R.string.life_publish_error_2);
                                break;
                            case 4002:
                                tips = context.getString(R.string.life_publish_error_3);
                                break;
                            case 4010:
                                tips = context.getString(R.string.life_publish_error_6);
                                break;
                            case 4011:
                                tips = context.getString(R.string.life_publish_error_7);
                                break;
                            default:
                                tips = context.getString(R.string.life_msg_reply_fail);
                                break;
                        }
                        CommonUtils.showToast(LifeDetailsActivity.this, tips);
                    }
                    break;
                case MSG_COMMENTS_FIRST_PAGE:
                    try {
                        // The first page replaces the list. The footer loader stays visible while
                        // commentPage is below commentTotalPages.
                        comments.clear();
                        comments.addAll((ArrayList<CommentBean>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if (commentPage < commentTotalPages) {
                            bottomLoading.setDialogVisibility(View.VISIBLE);
                        } else {
                            bottomLoading.setDialogVisibility(View.GONE);
                        }
                        updateCommentCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_COMMENTS_MORE:
                    try {
                        comments.addAll((ArrayList<CommentBean>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if (commentPage < commentTotalPages) {
                            bottomLoading.setDialogVisibility(View.VISIBLE);
                        } else {
                            bottomLoading.setDialogVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Reloads the detail without a full rebind: circle posts use loadDetail with
                // isUpdate 1 and others use loadDynamicDetail, and both end in MSG_PRAISE_UPDATED.
                // The current counts are copied into statEvent with action 1.
                case MSG_REFRESH_DETAIL:
                    if (fromCircle) {
                        loadDetail(postId, 1);
                    } else {
                        loadDynamicDetail(postId);
                    }
                    statEvent.action = 1;
                    statEvent.postId = detail.postId;
                    statEvent.hasPraised = detail.hasPraised;
                    statEvent.hasDowned = detail.hasDowned;
                    statEvent.praiseCount = detail.praiseCount;
                    statEvent.downCount = detail.downCount;
                    statEvent.commentCount = detail.commentCount;
                    statEvent.collectState = detail.collectState;
                    break;
                case MSG_TOAST:
                    try {
                        String obj = (String) msg.obj;
                        CommonUtils.showToast(context, obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_POST_DELETED:
                    statEvent.action = 2;
                    statEvent.postId = detail.postId;
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(new RefreshEvent());
                    close();
                    break;
                case MSG_COMMENT_DELETED:
                    int id = msg.arg2;
                    if (hotComments != null && hotComments.size() > 0) {
                        int pos = -1;
                        for (int i = 0; i < hotComments.size(); i++) {
                            CommentBean bCommentBean = hotComments.get(i);
                            if (bCommentBean.id == id) {
                                pos = i;
                                break;
                            }
                        }
                        if (pos > -1) {
                            hotComments.remove(pos);
                            handler.sendEmptyMessage(MSG_HOT_COMMENTS);
                        }
                    }
                    for (int i = 0; i < comments.size(); i++) {
                        if (comments.get(i).id == id) {
                            comments.remove(i);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(new RefreshEvent());
                    break;
                case MSG_POST_GONE:
                    // A non-null obj comes from the web view's error handler and shows the
                    // deleted-article text without tap-to-retry. A null obj comes from status
                    // 4010.
                    if (msg.obj != null) {
                        noDataText.setText(R.string.article_deleted);
                        noDataLayout.setOnClickListener(null);
                    } else {
                        noDataText.setText(R.string.life_publish_error_6);
                    }
                    noDataLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    actionBottomLayout.setVisibility(View.GONE);
                    lineTitleView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    setCollectVisible(View.GONE);
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.life_publish_error_6);
                    break;
                case MSG_NOTIFY_COMMENTS:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_LOAD_FAILED:
                    if (!dataLoaded) {
                        moreButton.setVisibility(View.GONE);
                        noDataText.setText(R.string.getDataFailed2);
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        actionBottomLayout.setVisibility(View.GONE);
                        lineTitleView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        setCollectVisible(View.GONE);
                    }
                    break;
                case MSG_RELATED_LOADED:
                    updateRelatedCards();
                    break;
                case MSG_COLLECT_STAT_DONE:
                    detail.collectState = 1;
                    updateCollectState();
                    sendEmptyMessage(MSG_REFRESH_DETAIL);
                    break;
                case MSG_TASK_CREDITS:
                    // The text joins the task name, the completion string, the credits from arg1
                    // and the coins string.
                    CommonUtils.showToast(context, msg.obj + getString(R.string.sign_task_complete) + msg.arg1 + getString(R.string.sign_coins));
                    break;
                case MSG_MEASURE_WEB_HEIGHT:
                    if (null != webView) {
                        //由网页脚本回传高度，收到后再限制展开高度
                        webView.loadUrl(jsHeightScript);
                    }
                    break;
                case MSG_RELOAD_EXT_URL:
                    if (hasAdded) {
                        webView.loadUrl(detail.url + "?alert=1");
                    } else {
                        webView.loadUrl(detail.url);
                    }
                    break;

                case MSG_HOT_COMMENTS:
                    // The hot comments view is created and added once, with a listener that copies
                    // praise changes, deletions and reply removals from the hot list into the
                    // time-ordered list. Later messages only refresh its comments and its "see
                    // all" state.
                    if (hotComments.size() >= 0) {
                        if (hotCommentsView == null) {
                            hotCommentsView = new HotCommentsPostView(LifeDetailsActivity.this);
                            hotCommentsView.setRequestCode(REQUEST_PUBLISH);
                            hotCommentsView.setUserKey(detail.userKey);
                            hotCommentsView.setShareInfo(isExtUrl(), extUrl());
                            hotCommentsView.setListener(new HotCommentsPostView.CommentActionListener() {
                                @Override
                                public void onPraiseChanged(int commentId, boolean praise) {
                                    if (comments != null && comments.size() > 0) {
                                        for (int i = 0; i < comments.size(); i++) {
                                            CommentBean bCommentBean = comments.get(i);
                                            if (bCommentBean.id == commentId) {
                                                if (praise) {
                                                    bCommentBean.has_praised = 1;
                                                    bCommentBean.praise_num += 1;
                                                } else {
                                                    bCommentBean.has_praised = 0;
                                                    bCommentBean.praise_num -= 1;
                                                }
                                                handler.sendEmptyMessage(MSG_NOTIFY_COMMENTS);
                                                break;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCommentDeleted(int commentId) {
                                    // Posts MSG_COMMENT_DELETED only when the comment is also in
                                    // the time-ordered list, and lowers commentCount before
                                    // sending it.
                                    int pos = -1;
                                    for (int i = 0; i < comments.size(); i++) {
                                        CommentBean bCommentBean = comments.get(i);
                                        if (bCommentBean.id == commentId) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    if (pos > -1) {
                                        // 评论在MSG_COMMENT_DELETED中移除
                                        Message msg = handler.obtainMessage();
                                        msg.what = MSG_COMMENT_DELETED;
                                        msg.arg1 = pos;
                                        msg.arg2 = commentId;
                                        detail.commentCount--;
                                        msg.sendToTarget();
                                    }
                                }

                                @Override
                                public void onItemAction(int commentId, int replyId) {
                                    // Removes the reply with replyId from the matching
                                    // time-ordered comment and stops at the first match.
                                    if (comments != null && comments.size() > 0) {
                                        for (int i = 0; i < comments.size(); i++) {
                                            CommentBean bCommentBean = comments.get(i);
                                            if (bCommentBean.id == commentId) {
                                                for (int j = 0; j < bCommentBean.subList.size(); j++) {
                                                    if (bCommentBean.subList.get(j).id == replyId) {
                                                        bCommentBean.subList.remove(j);
                                                        handler.sendEmptyMessage(MSG_NOTIFY_COMMENTS);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            hotCommentLayout.addView(hotCommentsView.getView());
                        }
                        hotCommentsView.setSeeAllVisible(hotHasMore);
                        hotCommentsView.setComments(hotComments, Long.parseLong(postId));
                        hotCommentLayout.setVisibility(View.VISIBLE);
                    } else {
                        hotCommentLayout.setVisibility(View.GONE);
                    }
                    break;
                case MSG_PRAISE_UPDATED:
                    // The refreshed list of praising users goes into statEvent before the praise
                    // area is redrawn.
                    statEvent.zanUsers = detail.zanUsers;
                    updateZanArea();
                    break;
                case MSG_COLLECT_SUCCESS:
                    // Success flips collectState and mirrors the change in the local database. A
                    // new collect shows a tip dialog when prefs asks for one, and a toast
                    // otherwise.
                    if (detail != null) {
                        if (detail.collectState == 0) {
                            detail.collectState = 1;

                            if (prefs.isShowCollectTip()) {
                                CollectTipDialog mDialog = new CollectTipDialog(LifeDetailsActivity.this);
                                mDialog.show();
                            } else {
                                CommonUtils.showToast(context, R.string.collect_success);
                            }

                            DBManager.getInstance(context).addCollect("post", adItemId + "", "");
                        } else {
                            detail.collectState = 0;

                            CommonUtils.showToast(context, R.string.cancel_collect_success);
                            DBManager.getInstance(context).removeCollect("post", adItemId + "");
                        }
                    }
                    break;
                case MSG_COLLECT_FAILED:
                    if (detail != null) {
                        if (detail.collectState == 0) {
                            detail.collectState = 1;
                        } else {
                            detail.collectState = 0;
                            DBManager.getInstance(context).removeCollect("post", adItemId + "");
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * The title bar shows the author's nick, plus detail.url when the URL is set and does not
     * start with the fixed prefix tested here. The bar is hidden when there is no nick or the
     * screen came from a funny card.
     */
    private void refreshTitleNav() {
        if (TextUtils.isEmpty(detail.nick) || fromFunnyCard) {
            titleNavLayout.setVisibility(View.GONE);
        } else {
            titleNavLayout.setVisibility(View.VISIBLE);
            titleNavText.setText(detail.nick);
            if (TextUtils.isEmpty(detail.url) || detail.url.startsWith("http://lz.example")) {
                titleNavUrl.setVisibility(View.GONE);
            } else {
                titleNavUrl.setVisibility(View.VISIBLE);
                titleNavUrl.setText(detail.url);
            }
        }
    }

    private int statusBarHeight;
    /**
     * -1 means no short height report is waiting; the webh handling in initWebView reads and
     * writes it.
     */
    private int lastWebHeight = -1;
    DetailHandler handler = new DetailHandler();
    private boolean fromFunnyCard;
    private long collId;//收藏的id

    /**
     * One listener serves all of the screen's buttons and tells them apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
            // Back closes the screen, opening MainActivity first when no other activity is in the
            // stack.
            if (v == backButton) {
                if (activityStack.getActivityCount() > 0) {
                    close();
                } else {
                    Intent intent = new Intent(LifeDetailsActivity.this, MainActivity.class);
                    startActivity(intent);
                    close();
                }
            } else if (v == keyboardMask) {
                hideCommentInput();
            } else if (v == moreButton) {
                // The more button opens the share dialog with its extra actions and logs click
                // -201.
                showShare("", true);
                StatisticsUtils.logEvent("click", -201, md, 0, "", "");
            } else if (v == replyButton) {
                // A non-empty trimmed text is sent as a reply to replyTarget and the input is
                // cleared; empty text only shows a prompt toast. The input closes in both cases.
                String content = commentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    commentEdit.setText("");
                    commentEdit.setHint(commentHints[new Random().nextInt(commentHints.length)]);
                    submitReply(LifeDetailsActivity.this, content, detail.postId + "", replyTarget);
                } else {
                    CommonUtils.showToast(context, getResources().getString(R.string.life_msg_comment_temp));
                }
                hideCommentInput();
            } else if (v == zanIcon || v == zanText) {
                onPraiseClicked();
            } else if (v == commentIcon || v == commentNumText) {
                // Scrolls so the first comment row sits commentScrollTop below the list top. The
                // distance is the header height plus its screen y, minus 112 dp and the hot
                // comments height; a 3000 px header at y -500, with 112 dp = 336 and hot comments
                // of 600, gives 1564.
                commentScrollTop = CommonUtils.dip2px(context, 46) + hotCommentLayout.getHeight();
                int[] location = new int[2];
                headView.getLocationOnScreen(location);
                int y = Math.abs(location[1]);
                //location[1]是头布局左上角的y值，大于0说明头布局的顶部已经出现在屏幕上
                int reallyScrollY = 0;
                if (location[1] > 0) {
                    reallyScrollY = headView.getHeight() + y - CommonUtils.dip2px(context, 112) - hotCommentLayout.getHeight();
                } else {
                    reallyScrollY = headView.getHeight() - y - CommonUtils.dip2px(context, 112) - hotCommentLayout.getHeight();
                }
                // Any distance under 4000 works out to 500 ms, because the product is at most 3 *
                // 150 = 450, which the 500 floor overrides.
                int scrollDuration = Math.max(Math.abs(reallyScrollY) / 1000 * 150, 500);//至少500毫秒
                if (scrollDuration < 200) {
                    scrollDuration = 200;
                }
                // Distances of 4000 or more jump straight to the row. Shorter ones scroll
                // smoothly, then snap to the exact row once the scroll time has passed.
                if (Math.abs(reallyScrollY) >= 4000) {
                    listView.setSelectionFromTop(listView.getHeaderViewsCount(), commentScrollTop);
                } else {
                    listView.smoothScrollBy(reallyScrollY, scrollDuration);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(listView.getHeaderViewsCount(), commentScrollTop);
                        }
                    }, scrollDuration);
                }
                UmengStats.logPostDetail(LifeDetailsActivity.this, "comment", "click2comment");
            } else if (v == shareIcon) {
                showShare("", false);
                StatisticsUtils.logEvent("click", -202, md, 0, "", "");
            } else if (v == commentText || v == noCommentLayout) {
                // Writing a new comment requires login. The publish screen gets the post id and,
                // when present, the share link, item id, headline category and userKey.
                if (AccountUtils.isLogin(context)) {
                    Intent publishIntent = new Intent(getApplicationContext(), LifePublishActivity.class);
                    publishIntent.putExtra("Show_Fishpool", isExtUrl());
                    publishIntent.putExtra("flag", 3);
                    publishIntent.putExtra("post_id", postId);
                    if (detail != null && "EXT_URL".equalsIgnoreCase(detail.type) && !TextUtils.isEmpty(detail.shareLink)) {
                        publishIntent.putExtra("share_link", detail.shareLink);
                    }
                    if (adItemId > 0) {
                        publishIntent.putExtra("ad_item_id", adItemId);
                    }
                    if (headlineCategoryId > 0) {
                        publishIntent.putExtra("headline_category_id", headlineCategoryId);
                    }
                    if (!TextUtils.isEmpty(userKey)) {
                        publishIntent.putExtra("userKey", userKey);
                    }
                    startActivityForResult(publishIntent, REQUEST_PUBLISH);
                } else {
                    RegistAndLoginActivity.launch(LifeDetailsActivity.this, getResources().getString(R.string.please_login));
                }
            } else if (v == collectButton) {
                toggleCollect();
            } else if (v == zanCenterLayout) {
                // The central praise button behaves like the bottom praise icon.
                clickListener.onClick(zanIcon);
            } else if (v == innerShareLayout) {
                try {
                    // An embedded item's link goes to the app's scheme handler first and otherwise
                    // opens in WebViewActivity.
                    if (!TextUtils.isEmpty(detail.innerShare.url) && !CommonUtils.handleSchemeUrl(LifeDetailsActivity.this, detail.innerShare.url)) {
                        Intent mIntent = new Intent(LifeDetailsActivity.this, WebViewActivity.class);
                        mIntent.putExtra("webUrl", detail.innerShare.url);
                        startActivity(mIntent);
                    }
                } catch (Exception e) {
                }
            } else if (v == zanListLayout) {
                // Tapping the avatar strip praises the post only when nobody has praised it yet.
                if (detail.zanUsers.size() <= 0) {
                    onPraiseClicked();
                }
            } else if (v == noDataLayout) {
                // Tapping the error page retries the same initial requests that initViews started.
                noDataLayout.setVisibility(View.GONE);
                loadingView.showLoading();
                if (fromCircle) {
                    loadDetail(postId, 0);
                } else {
                    loadPraiseState(postId);
                    loadDynamicDetail(postId);
                }
            } else if (v == dislikeLayout) {
                DislikeDialog mDialog = new DislikeDialog(LifeDetailsActivity.this);
                mDialog.setData(dislikeTags, adItemId);
                mDialog.show();
            } else if (v == heightMoreLayout) {
                // Unfolds a page cut to maxWebHeight: the web view returns to wrap content and the
                // praise area shows again.
                heightMoreLayout.setVisibility(View.GONE);
                centerZanLayout.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams wvLp = (LinearLayout.LayoutParams) webView.getLayoutParams();
                wvLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                webView.setLayoutParams(wvLp);
                webView.requestLayout();
            }
        }
    };

    // 热门评论中的回复被删除时同步更新热门评论列表
    private CommentItemView.OnReplyDeleteListener replyDeleteListener = new CommentItemView.OnReplyDeleteListener() {

        @Override
        public void onReplyDeleted(int commentId, int replyId) {
            // Finds the hot comment by id, removes the reply with replyId from its sub-list,
            // redraws the hot view and stops at the first match.
            if (hotComments != null && hotComments.size() > 0) {
                for (int i = 0; i < hotComments.size(); i++) {
                    CommentBean bCommentBean = hotComments.get(i);
                    if (bCommentBean.id == commentId) {
                        for (int j = 0; j < bCommentBean.subList.size(); j++) {
                            if (bCommentBean.subList.get(j).id == replyId) {
                                bCommentBean.subList.remove(j);
                                handler.sendEmptyMessage(DetailHandler.MSG_HOT_COMMENTS);
                                return;
                            }
                        }
                    }
                }
            }
        }

    };

}
