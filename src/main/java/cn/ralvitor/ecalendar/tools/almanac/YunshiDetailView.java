/*
 * Builds and drives a fortune detail screen: it inflates one layout, fills it with a FortuneBean's
 * scores, lucky items, weekly trend and texts, and reports which ad views are on screen. loadData
 * runs three stages in order: ad-driven content from peacockManager, then the cached FortuneBean
 * (or fixed demo values when there is none), then a network fetch on a worker executor. The fetch
 * result comes back as handler messages to handlerMessage, which rebinds the views and then calls
 * requestScore to load the destined-ad block. The stored user profile is re-read by loadUserInfo
 * on each refresh, and it decides both which header block is shown and what birth parameters the
 * fetch sends. The host must forward activity results to handleActivityResult and page lifecycle
 * calls to onPageStart and onPageEnd; showShare captures a screenshot for the share dialog.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.GridViewInScrollView;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.DestinedAdBean;
import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.astro.wishing.RiseNumberTextView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Receives its own button clicks through onClick, and receives the messages posted by its worker
 * tasks through handlerMessage via HandlerHelper.MessageCallback.
 */
public class YunshiDetailView implements View.OnClickListener, HandlerHelper.MessageCallback {

    /**
     * Inflated with a null parent, so it has no layout parent until the host adds the view
     * returned by getView; every findViewById in initViews searches this tree.
     */
    private View rootView;
    /**
     * Parsed in place by loadUserInfo on each refresh, and replaced as a whole by onEvent when the
     * stored profile differs; the worker thread in fetchRemoteData reads and writes it too.
     */
    private AlmanacData userInfo = new AlmanacData();
    /**
     * -1 means no score is known yet. It is set from scores.total whenever data is bound, and
     * requestScore sends it as the "score" parameter, filling it from almanacData first if it is
     * still -1.
     */
    private int currentScore = -1;
    /**
     * True while a requestScore task is running; the destined-ad refresh callback ignores taps
     * while it is set. It is cleared on the task's early returns and by the 4001 and 4002 message
     * handlers.
     */
    private boolean refreshing = false;
    /**
     * Start value of the next count-up animation; after each start it becomes the target, so a
     * first total of 85 animates 0 to 85, and a later total of 78 animates 85 to 78.
     */
    private int lastScore = 0;
    /**
     * Set when a new total arrives while scoreText1 is still animating; the OnEndListener then
     * starts the deferred run instead of cutting the current one short.
     */
    private boolean pendingScoreAnim = false;
    /**
     * True only when loadUserInfo found a name, a gender and a calendar type other than -1, and a
     * non-empty birth date; it chooses between the profile header and the input prompt, and
     * between real and placeholder fetch parameters.
     */
    private boolean hasUserInfo = false;
    /**
     * Birth year, month and day split from userInfo.birthDate by CommonUtils.parseDate; they are
     * lunar values when calendarType is not 1, and fetchRemoteData converts them to solar before
     * sending.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    /**
     * Tab indices used by tabClickListener: love is firstTab (0), career is firstTab + 1 (1),
     * wealth is secondTab (2), matching the branches in selectTab.
     */
    private final int firstTab = 0;
    /**
     * Static, so every instance shares it; selectTab writes it and the center-ad click reads it to
     * choose which ad to open.
     */
    private static int selectedTab = 0;
    private final int secondTab = 2;
    private final int thirdTab = 3;
    /**
     * Worker tasks post message codes here (0 result, 2 show loading, 3 hide loading, 4001 and
     * 4002 for the destined-ad request) and handlerMessage handles them; it also runs the delayed
     * Runnables used across the class.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private Activity activity;
    private Fragment fragment;
    private PeacockManager peacockManager;
    private AppPreferences2 settings;
    /**
     * A cached pool, so each fetchRemoteData or requestScore call runs on its own worker and two
     * of them can run at the same time against the shared fields.
     */
    private Executor executor;
    /**
     * Latest FortuneBean, from the cache or the network; it stays null in demo mode, and every
     * reader outside bindData checks it before use.
     */
    private FortuneBean almanacData;
    private ShareDialog shareDialog;
    /**
     * Second copy of the fortune content, kept inside shareLayout and filled next to the main
     * views so showShare can capture it.
     */
    private YunShiShareCard shareView;

    /**
     * Services and views must exist before loadData, because loadContent reads peacockManager and
     * settings and every load step writes into the views. delayLoad posts the first load 200 ms
     * later instead of right away.
     */
    public YunshiDetailView(Activity activity, Fragment fragment, boolean delayLoad) {
        this.activity = activity;
        this.fragment = fragment;
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_yunshi_detail, null);
        initServices();
        initViews();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, delayLoad ? 200 : 0);
    }

    /**
     * Returns the inflated root; the host attaches it to its own hierarchy.
     */
    public View getView() {
        return rootView;
    }

    /**
     * With no fragment, the screens opened by onClick report their results to the activity, which
     * must pass them to handleActivityResult.
     */
    public YunshiDetailView(Activity activity, boolean delayLoad) {
        this(activity, null, delayLoad);
    }

    /**
     * Must run before loadContent and loadCachedData, which read peacockManager and settings.
     */
    private void initServices() {
        peacockManager = PeacockManager.getInstance(activity, AppConfig.peacockAppKey);
        settings = AppPreferences2.getInstance(activity);
        executor = Executors.newCachedThreadPool();
    }

    private ObservableScrollView scrollView;
    private TextView scoreText;
    private ETNetworkImageView avatarImage;
    private TextView nameText;
    private TextView birthdayText;
    private TextView wealthText;
    private TextView luckyNum;
    private TextView luckyColor;
    private ETNetworkImageView colorImage;
    private TextView luckyFood;
    private LinearLayout userInfoLayout;
    private GridViewInScrollView adGrid;
    private LinearLayout inputInfoLayout;
    private TextView noInfoTip;
    private ETADLayout inputAd;
    private ETADLayout loginAd;
    private TextView loginButton;
    private RelativeLayout exampleLayout;
    /**
     * Arc-style total display; animateScore sets it directly while scoreText1 counts up to the
     * same total.
     */
    private AlmanacScoreView scoreView;
    private LinearLayout topAdLayout;
    private LinearLayout taohuaLayout;
    private ImageView taohuaIcon;
    private TextView temScore;
    private TextView tempDesc;
    private TextView taohuaDesc;
    private LinearLayout todayDescLayout;
    private TextView todayDesc;
    private LinearLayout todayCommentLayout;
    private TextView todayComment;
    private ETADLayout productAd;
    private ETNetworkImageView productImage;
    private TextView productTitle;
    private TextView productDesc;
    private LinearLayout shareLayout;
    private ImageView navLine0;
    private ImageView navLine1;
    private ImageView navLine2;
    private ImageView navLine3;
    private LoadingView loadingView;
    private YunShiProgressView loveProgress;
    private YunShiProgressView careerProgress;
    private YunShiProgressView wealthProgress;
    /**
     * Shows the description for whichever tab is selected (love, career or wealth), not only love;
     * selectTab rewrites it on each switch.
     */
    private TextView loveDescribe;
    private AlmanacYunShiTrendView trendView;
    private RelativeLayout trendLayout;
    private LinearLayout loveTagLayout;
    private LinearLayout wealthTagLayout;
    private LinearLayout careerTagLayout;
    private TextView loveTag;
    private TextView careerTag;
    private TextView wealthTag;
    private DestinedAdView destinedAdView;
    /**
     * Count-up number for the total score; initViews gives it an 800 ms duration and an end
     * listener that chains deferred animations.
     */
    private RiseNumberTextView scoreText1;
    private ETADLayout destinedAd;
    private TextView centerAdTitle;
    private ETADLayout centerAd;
    /**
     * Ads for the center button under the trend chart; loadContent replaces it, and both selectTab
     * and the center-ad click check it for null before use.
     */
    private AdList centerAdList = new AdList();
    private ImageView trendTag1;
    private ImageView trendTag2;
    private LinearLayout dashicesuanLayout;
    /**
     * Reused across requestScore calls: the object is created once and each successful response is
     * parsed into it.
     */
    private DestinedAdBean destinedAdData;

    /**
     * Finds every view once, fixes stat ids and click listeners, draws rounded backgrounds, and
     * marks today's weekday on the trend chart; it only touches views, so it is safe to run before
     * any data exists.
     */
    private void initViews() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
        //滚动结束后统计曝光
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
            }

            @Override
            public void onScrollEnd(boolean top, int y) {
                // Each time scrolling stops, all tracked views are checked again against the
                // visible window, whichever way the scroll ended.
                adjustLayoutOffsets();
            }
        });
        scoreText1 = (RiseNumberTextView) rootView.findViewById(R.id.tv_fenshu);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        wealthText = (TextView) rootView.findViewById(R.id.tv_caiwei);
        luckyNum = (TextView) rootView.findViewById(R.id.tv_lucky_num);
        luckyColor = (TextView) rootView.findViewById(R.id.tv_jise);
        luckyFood = (TextView) rootView.findViewById(R.id.tv_lucky_food);
        foodText = (TextView) rootView.findViewById(R.id.tx_food);
        adGrid = (GridViewInScrollView) rootView.findViewById(R.id.gv_ad);
        inputInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_input_info);
        noInfoTip = (TextView) rootView.findViewById(R.id.tv_no_info_tip);
        inputAd = (ETADLayout) rootView.findViewById(R.id.et_input);
        inputAd.setAdInfo(-204, 4, 0);
        TextView inputButton = (TextView) rootView.findViewById(R.id.btn_input);
        inputButton.setOnClickListener(this);
        CommonUtils.setRoundRectBackground(inputButton, CommonUtils.dip2px(activity, 1f), activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.white_80), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.black_10), CommonUtils.dip2px(activity, 4f));
        loginAd = (ETADLayout) rootView.findViewById(R.id.et_login);
        loginAd.setAdInfo(-205, 4, 0);
        loginButton = (TextView) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        CommonUtils.setRoundRectBackground(loginButton, 0, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.color_f7f7f7), CommonUtils.dip2px(activity, 4f));
        exampleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_example);
        userInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_user_info);
        userInfoLayout.setOnClickListener(this);
        avatarImage = (ETNetworkImageView) rootView.findViewById(R.id.iv_avatar);
        avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        colorImage = (ETNetworkImageView) rootView.findViewById(R.id.iv_color_img);
        birthdayText = (TextView) rootView.findViewById(R.id.tv_birthday);
        scoreView = (AlmanacScoreView) rootView.findViewById(R.id.score_view);
        topAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_top_ad);
        taohuaLayout = (LinearLayout) rootView.findViewById(R.id.ll_taohua);
        taohuaIcon = (ImageView) rootView.findViewById(R.id.iv_taohua_icon);
        temScore = (TextView) rootView.findViewById(R.id.tv_tem_score);
        tempDesc = (TextView) rootView.findViewById(R.id.tv_temp_desc);
        taohuaDesc = (TextView) rootView.findViewById(R.id.tv_taohua_desc);
        todayDescLayout = (LinearLayout) rootView.findViewById(R.id.ll_today_desc);
        todayDesc = (TextView) rootView.findViewById(R.id.tv_today_desc);
        todayCommentLayout = (LinearLayout) rootView.findViewById(R.id.ll_today_comment);
        todayComment = (TextView) rootView.findViewById(R.id.tv_today_comment);
        productAd = (ETADLayout) rootView.findViewById(R.id.et_product);
        productAd.setAdInfo(-203, 4, 0);
        productAd.setOnClickListener(this);
        productImage = (ETNetworkImageView) rootView.findViewById(R.id.iv_product_img);
        productTitle = (TextView) rootView.findViewById(R.id.tv_product_title);
        productDesc = (TextView) rootView.findViewById(R.id.tv_product_desc);
        navLine0 = (ImageView) rootView.findViewById(R.id.iv_nav_line0);
        navLine1 = (ImageView) rootView.findViewById(R.id.iv_nav_line1);
        navLine2 = (ImageView) rootView.findViewById(R.id.iv_nav_line2);
        navLine3 = (ImageView) rootView.findViewById(R.id.iv_nav_line4);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        loveProgress = (YunShiProgressView) rootView.findViewById(R.id.progress_love);
        // Types 0, 1 and 2 match the tab indices selectTab uses, so the highlighted bar lines up
        // with the selected tab.
        loveProgress.setType(0);
        careerProgress = (YunShiProgressView) rootView.findViewById(R.id.progress_career);
        careerProgress.setType(1);
        wealthProgress = (YunShiProgressView) rootView.findViewById(R.id.progress_wealth);
        wealthProgress.setType(2);
        loveDescribe = (TextView) rootView.findViewById(R.id.tv_love_describe);
        //趋势
        trendView = (AlmanacYunShiTrendView) rootView.findViewById(R.id.trend_view_love);
        trendView.setType(0);
        // Hidden until selectTab (with real data) or showDemoData gives it values.
        trendView.setVisibility(View.GONE);
        if (year != 0) {
            cal.set(year, month - 1, day);
        }
        //周一为0，周日为6
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        if (weekDay == 1) {
            weekDay = 6;
        } else {
            weekDay -= 2;
        }
        trendView.setSelectItem(weekDay);
        trendLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yunshi_trend);
        CommonUtils.setRoundRectBackground(trendLayout, CommonUtils.dip2px(activity, 2f), activity.getResources().getColor(R.color.color_8f8f8f), activity.getResources().getColor(R.color.color_8f8f8f), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
        //推广广告
        destinedAdView = new DestinedAdView(activity, new DestinedAdView.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                StatisticsUtils.logEvent("click", -241, 4, 0, "", "");
                if (!refreshing) {
                    requestScore(1);
                }
            }
        });
        // The share card is built once; its view lives in shareLayout, which showShare makes
        // visible only while it takes the screenshot.
        shareView = new YunShiShareCard(activity);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.ll_share);
        shareLayout.addView(shareView.getShareView());

        //分数滚动
        scoreText1.setOnEndListener(new RiseNumberTextView.OnEndListener() {
            @Override
            public void onEnd() {
                // The deferred run reads almanacData.scores.total, which animateScore used just
                // before setting the flag, so the animation ends on the newest total.
                if (pendingScoreAnim) {
                    pendingScoreAnim = false;
                    scoreText1.setRange(lastScore, almanacData.scores.total);
                    lastScore = almanacData.scores.total;
                    scoreText1.start();
                }
            }
        });
        scoreText1.setDuration(800);
        destinedAd = (ETADLayout) rootView.findViewById(R.id.et_ad_destined);
        destinedAd.setAdInfo(-24, 4, 0);
        destinedAd.addView(destinedAdView.getView());
        // Hidden until a 4001 message brings at least one item.
        destinedAd.setVisibility(View.GONE);
        CommonUtils.setRoundRectBackground((LinearLayout) rootView.findViewById(R.id.ll_trend_tag), CommonUtils.dip2px(activity, 2f), activity.getResources().getColor(R.color.color_f7f7f7), activity.getResources().getColor(R.color.color_f7f7f7), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
        loveTag = (TextView) rootView.findViewById(R.id.tv_love_tag);
        careerTag = (TextView) rootView.findViewById(R.id.tv_career_tag);
        wealthTag = (TextView) rootView.findViewById(R.id.tv_wealth_tag);
        loveTagLayout = (LinearLayout) rootView.findViewById(R.id.ll_love_tag);
        // All three tags and the center ad use one shared listener, which switches on the view id.
        loveTagLayout.setOnClickListener(tabClickListener);
        wealthTagLayout = (LinearLayout) rootView.findViewById(R.id.ll_wealth_tag);
        wealthTagLayout.setOnClickListener(tabClickListener);
        careerTagLayout = (LinearLayout) rootView.findViewById(R.id.ll_career_tag);
        careerTagLayout.setOnClickListener(tabClickListener);
        centerAdTitle = (TextView) rootView.findViewById(R.id.tv_center_ad);
        centerAd = (ETADLayout) rootView.findViewById(R.id.et_center_ad);
        // Shown only when selectTab finds an ad with a non-empty title.
        centerAd.setVisibility(View.GONE);
        centerAd.setOnClickListener(tabClickListener);
        trendTag1 = (ImageView) rootView.findViewById(R.id.iv_trend_tag1);
        trendTag2 = (ImageView) rootView.findViewById(R.id.iv_trend_tag2);
        dashicesuanLayout = (LinearLayout) rootView.findViewById(R.id.ll_dashicesuan);
    }

    /**
     * The cached result (or demo values) is shown at once, while fetchRemoteData updates it in the
     * background; content from loadContent comes first because it does not depend on fortune data.
     */
    private void loadData() {
        loadContent();
        loadCachedData();
        fetchRemoteData();
    }

    /**
     * The arc gets the new total at once; if a count-up is still running, the new one waits for
     * OnEndListener, otherwise it counts from lastScore to the total now.
     */
    private void animateScore() {
        scoreView.setScore(almanacData.scores.total);
        if (scoreText1.isRunning()) {
            pendingScoreAnim = true;
        } else {
            scoreText1.setRange(lastScore, almanacData.scores.total);
            lastScore = almanacData.scores.total;
            scoreText1.start();
        }
    }

    private TextView foodText;

    /**
     * Writes each part of almanacData to its views. A null part hides its section or leaves its
     * views as they were, and any exception stops the rest of the binding and is only printed, so
     * later sections keep their old content.
     */
    private void bindData() {
        try {
            // The header is refreshed first so the profile block matches the data being shown.
            refreshUserState();
            if (almanacData.scores != null) {
                loveProgress.setProgress(almanacData.scores.love.value);
                careerProgress.setProgress(almanacData.scores.career.value);
                wealthProgress.setProgress(almanacData.scores.wealth.value);
                // The progress bars move at once, but the score count-up starts one second later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateScore();
                    }
                }, 1000);
            }

            if (almanacData.detail != null) {
                if (almanacData.detail.describes != null) {
                    if (!TextUtils.isEmpty(almanacData.detail.describes.summary)) {
                        foodText.setVisibility(View.VISIBLE);
                        foodText.setText(almanacData.detail.describes.summary);
                    } else {
                        foodText.setVisibility(View.GONE);
                    }
                } else {
                    foodText.setVisibility(View.GONE);
                }
                wealthText.setText(almanacData.detail.wealthDirection);
                // Numbers are joined with single spaces and no trailing space, so [3, 8] becomes
                // "3 8"; an empty list leaves luckyNum with its previous text and style.
                if (almanacData.detail.luckyNumbers.size() > 0) {
                    String lucky = "";
                    for (int i = 0; i < almanacData.detail.luckyNumbers.size(); i++) {
                        if (i == almanacData.detail.luckyNumbers.size() - 1) {
                            lucky = lucky + almanacData.detail.luckyNumbers.get(i);
                        } else {
                            lucky = lucky + almanacData.detail.luckyNumbers.get(i) + " ";
                        }
                    }
                    // Only a joined value equal to the literal 无 gets the plain 17dip style; any
                    // other value is shown bold at 19dip.
                    if (TextUtils.equals(lucky, "无")) {
                        setLuckyNumEmphasis(false);
                    } else {
                        setLuckyNumEmphasis(true);
                    }
                    luckyNum.setText(lucky);
                }
                if (!TextUtils.isEmpty(almanacData.detail.luckyColorImage)) {
                    colorImage.setVisibility(View.VISIBLE);
                    colorImage.loadImage(almanacData.detail.luckyColorImage, R.drawable.blank);
                } else {
                    colorImage.setVisibility(View.GONE);
                }
                luckyColor.setText(almanacData.detail.luckyColor);
                if (!TextUtils.isEmpty(almanacData.detail.luckyFood)) {
                    // Only the text before the first "、" is shown, so "鱼、虾" shows "鱼"; a separator
                    // at index 0 (or none) keeps the whole string.
                    int index = almanacData.detail.luckyFood.indexOf("、");
                    if (index > 0) {
                        String foodString = almanacData.detail.luckyFood.substring(0, index);
                        luckyFood.setText(foodString);
                    } else {
                        luckyFood.setText(almanacData.detail.luckyFood);
                    }
                } else {
                    luckyFood.setText("");
                }
                if (TextUtils.isEmpty(almanacData.detail.todayDesc)) {
                    todayDescLayout.setVisibility(View.GONE);
                } else {
                    todayDescLayout.setVisibility(View.VISIBLE);
                    todayDesc.setText(almanacData.detail.todayDesc);
                }
                if (TextUtils.isEmpty(almanacData.detail.comment)) {
                    todayCommentLayout.setVisibility(View.GONE);
                } else {
                    todayCommentLayout.setVisibility(View.VISIBLE);
                    todayComment.setText(almanacData.detail.comment);
                    // The product block is handled only when a comment exists; with an empty
                    // comment the whole comment layout is hidden and productAd keeps its previous
                    // visibility.
                    if (almanacData.detail.product != null) {
                        productAd.setVisibility(View.VISIBLE);
                        productImage.loadImage(almanacData.detail.product.image, R.drawable.blank);
                        productTitle.setText(almanacData.detail.product.title);
                        productDesc.setText(almanacData.detail.product.desc.replace("\n", ""));
                    } else {
                        productAd.setVisibility(View.GONE);
                    }
                }
            } else {
                todayDescLayout.setVisibility(View.GONE);
                todayCommentLayout.setVisibility(View.GONE);
            }
            // Every bind resets the trend area to tab 0 and reapplies its colors, chart data and
            // center ad.
            if (almanacData.trends != null) {
                selectTab(0);
            }
            // The taohua block needs status 0 and both texts. Level 1 shows the level2 heart and
            // level 2 shows the level3 heart; any other level shows the level1 heart.
            if (almanacData.taohua != null && almanacData.taohua.status == 0) {
                if (!TextUtils.isEmpty(almanacData.taohua.scoreDesc) && !TextUtils.isEmpty(almanacData.taohua.desc)) {
                    taohuaLayout.setVisibility(View.VISIBLE);
                    temScore.setText(almanacData.taohua.score + "");
                    tempDesc.setText(almanacData.taohua.scoreDesc);
                    taohuaDesc.setText(almanacData.taohua.desc);
                    if (almanacData.taohua.level == 1) {
                        taohuaIcon.setImageResource(R.drawable.luck_heart_level2);
                    } else if (almanacData.taohua.level == 2) {
                        taohuaIcon.setImageResource(R.drawable.luck_heart_level3);
                    } else {
                        taohuaIcon.setImageResource(R.drawable.luck_heart_level1);
                    }
                } else {
                    taohuaLayout.setVisibility(View.GONE);
                }
            } else {
                taohuaLayout.setVisibility(View.GONE);
            }
            if (shareView != null) {
                shareView.fillDetail(almanacData);
            }
            // The nav lines are recolored on each bind, so a changed AppConfig.themeColor shows up
            // on the next refresh.
            navLine0.setBackgroundColor(AppConfig.themeColor);
            navLine1.setBackgroundColor(AppConfig.themeColor);
            navLine2.setBackgroundColor(AppConfig.themeColor);
            navLine3.setBackgroundColor(AppConfig.themeColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when there is no cached result: it fills fixed sample values and starts a 0 to 80
     * count-up. almanacData stays null, so the next real bind replaces everything.
     */
    private void showDemoData() {
        refreshUserState();
        scoreText1.setRange(0, 80);
        scoreText1.setDuration(800);
        scoreText1.start();
        scoreView.setScore(80);
        loveProgress.setProgress(80);
        careerProgress.setProgress(70);
        wealthProgress.setProgress(90);
        luckyFood.setText("鱼");
        wealthText.setText("西南");
        luckyColor.setText("红色");
        luckyNum.setText("8");
        foodText.setText("今天的运势不错，神清气爽。奋斗吧骚年！");
        // Seven values, matching the 0 to 6 weekday index passed to setSelectItem in initViews.
        ArrayList<Integer> demoTrend = new ArrayList<>();
        demoTrend.add(3);
        demoTrend.add(4);
        demoTrend.add(2);
        demoTrend.add(5);
        demoTrend.add(3);
        demoTrend.add(1);
        demoTrend.add(4);
        trendView.setVisibility(View.VISIBLE);
        trendView.setData(demoTrend, 70);
        if (shareView != null) {
            shareView.fillSampleData();
        }
    }

    /**
     * Switches luckyNum between bold 19dip and plain 17dip; bindData chooses based on whether the
     * joined numbers equal the literal 无.
     */
    private void setLuckyNumEmphasis(boolean emphasize) {
        if (emphasize) {
            luckyNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);
            luckyNum.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            luckyNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
            luckyNum.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Re-reads the stored profile, then shows either the avatar/name/birth header or the input
     * prompt with its example. The login button appears only when AccountUtils reports that no one
     * is logged in.
     */
    private void refreshUserState() {
        loadUserInfo();
        if (hasUserInfo) {
            userInfoLayout.setVisibility(View.VISIBLE);
            avatarImage.loadImage(userInfo.avatar, R.drawable.person_default);
            nameText.setText(userInfo.name);
            birthdayText.setText(buildBirthText());
            inputInfoLayout.setVisibility(View.GONE);
            exampleLayout.setVisibility(View.GONE);
        } else {
            userInfoLayout.setVisibility(View.GONE);
            inputInfoLayout.setVisibility(View.VISIBLE);
            exampleLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(AccountUtils.isLoggedIn(activity) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reads four ad slots from peacockManager under the same id: "put_text" for the prompt text,
     * "fortune_tools" for the top icon row and share grid, "fortune_trend" for the center ad, and
     * "almanac_mine" for the tool grid. It needs no fortune data.
     */
    private void loadContent() {
        AdList promoList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "put_text"), settings);
        String promoText = "";
        if (promoList != null && promoList.ads != null && promoList.ads.size() > 0) {
            // Only the first ad's text is used; when there is none, the prompt falls back to the
            // resource arrays.
            promoText = promoList.ads.get(0).text;
        }
        if (TextUtils.isEmpty(promoText)) {
            String[] prefixes = activity.getResources().getStringArray(R.array.almanac_fortune_copy_detail_1);
            String[] suffixes = activity.getResources().getStringArray(R.array.almanac_fortune_copy_detail_2);
            // The stored index picks a matching prefix and suffix pair; an index outside either
            // array falls back to the single yunshi_no_info_tip string.
            int idx = settings.getAlmanacFortuneCopyIndex();
            if (idx >= 0 && idx < prefixes.length && idx < suffixes.length) {
                noInfoTip.setText(prefixes[idx] + "\n" + suffixes[idx]);
            } else {
                noInfoTip.setText(R.string.yunshi_no_info_tip);
            }
        } else {
            // "&" in the ad text marks line breaks, so "A&B" shows as two lines.
            noInfoTip.setText(promoText.replace("&", "\n"));
        }

        AdList shortcutList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "fortune_tools"), settings);
        if (shortcutList != null) {
            fillTopAds(shortcutList.ads);
            if (shareView != null) {
                shareView.fillAdGrid(shortcutList.ads);
            }
        }

        centerAdList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "fortune_trend"), settings);

        final ArrayList<FortuneGridItem> gridEntries = new ArrayList<>();
        FortuneGridAdapter gridAdapter = new FortuneGridAdapter(activity, 2);
        AdList remoteGrid = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "almanac_mine"), settings);
        if (remoteGrid != null && remoteGrid.ads != null && remoteGrid.ads.size() > 0) {
            for (int i = 0; i < remoteGrid.ads.size(); i++) {
                AdBean item = remoteGrid.ads.get(i);
                gridEntries.add(new FortuneGridItem(item.title, item.icon, item, R.drawable.ic_alman_zeri));
            }
        } else {
            // With no remote entries, the grid shows four built-in tools instead.
            addDefaultEntries(gridEntries);
        }
        gridAdapter.setData(gridEntries);
        dashicesuanLayout.setVisibility(View.VISIBLE);
        adGrid.setAdapter(gridAdapter);

        // The first exposure pass runs half a second after the content is set; later passes come
        // from each scroll end.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustLayoutOffsets();
            }
        }, 500);
    }

    /**
     * The visible window runs from h, the status bar plus title bar height, to b, the screen
     * height; each tracked ad view is checked against that range. Errors are only printed, so a
     * failed report leaves the screen unchanged.
     */
    public void adjustLayoutOffsets() {
        try {
            int h = CommonUtils.getStatusBarHeight(activity.getApplicationContext()) + (int) activity.getResources().getDimension(R.dimen.titlebar_height);
            int b = AppConfig.screenHeight;
            ExposureTracker.trackExposure(topAdLayout, h, b);
            ExposureTracker.trackExposure(adGrid, h, b);
            ExposureTracker.trackExposure(productAd, h, b);
            ExposureTracker.trackExposure(trendLayout, h, b);
            inputAd.reportView(h, b);
            loginAd.reportView(h, b);
            destinedAd.reportView(h, b);
            if (destinedAdView != null) {
                destinedAdView.trackExposure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each entry carries a key string, an icon and a title resource; this list is used only when
     * "almanac_mine" returns nothing.
     */
    private void addDefaultEntries(ArrayList<FortuneGridItem> list) {
        list.add(new FortuneGridItem("ETZeRi", R.drawable.ic_alman_zeri, activity.getString(R.string.jirichaxun)));
        list.add(new FortuneGridItem("ETHuangDaXian", R.drawable.ic_alman_qian, activity.getString(R.string.huangdaxian_qian)));
        list.add(new FortuneGridItem("ETStream", R.drawable.ic_alman_dream, activity.getString(R.string.icon4)));
        list.add(new FortuneGridItem("ETGetDays", R.drawable.ic_alman_calcul, activity.getString(R.string.icon12)));
    }

    /**
     * All three screens it opens use request code 0, which handleActivityResult checks. A
     * fragment, when there is one, launches them so the result reaches the fragment's own
     * callback. Each handled click also reports a click for its view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_input: {
                Intent intent = new Intent(activity, UserInfoSettingsActivity.class);
                intent.putExtra("fromType", 1);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 0);
                } else {
                    activity.startActivityForResult(intent, 0);
                }
                inputAd.reportClick();
            }
            break;
            case R.id.btn_login: {
                Intent intent = new Intent(activity, RegistAndLoginActivity.class);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 0);
                } else {
                    activity.startActivityForResult(intent, 0);
                }
                loginAd.reportClick();
            }
            break;
            case R.id.ll_user_info: {
                Intent intent = new Intent(activity, UserInfoSettingsActivity.class);
                intent.putExtra("fromType", 1);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 0);
                } else {
                    activity.startActivityForResult(intent, 0);
                }
                StatisticsUtils.logEvent("click", -202, 4, 0, "", "");
            }
            break;
            case R.id.et_product: {
                if (almanacData != null && almanacData.detail != null && almanacData.detail.product != null) {
                    // A product URL that handleSpecialUrl does not handle opens in
                    // WebViewActivity; the click is logged either way.
                    if (!CommonUtils.handleSpecialUrl(activity, almanacData.detail.product.url)) {
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webUrl", almanacData.detail.product.url);
                        activity.startActivity(intent);
                    }
                }
                StatisticsUtils.logEvent("click", -203, 4, 0, "", "");
            }
            break;
            default:
                break;
        }
    }

    /**
     * Only an OK result with request code 0 (every launch in onClick) reloads the header and
     * fetches again, so new profile or login data takes effect.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            refreshUserState();
            fetchRemoteData();
        }
    }

    /**
     * A cached fortune is bound right away and sets currentScore from it (-1 when it has no
     * scores); without a cache the demo values are shown.
     */
    private void loadCachedData() {
        FortuneLoader loader = new FortuneLoader(activity);
        FortuneBean cached = loader.loadCachedFortune(false);
        if (cached != null) {
            almanacData = cached;
            currentScore = almanacData.scores != null ? almanacData.scores.total : -1;
            bindData();
        } else {
            showDemoData();
        }
    }

    /**
     * With no network it only shows a toast, leaving the cached or demo content. Otherwise a
     * worker shows the loading view (message 2), builds the request, and always hides it again in
     * finally (message 3).
     */
    private void fetchRemoteData() {
        if (!CommonParams.isNetworkAvailable(activity)) {
            CommonUtils.showToast(activity, activity.getString(R.string.netException));
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                    CnNongLiManager manager = new CnNongLiManager();
                    FortuneLoader loader = new FortuneLoader(activity);
                    try {
                        // Re-read on the worker so the request uses the latest stored profile;
                        // this also updates hasUserInfo and the birth fields shared with the UI
                        // thread.
                        loadUserInfo();
                        Hashtable<String, String> params;
                        if (hasUserInfo) {
                            params = new Hashtable<>();
                            params.put("name", userInfo.name);
                            params.put("gender", "" + userInfo.gender);
                            if (userInfo.calendarType == 1) {
                                params.put("birthDate", userInfo.birthDate);
                            } else {
                                // Lunar birth dates are converted to solar and sent as yyyyMMdd,
                                // e.g. year 1990, month 5, day 7 becomes "19900507".
                                long[] gongli = manager.nongliToGongli(birthYear, birthMonth, birthDay, false);
                                params.put("birthDate", gongli[0] + CommonUtils.formatTwoDigits((int) gongli[1]) + CommonUtils.formatTwoDigits((int) gongli[2]));
                            }
                            // A missing birth time, or the value "-1", is sent as "0000".
                            if (!TextUtils.isEmpty(userInfo.birthTime) && !TextUtils.equals(userInfo.birthTime, "-1")) {
                                params.put("birthTime", userInfo.birthTime);
                            } else {
                                params.put("birthTime", "0000");
                            }
                        } else {
                            // Without a profile, the request uses a fixed name, gender "1", and
                            // the current date and time as the birth values; Calendar.MONTH counts
                            // from 0, hence the +1, and a clock of 9:05 gives birthTime "0905".
                            Calendar now = Calendar.getInstance();
                            params = new Hashtable<>();
                            params.put("name", "万年历");
                            params.put("gender", "1");
                            params.put("birthDate", now.get(Calendar.YEAR) + CommonUtils.formatTwoDigits(now.get(Calendar.MONTH) + 1) + CommonUtils.formatTwoDigits(now.get(Calendar.DAY_OF_MONTH)));
                            params.put("birthTime", CommonUtils.formatTwoDigits(now.get(Calendar.HOUR_OF_DAY)) + CommonUtils.formatTwoDigits(now.get(Calendar.MINUTE)));
                        }
                        FortuneBean fit = loader.requestFortune(params);
                        // Only a response with status 1000 is delivered as message 0 and announced
                        // through EventBus and a broadcast; any other response or exception just
                        // ends with the loading view hidden.
                        if (fit != null && fit.status == 1000) {
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            msg.obj = fit;
                            handler.sendMessage(msg);
                            AlmanacNotifyEvent event = new AlmanacNotifyEvent();
                            EventBus.getDefault().post(event);
                            activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        handler.sendEmptyMessage(3);
                    }
                }
            });
        }
    }

    /**
     * showLoading 1 shows the loading view (the user-started refresh), 0 keeps it hidden (the
     * automatic call after a fetch). The result arrives as message 4001 on success or 4002 on any
     * failure.
     */
    private void requestScore(final int showLoading) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (showLoading == 1) {
                    handler.sendEmptyMessage(2);
                }
                refreshing = true;
                Hashtable<String, String> params = new Hashtable<>();
                // With no known score it falls back to almanacData; if there is none, it hides
                // loading, clears refreshing and sends nothing.
                if (currentScore == -1) {
                    if (almanacData == null) {
                        handler.sendEmptyMessage(3);
                        refreshing = false;
                        return;
                    }
                    if (almanacData.scores == null) {
                        handler.sendEmptyMessage(3);
                        refreshing = false;
                        return;
                    }
                    currentScore = almanacData.scores.total;
                }
                params.put("score", String.valueOf(currentScore));
                // The signature is computed over every parameter already added, so app_sign must
                // be put in last.
                CommonParams.addCommonParams(activity, params);
                params.put("app_sign", CommonUtils.getAppSign(params));
                String responseBody = CommonParams.getInstance().requestString(ApiUrls.relationshipUrl, params);
                try {
                    // An empty body, a status other than 1000, missing data, a failed parse or a
                    // JSON exception each send 4002.
                    if (TextUtils.isEmpty(responseBody)) {
                        handler.sendEmptyMessage(4002);
                    } else {
                        JSONObject root = new JSONObject(responseBody);
                        if (root.optInt("status") == 1000) {
                            JSONObject dataObj = root.optJSONObject("data");
                            if (dataObj != null) {
                                // The same DestinedAdBean is parsed into on each success, and
                                // handlerMessage reads it for message 4001.
                                if (destinedAdData == null) {
                                    destinedAdData = new DestinedAdBean();
                                }
                                if (destinedAdData.parse(dataObj)) {
                                    handler.sendEmptyMessage(4001);
                                } else {
                                    handler.sendEmptyMessage(4002);
                                }
                            } else {
                                handler.sendEmptyMessage(4002);
                            }
                        } else {
                            handler.sendEmptyMessage(4002);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(4002);
                }
            }
        });
    }

    /**
     * Handles AlmanacNotifyEvent through EventBus. With the refresh flag set, it parses the stored
     * profile and refetches only if a field differs, so repeating an event with the same stored
     * profile starts no new fetch.
     */
    public void onEvent(AlmanacNotifyEvent event) {
        if (event.refresh) {
            AlmanacData freshInfo = new AlmanacData();
            freshInfo.parse(settings.getHuangLiFeedInfoNew());
            if (isUserInfoChanged(freshInfo)) {
                userInfo = freshInfo;
                refreshUserState();
                fetchRemoteData();
            }
        }
    }

    /**
     * Compares the six profile fields the request and header depend on; TextUtils.equals treats
     * two nulls as equal, so a field missing in both counts as unchanged.
     */
    private boolean isUserInfoChanged(AlmanacData newInfo) {
        return !TextUtils.equals(newInfo.avatar, userInfo.avatar)
                || newInfo.gender != userInfo.gender
                || newInfo.calendarType != userInfo.calendarType
                || !TextUtils.equals(newInfo.name, userInfo.name)
                || !TextUtils.equals(newInfo.birthDate, userInfo.birthDate)
                || !TextUtils.equals(newInfo.birthTime, userInfo.birthTime);
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                FortuneBean result = (FortuneBean) msg.obj;
                if (result != null) {
                    almanacData = result;
                }
                // A null result keeps the previous almanacData, which is bound again.
                currentScore = almanacData.scores != null ? almanacData.scores.total : -1;
                bindData();
                // Each successful fetch also refreshes the destined-ad block, using the score just
                // bound, without showing loading.
                requestScore(0);
            }
            break;
            case 2: {
                loadingView.showLoading();
            }
            break;
            case 3: {
                loadingView.hideLoading();
            }
            break;
            case 4001: {
                // The block appears only when the parsed data has at least one item; either way
                // loading is hidden, refreshing is cleared, and the share card gets the same data.
                if (destinedAdData != null && destinedAdData.items != null && destinedAdData.items.size() > 0) {
                    destinedAd.setVisibility(View.VISIBLE);
                    destinedAdView.setData(destinedAdData);
                } else {
                    destinedAd.setVisibility(View.GONE);
                }
                handler.sendEmptyMessage(3);
                refreshing = false;
                if (shareView != null) {
                    shareView.fillDestined(destinedAdData);
                }
            }
            break;
            case 4002: {
                // When the block is already visible, a failure shows a toast and keeps the old
                // content; otherwise the block stays hidden without a message.
                if (destinedAd.getVisibility() == View.VISIBLE) {
                    CommonUtils.showToast(activity, activity.getString(R.string.net_error));
                } else {
                    destinedAd.setVisibility(View.GONE);
                }
                refreshing = false;
                handler.sendEmptyMessage(3);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Tag taps switch tabs through selectTab; a center-ad tap opens the ad matched to the current
     * tab.
     */
    private TextView.OnClickListener tabClickListener = new TextView.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.et_center_ad: {
                    if (centerAdList != null && centerAdList.ads != null) {
                        // Tab n uses ads[n + 1] when the list has at least n + 2 entries and that
                        // ad has a title, else ads[0]; with three ads, tab 1 opens ads[2], and
                        // with two ads it opens ads[0].
                        if (centerAdList.ads.size() >= selectedTab + 2) {
                            if (!TextUtils.isEmpty(centerAdList.ads.get(selectedTab + 1).title)) {
                                centerAd.openAd(centerAdList.ads.get(selectedTab + 1));
                            } else if (centerAdList.ads.get(0) != null) {
                                centerAd.openAd(centerAdList.ads.get(0));
                            }
                        } else {
                            if (centerAdList.ads.get(0) != null) {
                                centerAd.openAd(centerAdList.ads.get(0));
                            }
                        }
                    }
                }
                break;
                case R.id.ll_love_tag: {
                    selectTab(firstTab);
                }
                break;
                case R.id.ll_career_tag: {
                    selectTab(firstTab + 1);
                }
                break;
                case R.id.ll_wealth_tag: {
                    selectTab(secondTab);
                }
                break;
                default:
                    break;
            }

        }
    };

    /**
     * Lays the ads out in rows of four, with ceil(size / 4) rows; six ads give two rows, and the
     * two empty slots in the second row are INVISIBLE so every cell keeps a quarter of the width.
     * An empty or null list hides the row area.
     */
    private void fillTopAds(ArrayList<AdBean> list) {
        if (list == null || list.size() == 0) {
            topAdLayout.setVisibility(View.GONE);
            return;
        } else {
            topAdLayout.setVisibility(View.VISIBLE);
        }
        topAdLayout.removeAllViews();
        LinearLayout.LayoutParams rowParams;
        int rowCount = list.size() % 4 == 0 ? list.size() / 4 : (list.size() / 4) + 1;
        int columns = 4;
        for (int i = 0; i < rowCount; i++) {
            rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int i1 = 0; i1 < columns; i1++) {
                final int index = i * columns + i1;
                View adLayout = LayoutInflater.from(activity).inflate(R.layout.view_almanac_item_ad, null);
                final ETADLayout layout = (ETADLayout) adLayout.findViewById(R.id.layout);
                if (index < list.size()) {
                    final AdBean bean = list.get(index);
                    layout.setAdInfo(bean.id, 4, bean.statFlag);
                    // Each cell's position string uses its 1-based index, so the third ad reports
                    // "-2.1.3".
                    layout.setPosInfo("", "-2.1." + (index + 1), "");
                    ETNetworkImageView icon = (ETNetworkImageView) layout.findViewById(R.id.etiv_ad_ic);
                    TextView nameText = (TextView) layout.findViewById(R.id.tv_ad_title);
                    icon.loadImage(bean.icon, R.drawable.blank);
                    if (TextUtils.isEmpty(bean.title)) {
                        nameText.setVisibility(View.GONE);
                    } else {
                        nameText.setVisibility(View.VISIBLE);
                        nameText.setText(bean.title);
                    }
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            layout.openAd(bean);
                        }
                    });
                } else {
                    layout.setVisibility(View.INVISIBLE);
                }

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.weight = 1;
                row.addView(adLayout, params2);
            }
            topAdLayout.addView(row, rowParams);
        }
    }

    /**
     * The dialog is built once and reused; each call updates its text with the current total
     * (empty without scores) and the shot.jpg path in the image cache directory.
     */
    public void showShare() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity);
            shareDialog.setStatSource("share", -201, 4);
            shareDialog.disableAllShare();
            shareDialog.setLifeCircle(true);
        }
        String content = "";
        if (almanacData != null) {
            if (almanacData.scores != null) {
                content = String.format(activity.getString(R.string.yunshi_share_title), almanacData.scores.total + "");
            }
        }
        shareDialog.setShareContent("", content, AppConfig.imageCacheDir + "shot.jpg", "");
        shareDialog.show();
        shareLayout.setVisibility(View.VISIBLE);
        // After 80 ms the share card's scroll view is captured if it exists, otherwise the main
        // scroll view; shareLayout is then hidden again, so it is visible only for the capture.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shareView != null && shareView.getScrollView() != null) {
                    ShareUtils.takeScreenshot(shareView.getScrollView(), R.drawable.yunshi_share_bottom);
                } else {
                    ShareUtils.takeScreenshot(scrollView, R.drawable.yunshi_share_bottom);
                }
                shareLayout.setVisibility(View.GONE);
            }
        }, 80);
    }

    /**
     * Uses the same page key as onPageStart, so the two calls should come in pairs.
     */
    public void onPageEnd() {
        com.d.a.b_2.b("almanac.yunshi");
    }

    /**
     * Also logs a page_view event each time the page becomes active.
     */
    public void onPageStart() {
        com.d.a.b_2.a("almanac.yunshi");
        StatisticsUtils.logEvent("page_view", -2, 4, 0, "", "");
    }

    /**
     * A profile counts as complete only with a name, a gender and a calendar type other than -1,
     * and a birth date; if parseDate returns null, the birth fields keep their earlier values.
     */
    private void loadUserInfo() {
        try {
            userInfo.parse(settings.getHuangLiFeedInfoNew());
            if (!TextUtils.isEmpty(userInfo.name) && userInfo.gender != -1 && userInfo.calendarType != -1 && !TextUtils.isEmpty(userInfo.birthDate)) {
                hasUserInfo = true;
                int[] date = CommonUtils.parseDate(userInfo.birthDate);
                if (date != null) {
                    birthYear = date[0];
                    birthMonth = date[1];
                    birthDay = date[2];
                }
            } else {
                hasUserInfo = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Solar dates (calendarType 1) are shown as year.MM.dd with a trailing space, e.g. "1990.05.07
     * "; other types use CommonUtils' lunar text. A birth time such as "0830" adds " 08:30".
     */
    private String buildBirthText() {
        String birthText = "";
        try {
            if (hasUserInfo && userInfo != null) {
                if (userInfo.calendarType == 1) {
                    birthText = birthYear + "." + CommonUtils.formatTwoDigits(birthMonth) + "." + CommonUtils.formatTwoDigits(birthDay) + " ";
                } else {
                    birthText = CommonUtils.getLunarDateText(activity, birthYear, birthMonth, birthDay, false);
                }
                if (!TextUtils.isEmpty(userInfo.birthTime) && !userInfo.birthTime.equals("-1")) {
                    // A birth time shorter than four characters throws in substring, and the catch
                    // then returns an empty string for the whole text.
                    birthText += " " + userInfo.birthTime.substring(0, 2) + ":" + userInfo.birthTime.substring(2, 4);
                }
            }
        } catch (Exception e) {
            birthText = "";
        }
        return birthText;
    }

    /**
     * Restyles the trend area for tab 0 (love), 1 (career) or 2 (wealth): colors, tag text, chart
     * type and data, description text and progress highlight. It then picks the center ad and
     * reports the trend area's exposure again; any other index changes only the center ad and the
     * exposure report.
     */
    private void selectTab(int i) {
        YunshiDetailView.selectedTab = i;
        if (i == 0) {
            CommonUtils.setRoundRectBackground(trendLayout, CommonUtils.dip2px(activity, 2f), activity.getResources().getColor(R.color.color_ffe5e5), activity.getResources().getColor(R.color.color_ffe5e5), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
            loveTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.color_ffe5e5));
            trendTag1.setBackgroundColor(activity.getResources().getColor(R.color.color_ffe5e5));
            trendTag2.setBackgroundColor(activity.getResources().getColor(R.color.color_f7f7f7));
            loveTag.setTextColor(activity.getResources().getColor(R.color.color_222222));
            careerTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            careerTag.setTextColor(activity.getResources().getColor(R.color.color_999999));

            wealthTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            wealthTag.setTextColor(activity.getResources().getColor(R.color.color_999999));
            trendView.setType(0);
            if (almanacData != null && almanacData.trends != null && almanacData.scores != null) {
                trendView.setVisibility(View.VISIBLE);
                // Each tab reads its own trend series: tab 0 uses trends index 1, tab 1 uses index
                // 3, and tab 2 uses index 2, each paired with the matching score value.
                trendView.setData(almanacData.trends.get(1).values, almanacData.scores.love.value);
            }
            if (almanacData != null && almanacData.detail != null && almanacData.detail.describes != null) {
                loveDescribe.setText(almanacData.detail.describes.love);
            }
            loveProgress.setHighlight(true);
            careerProgress.setHighlight(false);
            wealthProgress.setHighlight(false);
            CommonUtils.setRoundRectBackground(centerAd, CommonUtils.dip2px(activity, 1f), activity.getResources().getColor(R.color.color_e04d31), activity.getResources().getColor(R.color.color_e04d31), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 4f));
            centerAdTitle.setTextColor(activity.getResources().getColor(R.color.color_e04d31));
        } else if (i == 1) {
            CommonUtils.setRoundRectBackground(trendLayout, CommonUtils.dip2px(activity, 2f), activity.getResources().getColor(R.color.color_e5f0ff), activity.getResources().getColor(R.color.color_e5f0ff), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
            loveTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            loveTag.setTextColor(activity.getResources().getColor(R.color.color_999999));
            careerTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.color_e5f0ff));
            trendTag1.setBackgroundColor(activity.getResources().getColor(R.color.color_e5f0ff));
            trendTag2.setBackgroundColor(activity.getResources().getColor(R.color.color_e5f0ff));
            careerTag.setTextColor(activity.getResources().getColor(R.color.color_222222));

            wealthTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            wealthTag.setTextColor(activity.getResources().getColor(R.color.color_999999));
            trendView.setType(1);
            if (almanacData != null && almanacData.trends != null && almanacData.scores != null) {
                trendView.setVisibility(View.VISIBLE);
                trendView.setData(almanacData.trends.get(3).values, almanacData.scores.career.value);
            }
            if (almanacData != null && almanacData.detail != null && almanacData.detail.describes != null) {
                loveDescribe.setText(almanacData.detail.describes.career);
            }
            loveProgress.setHighlight(false);
            careerProgress.setHighlight(true);
            wealthProgress.setHighlight(false);
            CommonUtils.setRoundRectBackground(centerAd, CommonUtils.dip2px(activity, 1f), activity.getResources().getColor(R.color.color_5590ff), activity.getResources().getColor(R.color.color_5590ff), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 4f));
            centerAdTitle.setTextColor(activity.getResources().getColor(R.color.color_5590ff));
        } else if (i == 2) {
            CommonUtils.setRoundRectBackground(trendLayout, CommonUtils.dip2px(activity, 2f), activity.getResources().getColor(R.color.color_fcf1d5), activity.getResources().getColor(R.color.color_fcf1d5), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
            loveTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            trendTag1.setBackgroundColor(activity.getResources().getColor(R.color.color_f7f7f7));
            trendTag2.setBackgroundColor(activity.getResources().getColor(R.color.color_fcf1d5));

            loveTag.setTextColor(activity.getResources().getColor(R.color.color_999999));
            careerTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.trans));
            careerTag.setTextColor(activity.getResources().getColor(R.color.color_999999));

            wealthTagLayout.setBackgroundColor(activity.getResources().getColor(R.color.color_fcf1d5));
            wealthTag.setTextColor(activity.getResources().getColor(R.color.color_222222));
            trendView.setType(2);
            if (almanacData != null && almanacData.trends != null && almanacData.scores != null) {
                trendView.setVisibility(View.VISIBLE);
                trendView.setData(almanacData.trends.get(2).values, almanacData.scores.wealth.value);
            }
            if (almanacData != null && almanacData.detail != null && almanacData.detail.describes != null) {
                loveDescribe.setText(almanacData.detail.describes.wealth);
            }
            loveProgress.setHighlight(false);
            careerProgress.setHighlight(false);
            wealthProgress.setHighlight(true);
            CommonUtils.setRoundRectBackground(centerAd, CommonUtils.dip2px(activity, 1f), activity.getResources().getColor(R.color.color_e7a765), activity.getResources().getColor(R.color.color_e7a765), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 4f));
            centerAdTitle.setTextColor(activity.getResources().getColor(R.color.color_e7a765));
        }
        // Uses the same choice as the center-ad click: ads[i + 1] if it exists and has a title,
        // else ads[0] if that has a title; otherwise the button is hidden. The chosen ad's id is
        // also set as the button's stat id.
        if (centerAdList != null && centerAdList.ads != null && centerAdList.ads.size() > 0) {
            if (centerAdList.ads.size() >= i + 2) {
                if (!TextUtils.isEmpty(centerAdList.ads.get(i + 1).title)) {
                    centerAd.setVisibility(View.VISIBLE);
                    centerAdTitle.setText(centerAdList.ads.get(i + 1).title);
                    centerAd.setAdInfo(centerAdList.ads.get(i + 1).id, 4, 0);
                } else {
                    if (!TextUtils.isEmpty(centerAdList.ads.get(0).title)) {
                        centerAd.setVisibility(View.VISIBLE);
                        centerAdTitle.setText(centerAdList.ads.get(0).title);
                        centerAd.setAdInfo(centerAdList.ads.get(0).id, 4, 0);
                    } else {
                        centerAd.setVisibility(View.GONE);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(centerAdList.ads.get(0).title)) {
                    centerAd.setVisibility(View.VISIBLE);
                    centerAdTitle.setText(centerAdList.ads.get(0).title);
                    centerAd.setAdInfo(centerAdList.ads.get(0).id, 4, 0);
                } else {
                    centerAd.setVisibility(View.GONE);
                }
            }
        } else {
            centerAd.setVisibility(View.GONE);
        }
        // The trend area's colors and content have just changed, so its exposure is reported again
        // using the same window as adjustLayoutOffsets.
        try {
            int h = CommonUtils.getStatusBarHeight(activity.getApplicationContext()) + (int) activity.getResources().getDimension(R.dimen.titlebar_height);
            int b = AppConfig.screenHeight;
            ExposureTracker.trackExposure(trendLayout, h, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
