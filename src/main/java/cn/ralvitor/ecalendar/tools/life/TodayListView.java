/*
 * Builds and runs a scrolling "today" screen. The header holds a clock, solar and lunar dates, a
 * year-progress bar, today's remaining reminders, a fortune score or prompt card, weather with a
 * two-day forecast, a horizontal icon strip and a daily picture. Below the header sits a paged
 * feed list that loadFeed fetches from a server. Background work reports back through a
 * main-looper Handler, whose message code picks the binder to run, so view updates happen on the
 * main thread. The fields currentYear, month and day set by updateDate are shared by the lunar,
 * reminder and year-progress code, which is why initData sets them first. A broadcast receiver and
 * an EventBus subscription, both registered during construction, trigger refreshes; the host must
 * call onResume/onPause to gate them and onDestroy to release them.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.charging.ChargingActivity;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.remind.DailyRemindActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacAdapter;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;
import cn.ralvitor.ecalendar.tools.almanac.GanZhiTable;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryCycleActivity;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryDetailActivity;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own header views and for the reminder rows it creates, so
 * onClick dispatches on the clicked view's tag and identity.
 */
public class TodayListView implements View.OnClickListener {
    /**
     * Becomes true the first time initData runs. After construction with loadData false it stays
     * false until refresh is called.
     */
    public boolean initialized;
    /**
     * Message codes read by handler. The handler also reacts to the bare value 1007 (refresh plus
     * loadTimeGallery), so a new code must not reuse 1007.
     */
    private final int MSG_FORTUNE = 1000;
    private final int MSG_LIST_REPLACE = 1002;
    private final int MSG_LIST_APPEND = 1003;
    private final int MSG_SCROLL_TOP = 1004;
    private final int MSG_WEATHER = 1005;
    private final int MSG_SCROLL_TOP_RETRY = 1006;
    private View rootView;
    private Activity activity;
    private AlmanacAdapter lifeAdapter;
    private TextView aqiText;
    private TextView weatherText;
    private TextView highLowText;
    private TextView limitText;
    private TextView currentTempText;
    private TextView windText;
    private TextView placeText;
    private TextView noCityText;
    private TextView scoreText;
    private TextView tipsText;
    private TextView fortuneText;
    private TextView dateText;
    private TextView lunarText;
    private TextView galleryContentText;
    private LinearLayout weatherContentLayout;
    private LinearLayout ugcLayout;
    private ViewGroup fortuneLayout;
    private ViewGroup futureLayout;
    private ConstraintLayout scoreLayout;
    private ETADLayout almanacLayout;
    private ETADLayout weatherLayout;
    private ETADLayout noticeLayout;
    private ETADLayout galleryLayout;
    private ETNetworkImageView galleryImage;
    private RecyclerView adsRecycler;
    private View chargingEntryView;
    private AppSettings settings = null;
    private AppPreferences2 accountSettings = null;
    /**
     * Backing list handed to lifeAdapter. A page-1 result replaces it and later pages append to
     * it. Its size drives the load-more check and decides whether onResume/onShow start a fresh
     * page-1 load.
     */
    private ArrayList<LifeItemBean> lifeItems = new ArrayList<>();
    /**
     * Feed page number. The scroll listener increments it before each load-more, and refreshFeed,
     * onResume and onShow reset it to 1 so the response replaces the list.
     */
    private int page = 1;
    /**
     * Nothing in this class assigns it after initialization, so it stays 1. Load-more and the
     * visible loading footer both depend on it being 1.
     */
    private int pageType = 1;
    /**
     * Guards loadFeed against overlapping requests. It is set before the request goes out and
     * cleared in both onSuccess and onError, so a request that never calls back would block all
     * later loads.
     */
    private boolean loading = false;
    private View headerView;
    private ListView listView;
    private LoadingViewBottom loadingFooter;
    private Button enterAppButton;
    private ImageView backButton;
    private ImageView backgroundImage;
    private ImageView statusBarImage;
    private View refreshButton;
    /**
     * Adapter position just past the last visible row, counting the header. The idle scroll
     * handler compares it with lifeItems.size(). For example, with 10 items, firstVisibleItem 5
     * and visibleItemCount 6 give 11, which is at least 10, so the next page is requested.
     */
    private int lastVisibleIndex = 0;
    /**
     * currentYear, month and day hold the date from the last updateDate call. month is 1-based
     * because updateDate adds 1 to Calendar.MONTH. isDateChanged, updateLunarDate, loadReminders
     * and updateYearProgress all read these fields.
     */
    private int currentYear;
    private int month;
    private int day;
    private int hour;
    private TextView hourText;
    private TextView minuteText;
    private TextView dateInfoText;
    private LinearLayout countDownLayout;
    private TextView pastDayText;
    private TextView lastDayText;
    private ImageView countDownProgress;
    private ApplicationManager appManager;
    private View.OnClickListener externalClickListener;
    private ItemActionHandler reminderManager;
    private FortuneLoader fortuneRepo;
    private FortuneBean fortuneData;
    private AlmanacData birthInfo = new AlmanacData();
    private boolean hasPlace;
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    /**
     * Copied from loadFeed's refresh argument. When true, scrollToTopIfNeeded moves the list to
     * the first feed row, just below the header.
     */
    private boolean scrollToTopOnShow = false;
    /**
     * Set by onResume and cleared by onPause. While false, timeReceiver drops every action except
     * the weather-update broadcast.
     */
    private boolean visible;
    /**
     * Passed to every statistics report and ad layout. The value 34 also changes the height bound
     * used in scrollToTop.
     */
    private int pageId = 18;
    /**
     * Starts false, so loadTimeGallery returns immediately until setGalleryVisible(true) is
     * called.
     */
    private boolean galleryVisible = false;
    /**
     * When false, loadWeather skips the fetch, and bindWeather keeps the weather card hidden even
     * when data arrives.
     */
    private boolean weatherVisible = true;
    /**
     * Registered in initViews with the actions added to the IntentFilter there. It reacts to
     * minute ticks, time changes and the weather-update action.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is ignored. While the page is not visible, ticks and time changes are
            // dropped, which is why onResume redraws the clock itself.
            if (action == null || (!visible
                    && !action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE"))) {
                return;
            }
            switch (action) {
                // Sent once per minute. The clock is always redrawn, but the full refresh and
                // gallery reload run only after midnight has changed the date.
                case Intent.ACTION_TIME_TICK:
                    updateClock();
                    if (isDateChanged()) {
                        refresh();
                        loadTimeGallery();
                    }
                    break;
                // A manual time change can move the date in either direction, so it refreshes
                // without checking isDateChanged.
                case Intent.ACTION_TIME_CHANGED:
                    refresh();
                    loadTimeGallery();
                    break;
                case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE":
                    loadWeather();
                    break;
            }
        }
    };
    /**
     * Text suffixes indexed by getAqiLevel's result of 0 to 5, so the string array needs at least
     * six entries.
     */
    private String[] aqiLevelNames;
    /**
     * Badge backgrounds using the same 0 to 5 index as aqiLevelNames.
     */
    private int[] aqiBackgrounds;
    private boolean isDateChanged() {
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        // Adds 1 to match the 1-based month stored by updateDate; without it, every tick would
        // report a changed date.
        int curMonth = calendar.get(Calendar.MONTH) + 1;
        int curDay = calendar.get(Calendar.DATE);
        // Compares year, month and day of now against the fields saved by the
        // last updateDate call; a true result makes the tick handler run a full refresh and reload
        // the gallery.
        return currentYear != curYear || month != curMonth || day != curDay;
    }

    /**
     * Builds every view but loads data only when loadData is true. With loadData false, the date
     * fields stay 0, so the first visible tick finds isDateChanged true and runs refresh.
     */
    public TodayListView(Activity activity, int pageId, boolean loadData) {
        this.pageId = pageId;
        this.activity = activity;
        // Registered with EventBus.getDefault() here; onDestroy undoes it.
        EventBus.getDefault().register(this);
        // Inflated without a parent, so the host must attach it using getRootView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_today_list, null);
        // Must come before initData, because every data step writes into views that initViews
        // looks up.
        initViews();
        if (loadData) {
            initData();
        }
    }

    /**
     * Uses the default pageId of 18 and always loads data.
     */
    public TodayListView(Activity activity) {
        this.activity = activity;
        EventBus.getDefault().register(this);
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_today_list, null);
        initViews();
        initData();
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Looks up views, wires listeners, sets up the list with its header, footer and adapter, and
     * registers timeReceiver. It is called once from each constructor.
     */
    private void initViews() {
        settings = AppSettings.getInstance(activity);
        accountSettings = AppPreferences2.getInstance(activity);
        appManager = ApplicationManager.getInstance();
        fortuneRepo = new FortuneLoader(activity);
        // The charging entry is shown only when hosted by ChargingActivity. onClick repeats the
        // instanceof check before casting.
        chargingEntryView = rootView.findViewById(R.id.chargingEntryView);
        if (activity instanceof ChargingActivity) {
            chargingEntryView.setVisibility(View.VISIBLE);
        } else {
            chargingEntryView.setVisibility(View.GONE);
        }
        chargingEntryView.setOnClickListener(this);
        statusBarImage = (ImageView) rootView.findViewById(R.id.img_status_bar);
        // From KitKat on, the strip at the top is resized to the status bar height. It starts
        // fully transparent, and onScroll fades it in.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    CommonUtils.getStatusBarHeight(activity));
            statusBarImage.setLayoutParams(stateLp);
        }
        statusBarImage.setBackgroundColor(AppConfig.themeColor);
        com.nineoldandroids.view.ViewHelper.setAlpha(statusBarImage, 0.0f);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        listView = (ListView) rootView.findViewById(R.id.listView);
        enterAppButton = (Button) rootView.findViewById(R.id.btn_enter_app);
        enterAppButton.setOnClickListener(this);
        enterAppButton.setBackgroundColor(AppConfig.themeColor);
        refreshButton = rootView.findViewById(R.id.bt_refresh);
        refreshButton.setOnClickListener(this);
        backgroundImage = (ImageView) rootView.findViewById(R.id.ls_bg);
        // Tints the background image with a translucent black filter.
        backgroundImage.setColorFilter(ContextCompat.getColor(activity, R.color.black_40));

        // The header is inflated separately and added with addHeaderView further down, so it
        // scrolls together with the feed rows.
        headerView = LayoutInflater.from(activity).inflate(R.layout.header_today_list, null);
        countDownLayout = (LinearLayout) headerView.findViewById(R.id.ll_count_down);
        pastDayText = (TextView) headerView.findViewById(R.id.tv_past_day);
        lastDayText = (TextView) headerView.findViewById(R.id.tv_last_day);
        countDownProgress = (ImageView) headerView.findViewById(R.id.progress_count_down);
        almanacLayout = (ETADLayout) headerView.findViewById(R.id.et_almanac);
        almanacLayout.setOnClickListener(this);
        lunarText = (TextView) headerView.findViewById(R.id.tv_day_week_nongli);
        // The character that updateLunarDate may put in front of the lunar month is drawn with
        // this asset font.
        lunarText.setTypeface(Typeface.createFromAsset(activity.getResources().getAssets(),
                "iconfont.ttf"));
        dateText = (TextView) headerView.findViewById(R.id.tv_year_month_day);
        noticeLayout = (ETADLayout) headerView.findViewById(R.id.et_notice);
        ugcLayout = (LinearLayout) headerView.findViewById(R.id.ll_all_ugc);
        scoreLayout = (ConstraintLayout) headerView.findViewById(R.id.rl_score);
        fortuneLayout = (ViewGroup) headerView.findViewById(R.id.et_yunshi);
        fortuneLayout.setOnClickListener(this);
        fortuneText = (TextView) headerView.findViewById(R.id.tv_today_yunshi_content);
        tipsText = (TextView) headerView.findViewById(R.id.tv_tips);
        scoreText = (TextView) headerView.findViewById(R.id.tv_score);
        weatherLayout = (ETADLayout) headerView.findViewById(R.id.ll_weather);
        weatherLayout.setOnClickListener(this);
        weatherContentLayout = (LinearLayout) headerView.findViewById(R.id.ll_weather_content);
        noCityText = (TextView) headerView.findViewById(R.id.tv_no_city);
        highLowText = (TextView) headerView.findViewById(R.id.tv_high_low_wendu);
        placeText = (TextView) headerView.findViewById(R.id.tv_place);
        limitText = (TextView) headerView.findViewById(R.id.tv_limit);
        weatherText = (TextView) headerView.findViewById(R.id.tv_weather);
        aqiText = (TextView) headerView.findViewById(R.id.tv_aqi);
        currentTempText = (TextView) headerView.findViewById(R.id.tv_now_wendu);
        adsRecycler = (RecyclerView) headerView.findViewById(R.id.rv_ads);
        windText = (TextView) headerView.findViewById(R.id.tv_wind);
        futureLayout = (ViewGroup) headerView.findViewById(R.id.ll_future);

        galleryLayout = (ETADLayout) headerView.findViewById(R.id.view_time_gallery);
        galleryImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_time_gallery);
        galleryImage.setColorFilter(ContextCompat.getColor(activity, R.color.black_10));
        galleryContentText = (TextView) headerView.findViewById(R.id.tv_gallery_content);
        moreView = headerView.findViewById(R.id.tv_more);

        // The hour and minute views share one light asset typeface, loaded once here.
        hourText = (TextView) headerView.findViewById(R.id.time_hour_view);
        minuteText = (TextView) headerView.findViewById(R.id.time_minute_view);
        Typeface typeface = Typeface.createFromAsset(activity.getResources().getAssets(),
                "etouch_light.ttf");
        hourText.setTypeface(typeface);
        minuteText.setTypeface(typeface);
        dateInfoText = (TextView) headerView.findViewById(R.id.date_info_view);
        galleryImage.setOnClickListener(this);
        moreView.setOnClickListener(this);
        // Handles load-more, the refresh-button toggle and the status-bar fade.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Runs only when scrolling settles, so exposure checks and page requests are not
                // repeated for every scroll frame.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrollToTop();
                    // Requests the next page when the visible range reaches past the last loaded
                    // item, the list is not empty, paging is enabled and no request is running.
                    // The empty-list case is left to onResume/onShow.
                    if (lifeItems.size() > 0 && lastVisibleIndex >= lifeItems.size() &&
                            pageType == 1 && !loading) {
                        page += 1;
                        loadFeed(page, false);
                    }
                    // True once the first visible position is at or past the header count, meaning
                    // the header has scrolled fully off the top. The view event is reported each
                    // time the refresh button goes from hidden to visible.
                    boolean scrolled = listView.getFirstVisiblePosition() >= listView.getHeaderViewsCount();
                    if (scrolled) {
                        if (refreshButton.getVisibility() != View.VISIBLE) {
                            refreshButton.setVisibility(View.VISIBLE);
                            StatisticsUtils.report("view", -308, pageId,
                                    0, "", "");
                        }
                    } else {
                        refreshButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Recorded on every scroll frame for the idle-state load-more check.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;

                // Fades the status strip in as the header leaves the screen. While the header's
                // top is in the window, alpha stays 0. Otherwise alpha is the scrolled distance
                // over 100dp, capped at 1, and values under 0.15 snap to 0. At 3x density, 100dp
                // is 300px, so a header top at -90 gives 0.3 and one at -30 gives 0.
                if (headerView != null) {
                    int[] des = new int[2];
                    headerView.getLocationInWindow(des);
                    float alpha = 0.0f;
                    if (des[1] <= 0) {
                        int boundIn = Math.abs(des[1]);
                        if (firstVisibleItem <= 0) {
                            alpha = (float) boundIn * 1.0f / CommonUtils.dip2px(activity, 100f);
                            if (alpha > 1.0f) {
                                alpha = 1.0f;
                            }
                            if (alpha < 0.15f) {
                                alpha = 0;
                            }
                        } else {
                            // Past the header, the strip is fully opaque.
                            alpha = 1.0f;
                        }
                    }
                    com.nineoldandroids.view.ViewHelper.setAlpha(statusBarImage, alpha);
                }
            }
        });
        // Tags each header section with its own negative id and the page id. The same ids appear
        // in onClick's statistics reports, for example -304 for reminder clicks.
        weatherLayout.setAdInfo(-303, pageId, 0);
        noticeLayout.setAdInfo(-304, pageId, 0);
        almanacLayout.setAdInfo(-302, pageId, 0);
        galleryLayout.setAdInfo(-301, pageId, 0);
        // Added before setAdapter, because older ListView versions reject header views added after
        // an adapter is set. This single header is what getHeaderViewsCount counts in the scroll
        // logic.
        listView.addHeaderView(headerView);
        loadAlmanacIcons();

        // The footer's loading indicator stays hidden until the first feed page arrives while
        // pageType is 1.
        loadingFooter = new LoadingViewBottom(activity);
        loadingFooter.setDialogVisibility(View.GONE);
        listView.addFooterView(loadingFooter);
        // Subclassed only to force a white background on every row the base adapter returns.
        lifeAdapter = new AlmanacAdapter(activity, pageId, "-1.") {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setBackgroundResource(R.color.white);
                return v;
            }

        };
        listView.setAdapter(lifeAdapter);
        aqiLevelNames = activity.getResources().getStringArray(R.array.time_line_weather_enviroment_level);
        // Six backgrounds matching getAqiLevel's six buckets.
        aqiBackgrounds = new int[]{R.drawable.aqi_bg_1, R.drawable.aqi_bg_2, R.drawable.aqi_bg_3, R.drawable.aqi_bg_4,
                R.drawable.aqi_bg_5, R.drawable.aqi_bg_6};
        // Registered against the activity at construction. onDestroy must be called to unregister
        // it, or the receiver outlives the view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
        activity.registerReceiver(timeReceiver, intentFilter);
    }

    /**
     * Order matters. updateDate must run before updateLunarDate, loadReminders and
     * updateYearProgress, which read the date fields it sets. The weather, fortune and reminder
     * results arrive asynchronously.
     */
    private void initData() {
        initialized = true;
        updateClock();
        updateDate();
        updateLunarDate();
        loadReminders(false);
        updateFortune();
        loadWeather();
        updateYearProgress();
    }

    /**
     * Re-runs every data step. The feed and the time gallery are left as they are; callers that
     * need the gallery call loadTimeGallery separately.
     */
    public void refresh() {
        initData();
    }

    /**
     * Snapshots the current date into the shared fields, with month converted to 1-based.
     */
    private void updateDate() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Uses the cached configuration JSON when present. Only when that string is empty does it
     * fetch from the network on a background thread, then post bindIconList back to the main
     * looper so the RecyclerView is touched on the UI thread.
     */
    private void loadAlmanacIcons() {
        final PeacockManager peacockManager = PeacockManager.getInstance(appManager, AppConfig.peacockKey);
        String json = peacockManager.getCommonADJSONData(appManager,
                65, "almanac_icons");
        if (TextUtils.isEmpty(json)) {
            appManager.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    String json = peacockManager.getCommonADJSONDataNet(appManager,
                            65, "almanac_icons");
                    final AdList adList = AdList.parse(json, accountSettings);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bindIconList(adList);
                        }
                    });
                }
            });
        } else {
            bindIconList(AdList.parse(json, accountSettings));
        }
    }

    /**
     * With no icons, the strip's parent gets a 15dp bottom padding and the recycler is left as it
     * is. With icons, the bottom padding drops to 0 and the recycler is shown with a new adapter
     * each time.
     */
    private void bindIconList(AdList adList) {
        ViewParent viewParent = adsRecycler.getParent();
        ViewGroup root = null;
        if (viewParent != null && viewParent instanceof ViewGroup) {
            root = (ViewGroup) viewParent;
        }
        int padding = CommonUtils.dip2px(activity, 10f);
        if (adList == null || adList.ads.size() == 0) {
            if (root != null) {
                root.setPadding(padding, padding, padding, CommonUtils.dip2px(activity, 15f));
            }
        } else {
            if (root != null) {
                root.setPadding(padding, padding, padding, 0);
            }
            adsRecycler.setVisibility(View.VISIBLE);
            // A horizontal grid with span count 1 lays the icons out as one sideways-scrolling
            // row. LinearLayout.HORIZONTAL has the same value as the RecyclerView orientation
            // constant.
            adsRecycler.setLayoutManager(new GridLayoutManager(appManager, 1, LinearLayout.HORIZONTAL, false));
            adsRecycler.setAdapter(new AdAdapter(adList.ads));
        }
    }

    private void setScrollToTopOnShow(boolean scrollToTopOnShow) {
        this.scrollToTopOnShow = scrollToTopOnShow;
    }

    public void hideEnterButton() {
        enterAppButton.setVisibility(View.GONE);
    }

    /**
     * Only shows or hides the section. Its content comes from loadTimeGallery, which runs on a
     * date change, a time change or message 1007.
     */
    public void setGalleryVisible(boolean galleryVisible) {
        this.galleryVisible = galleryVisible;
        if (galleryLayout != null) {
            galleryLayout.setVisibility(galleryVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does not start a fetch; call loadWeather afterwards to fill the card. bindWeather reapplies
     * this flag to the card's visibility.
     */
    public void setWeatherVisible(boolean weatherVisible) {
        this.weatherVisible = weatherVisible;
        if (weatherLayout != null) {
            weatherLayout.setVisibility(this.weatherVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Converts today's solar date with CnNongLiManager. Element 1 and element 2 of the result are
     * the 1-based lunar month and day used as table indexes, element 6 equal to 1 adds a prefix
     * character, and elements 4 and 5 go to cyclicalm for the month and day names. Any exception,
     * such as an out-of-range index, hides the whole almanac section.
     */
    private void updateLunarDate() {
        try {
            CnNongLiManager nongLiManager = new CnNongLiManager();
            long[] nongliInfo = nongLiManager.calGongliToNongli(currentYear, month, day);
            String ganZhiString = (nongliInfo[6] == 1 ? "\uE699" : "") + GanZhiTable.lunarMonths[(int) nongliInfo[1] - 1] + GanZhiTable.lunarDays[(int) nongliInfo[2] - 1];
            lunarText.setText(ganZhiString);
            StringBuilder dateStr = new StringBuilder();
            // Builds the second line: the localized week label around a two-digit week number
            // (week 5 shows as 05), then the month and day names each with their unit string, then
            // a solar term if today is one.
            dateStr.append(activity.getString(R.string.str_rank_di)).append(
                    CommonUtils.formatTwoDigits(getWeekOfYear(currentYear, month, day))).append(
                    activity.getString(R.string.str_week));
            dateStr.append(" ").append(nongLiManager.cyclicalm((int) nongliInfo[4])).append(
                    activity.getString(R.string.str_month));
            dateStr.append(" ").append(nongLiManager.cyclicalm((int) nongliInfo[5])).append(
                    activity.getString(R.string.str_day));
            String jieqi = "";
            // Each Gregorian month has two solar-term slots, at (month-1)*2 and the next index.
            // For month 3 these are 4 and 5. getJieqi's value for each slot is compared with
            // today's day of month, and on a match the term name at that slot is appended.
            int l = nongLiManager.getJieqi(currentYear, (month - 1) * 2);
            int j = nongLiManager.getJieqi(currentYear, (month - 1) * 2 + 1);
            if (day == l) {
                jieqi = nongLiManager.jieqi[(month - 1) * 2];
            } else if (day == j) {
                jieqi = nongLiManager.jieqi[(month - 1) * 2 + 1];
            }
            if (!TextUtils.isEmpty(jieqi)) {
                dateStr.append(" ").append(jieqi);
            }

            dateText.setText(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
            almanacLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the user's week start (setting 0 means Sunday, anything else Monday). With a minimum of
     * one day in the first week, the week containing January 1 is week 1, so a late-December day
     * in that week returns 1. It returns 0 if Calendar throws.
     */
    private int getWeekOfYear(int year, int month, int day) {
        int week = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(AppSettings.getInstance(activity).getWeekStartDay() == 0 ? Calendar.SUNDAY
                    : Calendar.MONDAY);
            calendar.setMinimalDaysInFirstWeek(1);
            calendar.set(year, month - 1, day);
            week = calendar.get(Calendar.WEEK_OF_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return week;
    }

    /**
     * Loads today's calendar entries through ApplicationManager and hands the result to
     * refreshReminders. hasSynced is true only when called from a SyncStatusEvent.
     */
    private void loadReminders(boolean hasSynced) {
        appManager.loadDayDataAsync(currentYear, month, day, false, hasSynced, new ApplicationManager.DayLoadListener() {
            @Override
            public void onDayLoaded(CalendarDay calendarDay, boolean hasNewData) {
                refreshReminders(calendarDay);
            }
        }, handler);
    }

    /**
     * Rebuilds the reminder rows from scratch. Only events starting later than now today are
     * listed, in start-time order, and each row carries its CalendarEvent as a tag for onClick.
     * Any exception hides the whole notice section.
     */
    private void refreshReminders(CalendarDay calendarDay) {
        try {
            ugcLayout.removeAllViews();
            ArrayList<CalendarEvent> remindArray = calendarDay.events;
            if (remindArray != null && remindArray.size() > 0) {
                // Collections.sort reorders the CalendarDay's list in place, so sorting and
                // reading both happen under the list's monitor.
                synchronized (remindArray) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    Collections.sort(remindArray, new ReminderComparator());
                    Calendar calendar = Calendar.getInstance();
                    String time;
                    String title;
                    TextView tag;
                    LinearLayout.LayoutParams lp;
                    for (int i = 0; i < remindArray.size(); i++) {
                        CalendarEvent event = remindArray.get(i);
                        // Line types 0 and 2 use the raw title, falling back to the category name
                        // when it is blank. Other types take the first string from
                        // AdvanceFormatter.
                        if (event.lineType == 2 || event.lineType == 0) {
                            title = event.title;
                            if (TextUtils.isEmpty(title.trim())) {
                                title = CommonUtils.getCategoryName(activity, event.catId);
                            }
                        } else {
                            title = AdvanceFormatter.format(activity, event, null)[0];
                        }
                        // Compares minutes since midnight. At 14:30 (870), an event at 15:00 (900)
                        // is listed, while one at 14:30 or earlier is skipped.
                        if ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))
                                < (event.shour * 60 + event.sminute)) {
                            time = CommonUtils.formatTwoDigits(event.shour) + ":" + CommonUtils.formatTwoDigits(event.sminute);

                            tag = new TextView(activity);
                            tag.setSingleLine(true);
                            tag.setTextColor(ContextCompat.getColor(activity, R.color.color_333333));
                            tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            // The row reads as a bullet, the zero-padded start time, two spaces
                            // and the title, for example 09:05 followed by the title.
                            time = "\u2022 " + time + "  " + title;
                            tag.setText(String.valueOf(time));
                            tag.setTag(event);
                            tag.setOnClickListener(this);
                            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            // Only rows after the first get a 6dp top margin, so the list starts
                            // flush.
                            if (ugcLayout.getChildCount() != 0) {
                                lp.topMargin = CommonUtils.dip2px(activity, 6f);
                            }
                            ugcLayout.addView(tag, lp);
                        }
                    }
                }
            }
            // Recomputed after the loop because every event may have been skipped as already past.
            // An empty day or a day with only past events hides the section.
            noticeLayout.setVisibility(ugcLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            noticeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Two paths based on hasPlace from loadBirthInfo. Without birth info it shows a prompt card.
     * With birth info it shows the cached fortune score, or a placeholder while a fresh one is
     * fetched. Any exception hides the score layout.
     */
    private void updateFortune() {
        try {
            loadBirthInfo();
            if (!hasPlace) {
                scoreLayout.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                AdList adList = AdList.parse(
                        PeacockManager.getInstance(activity, AppConfig.peacockKey).getCommonADJSONData(
                                activity, 31, "put_text"),
                        accountSettings);
                String card1 = "";
                String card2 = "";
                if (adList != null && adList.ads != null && adList.ads.size() > 0) {
                    // A configured title of the form A&B fills the two card lines. A title without
                    // an ampersand leaves both empty, so the resource arrays are used instead.
                    String[] strArray = adList.ads.get(0).title.split("&");
                    if (strArray.length >= 2) {
                        card1 = strArray[0];
                        card2 = strArray[1];
                    }
                }
                if (TextUtils.isEmpty(card1) || TextUtils.isEmpty(card2)) {
                    String[] card1Array = activity.getResources().getStringArray(
                            R.array.almanac_fortune_copy_card_1);
                    String[] card2Array = activity.getResources().getStringArray(
                            R.array.almanac_fortune_copy_card_2);
                    int cardId = accountSettings.getFortuneCardIndex();
                    // The saved card index must be valid for both arrays. Otherwise a generic
                    // prompt to enter information and enable location is shown.
                    if (cardId < 0 || cardId >= card1Array.length || cardId >= card2Array.length) {
                        tipsText.setText(String.valueOf(activity.getString(R.string.input_info) + "\n" +
                                activity.getString(R.string.please_open_location)));
                    } else {
                        tipsText.setText(String.valueOf(card1Array[cardId] + "\n" + card2Array[cardId]));
                    }
                } else {
                    tipsText.setText(String.valueOf(card1 + "\n" + card2));
                }
            } else {
                fortuneData = fortuneRepo.loadCachedFortune(true);
                if (fortuneData == null || fortuneData.fortuneScore == null) {
                    // Shows 80 as a placeholder score until loadFortune's MSG_FORTUNE makes the
                    // handler bind the real one.
                    scoreText.setText(String.valueOf(80));
                    loadFortune(fortuneRepo);
                } else {
                    bindFortuneScore(fortuneData.fortuneScore);
                }
            }
        } catch (Exception e) {
            scoreLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Shows the total score and names the strongest of love, career and wealth. The checks run in
     * that order and each later match overwrites, so ties favor the later one. Love 80, career 80
     * and wealth 70 gives career, and three equal scores give wealth.
     */
    private void bindFortuneScore(FortuneBean.FortuneScore fortuneScore) {
        tipsText.setVisibility(View.GONE);
        scoreLayout.setVisibility(View.VISIBLE);
        scoreText.setText(String.valueOf(fortuneScore.total));
        int love = fortuneScore.love.score;
        int work = fortuneScore.career.score;
        int wealth = fortuneScore.wealth.score;
        String bestWord = "";
        if (love >= work && love >= wealth) {
            bestWord = activity.getString(R.string.str_aiqing);
        }
        if (work >= love && work >= wealth) {
            bestWord = activity.getString(R.string.str_shiye);
        }
        if (wealth >= love && wealth >= work) {
            bestWord = activity.getString(R.string.str_caiyun);
        }

        fortuneText.setText(String.valueOf(
                activity.getString(R.string.str_today_jinri) + bestWord + activity.getString(R.string.str_best)));
    }

    /**
     * Reads the saved city and fetches weather on a background thread. Every path posts
     * MSG_WEATHER so bindWeather runs on the main thread.
     */
    public void loadWeather() {
        if (!weatherVisible) {
            return;
        }
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                AppSettings settings = AppSettings.getInstance(activity);
                String key = settings.getCityKey();
                String code = settings.getCityKey();
                // With no saved city, the message carries no object, so bindWeather receives null
                // and shows the no-city text.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(code)) {
                    handler.sendEmptyMessage(MSG_WEATHER);
                } else {
                    WeatherData weatherData;
                    try {
                        try {
                            // Fetches live data when online and reads the cache when offline. If
                            // the live fetch throws, the cache is read instead.
                            if (CommonUtils.isNetworkAvailable(activity)) {
                                weatherData = WeatherLoader.getWeather(activity, key, code);
                            } else {
                                weatherData = WeatherLoader.getCachedWeather(activity, code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            weatherData = WeatherLoader.getCachedWeather(activity, code);
                        }
                    } catch (Throwable t) {
                        handler.obtainMessage(MSG_WEATHER, null).sendToTarget();
                        throw t;
                    }
                    handler.obtainMessage(MSG_WEATHER, weatherData).sendToTarget();
                }
            }
        });
    }

    /**
     * Null data shows the no-city text. Otherwise it fills the city, the optional traffic-limit
     * line, the air-quality badge, today's temperatures and wind, and the two-day forecast. Any
     * exception, such as a non-numeric temperature or AQI, hides the entire weather card until a
     * later successful bind.
     */
    public void bindWeather(WeatherData weatherData) {
        try {
            if (weatherData != null) {
                weatherLayout.setVisibility(weatherVisible ? View.VISIBLE : View.GONE);
                weatherContentLayout.setVisibility(View.VISIBLE);
                noCityText.setVisibility(View.GONE);
                placeText.setText(weatherData.city);
                if (weatherData.ads != null) {
                    // getLimitIndex picks which ads entry holds today's limit. A comma-separated
                    // value such as 3,8 is shown after the header as 3和8, and a value without a
                    // comma is shown as is.
                    int futureIndex = weatherData.getLimitIndex();
                    if (futureIndex > -1 && futureIndex < weatherData.ads.size()) {
                        limitText.setVisibility(View.VISIBLE);
                        String value = weatherData.ads.get(futureIndex).content;
                        SpannableStringBuilder style = new SpannableStringBuilder();

                        String header = activity.getString(R.string.str_limit_today);
                        if (value.contains(",")) {
                            String[] array = value.split(",");
                            if (array.length >= 2) {
                                style.append(header).append(array[0]).append("和").append(array[1]);
                            } else {
                                style.append(header).append(array[0]);
                            }
                        } else {
                            style.append(header).append(value);
                        }
                        // The color span starts at header.length(), so only the limit numbers are
                        // colored and the header keeps the default color.
                        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(appManager, R.color.color_e14d31))
                                , header.length(), style.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        limitText.setText(style);
                    } else {
                        limitText.setVisibility(View.GONE);
                    }
                } else {
                    limitText.setVisibility(View.GONE);
                }
                if (weatherData.airQuality != null && weatherData.airQuality.aqi != null) {
                    aqiText.setVisibility(View.VISIBLE);
                    int aqi = Integer.parseInt(weatherData.airQuality.aqi);
                    // The level picks both the badge background and the suffix text, for example
                    // AQI 120 gives level 2.
                    int level = getAqiLevel(aqi);
                    aqiText.setBackgroundResource(aqiBackgrounds[level]);
                    aqiText.setText(weatherData.airQuality.aqi + aqiLevelNames[level]);
                } else {
                    aqiText.setVisibility(View.GONE);
                }

                if (weatherData.forecasts != null) {
                    // Forecast entries before index 2 use the current wind reading. Later indexes
                    // use the forecast's day or night wind, depending on isDaytime.
                    int futureIndex = weatherData.getTodayIndex();
                    if (futureIndex > -1 && futureIndex < weatherData.forecasts.size()) {
                        DailyWeather2 dailyWeather = weatherData.forecasts.get(futureIndex);
                        boolean isDay = CommonUtils.isDaytime(dailyWeather);
                        if (futureIndex < 2) {
                            windText.setText(String.valueOf(weatherData.windDirection + weatherData.windPower));
                        } else {
                            windText.setText(isDay ? String.valueOf(dailyWeather.dayWindDirection + dailyWeather.dayWindPower) : String.valueOf(
                                    dailyWeather.nightWindDirection + dailyWeather.nightWindPower));
                        }
                        // Clamps the current temperature into today's forecast range. A current
                        // reading of 31 with a high of 29 shows 29, and 12 with a low of 15 shows
                        // 15. The low is parsed only when the current value is not above the high.
                        int current = Integer.parseInt(weatherData.temp);
                        int high = Integer.parseInt(dailyWeather.high);
                        int show = current;
                        if (current > high) {
                            show = high;
                        } else {
                            int low = Integer.parseInt(dailyWeather.low);
                            if (current < low) {
                                show = low;
                            }
                        }
                        currentTempText.setText(String.valueOf(show + activity.getString(R.string.du)));
                        highLowText.setText(String.valueOf(dailyWeather.high + activity.getString(R.string.du) + "/" +
                                dailyWeather.low + activity.getString(R.string.du)));
                        // The live description wins. When it is empty, the forecast's day or night
                        // text is used.
                        String weatherString = TextUtils.isEmpty(weatherData.weatherDesc) ? (isDay ? dailyWeather.dayWeather : dailyWeather.nightWeather) : weatherData.weatherDesc;
                        weatherText.setText(weatherString);
                        bindForecast(futureIndex, weatherData.forecasts);
                    } else {
                        // An out-of-range today index shows the no-city state, just like null
                        // data.
                        weatherContentLayout.setVisibility(View.GONE);
                        noCityText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                weatherContentLayout.setVisibility(View.GONE);
                noCityText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            weatherLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most the two forecasts after today, at futureIndex+1 and futureIndex+2, bounded by
     * the list size. With 4 entries and today at 2, only index 3 is shown.
     */
    private void bindForecast(int futureIndex, ArrayList<DailyWeather2> dailyWeatherList) {
        futureLayout.removeAllViews();
        int i = futureIndex + 1;
        while (i < futureIndex + 3 && i <= dailyWeatherList.size() - 1) {
            DailyWeather2 dailyWeather = dailyWeatherList.get(i);
            if (dailyWeather != null) {
                View view = View.inflate(appManager, R.layout.include_today_weather, null);

                TextView timeText = (TextView) view.findViewById(R.id.tv_time);
                TextView aqiText = (TextView) view.findViewById(R.id.tv_tomorrow_aqi);
                TextView wenduText = (TextView) view.findViewById(R.id.tv_high_low);
                TextView weatherView = (TextView) view.findViewById(R.id.tv_weather);

                // The first shown entry is labeled tomorrow and the second the day after.
                timeText.setText(i == futureIndex + 1 ? activity.getString( R.string.tomorrow) :
                        activity.getString(R.string.thedayaftertomorrow));
                // A non-numeric forecast AQI is caught here, so only that badge keeps its inflated
                // default and the rest of the entry is still filled.
                try {
                    int aqi = Integer.parseInt(dailyWeather.aqi);
                    int level = getAqiLevel(aqi);
                    aqiText.setBackgroundResource(aqiBackgrounds[level]);
                    aqiText.setText(String.valueOf(dailyWeather.aqi + aqiLevelNames[level]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                wenduText.setText(String.valueOf(dailyWeather.high + activity.getString(R.string.du) + "/" +
                        dailyWeather.low + activity.getString(R.string.du)));

                boolean isDay = CommonUtils.isDaytime(dailyWeather);
                String weatherString;
                if (isDay) {
                    weatherString = dailyWeather.dayWeather;
                } else {
                    weatherString = dailyWeather.nightWeather;
                }
                // The resolved id indexes WeatherIconUtil.weatherIcons.
                int iconId = WeatherIconUtil.resolveWeatherIconId(
                        isDay ? dailyWeather.dayType : dailyWeather.nightType, weatherString, isDay);
                weatherView.setText(weatherString);
                Drawable d = ContextCompat.getDrawable(activity,WeatherIconUtil.weatherIcons[iconId]);
                // setCompoundDrawables draws drawables at their existing bounds, so the 20x18dp
                // bounds must be set first.
                d.setBounds(0, 0, CommonUtils.dip2px(activity, 20f), CommonUtils.dip2px(activity, 18f));
                weatherView.setCompoundDrawables(null, null, d, null);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                lp.weight = 1f;
                // The layout was just cleared, so inserting at 0 and then appending a 1px divider
                // produces tomorrow, divider, day after.
                if (i == futureIndex + 1) {
                    futureLayout.addView(view, 0, lp);

                    View v = new View(activity);
                    v.setBackgroundResource(R.color.color_dedede);
                    lp = new LinearLayout.LayoutParams(1, CommonUtils.dip2px(activity, 40f));
                    int margin = CommonUtils.dip2px(activity, 15);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    lp.leftMargin = margin;
                    lp.rightMargin = margin;
                    futureLayout.addView(v, lp);

                } else {
                    futureLayout.addView(view, lp);
                }
            }
            i++;
        }
    }

    /**
     * Fills the year-progress bar. totalDays counts from January 1 to the next January 1 (365 or
     * 366). lastDay counts from today's midnight to that next January 1, including today. In a
     * 365-day year, day 183 gives lastDay 183 and past = 182*100/365 = 49. Any exception hides the
     * countdown block.
     */
    private void updateYearProgress() {
        try {
            Calendar calendar = Calendar.getInstance();
            // Zeroing the milliseconds first makes both set calls land exactly on midnight, so the
            // differences divide into whole days.
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(currentYear, Calendar.JANUARY, 1, 0, 0, 0);

            long beginTime = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, 1);
            long endTime = calendar.getTimeInMillis();
            int nextYear = calendar.get(Calendar.YEAR);
            int totalDays = (int) ((endTime - beginTime) / (1000 * 60 * 60 * 24L));

            calendar.set(currentYear, month - 1, day, 0, 0, 0);
            long remainTime = endTime - calendar.getTimeInMillis();
            int lastDay = (int) (remainTime / (1000 * 60 * 60 * 24L));
            int past = (totalDays - lastDay) * 100 / (totalDays);

            // January 1 computes to 0 percent; raising it to 1 keeps the bar visible.
            past = past <= 0 ? 1 : past;

            pastDayText.setText(
                    String.valueOf(currentYear + "已过" + past + "%"));
            lastDayText.setText(String.valueOf("距" + nextYear + "还有" + lastDay + "天"));

            // The bar width is that percentage of the screen width minus 30dp. At 3x density on a
            // 1080px screen, 49 percent gives (1080-90)*49/100 = 485px.
            countDownProgress.getLayoutParams().width = ((AppConfig.screenWidth - CommonUtils.dip2px(activity, 30f)) * past) / 100;
            countDownProgress.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
            countDownLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests one feed page unless a request is already running. Page 1 replaces the list and
     * later pages append, both through the handler on the main looper. Non-1000 statuses,
     * malformed JSON and errors only clear the loading state.
     */
    private void loadFeed(final int nextPage, boolean refresh) {
        if (loading) {
            return;
        }
        loading = true;
        // A refresh sets the flag and scrolls at once. A non-refresh load clears the flag.
        setScrollToTopOnShow(refresh);
        scrollToTopIfNeeded();
        HashMap<String, String> map = new HashMap<>();
        CommonParams.addCommonParams(appManager, map);
        JSONObject jsonObject = settings.getCityInfo();
        map.put("up", "android");
        map.put("platform", "android");
        // Missing coordinates are sent as empty strings.
        map.put("lat", jsonObject.optString("lat", ""));
        map.put("lon", jsonObject.optString("lon", ""));
        map.put("page", "" + nextPage);
        map.put("tab_id", "1");
        map.put("is_all_tab", "0");
        map.put("timeline_version", "v3");
        map.put("cal", settings.getCalendarMode() == 1 ? "full" : "half");
        map.put("nc", "1,4");

        // The signature covers every parameter put so far. app_sign is added last so it is not
        // part of its own input, and any parameter added after this line would be unsigned.
        String sign = CommonUtils.getSign(map);
        map.put("app_sign", sign);

        HttpRequests.requestString("TodayListView", appManager, ApiUrls.previewsUrl,
                map, new HttpRequests.RequestCallback() {
            @Override
            public void onSuccess(String json) {
                // Both callbacks stop the refresh spin and clear loading, which re-enables
                // load-more.
                refreshButton.clearAnimation();
                loading = false;
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jObject = new JSONObject(json);
                        int status = jObject.optInt("status");
                        if (status == 1000) {
                            ArrayList<LifeItemBean> lifeArrayList = new ArrayList<>();
                            JSONObject dataObject = jObject.optJSONObject("data");
                            if (dataObject != null) {
                                JSONArray dataArray = dataObject.optJSONArray("list");
                                if (dataArray != null) {
                                    JSONObject itemObject;
                                    LifeItemBean itemBean;
                                    for (int i = 0, length = dataArray.length(); i < length; i++) {
                                        itemObject = dataArray.optJSONObject(i);
                                        itemBean = new LifeItemBean();
                                        itemBean.parse(itemObject);
                                        itemBean.state = 0;
                                        // Maps the server's subType to the adapter's row type. For
                                        // example, 100, 111 and 112 all become 11 and 114 becomes
                                        // 17.
                                        switch (itemBean.subType) {
                                            case 100:
                                            case 111:
                                            case 112:
                                                itemBean.type = 11;
                                                break;
                                            case 101:
                                                itemBean.type = 7;
                                                break;
                                            case 102:
                                                itemBean.type = 8;
                                                break;
                                            case 114:
                                                itemBean.type = 17;
                                                break;
                                            case 116:
                                                itemBean.type = 10;
                                                break;
                                            default:
                                                // unsupported item kinds are skipped
                                                continue;
                                        }
                                        if (itemBean.source.equals("gdt")) {
                                            lifeArrayList.add(itemBean);
                                        } else {
                                            lifeArrayList.add(itemBean);
                                        }
                                    }
                                }

                                // Page 1 goes through MSG_LIST_REPLACE, which ignores an empty
                                // result, so a refresh that returns nothing keeps the current
                                // rows.
                                if (nextPage == 1) {
                                    handler.obtainMessage(MSG_LIST_REPLACE, lifeArrayList).sendToTarget();
                                } else {
                                    handler.obtainMessage(MSG_LIST_APPEND, lifeArrayList).sendToTarget();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCache(String result) {

            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                loading = false;
                refreshButton.clearAnimation();

            }
        });
    }

    /**
     * Maps an AQI value to the 0 to 5 index shared by aqiBackgrounds and aqiLevelNames. Each
     * bucket includes its upper bound, so 50 gives 0, 51 gives 1 and 150 gives 2.
     */
    private int getAqiLevel(int aqi) {
        int level = 0;
        if (aqi <= 50) {
            level = 0;
        } else if (aqi <= 100) {
            level = 1;
        } else if (aqi <= 150) {
            level = 2;
        } else if (aqi <= 200) {
            level = 3;
        } else if (aqi <= 300) {
            level = 4;
        } else if (aqi <= 500) {
            level = 5;
        }
        return level;
    }

    /**
     * Passing null clears the bitmap and hides the view.
     */
    public void setBackgroundImage(Bitmap checkoutImage) {
        backgroundImage.setImageBitmap(checkoutImage);
        if (checkoutImage == null) {
            backgroundImage.setVisibility(View.GONE);
        }
    }

    /**
     * The first pattern always yields a fixed-width 16-character string, so characters 11 to 12
     * are the hour and 14 onward the minutes: a time of 09:05 gives 09 and 05. The same formatter
     * is then reused for the month, day and weekday line in the default locale.
     */
    private void updateClock() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String time = dateFormat.format(currentTime);
        hourText.setText(time.substring(11, 13));
        minuteText.setText(time.substring(14));

        dateFormat.applyPattern("MM月dd日  E");
        time = dateFormat.format(currentTime);
        dateInfoText.setText(time);
    }

    /**
     * Adapter for the icon strip. Each cell is an ETADLayout bound to one AdBean.
     */
    class AdAdapter extends RecyclerView.Adapter<AdViewHolder> {

        private ArrayList<AdBean> items;

        AdAdapter(ArrayList<AdBean> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ETADLayout layout = (ETADLayout) View.inflate(parent.getContext(),
                    R.layout.find_life_more_item_view, null);
            // Each cell is a quarter of the RecyclerView's measured width, so four cells fill the
            // visible row. A 1000px parent gives 250px cells.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(parent.getMeasuredWidth() / 4,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            return new AdViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(AdViewHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Resizes the shared item layout for this strip: a 45dp icon, 12dp title text, a 3dp gap and
     * 20dp top and 15dp bottom padding. A click opens whichever ad bind stored last, and a click
     * before any bind is ignored.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        private ETNetworkImageView iconImage;
        private TextView titleText;
        private ETADLayout layout;
        private AdBean item;

        AdViewHolder(final ETADLayout adLayout) {
            super(adLayout);
            layout = adLayout;
            iconImage = (ETNetworkImageView) adLayout.findViewById(R.id.iv_icon);
            titleText = (TextView) adLayout.findViewById(R.id.tv_title);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            ViewGroup.LayoutParams params = iconImage.getLayoutParams();
            params.width = params.height = CommonUtils.dip2px(activity, 45f);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
            lp.topMargin = CommonUtils.dip2px(activity, 3f);

            View contentLayout = adLayout.findViewById(R.id.ll_content);
            int padding = CommonUtils.dip2px(activity, 20f);
            int bottomPadding = CommonUtils.dip2px(activity, 15f);
            contentLayout.setPadding(contentLayout.getPaddingLeft(), padding, contentLayout.getPaddingRight(),
                    bottomPadding);
            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        adLayout.openAd(item);
                    }
                }
            });
        }

        public void bind(AdBean adBean, int position) {
            item = adBean;
            iconImage.loadImage(adBean.iconUrl, R.drawable.blank);
            titleText.setText(adBean.title);
            layout.setAdInfo(adBean.id, pageId, adBean.reportType);
            // The position tag uses the 1-based cell index, so the first cell is tagged -1.1.1.
            layout.setPosInfo("", "-1.1." + (position + 1), "");
        }
    }

    /**
     * Orders events by start hour, then start minute. Equal times compare as 0, and since
     * Collections.sort is stable, such events keep their original relative order. It is a raw
     * Comparator, so a non-CalendarEvent element throws ClassCastException.
     */
    public class ReminderComparator implements java.util.Comparator {
        public int compareTime(CalendarEvent first, CalendarEvent second) {
            if (first.shour > second.shour) {
                return 1;
            } else if (first.shour < second.shour) {
                return -1;
            } else {
                if (first.sminute > second.sminute) {
                    return 1;
                }
                if (first.sminute < second.sminute) {
                    return -1;
                }
            }
            return 0;
        }

        @Override
        public int compare(Object first, Object second) {
            return compareTime((CalendarEvent) first, (CalendarEvent) second);
        }
    }

    /**
     * Sets hasPlace true only when the saved info parses with a name, a gender, a date type and a
     * birth date. Birth year, month and day are copied only when parseDate returns non-null;
     * otherwise the previous values remain. An exception leaves hasPlace as it was.
     */
    private void loadBirthInfo() {
        try {
            String info = accountSettings.getHuangLiFeedInfoNew();

            if (TextUtils.isEmpty(info)) {
                hasPlace = false;
            } else {
                birthInfo.parse(info);
                if (TextUtils.isEmpty(birthInfo.name) || birthInfo.gender == -1 || birthInfo.dateType == -1 || TextUtils
                        .isEmpty(birthInfo.birthDate)) {
                    hasPlace = false;
                } else {
                    int[] birthDate = CommonUtils.parseDate(birthInfo.birthDate);
                    if (birthDate != null) {
                        birthYear = birthDate[0];
                        birthMonth = birthDate[1];
                        birthDay = birthDate[2];
                    }
                    hasPlace = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread and writes fortuneData, which the handler reads after
     * MSG_FORTUNE. Only a status of 1000 triggers the bind, and failures just log.
     */
    private void loadFortune(final FortuneLoader fortuneRepo) {
        appManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    CnNongLiManager cnNongLiManager = new CnNongLiManager();
                    Hashtable<String, String> params;
                    if (hasPlace) {
                        params = new Hashtable<>();
                        params.put("name", birthInfo.name);
                        params.put("gender", "" + birthInfo.gender);
                        // A date type of 1 sends the stored birth date unchanged. Any other type
                        // is treated as a lunar date, converted with nongliToGongli and sent as
                        // the year followed by a two-digit month and day.
                        if (birthInfo.dateType == 1) {
                            params.put("birthDate", birthInfo.birthDate);
                        } else {
                            long[] birthData = cnNongLiManager.nongliToGongli(birthYear, birthMonth, birthDay,
                                    false);
                            params.put("birthDate", birthData[0] + CommonUtils.formatTwoDigits((int) birthData[1]) +
                                    CommonUtils.formatTwoDigits
                                            ((int) birthData[2]));
                        }
                        // A missing birth time, or the value -1, is sent as 0000.
                        if (TextUtils.isEmpty(birthInfo.birthTime) || TextUtils.equals(birthInfo.birthTime, "-1")) {
                            params.put("birthTime", "0000");
                        } else {
                            params.put("birthTime", birthInfo.birthTime);
                        }
                    } else {
                        // Without birth info, a fixed name and gender 1 are sent, with the current
                        // date and time in the same formats as a birth date and time.
                        Calendar calendar = Calendar.getInstance();
                        params = new Hashtable<>();
                        params.put("name", "万年历");
                        params.put("gender", "1");
                        params.put("birthDate", calendar.get(Calendar.YEAR) +
                                CommonUtils.formatTwoDigits(calendar.get(Calendar.MONTH) + 1) +
                                CommonUtils.formatTwoDigits(calendar.get(Calendar.DATE)));
                        params.put("birthTime", CommonUtils.formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) +
                                CommonUtils.formatTwoDigits(calendar.get(Calendar.MINUTE)));
                    }
                    fortuneData = fortuneRepo.requestFortune(params);
                    if (fortuneData != null && fortuneData.status == 1000) {
                        handler.sendEmptyMessage(MSG_FORTUNE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bound to the main looper, so every binder it calls touches views on the UI thread. The
     * try/catch keeps one failing message from crashing the app.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == MSG_FORTUNE) {
                    bindFortuneScore(fortuneData.fortuneScore);
                } else if (msg.what == MSG_LIST_REPLACE) {
                    ArrayList<LifeItemBean> newItems = (ArrayList<LifeItemBean>) msg.obj;
                    // An empty result leaves the current rows, footer and scroll position
                    // untouched.
                    if (newItems.size() > 0) {
                        lifeItems.clear();
                        lifeItems.addAll(newItems);
                        lifeAdapter.setData(lifeItems);
                        lifeAdapter.notifyDataSetChanged();

                        if (pageType == 1) {
                            loadingFooter.setDialogVisibility(View.VISIBLE);
                        } else {
                            loadingFooter.setDialogVisibility(View.GONE);
                        }
                        // The exposure check runs 500ms later, after the new rows have been laid
                        // out.
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_TOP, 500);
                    }
                } else if (msg.what == MSG_LIST_APPEND) {
                    ArrayList<LifeItemBean> newItems = (ArrayList<LifeItemBean>) msg.obj;
                    lifeItems.addAll(newItems);
                    lifeAdapter.setData(lifeItems);
                    lifeAdapter.notifyDataSetChanged();

                    if (pageType == 1) {
                        loadingFooter.setDialogVisibility(View.VISIBLE);
                    } else {
                        loadingFooter.setDialogVisibility(View.GONE);
                    }
                } else if (msg.what == MSG_SCROLL_TOP) {
                    scrollToTop();
                } else if (msg.what == MSG_WEATHER) {
                    bindWeather((WeatherData) msg.obj);
                } else if (msg.what == MSG_SCROLL_TOP_RETRY) {
                    scrollToTop();
                } else if (msg.what == 1007) {
                    refresh();
                    loadTimeGallery();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Exposes the handler so other code can post messages, such as 1007, to this view.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Position 1 is the first feed row after the header. From KitKat on, the row is offset by the
     * status bar height so it sits below the status strip, and the scroll lasts 300ms.
     */
    private void scrollToTopIfNeeded() {
        if (scrollToTopOnShow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listView.smoothScrollToPositionFromTop(1, CommonUtils.getStatusBarHeight(appManager), 300);
            } else {
                listView.smoothScrollToPosition(1);
            }
        }
    }

    /**
     * Day of year of the last gallery load. It starts at 0, which DAY_OF_YEAR never returns, so
     * the first visible call always loads.
     */
    private int lastLoadedDay;
    private View moreView;

    /**
     * Loads at most once per day of year. lastLoadedDay is updated before the configuration is
     * parsed, so an empty result is not retried until the day changes. The first ad whose time
     * window contains now and that is not hidden fills the image and caption.
     */
    private void loadTimeGallery() {
        if (!galleryVisible) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        if (day != lastLoadedDay) {
            Log.i("TodayListView", "加载新的时光图册");
            lastLoadedDay = day;
        } else {
            return;
        }
        AdList adList = AdList.parse(PeacockManager.getInstance(activity, AppConfig.peacockKey).getCommonADJSONData(
                ApplicationManager.sContext, 28, "drop_screen", false), accountSettings);

        if (adList == null || adList.ads.size() <= 0) {
            return;
        }
        long currentTime = calendar.getTimeInMillis();
        for (int i = 0, length = adList.ads.size(); i < length; i++) {
            AdBean adBean = adList.ads.get(i);
            // Both window ends are inclusive, in epoch milliseconds.
            if (adBean.startTime <= currentTime && adBean.endTime >= currentTime && !adBean.isHidden()) {
                if (galleryImage != null) {
                    galleryContentText.setText(adBean.title);
                    galleryImage.loadImage(adBean.imageUrl, R.drawable.home_bg);
                }
                return;
            }
        }
    }

    /**
     * Invoked on the main thread through EventBus's onEventMainThread naming. It re-reads birth
     * info and the cached fortune, and also starts a fetch while FortuneLoader.isLoading is true.
     */
    public void onEventMainThread(AlmanacNotifyEvent event) {
        updateFortune();
        if (FortuneLoader.isLoading) {
            loadFortune(fortuneRepo);
        }
    }

    /**
     * Reloads the reminders after a sync, passing hasSynced as true.
     */
    public void onEventMainThread(SyncStatusEvent event) {
        loadReminders(true);
    }

    /**
     * Reminder rows are recognized by their CalendarEvent tag. The other clickable views are
     * matched by identity, and a reminder row matches none of them. Any exception from a click is
     * logged and swallowed.
     */
    @Override
    public void onClick(View view) {
        try {
            Object tag = view.getTag();
            if (tag != null && tag instanceof CalendarEvent) {
                CalendarEvent ce = (CalendarEvent) tag;
                if (reminderManager == null) {
                    reminderManager = new ItemActionHandler(activity);
                }
                reminderManager.onItemClick(ce);
                StatisticsUtils.report("click", -304,
                        pageId, 0, "", "");
            }
            if (view == almanacLayout) {
                almanacLayout.reportClick();
                Intent intent = new Intent(activity, AlmanacActivity.class);
                intent.putExtra("tabId", 0);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                activity.startActivity(intent);
            } else if (view == weatherLayout) {
                Intent intent = new Intent();
                // The intent is marked as a new task and passed to CommonUtils.openWeather, which
                // starts the weather screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                CommonUtils.openWeather(activity, intent);
                weatherLayout.reportClick();
            } else if (view == fortuneLayout) {
                StatisticsUtils.report("click", -305,
                        pageId, 0, "", "");
                Intent intent = new Intent(activity, AlmanacActivity.class);
                intent.putExtra("tabId", 1);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                activity.startActivity(intent);
            } else if (view == enterAppButton) {
                Intent intent = new Intent(activity, ECalendar.class);
                intent.putExtra("selectTabPosition", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                StatisticsUtils.report("click", -307, pageId,
                        0, "", "");
                // Closes the current screen after the main screen has been started.
                activity.finish();
            } else if (view == backButton) {
                // A host-supplied listener replaces the default of finishing the activity.
                if (externalClickListener != null) {
                    externalClickListener.onClick(view);
                } else {
                    activity.finish();
                }
            } else if (view == refreshButton) {
                StatisticsUtils.report("click", -308, pageId,
                        0, "", "");
                refreshFeed();
            } else if (view == moreView) {
                StatisticsUtils.report("click", -3011,
                        pageId, 0, "", "");
                Intent intent = new Intent(activity, LifeTimeGalleryCycleActivity.class);
                intent.putExtra("circle_id", "27");
                activity.startActivity(intent);
            } else if (view == galleryImage) {
                galleryLayout.reportClick();
                Intent intent = new Intent(activity, LifeTimeGalleryDetailActivity.class);
                intent.putExtra("from", 1);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.life_time_gallery_enter, 0);
            } else if (view == chargingEntryView && activity instanceof ChargingActivity) {
                ((ChargingActivity) activity).getViewPager().setCurrentItem(0, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setExternalClickListener(View.OnClickListener listener) {
        externalClickListener = listener;
    }

    /**
     * Starts the spin only if no spin is running. The feed callbacks clear the spin when the
     * request ends. Resetting to page 1 makes the response replace the list.
     */
    private void refreshFeed() {
        if (refreshButton.getAnimation() == null || refreshButton.getAnimation().hasEnded()) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_anim_icon);
            refreshButton.startAnimation(animation);
        }
        page = 1;
        loadFeed(page, true);
    }

    /**
     * Undoes both registrations made during construction. unregisterReceiver throws if the
     * receiver is already unregistered, so this must be called once.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        activity.unregisterReceiver(timeReceiver);
    }

    /**
     * Marks the page visible for timeReceiver and reports a page view. It loads the first page
     * when the list is empty and idle, and redraws the clock because ticks were dropped while
     * hidden.
     */
    public void onResume() {
        visible = true;
        StatisticsUtils.report("page_view", -3, pageId, 1,
                "", "");
        if (!loading && lifeItems.size() <= 0) {
            page = 1;
            loadFeed(page, false);
        }
        updateClock();
    }

    /**
     * Same empty-list load as onResume, without changing visibility or reporting.
     */
    public void onShow() {
        if (!loading && lifeItems.size() <= 0) {
            page = 1;
            loadFeed(page, false);
        }
    }

    public void onPause() {
        visible = false;
    }

    /**
     * Runs the exposure check and reports a view event for the tab.
     */
    public void onTabShown() {
        scrollToTop();
        StatisticsUtils.report("view", -307, pageId,
                0, "", "");
    }

    /**
     * Does not move the list. It passes the list, 0 and a visible-height bound to
     * ExposureTracker.checkExposure: the full screen height when pageId is 34, otherwise 50dp
     * less.
     */
    public void scrollToTop() {
        ExposureTracker.checkExposure(listView, 0,
                pageId == 34 ?
                        AppConfig.screenHeight :
                        (AppConfig.screenHeight - CommonUtils.dip2px(activity, 50f)));
    }

    /**
     * Runs scrollToTop 300ms later on the main looper through MSG_SCROLL_TOP_RETRY.
     */
    public void scrollToTopDelayed() {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SCROLL_TOP_RETRY), 300);
        }
    }
}
