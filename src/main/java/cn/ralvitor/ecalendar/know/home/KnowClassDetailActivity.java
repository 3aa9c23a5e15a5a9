/*
 * Shows one item of a class or topic: a text item with a web body (section type 0) or a media item
 * (1 or 2), along with comments, recommendations, a purchase bar and a player header. loadItem
 * requests the detail through KnowArtsLoader. Success is reposted as an ArticleDetailEvent, which
 * this activity receives, binds in bindItemData and follows with the first comment page. Playback
 * goes through the static KnowMediaService.player, whose listener, surface and screen mode are set
 * from here. Timers and callbacks reach the views as uiHandler messages. The sections list plus
 * KnowMediaService's current position pick the current section for navigation, reloads and
 * statistics.
 */
package cn.ralvitor.ecalendar.know.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.event.busEvent.ArticleCommentedEvent;
import cn.ralvitor.ecalendar.event.busEvent.ArticleDetailEvent;
import cn.ralvitor.ecalendar.event.busEvent.BuySuccessEvent;
import cn.ralvitor.ecalendar.event.busEvent.PlayStateEvent;
import cn.ralvitor.ecalendar.bean.TongjiData;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsListBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentItemBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentResultBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsDataBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.know.adapter.KnowArticleItemView;
import cn.ralvitor.ecalendar.know.adapter.KnowCommentAdapter;
import cn.ralvitor.ecalendar.know.adapter.KnowDetailCommentView;
import cn.ralvitor.ecalendar.know.net.KnowArtsLoader;
import cn.ralvitor.ecalendar.know.net.KnowCommentLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.wallet.PayDialog;
import cn.ralvitor.ecalendar.life.video.MediaViewEvent;
import cn.ralvitor.ecalendar.life.video.VideoPlayerListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowClassDetailActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback,
        ObservableScrollView.ScrollViewListener {
    /**
     * Message ids handled in handlerMessage. They share one switch with the comment-result ids 3
     * to 5 declared further down, so every value must stay distinct.
     */
    private final int msgWebHeight = 100;
    private final int msgProgress = 101;
    private final int msgHideTry = 102;
    private final int msgHideControls = 103;
    private final int msgLoaded = 1;
    private final int msgEmpty = 2;
    private final int msgRecommend = 104;
    private final int msgHideRecommend = 105;
    /**
     * Built with this activity as its MessageCallback. onDestroy clears all its messages and
     * callbacks, which ends the 200 ms progress loop and any pending hide timers.
     */
    private HandlerHelper.MessageHandler uiHandler;
    private MyListView listView;
    private LoadingView loadingView;
    public KnowCommentAdapter commentAdapter;
    /**
     * Backing list given to commentAdapter. A first-page result replaces its contents and later
     * pages append to it.
     */
    private ArrayList<KnowCommentItemBean> commentList = new ArrayList<>();
    private Activity activity;
    private ETWebView webView;
    /**
     * Last short body height in pixels taken from the page's height report, or -1 while none is
     * held. shouldOverrideUrlLoading uses it to tell a first short report from a confirmed one.
     */
    private int webHeight = -1;
    /**
     * Two thirds of AppConfig.screenHeight. Bodies reporting less than this get an explicit pixel
     * height; taller ones stay or return to wrap_content.
     */
    private int minWebHeight;
    private KnowDetailCommentView commentBarHelper;
    // mediaPlayer
    private KnowArtsItemDetailsBean itemDetails;
    private LinearLayout commentCountLayout, noCommentLayout;
    private View mediaHeaderRootView;
    private TextView nowProgressText, totalProgressText, mediaTryText;
    private FrameLayout mediaFrame, buyFrame;
    private ETNetworkImageView mediaBgImage;
    private ImageView playImage, prevButton, nextButton;
    private LinearLayout buyLayout;
    private SeekBar mediaProgressBar;
    private LinearLayout noDataLayout, fullTitleLayout;
    private ImageView noDataImage;
    private TextView noDataText, fromText, priceText, originPriceText;
    /**
     * prevEnabled and nextEnabled gate the step buttons. controlsVisible tracks the full-screen
     * overlay. hasTry marks a trial video, which lets taps, resets and out-of-range seeks bring
     * the trial banner back.
     */
    private boolean prevEnabled, nextEnabled, controlsVisible = true, hasTry = false;
    private TextureView textureView;
    private Surface videoSurface;
    private LoadingViewBottom footerLoading;
    private View headView, divView;
    private ProgressBar loadingProgress, fullLoadingProgress;
    /**
     * mediaUrl is compared with the player's current url to decide whether the player already
     * holds this item.
     */
    private String mediaUrl = "", detailBannerUrl;
    /**
     * Declared media length in milliseconds (media_time seconds × 1000). It feeds the total labels
     * and maps seekbar percent to a position.
     */
    private int mediaDuration;
    /**
     * -1 means the id was not supplied. catId must be positive before recommendations are
     * requested.
     */
    private long itemId = -1, topicId = -1, catId = -1;
    /**
     * Section-list JSON from the intent. When present, buildStatParams and reloads take the item
     * from sections at the service position instead of itemId.
     */
    private String contentJson = "";
    private ArrayList<TransSectionsDataBean> sections = new ArrayList<>();
    private String shareLink = "", shareTitle = "", shareSubtitle = "", shareCover = "";
    private ETIconButtonTextView backButton, shareButton;
    /**
     * Pixel offset (60dp) before the title bar starts to fade in, and the span (120dp) over which
     * its alpha ramps up.
     */
    private int titleStartPx, titleRangePx;
    /**
     * Type of the bound item. 0 hides the player and keeps the title bar opaque; 2 renders into
     * videoSurface; 1 plays with no surface.
     */
    private int sectionType;
    private RelativeLayout titleBarLayout;

    private FrameLayout fullScreenFrame;
    private RelativeLayout fullScreenLayout, fullControlLayout, videoFullscreenLayout, contentLayout;
    private ETIconButtonTextView fullBackButton;
    private TextView fullTitleText, fullCurrentText, fullTotalText;
    private ImageView fullPlayImage, fullSmallImage;
    private SeekBar fullProgressBar;
    /**
     * Slot that mediaFrame occupied before going full screen: its child index, layout params and
     * parent. It is filled on entering full screen and restored on leaving.
     */
    private int videoChildIndex;
    private ViewGroup.LayoutParams videoLayoutParams;
    private View videoView;
    private ViewGroup videoParent;
    /**
     * Comment paging as last reported by the server. The footer spinner stays visible while
     * totalPages exceeds pageIndex.
     */
    private int totalPages, pageIndex = 1;
    /**
     * Set while a comment request is in flight so the scroll listener does not start another one.
     */
    private boolean loadingComments = false;
    /**
     * Comment-result message ids, posted from the callbacks in loadComments.
     */
    private final int msgCommentsPage = 3;
    private final int msgCommentsError = 4;
    private final int msgCommentsMore = 5;
    /**
     * Updated on each list scroll. lastVisibleItem is one past the last visible adapter position,
     * header included.
     */
    private int firstVisibleItem, lastVisibleItem;
    private KnowCommentLoader commentLoader;
    /**
     * True after onResume and false again in onPause for video items. Full-screen switches in
     * onEvent(MediaViewEvent) are ignored while it is false.
     */
    private boolean resumed;
    /**
     * Playback positions in milliseconds for the play statistic. savedPosition holds where a video
     * stopped in onPause, so playback seeks back to it once prepared.
     */
    private int playStartPosition, playEndPosition, savedPosition;
    private LinearLayout recommendLayout, recommendListLayout;
    private TextView changeText;
    /**
     * Index of the first recommendation in the next batch of three shown by showRecommend.
     */
    private int recommendIndex = 0;
    private boolean loadingRecommend = false;
    private ArrayList<ArticleBean> recommendList;
    /**
     * Injected into the web body to measure it. It builds a link whose href is 'webh:' plus
     * document.body.scrollHeight and clicks it after 100 ms, so the value reaches
     * shouldOverrideUrlLoading instead of loading a page.
     */
    private String scrollHeightScript = "javascript:var a=document.createElement('a');a.href='webh:'+document.body.scrollHeight;setTimeout(function() {var e = document.createEvent('MouseEvents');e.initEvent('click', true, true);a.dispatchEvent(e);}, 100);";
    /**
     * True from API 14. Without it no TextureView is wired and video items are bound as type 1.
     */
    private boolean textureSupported;
    private ETADLayout recommendAdLayout;
    private KnowArtsLoader artsPresenter;
    /**
     * Confirm dialog built by showPlayDialog on first use and reused afterwards.
     */
    private ConfirmDialog2 loginDialog;
    private PayDialog payDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = this;
        itemId = getIntent().getLongExtra("item_id", -1);
        topicId = getIntent().getLongExtra("topic_id", -1);
        catId = getIntent().getLongExtra("cat_id", -1);
        contentJson = getIntent().getStringExtra("str_content");
        // With neither an item id nor a section list there is nothing to load, so close is
        // requested.
        if (itemId == -1 && TextUtils.isEmpty(contentJson)) {
            close();
        }
        setContentView(R.layout.layout_learn_class_detail);

        //start media service
        startMediaService();

        // initViews registers this activity with EventBus, which it needs to receive the
        // ArticleDetailEvent posted once a detail loads.
        initViews();

        //网络请求
        commentLoader = new KnowCommentLoader();
        // Must run before any loadItem call, since loadItem uses artsPresenter.
        initArtsPresenter();

        if (!TextUtils.isEmpty(contentJson)) {
            // current_position picks the starting section, whose id replaces itemId. A position
            // outside the list is caught, and then nothing is requested.
            TransSectionsBean sectionsBean = TransSectionsBean.fromJson(contentJson);
            if (sectionsBean != null) {
                int position = sectionsBean.current_position;
                sections.addAll(sectionsBean.dataList);
                try {
                    TransSectionsDataBean currentSection = sections.get(position);
                    itemId = currentSection.id;
                    loadItem(currentSection.id, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With a section list the service gets the parsed bean and -1 as the item id. In the
            // single-item branch it gets null and the id instead.
            KnowMediaService.updatePlaylist(sectionsBean, -1, topicId);
        } else if (itemId != -1) {
            loadItem(itemId, false);
            KnowMediaService.updatePlaylist(null, itemId, topicId);
        }
        KnowMediaService.manualStop = true;
    }

    private void startMediaService() {
        startService(new Intent(activity, KnowMediaService.class));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        titleStartPx = CommonUtils.dip2px(this, 60.0f);
        titleRangePx = CommonUtils.dip2px(this, 120.0f);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EventBus.getDefault().register(this);
        // TextureView exists from API 14, so older devices get no video surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textureSupported = true;
        } else {
            textureSupported = false;
        }
        minWebHeight = AppConfig.screenHeight * 2 / 3;
        uiHandler = new HandlerHelper.MessageHandler(this);
        contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        listView = (MyListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last comment row on screen and more pages remain,
                // the next page is requested. Example: one header and 20 comments put the comments
                // at positions 1 to 20. Showing position 20 makes lastVisibleItem 21, which meets
                // 20 + 1.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!loadingComments && commentAdapter != null && lastVisibleItem >= commentAdapter.getCount() + listView.getHeaderViewsCount()) {
                        if (totalPages > pageIndex) {
                            footerLoading.setDialogVisibility(View.VISIBLE);
                            loadComments(pageIndex + 1);
                        }
                    }
                    // Each idle stop also refreshes the comment-bar ad and reports recommendation
                    // exposure, as onScrollStop does for the header scroll view.
                    if (commentBarHelper != null) {
                        commentBarHelper.refreshAd();
                    }
                    updateRecommendLayout(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                KnowClassDetailActivity.this.firstVisibleItem = firstVisibleItem;
                KnowClassDetailActivity.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
                // Fades the title bar with the header's distance from the window top. Full-screen
                // playback hides it, text items keep it opaque, and media items ramp from
                // titleStartPx. Example at density 2 (start 120 px, range 240 px): 240 px gives
                // (int)(255/240 × 120) + 50 = 177. The cap of 255 is reached near 313 px, and
                // alpha jumps from 0 to about 50 just past the start.
                if (titleBarLayout != null && headView != null) {
                    int top[] = new int[2];
                    headView.getLocationInWindow(top);
                    float alpha_num = (float) Math.abs(top[1]);
                    if (KnowMediaService.player != null && KnowMediaService.player.getScreenMode() == 1) {
                        titleBarLayout.getBackground().setAlpha(0);
                    } else if (sectionType == 0) {
                        titleBarLayout.getBackground().setAlpha(255);
                    } else {
                        if (alpha_num <= titleStartPx) {
                            titleBarLayout.getBackground().setAlpha(0);
                        } else {
                            float F = 255.0f / titleRangePx;
                            int result = (int) (F * (alpha_num - titleStartPx)) + 50;
                            if (result > 255) {
                                result = 255;
                            }
                            titleBarLayout.getBackground().setAlpha(result);
                        }
                    }
                }
            }
        });
        // The header view holds the scrollable body, web view, player header, comment bar and
        // recommendations, and scrolls with the list.
        headView = LayoutInflater.from(activity).inflate(R.layout.view_know_class_detail_head, null);
        headScrollView = (ObservableScrollView) headView.findViewById(R.id.scrollView);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        webView = (ETWebView) headView.findViewById(R.id.webView);
        recommendLayout = (LinearLayout) headView.findViewById(R.id.ll_rcmd);
        recommendListLayout = (LinearLayout) headView.findViewById(R.id.ll_rcmd_list);
        recommendAdLayout = (ETADLayout) headView.findViewById(R.id.et_rcmd);
        changeText = (TextView) headView.findViewById(R.id.tv_change);
        changeText.setOnClickListener(this);
        FrameLayout container = (FrameLayout) headView.findViewById(R.id.comment_container);
        mediaHeaderRootView = headView.findViewById(R.id.media_header_root_view);
        divView = headView.findViewById(R.id.video_div_view);
        commentBarHelper = new KnowDetailCommentView(this);
        container.addView(commentBarHelper.getView());
        commentCountLayout = (LinearLayout) headView.findViewById(R.id.ll_comment_num);
        noCommentLayout = (LinearLayout) headView.findViewById(R.id.ll_no_comment);

        // Header and footer are added before refreshCommentAdapter sets the adapter at the end of
        // initViews. Older platform versions reject headers added after setAdapter.
        listView.addHeaderView(headView);

        footerLoading = new LoadingViewBottom(activity);
        footerLoading.setDialogVisibility(View.GONE);
        listView.addFooterView(footerLoading);

        titleBarLayout = (RelativeLayout) findViewById(R.id.rl_1);
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        buyFrame = (FrameLayout) findViewById(R.id.fl_buy);
        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);
        priceText = (TextView) findViewById(R.id.tv_price);
        fromText = (TextView) findViewById(R.id.tv_from);
        originPriceText = (TextView) findViewById(R.id.text_prise_origin);
        // Adds strike-through to the original-price label while keeping its other paint flags.
        originPriceText.getPaint().setFlags(originPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        fullScreenLayout = (RelativeLayout) findViewById(R.id.rl_full_screen);
        fullTitleLayout = (LinearLayout) findViewById(R.id.ll_full_title);
        fullControlLayout = (RelativeLayout) findViewById(R.id.rl_full_control);
        fullScreenFrame = (FrameLayout) findViewById(R.id.fl_full_screen);
        fullBackButton = (ETIconButtonTextView) findViewById(R.id.btn_full_back);
        fullTitleText = (TextView) findViewById(R.id.tv_full_title);
        fullCurrentText = (TextView) findViewById(R.id.tv_full_current);
        fullTotalText = (TextView) findViewById(R.id.tv_full_total);
        fullPlayImage = (ImageView) findViewById(R.id.img_full_play);
        fullProgressBar = (SeekBar) findViewById(R.id.media_full_progress);
        fullSmallImage = (ImageView) findViewById(R.id.img_full_small);
        noDataLayout = (LinearLayout) findViewById(R.id.rl_no_data);
        noDataImage = (ImageView) findViewById(R.id.iv_nodata);
        noDataText = (TextView) findViewById(R.id.tv_nodata);

        // Must run before the listeners below are attached, because it assigns prevButton,
        // nextButton, playImage and mediaBgImage.
        initMediaViews();

        // With a translucent status bar, the title bar grows to status-bar height plus 46dp and
        // the full-screen layout starts below the status bar.
        if (isStatusBarTranslucent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth, CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f));
            titleBarLayout.setLayoutParams(params);
            RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fullScreenParams.topMargin = CommonUtils.getStatusBarHeight(activity);
            fullScreenLayout.setLayoutParams(fullScreenParams);
        }

        if (getBackgoundImage() == 1) {
            setThemeOnly(titleBarLayout);
        } else {
            titleBarLayout.setBackgroundColor(AppConfig.themeColor);
        }
        setupWebView();
        headScrollView.setScrollViewListener(this);
        prevButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        buyLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        fullBackButton.setOnClickListener(this);
        fullPlayImage.setOnClickListener(this);
        fullSmallImage.setOnClickListener(this);
        noDataImage.setOnClickListener(this);
        noDataText.setOnClickListener(this);
        mediaBgImage.setOnClickListener(this);

        // Both seekbars share the seek logic in ProgressChangeListener. TouchLock blocks dragging
        // until the player is prepared.
        fullProgressBar.setOnSeekBarChangeListener(new ProgressChangeListener());
        fullProgressBar.setOnTouchListener(new TouchLock());
        fullScreenLayout.setVisibility(View.GONE);
        shareButton = (ETIconButtonTextView) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        // The first call creates the adapter and attaches it to the list.
        refreshCommentAdapter();
    }

    private void initMediaViews() {
        mediaFrame = (FrameLayout) findViewById(R.id.fl_media);
        // The texture view is only wired on API 14 and later. SurfaceListener hands its surface to
        // the player.
        if (textureSupported) {
            textureView = (TextureView) findViewById(R.id.textureView);
            textureView.setOnClickListener(this);
            textureView.setSurfaceTextureListener(new SurfaceListener());
        }
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        fullLoadingProgress = (ProgressBar) findViewById(R.id.loading_full);
        mediaBgImage = (ETNetworkImageView) findViewById(R.id.img_media_bg);
        mediaTryText = (TextView) findViewById(R.id.tv_media_try);
        videoFullscreenLayout = (RelativeLayout) findViewById(R.id.rl_video_fullscreen);
        nowProgressText = (TextView) findViewById(R.id.tv_now_progress);
        totalProgressText = (TextView) findViewById(R.id.tv_total_progress);
        playImage = (ImageView) findViewById(R.id.img_play);
        prevButton = (ImageView) findViewById(R.id.btn_pre);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        RelativeLayout process_rl = (RelativeLayout) findViewById(R.id.rl_seekbar);
        mediaProgressBar = (SeekBar) findViewById(R.id.media_progress);
        // Negative 2dp horizontal padding lets the seek track reach the frame edges.
        int padding = CommonUtils.dip2px(activity, 2);
        mediaProgressBar.setPadding(-padding, 0, -padding, 0);
        // The player frame is 16:9 of the screen width; for example, 1080 px wide gives 1080 × 9 /
        // 16 = 607 px. The seek row is padded down by the frame height minus 11dp so the bar sits
        // at the frame's bottom edge.
        int height = AppConfig.screenWidth * 9 / 16;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mediaFrame.getLayoutParams();
        params.height = height;
        int process_height = CommonUtils.dip2px(activity, 11);
        process_rl.setPadding(0, height - process_height, 0, 0);

        playImage.setOnClickListener(this);
        videoFullscreenLayout.setOnClickListener(this);
        mediaProgressBar.setOnSeekBarChangeListener(new ProgressChangeListener());
        mediaProgressBar.setOnTouchListener(new TouchLock());
    }

    private void refreshCommentAdapter() {
        // Creates the adapter once around commentList; later calls only reset the list and notify.
        // The adapter's empty callback shows the no-comment layout when its rows run out.
        if (commentAdapter == null) {
            commentAdapter = new KnowCommentAdapter(activity, 0L);
            commentAdapter.setActionListener(new KnowCommentAdapter.OnCommentActionListener() {
                @Override
                public void onItemAction(int position, int actionId) {
                }

                @Override
                public void onCommentsEmpty() {
                    updateCommentEmptyView();
                }
            });
            commentAdapter.setComments(commentList);
            listView.setAdapter(commentAdapter);
        } else {
            commentAdapter.setComments(commentList);
            commentAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Returns the player header to its idle look. It stops the progress and hide timers, shows the
     * banner image, zeroes the times and bars, and sets paused icons. It brings back the trial
     * banner for trial videos and the full-screen overlay if hidden. Used when an item is bound
     * and when the player reports state 1.
     */
    private void resetPlayerViews() {
        try {
            uiHandler.removeMessages(msgProgress);
            uiHandler.removeMessages(msgHideControls);
            uiHandler.removeMessages(msgHideTry);
            mediaBgImage.setVisibility(View.VISIBLE);
            nowProgressText.setText(formatTime(0));
            fullCurrentText.setText(formatTime(0));
            loadingProgress.setVisibility(View.GONE);
            fullLoadingProgress.setVisibility(View.GONE);
            int progress = 0;
            int secondaryProgress = 0;
            setPlayProgress(progress, secondaryProgress);
            playImage.setImageResource(R.drawable.icon_player_suspend);
            fullPlayImage.setImageResource(R.drawable.icon_playquanping_broadcast_1);
            if (hasTry) {
                mediaTryText.setVisibility(View.VISIBLE);
                videoFullscreenLayout.setVisibility(View.VISIBLE);
            }
            if (!controlsVisible) {
                controlsVisible = true;
                fullControlLayout.setVisibility(View.VISIBLE);
                fullTitleLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scroll view inside the header. Its scroll callbacks drive the title alpha through
     * onScrollChanged and the ad and exposure refresh through onScrollStop.
     */
    private ObservableScrollView headScrollView;

    private void setupWebView() {
        try {
            webView.initSettings(this, true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every URL is consumed by returning true. 'webh:' links carry the measured
                    // body height; other links open elsewhere or load in place, depending on
                    // openInNewPage.
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("webh:")) {//js代码传输的高度
                            try {
                                if (webView != null) {
                                    // scrollHeight is treated as dp and converted to pixels.
                                    // Example: density 3 and a 1920 px screen give minWebHeight
                                    // 1280, and a report of 400 is 1200 px. The first short report
                                    // only stores webHeight and asks again in 500 ms. A second
                                    // short report then sets the height, with anything under 150
                                    // px raised to minWebHeight.
                                    int h = Integer.valueOf(url.trim().replace("webh:",
                                            ""));
                                    int height = CommonUtils.dip2px(activity, h);
                                    if (height < minWebHeight) {
                                        if (webHeight == -1) {//未加载到准确高度
                                            if (uiHandler.hasMessages(msgWebHeight)) {
                                                uiHandler.removeMessages(msgWebHeight);
                                            }
                                            uiHandler.sendEmptyMessageDelayed(msgWebHeight,
                                                    500);
                                        } else {//已准确加载过webview
                                            if (height < 150) {
                                                height = minWebHeight;
                                            }

                                            LinearLayout.LayoutParams layoutParams =
                                                    (LinearLayout.LayoutParams) webView.getLayoutParams();
                                            layoutParams.height = height;
                                            webView.setLayoutParams(layoutParams);
                                            webView.requestLayout();
                                        }
                                        webHeight = height;
                                    } else {
                                        // A body of at least minWebHeight goes back to
                                        // wrap_content only if it grew more than 30 px past a
                                        // stored short height. webHeight then returns to -1, so a
                                        // later short report is again confirmed before use.
                                        if (webHeight != -1 && height > webHeight + 30) {//当前webview高度已加载过准确高度
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                            webView.setLayoutParams(layoutParams);
                                            webView.requestLayout();
                                        }
                                        webHeight = -1;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else if (webView.openInNewPage) {
                            // A link that openByScheme does not handle is opened in
                            // WebViewActivity.
                            if (!CommonUtils.openByScheme(activity, url)) {
                                Intent intent = new Intent(activity, WebViewActivity.class);
                                intent.putExtra("webUrl", url);
                                activity.startActivity(intent);
                            }
                        } else {
                            view.loadUrl(url);
                        }
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    // Each finished page load measures the body at once, replacing any pending
                    // delayed measurement.
                    if (KnowClassDetailActivity.this.webView != null) {
                        if (uiHandler.hasMessages(msgWebHeight)) {
                            uiHandler.removeMessages(msgWebHeight);
                        }
                        uiHandler.sendEmptyMessage(msgWebHeight);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initArtsPresenter() {
        artsPresenter = new KnowArtsLoader();
        artsPresenter.setCallback(new BaseApi.ProgressCallback() {
            @Override
            public void onStart(Object o) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Object o) {
                // The detail is not bound here. It is reposted as an ArticleDetailEvent and bound
                // in onEventMainThread, which drops it if itemId has since moved to another item.
                Intent cancel = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
                activity.sendBroadcast(cancel);
                uiHandler.obtainMessage(msgLoaded, 0).sendToTarget();
                KnowArtsItemDetailsBean itemDetailsBean = (KnowArtsItemDetailsBean) o;
                if (itemDetailsBean != null) {
                    ArticleDetailEvent articleDetailEvent = new ArticleDetailEvent();
                    articleDetailEvent.bean = itemDetailsBean;
                    EventBus.getDefault().post(articleDetailEvent);
                    if (itemDetailsBean.data.trade.price <= 0) {
                        // 只有免费文章才会请求推荐接口
                        loadRecommendArts();
                    }
                }
            }

            @Override
            public void onFail(Object o) {
                // Failure posts msgEmpty with 0 and no data posts it with 1. Either way the
                // no-data layout appears only while no item has been bound.
                uiHandler.obtainMessage(msgEmpty, 0).sendToTarget();
            }

            @Override
            public void onNoData(Object o) {
                uiHandler.obtainMessage(msgEmpty, 1).sendToTarget();
            }

            @Override
            public void onEnd(Object o) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    public void bindItemData() {
        try {
            // Clears the trial flag and saved resume position before the new item's values are
            // applied.
            hasTry = false;
            savedPosition = 0;
            ArticleBean articleBean = itemDetails.data;
            commentBarHelper.updateVisibility(articleBean.can_comment, articleBean.trade.buy_status);

            //评论相关
            commentBarHelper.setKnowId(articleBean.id);
            // Ad and statistics parameters: item_id, plus topic_id only when the screen was opened
            // for a topic.
            JSONObject object = new JSONObject();
            try {
                object.put("item_id", articleBean.id);
                if(topicId != -1) {
                    object.put("topic_id", topicId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            commentBarHelper.setAdParams(-304, object.toString());
            commentBarHelper.refreshAd();

            fullTitleText.setText(articleBean.content.title);
            webView.loadUrl(articleBean.content.detail_url);
            // sectionType must be updated here, before the layout, share, buy, navigation and
            // player branches below read it.
            sectionType = articleBean.section_type;
            // The divider is hidden only for a text item that cannot be commented on.
            int comment_visibility = articleBean.can_comment == 0 && sectionType == 0 ? View.GONE : View.VISIBLE;
            divView.setVisibility(comment_visibility);
            int time = 0;
            // mediaDuration converts declared seconds to milliseconds, while time stays in seconds
            // for the trial label.
            if (sectionType != 0) {
                mediaUrl = articleBean.content.media_url;
                detailBannerUrl = articleBean.content.detail_banner_url;
                mediaDuration = articleBean.content.media_time * 1000;
                time = articleBean.content.media_try_time;
            }

            //控制上方标题滑动
            if (sectionType == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.topMargin = isStatusBarTranslucent ? CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f) : CommonUtils.dip2px(activity, 46.0f);
                contentLayout.setLayoutParams(params);
                titleBarLayout.getBackground().setAlpha(255);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.topMargin = isStatusBarTranslucent ? CommonUtils.getStatusBarHeight(activity) : 0;
                contentLayout.setLayoutParams(params);
                titleBarLayout.getBackground().setAlpha(0);
            }

            //视频窗口
            mediaHeaderRootView.setVisibility(sectionType == 0 ? View.GONE : View.VISIBLE);
            mediaFrame.setVisibility(sectionType == 0 ? View.GONE : View.VISIBLE);
            videoFullscreenLayout.setVisibility(sectionType == 2 ? View.VISIBLE : View.GONE);//视频时候全屏显示

            //分享
            if (!TextUtils.isEmpty(articleBean.sharelink)) {
                shareButton.setVisibility(View.VISIBLE);
                shareLink = articleBean.sharelink;
                shareTitle = "";
                if (articleBean.content != null) {
                    shareTitle = shareTitle + articleBean.content.title;
                    shareCover = articleBean.content.cover;
                    shareSubtitle = articleBean.content.subtitle;
                }
                if (articleBean.author != null && !TextUtils.isEmpty(articleBean.author.nick)) {
                    shareTitle = shareTitle + "|" + articleBean.author.nick;
                }
                StatisticsUtils.logEvent("view", -305, 27, 0, "", object.toString());
            } else {
                shareButton.setVisibility(View.GONE);
            }

            // buy_status 0 shows purchase and trial info. The price bar appears only for a
            // positive price, and the struck original price is added when trade_status is 2 and
            // that price is positive.
            if (articleBean.trade != null && articleBean.trade.buy_status == 0) {
                if (articleBean.trade.price > 0) {
                    buyFrame.setVisibility(View.VISIBLE);
                    fromText.setText(topicId != -1 ? R.string.str_from_topic : R.string.str_from_class);
                    priceText.setText("¥" + articleBean.trade.price);
                    originPriceText.setVisibility(View.GONE);
                    if (articleBean.trade.trade_status == 2 && articleBean.trade.origin_price > 0) {
                        originPriceText.setVisibility(View.VISIBLE);
                        originPriceText.setText("原价：" + "¥" + articleBean.trade.origin_price);
                    }
                    StatisticsUtils.logEvent("view", -301, 27, 0, "", buildStatParams());
                } else {

                    buyFrame.setVisibility(View.GONE);
                }
                mediaTryText.setVisibility(View.VISIBLE);
                if (sectionType == 1) {
                    // A trial under 120 seconds is shown in seconds; longer ones are shown in
                    // minutes, rounding up only for remainders over 30. Example: 150 s shows 2 and
                    // 151 s shows 3.
                    if (articleBean.can_try == 1) {
                        if (time < 120) {
                            mediaTryText.setText(getString(R.string.str_know_music_try, time));
                        } else {
                            time = time / 60 > 0 ? (time - (time / 60) * 60) > 30 ? (time / 60 + 1) : time / 60 : time / 60;
                            mediaTryText.setText(getString(R.string.str_know_music_try_fen, time));
                        }
                    } else {
                        mediaTryText.setText(R.string.str_know_none_music_try);
                    }
                } else if (sectionType == 2) {
                    if (articleBean.can_try == 1) {
                        // Only a video with can_try set marks hasTry.
                        hasTry = true;
                        if (time < 120) {
                            mediaTryText.setText(getString(R.string.str_know_video_try, time));
                        } else {
                            time = time / 60 > 0 ? (time - (time / 60) * 60) > 30 ? (time / 60 + 1) : time / 60 : time / 60;
                            mediaTryText.setText(getString(R.string.str_know_video_try_fen, time));
                        }
                    } else {
                        mediaTryText.setText(R.string.str_know_none_video_try);
                    }
                }
            } else {
                mediaTryText.setVisibility(View.GONE);
                buyFrame.setVisibility(View.GONE);
            }
            // Prev and next are enabled only when the neighbouring section exists and has the same
            // section type. Example: types [1, 1, 2] at position 1 enable prev but not next.
            if (sections.size() > 0) {
                int previousPosition = KnowMediaService.getCurrentPosition() - 1;
                if (previousPosition < sections.size() && previousPosition >= 0) {
                    if (sections.get(previousPosition).section_type == sectionType) {
                        prevEnabled = true;
                        prevButton.setImageResource(R.drawable.icon_play_front_1);
                    } else {
                        prevEnabled = false;
                        prevButton.setImageResource(R.drawable.icon_play_front_2);
                    }
                } else {
                    prevEnabled = false;
                    prevButton.setImageResource(R.drawable.icon_play_front_2);
                }

                int nextPosition = KnowMediaService.getCurrentPosition() + 1;
                if (nextPosition < sections.size() && nextPosition >= 0) {
                    if (sections.get(nextPosition).section_type == sectionType) {
                        nextEnabled = true;
                        nextButton.setImageResource(R.drawable.icon_play_next_1);
                    } else {
                        nextEnabled = false;
                        nextButton.setImageResource(R.drawable.icon_play_next_2);
                    }
                } else {
                    nextEnabled = false;
                    nextButton.setImageResource(R.drawable.icon_play_next_2);
                }
            } else {
                prevEnabled = false;
                nextEnabled = false;
                prevButton.setImageResource(R.drawable.icon_play_front_2);
                nextButton.setImageResource(R.drawable.icon_play_next_2);
            }

            // Totals come from the declared duration, not from the player.
            totalProgressText.setText(formatTime(mediaDuration));
            fullTotalText.setText(formatTime(mediaDuration));
            mediaBgImage.loadImage(detailBannerUrl, -1);
            resetPlayerViews();

            // If the player already holds this URL, only audio items are reattached. The listener
            // and progress loop are restored with icons matching state 3 (playing) or 4 (paused),
            // and state 5 shows the spinner. Otherwise playback starts automatically only for a
            // media item on Wi-Fi that is bought or has a trial.
            if (KnowMediaService.player != null) {
                if (KnowMediaService.player.getUrl().equals(mediaUrl)) {
                    if (sectionType == 1) {
                        int currentState = KnowMediaService.player.getState();
                        if (currentState == 3) {//在播放
                            uiHandler.removeMessages(msgProgress);
                            uiHandler.sendEmptyMessage(msgProgress);
                            KnowMediaService.player.setListener(new PlayerCallback());
                            KnowMediaService.player.setPlayMode(0);
                            playImage.setImageResource(R.drawable.icon_player_broadcast);
                            fullPlayImage.setImageResource(R.drawable.icon_playquanping_broadcast);
                        } else if (currentState == 4) {//暂停
                            uiHandler.removeMessages(msgProgress);
                            uiHandler.sendEmptyMessage(msgProgress);
                            KnowMediaService.player.setListener(new PlayerCallback());
                            KnowMediaService.player.setPlayMode(0);
                            playImage.setImageResource(R.drawable.icon_player_suspend);
                            fullPlayImage.setImageResource(R.drawable.icon_playquanping_broadcast_1);
                        } else if (currentState == 5) {
                            loadingProgress.setVisibility(View.VISIBLE);
                            fullLoadingProgress.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (sectionType != 0 && CommonUtils.getNetworkType(activity).equals("WIFI") && (articleBean.trade.buy_status != 0 || articleBean.can_try == 1)) {//当前位置有资源,且要在wifi下
                        KnowMediaService.player.setListener(new PlayerCallback());
                        KnowMediaService.player.setAutoPlay(true);
                        KnowMediaService.player.setPlayMode(0);
                        // Video renders into videoSurface; audio passes no surface.
                        KnowMediaService.player.play(mediaUrl, sectionType == 2 ? videoSurface : null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String formatTime(long time) {
        // Converts milliseconds to mm:ss; for example, 754000 gives 754 s, shown as 12:34. Minutes
        // past 99 take more digits.
        long totalSeconds = time / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    public void setPlayProgress(int now_progress, int second_progress) {
        // Clamps both values to 0..100 and mirrors them on the inline and full-screen bars.
        if (now_progress < 0) now_progress = 0;
        if (now_progress > 100) now_progress = 100;
        if (second_progress < 0) second_progress = 0;
        if (second_progress > 100) second_progress = 100;
        mediaProgressBar.setProgress(now_progress);
        mediaProgressBar.setSecondaryProgress(second_progress);
        fullProgressBar.setProgress(now_progress);
        fullProgressBar.setSecondaryProgress(second_progress);
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            // Re-runs the height script. shouldOverrideUrlLoading decides how the reply is used.
            case msgWebHeight:
                if (webView != null) {
                    webView.loadUrl(scrollHeightScript);
                }
                break;
            case msgEmpty:
                loadingView.setVisibility(View.GONE);
                if (itemDetails == null)
                    noDataLayout.setVisibility(View.VISIBLE);
                break;
            case msgCommentsPage: {
                // First comment page: replaces commentList, updates the paging fields and footer
                // spinner, then refreshes the adapter.
                commentCountLayout.setVisibility(View.VISIBLE);
                loadingView.hideLoading();
                commentList.clear();
                KnowCommentResultBean resultBean = (KnowCommentResultBean) msg.obj;
                if (resultBean != null) {
                    totalPages = resultBean.data.total_page;//评论的页数
                    pageIndex = resultBean.data.page_index;
                    footerLoading.setDialogVisibility(totalPages <= pageIndex ? View.GONE : View.VISIBLE);
                    if (resultBean.data != null && resultBean.data.content.size() > 0) {
                        commentList.addAll(resultBean.data.content);
                    }
                }
                updateCommentEmptyView();
                refreshCommentAdapter();

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);

                break;
            }
            case msgCommentsError: {
                commentCountLayout.setVisibility(View.VISIBLE);
                loadingView.hideLoading();
                // obj is 0 for a failed request, which keeps the current list. It is 1 for no
                // data, which empties the list and resets paging.
                int state = (Integer) msg.obj;
                if (state == 1) {
                    commentList.clear();
                    pageIndex = 0;
                    totalPages = 0;
                    refreshCommentAdapter();
                }
                updateCommentEmptyView();
                footerLoading.setDialogVisibility(View.GONE);
                break;
            }
            case msgCommentsMore: {
                // A later page is appended to commentList instead of replacing it.
                KnowCommentResultBean bean = (KnowCommentResultBean) msg.obj;
                if (bean != null) {
                    totalPages = bean.data.total_page;//评论的页数
                    pageIndex = bean.data.page_index;
                    footerLoading.setDialogVisibility(totalPages <= pageIndex ? View.GONE : View.VISIBLE);
                    if (bean.data != null && bean.data.content.size() > 0) {
                        commentList.addAll(bean.data.content);
                    }
                }
                updateCommentEmptyView();
                refreshCommentAdapter();
                break;
            }
            case msgProgress: {
                updatePlayProgress();
                break;
            }
            case msgHideTry: {
                // Hides the trial banner together with the full-screen button once its timeout
                // fires.
                if (mediaTryText.getVisibility() == View.VISIBLE) {
                    mediaTryText.setVisibility(View.GONE);
                    videoFullscreenLayout.setVisibility(View.GONE);
                }
                break;
            }
            case msgHideControls: {
                if (controlsVisible) {
                    controlsVisible = false;
                    fullControlLayout.setVisibility(View.GONE);
                    fullTitleLayout.setVisibility(View.GONE);
                }
                break;
            }
            case msgRecommend: {
                KnowArtsListBean bean = (KnowArtsListBean) msg.obj;
                // More than three results enable the change link, which cycles batches of three
                // through showRecommend.
                if (bean != null && bean.data.content.size() > 0) {
                    recommendLayout.setVisibility(View.VISIBLE);
                    recommendList = bean.data.content;
                    if (recommendList.size() > 3) {
                        changeText.setVisibility(View.VISIBLE);
                        recommendAdLayout.setAdInfo(-306, 27, 0);
                    } else {
                        changeText.setVisibility(View.GONE);
                    }
                    showRecommend();
                } else {
                    recommendLayout.setVisibility(View.GONE);
                }
                break;
            }
            case msgHideRecommend: {
                recommendLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void showRecommend() {
        // Shows three recommendations from recommendIndex, wrapping to the start to fill a short
        // final batch. Example with 5 items: index 0 shows 0 to 2 and moves to 3. Next come 3, 4
        // and 0, moving to 1, then 1 to 3, moving to 4. Exposure is measured 500 ms later, after
        // the new rows are laid out.
        recommendListLayout.removeAllViews();
        int end = Math.min(recommendList.size(), recommendIndex + 3);
        for (int i = recommendIndex; i < end; i++) {
            KnowArticleItemView itemView = new KnowArticleItemView(this, 8);
            itemView.bindArticle(recommendList.get(i), i, end, "");
            recommendListLayout.addView(itemView.getItemView());
        }
        recommendIndex = end;
        if (recommendIndex >= recommendList.size()) {
            recommendIndex = 0;
            int count = recommendListLayout.getChildCount();
            if (count < 3) {
                // 不足三条时从列表开头补齐，不超出列表长度
                for (int i = recommendIndex; i < 3 - count && i < recommendList.size(); i++) {
                    KnowArticleItemView itemView = new KnowArticleItemView(this, 8);
                    itemView.bindArticle(recommendList.get(i), i, end, "");
                    recommendListLayout.addView(itemView.getItemView());
                }
                recommendIndex = Math.min(3 - count, recommendList.size());
            }
        }

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRecommendLayout(false);
            }
        }, 500);
    }

    public void updateRecommendLayout(boolean scrolled) {
        try {
            // Tracks exposure within the band from the title bar's bottom (status bar plus 46dp)
            // to the screen height. The enclosing block is only checked after a scroll.
            int headerHeight = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46f);
            int screenHeight = AppConfig.screenHeight;
            ExposureTracker.trackExposure(recommendListLayout, headerHeight, screenHeight);
            if (scrolled) {
                ExposureTracker.trackExposure(recommendLayout, headerHeight, screenHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayProgress() {//设置播放进度，200ms后再次刷新
        try {
            // The loop reschedules itself only while a player exists. Percent is position × 100 /
            // mediaDuration; for example, 30000 of 120000 ms gives 25, with the player's buffer
            // percent as secondary progress. A zero duration leaves the bars alone but still
            // updates the time labels.
            if (KnowMediaService.player != null) {
                int position = KnowMediaService.player.getCurrentPosition();
                nowProgressText.setText(formatTime(position));
                fullCurrentText.setText(formatTime(position));
                if (mediaDuration != 0) {
                    setPlayProgress(position * 100 / mediaDuration, KnowMediaService.player.getBufferPercent());
                }
                uiHandler.sendEmptyMessageDelayed(msgProgress, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == buyLayout) {
            //付费
            try {
                // Click statistic for paid items. A missing item or trade is caught here.
                if (itemDetails.data.trade.price > 0) {
                    StatisticsUtils.logEvent("click", -301, 27, 0, "", buildStatParams());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Paying needs a login. The pay dialog is built once and reused, and it carries a
            // pay_success statistic with the topic id, item id and price.
            if (AccountUtils.isLogin(activity)) {
                if (itemDetails != null && itemDetails.data.trade != null && itemDetails.data.content != null && itemDetails.data.trade.price > 0) {
                    if (payDialog == null) {
                        payDialog = new PayDialog(activity);
                    }
                    JSONObject obj = new JSONObject();
                    try {
                        if (topicId != -1) {
                            obj.put("topic_id", topicId);
                        }
                        obj.put("item_id", itemDetails.data.id);
                        obj.put("price", itemDetails.data.trade.price);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    TongjiData tongjiData = new TongjiData();
                    tongjiData.event = "pay_success";
                    tongjiData.id = -303;
                    tongjiData.module = 27;
                    tongjiData.args = obj.toString();
                    payDialog.setItem(itemDetails.data.content.title, itemDetails.data.trade.trade_id, "" + itemDetails.data.trade.price);
                    payDialog.setStatInfo(27, -302, buildStatParams());
                    payDialog.setTongjiData(tongjiData);
                    payDialog.show();
                }
            } else {
                RegistAndLoginActivity.launch(activity, getResources().getString(R.string.please_login));
            }
        } else if (v == playImage || v == fullPlayImage) {
            if (KnowMediaService.player != null) {
                int state = KnowMediaService.player.getState();
                // Same URL: states 2 and 5 show the spinner, 3 pauses, and 4 resumes, hiding the
                // banner image for video.
                if (KnowMediaService.player.getUrl().equals(mediaUrl)) {//当前位置有资源
                    if (state == 2) {
                        loadingProgress.setVisibility(View.VISIBLE);
                        fullLoadingProgress.setVisibility(View.VISIBLE);
                    } else if (state == 3) {//播,改成暂停
                        KnowMediaService.player.pause();
                    } else if (state == 4) {//暂停，改成播放
                        if (sectionType == 2)
                            mediaBgImage.setVisibility(View.GONE);
                        KnowMediaService.player.start();
                    } else if (state == 5) {
                        loadingProgress.setVisibility(View.VISIBLE);
                        fullLoadingProgress.setVisibility(View.VISIBLE);
                    }
                } else {//当前资源不同
                    // Another URL: plays only when no item is bound or the item is bought or has a
                    // trial. Off Wi-Fi, showPlayDialog asks first until sInitialized is set.
                    if (itemDetails == null || itemDetails.data.trade.buy_status != 0 || itemDetails.data.can_try == 1) {
                        if (CommonUtils.getNetworkType(activity).equals("WIFI") || KnowHomeFragment.sInitialized) {//wifi时，点播放继续播放，接着点下一个wifi或播放完都不再提醒
                            KnowMediaService.player.setListener(new PlayerCallback());
                            KnowMediaService.player.setPlayMode(0);
                            KnowMediaService.player.play(mediaUrl, sectionType == 2 ? videoSurface : null);
                        } else {
                            showPlayDialog();
                        }
                    }
                }
            }
        } else if (v == videoFullscreenLayout) {
            // Full screen is toggled by flipping the player's screen mode and posting a
            // MediaViewEvent, which onEvent(MediaViewEvent) handles. The mode is flipped first, so
            // the scroll handlers and applyVideoMatrix read the new mode. The overlay hides after
            // 5 s.
            if (textureSupported && KnowMediaService.player != null && KnowMediaService.player.isPrepared()) {
                MediaViewEvent mediaViewEvent = new MediaViewEvent();
                mediaViewEvent.view = mediaFrame;
                if (KnowMediaService.player.getScreenMode() == 0) {
                    mediaViewEvent.state = 1;
                    KnowMediaService.player.setScreenMode(1);
                } else if (KnowMediaService.player.getScreenMode() == 1) {
                    mediaViewEvent.state = 0;
                    KnowMediaService.player.setScreenMode(0);
                }
                EventBus.getDefault().post(mediaViewEvent);
                uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
            }
        } else if (v == nextButton) {
            // Reports and stops the current section, advances the service position, then loads the
            // section there. The position is set first, so bindItemData and buildStatParams read
            // the new index.
            if (nextEnabled) {
                if (KnowMediaService.player != null) {
                    reportPlayStat(false);
                    KnowMediaService.player.stop();
                }
                int currentPosition = KnowMediaService.getCurrentPosition() + 1;
                KnowMediaService.setCurrentPosition(currentPosition);
                try {
                    TransSectionsDataBean currentSection = sections.get(currentPosition);
                    loadItem(currentSection.id, false);
                    StatisticsUtils.logEvent("page_view", -3, 27, 0, "", buildStatParams());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == prevButton) {
            // Mirror of next: steps the service position back by one before loading.
            if (prevEnabled) {
                if (KnowMediaService.player != null) {
                    reportPlayStat(false);
                    KnowMediaService.player.stop();
                }
                int currentPosition = KnowMediaService.getCurrentPosition() - 1;
                KnowMediaService.setCurrentPosition(currentPosition);
                try {
                    TransSectionsDataBean currentSection = sections.get(currentPosition);
                    loadItem(currentSection.id, false);
                    StatisticsUtils.logEvent("page_view", -3, 27, 0, "", buildStatParams());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == fullBackButton || v == fullSmallImage) {
            // The back arrow and shrink icon flip the screen mode like the full-screen button, but
            // without the prepared check or hide timer.
            if (KnowMediaService.player != null) {
                MediaViewEvent mediaViewEvent = new MediaViewEvent();
                mediaViewEvent.view = mediaFrame;
                if (KnowMediaService.player.getScreenMode() == 0) {
                    mediaViewEvent.state = 1;
                    KnowMediaService.player.setScreenMode(1);
                } else if (KnowMediaService.player.getScreenMode() == 1) {
                    mediaViewEvent.state = 0;
                    KnowMediaService.player.setScreenMode(0);
                }
                EventBus.getDefault().post(mediaViewEvent);
            }
        } else if (v == noDataImage || v == noDataText) {
            // Retry reloads the section at the current service position, or itemId when there is
            // no section list.
            if (sections.size() > 0) {
                loadItem(sections.get(KnowMediaService.getCurrentPosition()).id, false);
            } else {
                loadItem(itemId, false);
            }
        } else if (v == mediaBgImage) {
            // In full screen a tap on the banner toggles the overlay, and showing it restarts the
            // 5 s hide timer.
            if (KnowMediaService.player != null && KnowMediaService.player.getScreenMode() == 1) {
                if (controlsVisible) {
                    uiHandler.removeMessages(msgHideControls);
                    controlsVisible = false;
                    fullControlLayout.setVisibility(View.GONE);
                    fullTitleLayout.setVisibility(View.GONE);
                } else {
                    controlsVisible = true;
                    fullControlLayout.setVisibility(View.VISIBLE);
                    fullTitleLayout.setVisibility(View.VISIBLE);
                    uiHandler.removeMessages(msgHideControls);
                    uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
                }
            }
        } else if (v == textureView) {
            // Inline, taps toggle the trial banner only for trial videos, and it auto-hides after
            // 5 s. In full screen they toggle the overlay the same way as a banner tap.
            if (KnowMediaService.player != null) {
                if (KnowMediaService.player.getScreenMode() == 0) {
                    if (hasTry) {
                        if (mediaTryText.getVisibility() == View.VISIBLE) {
                            uiHandler.removeMessages(msgHideTry);
                            mediaTryText.setVisibility(View.GONE);
                            videoFullscreenLayout.setVisibility(View.GONE);
                        } else {
                            mediaTryText.setVisibility(View.VISIBLE);
                            videoFullscreenLayout.setVisibility(View.VISIBLE);
                            uiHandler.removeMessages(msgHideTry);
                            uiHandler.sendEmptyMessageDelayed(msgHideTry, 5000);
                        }
                    }
                } else if (KnowMediaService.player.getScreenMode() == 1) {
                    if (controlsVisible) {
                        uiHandler.removeMessages(msgHideControls);
                        controlsVisible = false;
                        fullControlLayout.setVisibility(View.GONE);
                        fullTitleLayout.setVisibility(View.GONE);
                    } else {
                        controlsVisible = true;
                        fullControlLayout.setVisibility(View.VISIBLE);
                        fullTitleLayout.setVisibility(View.VISIBLE);
                        uiHandler.removeMessages(msgHideControls);
                        uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
                    }
                }
            }
        } else if (v == shareButton) {
            if (!TextUtils.isEmpty(shareLink)) {
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.setShareContent(shareTitle, shareSubtitle, shareCover, shareLink);
                shareDialog.show();
                StatisticsUtils.logEvent("click", -305, 27, 0, "", buildStatParams());
            }
        } else if (v == changeText) {
            // Shows the next batch of three and reports the click on the ad layout.
            showRecommend();
            recommendAdLayout.reportClick();
        }
    }

    private void showPlayDialog() {
        // Asks before playing when not on Wi-Fi. Continuing sets KnowHomeFragment.sInitialized,
        // which onClick checks so later plays skip this dialog.
        if (loginDialog == null) {
            loginDialog = new ConfirmDialog2(activity);
            loginDialog.setTitle(R.string.notice2);
            loginDialog.setMessage(R.string.str_play_dialog_msg);
            loginDialog.setPositiveButton(activity.getString(R.string.manager_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (KnowMediaService.player != null) {
                        KnowHomeFragment.sInitialized = true;
                        KnowMediaService.player.setListener(new PlayerCallback());
                        KnowMediaService.player.setPlayMode(0);
                        KnowMediaService.player.play(mediaUrl, sectionType == 2 ? videoSurface : null);
                    }
                }
            });
            loginDialog.setNegativeButton(activity.getString(R.string.stop), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                }
            });
        }
        loginDialog.show();
    }

    private void loadItem(long id, boolean refresh) {
        // itemId is set before the request, so the ArticleDetailEvent check accepts only this
        // item's detail.
        itemId = id;
        artsPresenter.requestDetail(activity, id, topicId, refresh);
    }

    private void loadRecommendArts() {
        // Requests recommendations for catId while none is in flight. Each completion callback
        // clears loadingRecommend, and results and failures reach the views through msgRecommend
        // and msgHideRecommend.
        if (catId > 0 && !loadingRecommend) {
            artsPresenter.requestRecommend(activity, catId, new BaseApi.BasicCallback() {
                @Override
                public void onStart(Object o) {
                    loadingRecommend = true;
                }

                @Override
                public void onSuccess(Object o) {
                    loadingRecommend = false;
                    KnowArtsListBean bean = (KnowArtsListBean) o;
                    uiHandler.obtainMessage(msgRecommend, bean).sendToTarget();
                }

                @Override
                public void onFail(Object o) {
                    loadingRecommend = false;
                    uiHandler.sendEmptyMessage(msgHideRecommend);
                }

                @Override
                public void onFinish() {
                    loadingRecommend = false;
                }
            });
        }
    }

    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        // Uses the same ramp as the list scroll listener, driven here by the head scroll view's
        // offset t.
        if (KnowMediaService.player != null && KnowMediaService.player.getScreenMode() == 1) {
            titleBarLayout.getBackground().setAlpha(0);
        } else if (sectionType == 0) {
            titleBarLayout.getBackground().setAlpha(255);
        } else {
            if (t <= titleStartPx) {
                titleBarLayout.getBackground().setAlpha(0);
            } else {
                float F = 255.0f / titleRangePx;
                int result = (int) (F * (t - titleStartPx)) + 50;
                if (result > 255) {
                    result = 255;
                }
                titleBarLayout.getBackground().setAlpha(result);
            }
        }
    }

    @Override
    public void onScrollStop(boolean last, int total) {
        // When the header scroll view stops, the ad and recommendation exposure refresh as they do
        // on list idle.
        commentBarHelper.refreshAd();
        updateRecommendLayout(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyVideoMatrix() {
        // Fits the video into the view without distortion. TextureView stretches the frame to the
        // view, so the matrix scales back to video size and centres it. It then scales by the
        // smaller fit ratio about the view centre. Example: view 1080×607 and video 640×480 give
        // ratios 1.69 and 1.26, so the picture is about 809×607 with side bars. Full screen uses
        // screenHeight as width and screenWidth as height.
        try {
            int videoWidth = KnowMediaService.player.getVideoWidth();
            int videoHeight = KnowMediaService.player.getVideoHeight();
            int viewWidth;
            int viewHeight;
            if (KnowMediaService.player.getScreenMode() == 0) {
                viewWidth = AppConfig.screenWidth;
                viewHeight = AppConfig.screenWidth * 9 / 16;
            } else {
                viewWidth = AppConfig.screenHeight;
                viewHeight = AppConfig.screenWidth;
            }
            float scaleX = viewWidth / (float) videoWidth;
            float scaleY = viewHeight / (float) videoHeight;
            Matrix matrix = new Matrix();
            matrix.preTranslate((viewWidth - videoWidth) / 2, (viewHeight - videoHeight) / 2);
            matrix.preScale(videoWidth / (float) viewWidth, videoHeight / (float) viewHeight);
            if (scaleX >= scaleY) {
                matrix.postScale(scaleY, scaleY, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(scaleX, scaleX, viewWidth / 2, viewHeight / 2);
            }
            textureView.setTransform(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Video only: records the play statistic, keeps the position in savedPosition and stops
        // the player. PlayerCallback seeks back to it when the media is prepared again, and the
        // next start statistic counts from it.
        if (sectionType == 2) {
            resumed = false;
            if (KnowMediaService.player != null) {
                reportPlayStat(false);
                savedPosition = KnowMediaService.player.getCurrentPosition();
                KnowMediaService.player.stop();//切换后台停止播放
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity resumed for full-screen handling, logs a page view and registers the
        // matching exit statistic.
        resumed = true;
        StatisticsUtils.logEvent("page_view", -3, 27, 0, "", buildStatParams());
        setExitStatistics("exit", -3, 27, 0, "", buildStatParams(), "");
    }

    @Override
    protected boolean isSpecialLayout() {
        return true;
    }

    private String buildStatParams() {
        JSONObject object = new JSONObject();
        // With a section list, item_id is the section at the service's current position; an
        // out-of-range position is caught, and the JSON then lacks item_id. Without a list, itemId
        // is used when set.
        try {
            if (topicId != -1) {
                object.put("topic_id", topicId);
            }
            if (!TextUtils.isEmpty(contentJson)) {
                int currentSectionPosition = KnowMediaService.getCurrentPosition();//当前分段位置
                TransSectionsDataBean currentSection = sections.get(currentSectionPosition);
                object.put("item_id", currentSection.id);
            } else if (itemId != -1) {
                object.put("item_id", itemId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: unregister from EventBus, drop all uiHandler work, and detach the player
        // listener so callbacks stop reaching this activity. The WebView is then removed from its
        // parent before it is destroyed.
        KnowMediaService.manualStop = false;
        EventBus.getDefault().unregister(this);
        uiHandler.removeCallbacksAndMessages(null);
        if (KnowMediaService.player != null) {
            KnowMediaService.player.setListener((VideoPlayerListener) null);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();// 释放Webview占用的内存
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void onEvent(MediaViewEvent event) {//full_mode，0：非全屏，1：全屏
        try {
            // Acts only for video while resumed. Entering (1) turns landscape, disables gestures
            // and stores the view's slot, then moves the view into fullScreenFrame at index 0 so
            // the overlay draws above it. Leaving (0) reverses this using the slot stored on
            // entry, shows the overlay again and scrolls the header to the top after 800 ms.
            if (sectionType == 2) {
                videoView = event.view;
                if (videoView != null && resumed) {
                    if (event.state == 0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setIsGestureViewEnable(true);
                        fullScreenFrame.removeView(videoView);
                        fullScreenLayout.setVisibility(View.GONE);
                        videoParent.addView(videoView, videoChildIndex, videoLayoutParams);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                headScrollView.scrollTo(0, 0);
                            }
                        }, 800);
                        controlsVisible = true;
                        fullControlLayout.setVisibility(View.VISIBLE);
                        fullTitleLayout.setVisibility(View.VISIBLE);
                        uiHandler.removeMessages(msgHideControls);
                    } else if (event.state == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setIsGestureViewEnable(false);
                        videoParent = (ViewGroup) videoView.getParent();
                        videoLayoutParams = videoView.getLayoutParams();
                        videoChildIndex = videoParent.indexOfChild(videoView);
                        videoParent.removeView(videoView);
                        fullScreenLayout.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        fullScreenFrame.addView(videoView, 0, layoutParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //购买成功后重新加载详情
    public void onEvent(BuySuccessEvent event) {
        // After a purchase the current item is reloaded, so buy status, trial text and playback
        // rules update.
        if (event != null) {
            buyFrame.setVisibility(View.GONE);
            CommonUtils.showToast(activity, activity.getResources().getString(R.string.know_buy_success));
            try {
                if (sections.size() > 0) {
                    loadItem(sections.get(KnowMediaService.getCurrentPosition()).id, false);
                } else {
                    loadItem(itemId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //登陆消息加载详情页
    public void onEventMainThread(LoginStateEvent event) {
        // Login state 0 hides the price bar and reloads the current item the same way as a
        // purchase.
        if (event.state == 0) {
            buyFrame.setVisibility(View.GONE);
            try {
                if (sections.size() > 0) {
                    loadItem(sections.get(KnowMediaService.getCurrentPosition()).id, false);
                } else {
                    loadItem(itemId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves full-screen video first: with a player in screen mode 1 and a stored video
        // view, it posts an exit MediaViewEvent. Every other case, including an exception, closes
        // the activity, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (sectionType == 2) {
                    if (KnowMediaService.player == null) {
                        close();
                    } else if (KnowMediaService.player.getScreenMode() == 1) {
                        if (videoView == null) {
                            close();
                            return true;
                        }
                        MediaViewEvent mediaViewEvent = new MediaViewEvent();
                        mediaViewEvent.view = mediaFrame;
                        mediaViewEvent.state = 0;
                        KnowMediaService.player.setScreenMode(0);
                        EventBus.getDefault().post(mediaViewEvent);
                    } else {
                        close();
                    }
                } else {
                    close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //bind数据
    public void onEventMainThread(ArticleDetailEvent event) {
        // Only the detail for the current itemId is bound, so a late response for an item left
        // through prev or next is ignored. Without TextureView support, video is demoted to type 1
        // and plays without a surface. The first comment page follows binding.
        if (event != null && event.bean != null && event.bean.data.id == itemId) {
            itemDetails = event.bean;
            if (!textureSupported && itemDetails.data.section_type == 2) {
                itemDetails.data.section_type = 1;
            }
            loadingView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            bindItemData();
            loadComments(1);
        }
    }

    //播放状态改变
    public void onEventMainThread(PlayStateEvent event) {//播放状态改变时调用
        // Only event state 0 is handled. Player states 2 and 3 keep the screen on and record where
        // playback started: audio uses the current position, while video uses savedPosition when
        // returning from onPause. Other states release the screen. State 1 resets the header; the
        // rest report the statistic and show paused icons.
        if (KnowMediaService.player != null && event.state == 0) {
            int state = KnowMediaService.player.getState();
            if (state == 2 || state == 3) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (sectionType == 1) {
                    playStartPosition = KnowMediaService.player.getCurrentPosition();
                } else {//是视频
                    if (savedPosition == 0) {//不是从其他页面返回的
                        playStartPosition = KnowMediaService.player.getCurrentPosition();
                    } else {
                        playStartPosition = savedPosition;
                    }
                }
                playImage.setImageResource(R.drawable.icon_player_broadcast);
                fullPlayImage.setImageResource(R.drawable.icon_playquanping_broadcast);
                if (state == 2) {//准备播放前进度条显示
                    loadingProgress.setVisibility(View.VISIBLE);
                    fullLoadingProgress.setVisibility(View.VISIBLE);
                    if (hasTry && KnowMediaService.player.getScreenMode() == 0) {
                        uiHandler.sendEmptyMessageDelayed(msgHideTry, 5000);
                    }
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (state == 1) {
                    resetPlayerViews();
                } else {
                    reportPlayStat(true);
                    playImage.setImageResource(R.drawable.icon_player_suspend);
                    fullPlayImage.setImageResource(R.drawable.icon_playquanping_broadcast_1);
                }
            }
        }
    }

    private void reportPlayStat(boolean force) {
        try {
            // Reports whole seconds played; for example, start 12500 ms and end 47900 ms give s_t
            // 12, e_t 47 and p_t 35. Nothing is sent unless end exceeds start and the player
            // duration is positive. try is 1 for an unbought item. The event id is the current
            // section id, or itemId without sections.
            int state = KnowMediaService.player.getState();
            if (!force && (state == 1 || state == 4)) {//非强制时，状态1、4不上报
                return;
            }
            playEndPosition = KnowMediaService.player.getCurrentPosition();//返回的是整数毫秒
            JSONObject obj = new JSONObject();
            if (topicId != -1) {
                obj.put("topic_id", topicId);
            }
            int start = playStartPosition / 1000;
            int end = playEndPosition / 1000;
            if (end - start > 0) {
                int total = KnowMediaService.player.getDuration() / 1000;
                if (total > 0) {
                    obj.put("p_t", "" + (end - start));
                    obj.put("s_t", "" + start);
                    obj.put("e_t", "" + end);
                    obj.put("t_t", "" + total);
                    if (itemDetails.data.trade.buy_status == 0) {
                        obj.put("try", "1");
                    } else {
                        obj.put("try", "0");
                    }
                    StatisticsUtils.logEvent("play", sections.size() > 0 ? (int) sections.get(KnowMediaService.getCurrentPosition()).id : (int) itemId,
                            27, 0,"", obj.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(ArticleCommentedEvent event) {
        if (event != null) {
            // After a new comment, the comment bar is updated and the first page reloaded; text
            // items also drop the divider.
            commentBarHelper.updateVisibility(0, 1);
            if (sectionType == 0)
                divView.setVisibility(View.GONE);
            loadComments(1);
        }
    }

    private void loadComments(int pageIndex) {
        // Sets the flag the scroll listener checks, and each result callback clears it. Success
        // goes to msgCommentsPage, more-success to msgCommentsMore, and failure or no data to
        // msgCommentsError. onPageInfo and onMoreFail adjust paging and the footer directly.
        loadingComments = true;
        commentLoader.requestComments(activity, pageIndex, itemId, new BaseApi.FullCallback() {
            @Override
            public void onStart(Object o) {
            }

            @Override
            public void onSuccess(Object o) {
                loadingComments = false;
                KnowCommentResultBean resultBean = (KnowCommentResultBean) o;
                uiHandler.obtainMessage(msgCommentsPage, resultBean).sendToTarget();
            }

            @Override
            public void onFail(Object o) {
                loadingComments = false;
                uiHandler.obtainMessage(msgCommentsError, 0).sendToTarget();
            }

            @Override
            public void onNoData(Object o) {
                loadingComments = false;
                uiHandler.obtainMessage(msgCommentsError, 1).sendToTarget();
            }

            @Override
            public void onPageInfo(Object o) {
                loadingComments = false;
                KnowCommentResultBean bean = (KnowCommentResultBean) o;
                if (bean != null) {
                    totalPages = bean.data.total_page;//评论的页数
                    KnowClassDetailActivity.this.pageIndex = bean.data.page_index;
                    footerLoading.setDialogVisibility(totalPages <= KnowClassDetailActivity.this.pageIndex ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onMoreSuccess(Object o) {
                loadingComments = false;
                KnowCommentResultBean bean = (KnowCommentResultBean) o;
                uiHandler.obtainMessage(msgCommentsMore, bean).sendToTarget();
            }

            @Override
            public void onMoreFail(Object o) {
                loadingComments = false;
                footerLoading.setDialogVisibility(View.GONE);
            }

            @Override
            public void onMoreNoData(Object o) {
            }

            @Override
            public void onFinish() {
                loadingComments = false;
            }
        });
    }


    private void updateCommentEmptyView() {
        if (commentList.size() <= 0) {
            noCommentLayout.setVisibility(View.VISIBLE);
        } else {
            noCommentLayout.setVisibility(View.GONE);
        }
    }

    private class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks only on user drags, and only for an item that is unbound, bought or has a
            // trial; otherwise both bars snap back to 0. The target is mediaDuration × progress /
            // 100. Past the player's own duration, for example 50% of 600000 ms against 120000 ms,
            // no seek happens and inline trial videos show the banner for 5 s.
            if (itemDetails == null || itemDetails.data.trade.buy_status != 0 || itemDetails.data.can_try == 1) {
                if (fromUser && KnowMediaService.player != null) {
                    int progressPosition = mediaDuration * progress / 100;
                    if (progressPosition >= 0 && progressPosition <= KnowMediaService.player.getDuration()) {
                        KnowMediaService.player.seekTo(progressPosition);
                    } else {
                        if (KnowMediaService.player.getScreenMode() == 0 && hasTry && mediaTryText.getVisibility() == View.GONE) {
                            mediaTryText.setVisibility(View.VISIBLE);
                            videoFullscreenLayout.setVisibility(View.VISIBLE);
                            uiHandler.removeMessages(msgHideTry);
                            uiHandler.sendEmptyMessageDelayed(msgHideTry, 5000);
                        }
                    }
                }
            } else {
                setPlayProgress(0, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class TouchLock implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Consuming the touch stops the seekbar from being dragged while a player exists but
            // is not prepared. With no player, the bar receives touches.
            return KnowMediaService.player != null && !KnowMediaService.player.isPrepared();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new Surface wraps each available texture. Only video items hand it to the player
            // and apply the fit matrix; other items clear the player's surface.
            videoSurface = new Surface(surfaceTexture);
            if (KnowMediaService.player != null) {
                if (sectionType == 2) {
                    KnowMediaService.player.setSurface(videoSurface);
                    applyVideoMatrix();
                } else {
                    KnowMediaService.player.setSurface((Surface) null);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Detaches the player before releasing the surface. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            if (videoSurface != null) {
                if (KnowMediaService.player != null) {
                    KnowMediaService.player.setSurface((Surface) null);
                }
                videoSurface.release();
                videoSurface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    private class PlayerCallback implements VideoPlayerListener {
        @Override
        public void onMediaPrepared() {//准备完成
            // Starts playback, then seeks once to a position saved in onPause and clears it. It
            // also restarts the 200 ms progress loop and, for video, hides the banner and fits the
            // picture.
            if (KnowMediaService.player != null) {
                KnowMediaService.player.start();
                if (savedPosition != 0) {
                    KnowMediaService.player.seekTo(savedPosition);
                    savedPosition = 0;
                }
                uiHandler.removeMessages(msgProgress);
                uiHandler.sendEmptyMessage(msgProgress);
                loadingProgress.setVisibility(View.GONE);
                fullLoadingProgress.setVisibility(View.GONE);
                if (sectionType == 2) {
                    mediaBgImage.setVisibility(View.GONE);
                    applyVideoMatrix();
                }
            }
        }

        @Override
        public void onMediaCompletion() {//完成
            if (KnowMediaService.player != null) {
                // Completion reports the statistic and stops the player. Audio with no enabled
                // next section also sends the cancel broadcast.
                reportPlayStat(true);
                KnowMediaService.player.stop();
                if (sectionType == 1 && !nextEnabled) {
                    Intent cancelIntent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE");
                    sendBroadcast(cancelIntent);
                }
            }
        }

        @Override
        public void onMediaBuffering() {
            loadingProgress.setVisibility(View.VISIBLE);
            fullLoadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onMediaBufferingEnd() {
            loadingProgress.setVisibility(View.GONE);
            fullLoadingProgress.setVisibility(View.GONE);
        }

        @Override
        public void onMediaError() {
            if (KnowMediaService.player != null) {
                // An error reports the statistic without forcing, so states 1 and 4 skip it, then
                // stops the player.
                reportPlayStat(false);
                KnowMediaService.player.stop();
            }
        }

        @Override
        public void onSeekComplete() {

        }
    }

}
