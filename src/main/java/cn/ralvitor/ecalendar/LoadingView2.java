/*
 * Runs the launch splash screen. On construction it updates launch counters, version and theme
 * preferences, sizes the splash area to the screen, then on a background thread picks an ad from
 * cached data for position 9 (or, failing that, freshly fetched data) and hands it to an
 * AdController implementation. The controllers report back through the AdCallback methods, while
 * the private handler queue carries a timeout message (3), an ad-ready message (statusCode) and a
 * startup-task message (4). Whichever of timeout, close or completion comes first reaches
 * jumpNext, which starts the screen chosen by the launch intent's extras and closes the hosting
 * activity. Alongside this it starts tab-settings, background and holiday loads and reports
 * upgrade and skin events.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.MainTabBean;
import cn.ralvitor.ecalendar.charging.ChargingPreferences;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppStartTask;
import cn.ralvitor.ecalendar.common.ConfigStore;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeatherNoticeScheduler;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.common.splash.AdCallback;
import cn.ralvitor.ecalendar.common.splash.AdController;
import cn.ralvitor.ecalendar.common.splash.AlienSplashAd;
import cn.ralvitor.ecalendar.common.splash.GdtSplashAd;
import cn.ralvitor.ecalendar.common.splash.KuaimaSplashAd;
import cn.ralvitor.ecalendar.common.splash.NativeAdView;
import cn.ralvitor.ecalendar.events.model.EventMessage;
import cn.ralvitor.ecalendar.manager.AdSessionManager;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.FileUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.push.PushClickHelper;
import cn.ralvitor.ecalendar.settings.CalendarConfigSync;
import cn.ralvitor.ecalendar.settings.ProfileSyncHelper;
import cn.ralvitor.ecalendar.settings.WeatherNotificationSettingActivity;
import cn.ralvitor.ecalendar.settings.skin.SkinLoader;
import cn.ralvitor.ecalendar.sign.CreditActivity;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.network.LifeCycleLoader;
import cn.ralvitor.ecalendar.tools.pubnotice.main.PublicNoticeMainActivity;
import cn.ralvitor.ecalendar.tools.weather.AddCityActivity;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * get the ad from the server and show!
 */
public class LoadingView2 extends RelativeLayout implements AdCallback, HandlerHelper.MessageCallback {
    /**
     * Intent extra key read in initViews into jumpType; a missing extra gives 0, which falls to
     * the default MainActivity route in jumpNext.
     */
    public static String START_ACTIVITY_EXTRA = "startActivityWhenFinish";
    public static String EXTRA_TAB_POSITION = "currentTabPosition";
    /**
     * Message "what" posted by onAdReady and handled in handlerMessage to record a successful
     * display; it is a final field with a constant initializer, which is what lets it serve as a
     * switch case label there.
     */
    private final int statusCode = 6;
    private AdController adController;

    private EFragmentActivity activity;
    /**
     * Delivers messages back to handlerMessage on this view; all timeout scheduling and cancelling
     * goes through this one handler, so removeMessages(3) on it cancels every queued timeout.
     */
    private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);
    private Handler mainHandler;
    private ApplicationManager appManager;
    private AppPreferences2 userPrefs;
    private AppSettings themeSettings;

    private RelativeLayout.LayoutParams splashLayoutParams;
    private RelativeLayout splashLayout, skipLayout;
    private ETNetworkCustomView adContentView;
    private ImageView logoImage;
    private AdBean currentAd;
    private long startTime, endTime;
    /**
     * Version code stored in preferences before this launch overwrote it; 0 means no earlier
     * install was recorded. It is kept in a field because reportAppUpgrade runs later, after the
     * preference already holds the new code.
     */
    private int previousVersionCode = 0;
    private PeacockManager peacockManager;
    /**
     * Destination selector for jumpNext, taken from START_ACTIVITY_EXTRA; -1 starts nothing and
     * only closes the activity.
     */
    public int jumpType = 0;
    private boolean selectTabPosition = false;
    private int currentTabPosition = 0;
    private int jumpToTab = 0;
    /**
     * Main tab passed to MainActivity on the default route; forced to 1 when selectTabPosition is
     * set, otherwise read from the intent with -1 when absent.
     */
    private int mainActivityTab = -1;
    // 广告加载超时处理
    private long loadStartTime = 0, adTimeout = 800;
    /**
     * Set when an ad controller reports ready; while true, the paths that would queue a fallback
     * timeout skip it.
     */
    public boolean adFinished = false;
    boolean exiting = false;
    public boolean isContentAd = false;
    /**
     * Position, in the sorted ad list, of the ad chosen by pickAd and pickNextAd; it is persisted
     * as the last shown index so the next launch can continue after it.
     */
    private int adIndex;
    /**
     * 是否正在拉取网络广告
     */
    private boolean waitingNetAd = false;
    /**
     * 是否已跳转，用来处理跳转的逻辑
     */
    private boolean jumped;
    /**
     * Becomes true when the stored update time is more than seven days old, which hides the logo
     * from the start.
     */
    private boolean hideLogo = false;

    /**
     * Set when onAdComplete arrives while the activity lacks window focus, so the next
     * onAdComplete jumps even without focus.
     */
    boolean pendingJump = false;

    /**
     * All setup runs synchronously through initData, which ends in initViews, so the ad lookup has
     * already been started when the constructor returns.
     */
    public LoadingView2(Context context, EFragmentActivity activity) {
        super(activity);
        this.activity = activity;
        initData();
    }

    /**
     * Counts launches per calendar day by comparing today's yyyyMMdd string with the stored one.
     * On the first launch of a new day it resets the daily count to 1, stores the date, resets
     * daily data and, on the cached executor, requests network ad data for position 5, passing the
     * holiday data's last update time as a string; later launches on the same day only increment
     * the count.
     */
    private void getRecentFesTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String getTime = sdf.format(new Date(System.currentTimeMillis()));
        if (!getTime.equals(userPrefs.getLastLaunchDate())) {
            userPrefs.setDailyLaunchCount(1);
            userPrefs.setLastLaunchDate(getTime);
            appManager.resetDailyData();
            appManager.mCachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Read on the executor thread, so the holiday lookup does not block the
                    // splash.
                    long time = HolidayManager.getLastUpdateTime(activity.getApplicationContext());
                    if (peacockManager != null) {
                        peacockManager.getCommonADJSONDataNet(activity, 5, "", time + "");
                    }
                }
            });
        } else {
            userPrefs.setDailyLaunchCount(userPrefs.getDailyLaunchCount() + 1);
        }
    }

    /**
     * 首先初始化数据，再initViews()
     */
    private void initData() {

        // Inflates into this view itself (attach is true), so the findViewById calls in initViews
        // search this view's children.
        activity.getLayoutInflater().inflate(R.layout.loading_activity_zhwnl, this, true);

        FileUtils.createDirs();
        appManager = ApplicationManager.getInstance();
        peacockManager = PeacockManager.getInstance(activity.getApplicationContext(), AppConfig.peacockAppKey);
        if (CommonUtils.isDebug) {
            PeacockManager.setLocalTestMode(true);
            peacockManager.setApiTestURL(true);
            peacockManager.setEnableLog(true);
        }
        // Any step inside this try can throw; the finally block still runs initViews, so the
        // splash views are set up and the ad lookup starts even when preference or version
        // handling fails partway.
        try {

            Calendar calendar = Calendar.getInstance();
            appManager.preLoadMonthData(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);


            // userPrefs must be assigned before getRecentFesTime and the version checks below, all
            // of which read it.
            userPrefs = AppPreferences2.getInstance(activity.getApplicationContext());
            int appLaunchCount = userPrefs.getAppLaunchCount();
            userPrefs.setAppLaunchCount(++appLaunchCount);

            getRecentFesTime();

            userPrefs.setOpenCount(userPrefs.getOpenCount() + 1);

            // Start of the display timer; handlerMessage subtracts it from endTime to report how
            // long the ad took to appear.
            startTime = System.currentTimeMillis();
            themeSettings = AppSettings.getInstance(activity);
            if (TextUtils.isEmpty(themeSettings.getSkinName())) {
                setDefaultTheme();
            }

            // Read before setVersionCode below overwrites the stored value, and copied into
            // AdSessionManager's static field.
            previousVersionCode = userPrefs.getVersionCode();
            AdSessionManager.previousVersionCode = previousVersionCode;
            // Clears the session's ad-shown flag, which getSplashAD checks before allowing a
            // network fetch.
            AdSessionManager.getInstance().setAdShown(false);
            int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            long lastUpdateTime = userPrefs.getUpdateTime();
            // A zero update time leaves hideLogo false. Otherwise 60*60*1000*24*7 = 604,800,000
            // ms, seven days: an update at most that long ago keeps the logo, and an older one
            // hides it.
            if (lastUpdateTime != 0) {
                if (System.currentTimeMillis() - lastUpdateTime <= 60 * 60 * 1000 * 24 * 7) {
                    hideLogo = false;
                } else {
                    hideLogo = true;
                }
            }
            // Runs on a fresh install or any version change, because the new code is stored just
            // below. A skin name with the "bg_skin_" prefix is flagged for refresh, and resetting
            // the update time restarts the seven-day logo window.
            if (previousVersionCode != currentVersionCode) {
                if (AppSettings.getInstance(activity).getSkinName().startsWith("bg_skin_")) {
                    AppPreferences2.getInstance(activity).setSkinNeedsUpdate(true);
                }
                userPrefs.setUpdateTime(System.currentTimeMillis());
                userPrefs.setVersionCode(currentVersionCode);
                // fresh Installation
                if (previousVersionCode == 0) {
                    CalendarConfigSync.getInstance().initDefaults();
                    userPrefs.putBoolean("new_user", true);
                } else {// upgrade
                    // Each pending flag is cleared before its action runs, so the action happens
                    // on this launch only: a pending settings sync calls ProfileSyncHelper.sync,
                    // and a pending theme reset restores the default theme only when the
                    // lowercased skin name is one of the three listed names.
                    if (userPrefs.isSettingsSyncPending()) {
                        userPrefs.setSettingsSyncPending(false);
                        ProfileSyncHelper.getInstance().sync(activity, true);
                    }
                    if (userPrefs.isThemeResetPending()) {
                        userPrefs.setThemeResetPending(false);
                        String theme = themeSettings.getSkinName().toLowerCase();
                        if ("bg_spring_festival_2017".equals(theme) || "bg_spring_festival_2017_single".equals(theme)
                                || "bg_yanzhi".equals(theme)) {
                            setDefaultTheme();
                        }
                    }

                    // Copies four charging-screen values from ChargingPreferences into
                    // AppSettings; the needSyncChargingSkin flag itself is not cleared here.
                    if (userPrefs.needSyncChargingSkin()) {
                        ChargingPreferences chargingSettings = ChargingPreferences.getInstance(activity);
                        themeSettings.setChargingBgImage(chargingSettings.getBgImage());
                        themeSettings.setChargingBgColor(chargingSettings.getBgColor());
                        themeSettings.setChargingTextColor(chargingSettings.getTextColor());
                        themeSettings.setChargingStyle(chargingSettings.getStyle());
                    }
                }
            }

            // Loaded after the theme decisions above, so it sees the final skin name.
            SkinLoader.load(activity.getApplicationContext());
            CommonUtils.onAppLaunch(activity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            initViews();
        }
    }

    /**
     * Resets the skin to entry 0 of themes_name, with entry 0 of the text and icon arrays, then
     * refreshes the app theme and copies the resulting theme and icon colors into AppConfig's
     * static fields.
     */
    private void setDefaultTheme() {
        String[] array = activity.getResources().getStringArray(R.array.themes_name);
        String[] arrayTheme = activity.getResources().getStringArray(R.array.themes_text);
        String[] themeIcon = activity.getResources().getStringArray(R.array.themes_icon);
        themeSettings.setSkinName(array[0]);
        themeSettings.setThemeTextAndIcon(arrayTheme[0], themeIcon[0]);
        appManager.updateTheme(null, themeSettings.getThemeIconColor());
        AppConfig.themeColor = themeSettings.getThemeColor();
        AppConfig.themeIconColor = themeSettings.getThemeIconColor();
    }

    private void initViews() {
        String chanel = ChannelUtils.getChannel(ApplicationManager.sContext);

        mainHandler = appManager.getMainHandler();
        // These launch-intent extras are replayed by jumpNext; the default route forwards all
        // original extras plus the four saved tab values.
        jumpType = activity.getIntent().getIntExtra(START_ACTIVITY_EXTRA, 0);
        currentTabPosition = activity.getIntent().getIntExtra("currentTabPosition", 0);
        selectTabPosition = activity.getIntent().getBooleanExtra("selectTabPosition", false);
        jumpToTab = activity.getIntent().getIntExtra("jumpToTab", 0);
        if (selectTabPosition) {
            mainActivityTab = 1;
        } else {
            mainActivityTab = activity.getIntent().getIntExtra(MainActivity.EXTRA_MAIN_TAB, -1);
        }

        splashLayout = (RelativeLayout) findViewById(R.id.rl_splash);
        adContentView = (ETNetworkCustomView) findViewById(R.id.et_img_content);
        logoImage = (ImageView) findViewById(R.id.iv_logo);
        skipLayout = (RelativeLayout) findViewById(R.id.rl_skip);
        // One channel value swaps in a channel-specific logo drawable.
        if ("huawei".equals(chanel)) {
            logoImage.setImageResource(R.drawable.logo_huawei);
        }
        if (hideLogo) {
            logoImage.setVisibility(GONE);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        splashLayoutParams = (RelativeLayout.LayoutParams) splashLayout.getLayoutParams();

        // The height-to-width ratio picks the splash height. Examples: 1080x2160 (ratio 2.0) gives
        // 1080*1.72 = 1857 px; 1080x1920 (about 1.78) gives 1080*1.4 = 1512 px.
        float phoneScale = dm.heightPixels * 1f / dm.widthPixels;

        if (phoneScale >= 2) {
            splashLayoutParams.height = (int) (dm.widthPixels * 1.72f);
        }else if (phoneScale > 1.7f) {
            splashLayoutParams.height = (int) (dm.widthPixels * 1.4f);
        } else {
            // For ratios up to 1.7, topScale = 1.3/(ratio-1.3). At ratio 1.5 that is 6.5, above 5,
            // so the height becomes five sixths of the screen height; at 1.6 it is about 4.33, so
            // the height is width*1.3. A ratio below 1.3 gives a negative value and the width
            // branch; exactly 1.3 divides a float by zero, giving infinity and the five-sixths
            // branch.
            float lefBgScale = 1.3f;
            float topScale = lefBgScale / (phoneScale - lefBgScale);
            if (topScale > 5) {
                splashLayoutParams.height = dm.heightPixels * 5 / 6;
            } else {
                splashLayoutParams.height = (int) (dm.widthPixels * 1.3f);
            }
        }

        splashLayout.setLayoutParams(splashLayoutParams);

        // Placeholder image shown until an ad controller draws over it.
        adContentView.setImageResource(R.drawable.loading_default);

        // Reference time for the minimum 800 ms display enforced in onAdClosed.
        loadStartTime = System.currentTimeMillis();
        try {
            this.setBackgroundColor(0xffffffff);

            // loading广告
            getSplashAD();

            ConfigStore.getInstance(activity.getApplicationContext()).save(this.getClass().getName(), appManager.launchState);

            initAdSdk();
            // 获取主Tab数据
            getTabDataFromNet();
            getBgData();
            HolidayAdManager.getInstance(activity).load(null);

        } catch (Exception e) {
            e.printStackTrace();
            if (!adFinished) {
                // If any startup call above throws, a fallback timeout is queued so the splash
                // still moves on after adTimeout ms, unless an ad already reported ready.
                messageHandler.sendEmptyMessageDelayed(3, adTimeout);
            }
        }

        // Sent whatever happened above; handlerMessage turns it into an AppStartTask.
        messageHandler.sendEmptyMessage(4);

        com.d.a.b_2.a(activity.getApplicationContext(), "ad", "loading");
        userPrefs.setLoadingCount(userPrefs.getLoadingCount() + 1);
        // 皮肤和主题上报
        reportSkinTheme();
    }


    /**
     * Runs on appManager's executor, off the UI thread; only the final showAd call is posted back
     * with runOnUiThread. Cached data for position 9 is tried first.
     */
    private void getSplashAD() {
        appManager.execute(new Runnable() {
            @Override
            public void run() {
                AdList adList = AdList.parse(peacockManager.getCommonADJSONData(ApplicationManager.sContext, 9, ""), userPrefs);

                // A cached list that yields an ad shows it; when every cached ad fails the
                // frequency check, the default timeout ends the splash instead.
                if (adList != null && adList.ads.size() > 0) {
                    final AdBean ad = pickAd(adList.ads, false);
                    if (ad != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAd(ad);
                            }
                        });
                    } else {
                        messageHandler.sendEmptyMessageDelayed(3, adTimeout);
                    }
                } else {
                    // With no cached ads, a network fetch is made only when the stored fetch time
                    // is 0 or isExpired reports it expired, and no ad has been shown this session.
                    // The fetch time is written first, so a failed fetch still waits for the next
                    // period.
                    long lastTime = userPrefs.getLastSplashAdFetchTime();
                    if ((lastTime == 0 || CommonUtils.isExpired(lastTime)) && !AdSessionManager.getInstance().isAdShown()) {
                        userPrefs.setLastSplashAdFetchTime(System.currentTimeMillis());
                        waitingNetAd = true;

                        // Queued before the blocking network request, so a slow or empty response
                        // still ends the splash after 1500 ms.
                        messageHandler.sendEmptyMessageDelayed(3, 1500);

                        // 拉取网络广告
                        adList = AdList.parse(peacockManager
                                        .getCommonADJSONDataNet(ApplicationManager.sContext, 9, ""),
                                userPrefs);

                        if (adList != null && adList.ads.size() > 0) {
                            final AdBean ad = pickAd(adList.ads, true);
                            if (ad != null) {
                                // A usable network ad cancels the 1500 ms timeout and clears
                                // waitingNetAd, so showAd queues its own longer timeout.
                                messageHandler.removeMessages(3);
                                waitingNetAd = false;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAd(ad);
                                    }
                                });
                            }
                        }
                    } else {
                        if (!adFinished) {
                            messageHandler.sendEmptyMessageDelayed(3, adTimeout);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts the list in place by descending priority, then decides where rotation starts: index 0
     * on first use, when the database has no show records, or when the earliest record is expired
     * (the records are then cleared); otherwise just after the last shown ad's id. pickNextAd then
     * scans from there.
     */
    private AdBean pickAd(ArrayList<AdBean> adList, boolean isNet) {
        if (adList == null || adList.size() == 0) {
            return null;
        }

        if (adList.size() > 1) {
            // The comparator returns two.priority - one.priority, so an ad with priority 10 sorts
            // before one with priority 3.
            Collections.sort(adList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByScore((AdBean) o1, (AdBean) o2);
                }

                public int compareByScore(AdBean one, AdBean two) {
                    return two.priority - one.priority;
                }
            });
        }

        int lastId = userPrefs.getLastSplashAdId();
        int lastIndex = userPrefs.getLastSplashAdIndex();
        if (lastId == -1 || lastIndex == -1) {// 初次展示广告，从列表头开始显示
            adIndex = 0;
            return pickNextAd(adList, isNet);
        } else {
            DBManager dbManager = DBManager.getInstance(activity);
            long firstTime = dbManager.getFirstAdShowTime();
            if (firstTime == 0) {// 数据库中没有记录广告展示，从列表头部开始显示
                adIndex = 0;
                return pickNextAd(adList, isNet);
            } else {
                if (CommonUtils.isExpired(firstTime)) {// 第一条记录是上一个周期的，清除所有记录，从列表头部开始显示
                    dbManager.clearAdShowRecords();
                    adIndex = 0;
                    return pickNextAd(adList, isNet);
                } else {// 第一条记录是本周期的，从上一条广告的下一条开始显示
                    // Example: sorted ids [7, 4, 9] with last id 4 set adIndex to 2; last id 9 is
                    // the final entry, so adIndex wraps to 0.
                    for (int i = 0; i < adList.size(); i++) {
                        if (adList.get(i).id == lastId) {
                            if (i == adList.size() - 1) {// 上一条广告就是列表最后一条，从头开始显示
                                adIndex = 0;
                            } else {
                                adIndex = i + 1;
                            }
                            return pickNextAd(adList, isNet);
                        }
                    }

                    // 找不到上一条广告了，从lastIndex的下一条开始显示
                    if (lastIndex >= adList.size() - 1) {
                        // Reached when the last id is missing from the list and the stored index
                        // is at or past its end: with three ads, a stored index of 2 or more
                        // restarts at 0, while a stored 0 continues at 1.
                        adIndex = 0;
                    } else {
                        adIndex = lastIndex + 1;
                    }

                    return pickNextAd(adList, isNet);
                }
            }
        }
    }

    /**
     * Checks each ad once in circular order from adIndex; with four ads and adIndex 2 it checks 2,
     * 3, 0, 1. The first ad passing checkAdFrequency wins and its index is written back to
     * adIndex; for network lists the ad must also lie within its startTime..endTime window,
     * inclusive. Returns null when none qualify.
     */
    private AdBean pickNextAd(ArrayList<AdBean> adList, boolean isNet) {
        for (int i = 0; i < adList.size(); i++) {
            int index = adIndex + i;
            if (index >= adList.size())
                index = index - adList.size();

            if (checkAdFrequency(adList.get(index))) {
                if (!isNet) {
                    adIndex = index;
                    return adList.get(index);
                } else {
                    if (adList.get(index).startTime <= System.currentTimeMillis() && System.currentTimeMillis() <= adList.get(index).endTime) {
                        adIndex = index;
                        return adList.get(index);
                    }
                }
            }

        }

        return null;
    }

    /**
     * Chooses and creates the AdController for the ad, passing this view as its AdCallback;
     * currentAd is set first because the callbacks read it. Any source other than "dsp" becomes a
     * NativeAdView content ad. Every path raises adTimeout to 3000 ms before the fallback timeout
     * is queued.
     */
    private void showAd(AdBean ad) {
        currentAd = ad;
        if (TextUtils.equals(currentAd.source, "dsp")) {
            // 按下发的联盟顺序选取第一个可用的gdt或快码
            boolean isAdShow = false;
            // For "dsp" ads, dspIds is scanned as a comma-separated list in order; the first entry
            // equal to "gdt" or starting with "kuaima" picks the controller and breaks the labeled
            // loop. For example "x,kuaima2,gdt" picks kuaima2. Frame display mode uses
            // AlienSplashAd for either kind, passing the matched entry.
            if (!TextUtils.isEmpty(currentAd.dspIds)) {
                if (currentAd.dspIds.contains(",")) {
                    try {
                        String[] split = TextUtils.split(currentAd.dspIds, ",");
                        loop:
                        for (int i = 0; i < split.length; i++) {
                            switch (split[i]) {
                                case "gdt":
                                    adTimeout = 3000;
                                    // 已选定联盟，创建失败时不再走默认展示
                                    isAdShow = true;
                                    if (TextUtils.equals(currentAd.displayMode, "frame")) {
                                        adController = new AlienSplashAd(activity, splashLayout, skipLayout, currentAd, peacockManager, split[i], this);
                                    } else {
                                        adController = new GdtSplashAd(activity, splashLayout, currentAd.positionId, currentAd, peacockManager, this);
                                    }
                                    break loop;
                                default:
                                    if (!TextUtils.isEmpty(split[i]) && split[i].startsWith("kuaima")) {
                                        adTimeout = 3000;
                                        isAdShow = true;
                                        if (TextUtils.equals(currentAd.displayMode, "frame")) {
                                            adController = new AlienSplashAd(activity, splashLayout, skipLayout, currentAd, peacockManager, split[i], this);
                                        } else {
                                            adController = new KuaimaSplashAd(activity, split[i], currentAd, peacockManager, splashLayout, skipLayout, this);
                                        }
                                        break loop;
                                    }
                                    // Entries that match neither kind are skipped and the scan
                                    // continues.
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a comma the whole dspIds string is matched the same way.
                    if (TextUtils.equals(currentAd.dspIds, "gdt")) {
                        adTimeout = 3000;
                        if (TextUtils.equals(currentAd.displayMode, "frame")) {
                            adController = new AlienSplashAd(activity, splashLayout, skipLayout, currentAd, peacockManager, currentAd.dspIds, this);
                        } else {
                            adController = new GdtSplashAd(activity, splashLayout, currentAd.positionId, currentAd, peacockManager, this);
                        }
                        isAdShow = true;
                    } else if (!TextUtils.isEmpty(currentAd.dspIds) && currentAd.dspIds.startsWith("kuaima")) {
                        adTimeout = 3000;
                        isAdShow = true;
                        if (TextUtils.equals(currentAd.displayMode, "frame")) {
                            adController = new AlienSplashAd(activity, splashLayout, skipLayout, currentAd, peacockManager, currentAd.dspIds, this);
                        } else {
                            adController = new KuaimaSplashAd(activity, currentAd.dspIds, currentAd, peacockManager, splashLayout, skipLayout, this);
                        }
                    }
                }
            }
            // Reached when nothing was selected (empty dspIds, no recognized entry, or an
            // exception before a match); falls back to AlienSplashAd in frame mode, otherwise
            // GdtSplashAd.
            if (!isAdShow) {// 未匹配到可用的联盟时的默认展示
                adTimeout = 3000;
                if (TextUtils.equals(currentAd.displayMode, "frame")) {
                    adController = new AlienSplashAd(activity, splashLayout, skipLayout, currentAd, peacockManager, currentAd.dspIds, this);
                } else {
                    adController = new GdtSplashAd(activity, splashLayout, currentAd.positionId, currentAd, peacockManager, this);
                }
            }
        } else {
            adTimeout = 3000;
            // Marks a content ad so handlerMessage reports its display time under "content"
            // instead of "ad".
            isContentAd = true;
            adController = new NativeAdView(activity, splashLayout, skipLayout, currentAd, peacockManager, this);
        }

        // Skipped when the ad already reported ready or while the network fetch's own 1500 ms
        // timeout is still in charge.
        if (!adFinished && !waitingNetAd) {
            messageHandler.sendEmptyMessageDelayed(3, adTimeout);
        }

    }

    /**
     * 判断广告频率
     */
    private boolean checkAdFrequency(AdBean ad) {
        // dsp广告未配置频次时默认6小时1次
        if (TextUtils.equals(ad.source, "dsp")
                && ad.frequencyInterval == 0 && ad.frequencyCount == 0) {
            // Writes the default of one show per 6 h into the AdBean itself, so the ad object
            // keeps these values afterwards.
            ad.frequencyInterval = 6 * 60 * 60 * 1000;
            ad.frequencyCount = 1;
        }

        if (ad.frequencyInterval == 0 || ad.frequencyCount == 0) {// 频次时间或次数为0， 不做限制
            return true;
        }
        DBManager dbManager = DBManager.getInstance(activity);
        ArrayList<Long> list = dbManager.getAdShowTimes(ad.id);
        // No recorded shows means the ad is allowed.
        if (list == null || list.size() == 0) {// 列表为空， 可以展示
            return true;
        } else {
            // An expired element at the end of the list causes all of this ad's records to be
            // deleted, and the ad is allowed.
            if (CommonUtils.isExpired(list.get(list.size() - 1))) {// 第一条不是本周期的，直接删除
                dbManager.deleteAdShowTimes(ad.id);
                return true;
            } else {// 第一条是本周期的
                // Example with frequencyCount 2 and three stored times: 2 is not above 3, so the
                // element at index 3-2 = 1 is read, and the ad is allowed only if more than
                // frequencyInterval ms have passed since that time. This branch requires count ≤
                // size, so the index is never negative.
                if (ad.frequencyCount > list.size()) {// 没超过展现次数
                    return true;
                } else {// 已达到展现次数，判断频率, list中从新到老，时间是递减的!
                    long lastTime = list.get(list.size() - ad.frequencyCount);

                    if ((System.currentTimeMillis() - lastTime) > ad.frequencyInterval) {// 超过频率
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Picks the city for the ad SDK: "cityKey1" from the location JSON when non-empty, else the
     * stored city key. It then passes uid, city and the main handler to PeacockManager and
     * initializes the listed ad position ids. reportAppUpgrade sits in the same try, so it is
     * skipped if anything before it throws.
     */
    private void initAdSdk() {
        try {
            String city = "";
            JSONObject jo = themeSettings.getLocationJson();
            String cityKey = jo.optString("cityKey1", "");
            if (TextUtils.isEmpty(cityKey)) {
                city = themeSettings.getCityKey();
            } else {
                city = cityKey;
            }

            peacockManager.setCommonData(AccountManager2.getInstance(activity.getApplicationContext()).getUid(), city, mainHandler);
            peacockManager.initPeacockAD("5,9,11,14,17,26,28,29,30,31,32,33,36,39,45,46,48,51,52,54,59,62,63,65,66", mainHandler);//各个位置的ID

            reportAppUpgrade();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending timeout before marking the ad finished, then posts statusCode so the
     * display is recorded through the handler.
     */
    @Override
    public void onAdReady() {
        messageHandler.removeMessages(3);
        adFinished = true;
        messageHandler.sendEmptyMessage(statusCode);

    }

    /**
     * Jumps at once when not exiting and the activity has focus; otherwise it only sets
     * pendingJump, so a later call made while not exiting jumps even without focus.
     */
    @Override
    public void onAdComplete() {
        if (!exiting && (activity.hasWindowFocus() || pendingJump)) {
            jumpNext();
        } else {
            pendingJump = true;
        }
    }

    /**
     * Records the show (last id, index and a database time) only for non-dsp ads without an
     * sdkTag; relies on currentAd having been set by showAd.
     */
    @Override
    public void onAdClosed(String closeType) {
        if (!TextUtils.equals(currentAd.source, "dsp") && TextUtils.isEmpty(currentAd.sdkTag)) {
            // dsp广告不在此处记录展示频次
            userPrefs.setLastSplashAdId(currentAd.id);
            userPrefs.setLastSplashAdIndex(adIndex);
            DBManager.getInstance(activity).insertAdShowTime(currentAd.id, System.currentTimeMillis());
        }

        // Keeps the ad up for at least 800 ms after loadStartTime: a close 300 ms after loading
        // queues message 3 for the remaining 500 ms.
        if (System.currentTimeMillis() - loadStartTime > 800) {
            jumpNext();
        } else {
            // 留800毫秒显示下广告内容
            messageHandler.sendEmptyMessageDelayed(3, 800 - (System.currentTimeMillis() - loadStartTime));
        }
    }

    /**
     * Dispatches this view's messages: 3 leaves the splash, statusCode records a successful
     * display, and 4 starts AppStartTask.
     */
    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 3:
                jumpNext();
                break;
            case statusCode:
                // Once the ad is visible the logo is hidden, except for one channel value.
                if (logoImage != null) {
                    if (!"360".equals(ChannelUtils.getChannel(ApplicationManager.sContext))) {
                        logoImage.setVisibility(GONE);
                    }
                }
                // The reported display time is endTime minus the startTime set in initData, cast
                // to int milliseconds.
                endTime = System.currentTimeMillis();
                com.d.a.b_2.a(activity.getApplicationContext(), "ad", "loading_success");
                // Recorded here for every ad source, including dsp.
                userPrefs.setLastSplashAdId(currentAd.id);
                userPrefs.setLastSplashAdIndex(adIndex);
                DBManager.getInstance(activity).insertAdShowTime(currentAd.id, System.currentTimeMillis());
                if (isContentAd) {
                    UmengStats.onEventValue(activity, "display", "content", (int) (endTime - startTime));
                } else {
                    UmengStats.onEventValue(activity, "display", "ad", (int) (endTime - startTime));
                }

                // Sends a "view" ADEventBean carrying the ad's event arguments and stat URL to
                // PeacockManager.
                ADEventBean newEvent = new ADEventBean("view", System.currentTimeMillis(), currentAd.id, 3, currentAd.eventArgs);
                newEvent.tongji_type = 1;
                newEvent.tongji_url = currentAd.statUrl;
                peacockManager.addAdEventUGC(ApplicationManager.sContext, newEvent);
                break;
            case 4:
                new AppStartTask(activity, appManager, null, 1);
                break;
            default:
                break;
        }

    }

    /**
     * Leaves the splash at most once, because jumped is set before routing and never cleared. It
     * marks the controller finished, starts the destination for jumpType, then closes the activity
     * with a fade transition; case -1 only closes.
     */
    private void jumpNext() {

        if (jumped) {
            return;
        }

        if (adController != null) {
            adController.finished = true;
        }

        jumped = true;
        switch (jumpType) {
            case -1:
                break;
            case 1:
                Intent notificationIntent = new Intent();
                notificationIntent.putExtra("notification", true);
                notificationIntent.putExtra("isFromMsgCenterOrNotification", activity.getIntent().getBooleanExtra("isFromMsgCenterOrNotification", false));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CommonUtils.openMainActivity(activity, notificationIntent);
                break;
            case 2:
                Intent intentWidget = new Intent();
                intentWidget.putExtra("fromWhichWidget", 3);
                intentWidget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CommonUtils.openMainActivity(activity, intentWidget);
                break;
            case 4:
                Intent intent_noti_weather = new Intent(activity, WeatherNotificationSettingActivity.class);
                intent_noti_weather.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_noti_weather.setAction("notification_weather");
                activity.startActivity(intent_noti_weather);
                break;
            case 3:
                Intent intent = new Intent(activity, AddCityActivity.class);
                intent.putExtra("isFromWidgetChangeCity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            case 10:
                Intent intent_noti_credit = new Intent(activity, CreditActivity.class);
                intent_noti_credit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent_noti_credit);
                break;
            // Hands the original launch intent to PushClickHelper, which decides the destination
            // itself.
            case 6:
                PushClickHelper.handleClick(activity, activity.getIntent());
                break;
            case 11:
                Intent msgIntent = new Intent(activity, PublicNoticeMainActivity.class);
                msgIntent.putExtra("fromLoadingView", true);
                activity.startActivity(msgIntent);
                break;
            case 12:
                Intent sjbxIntent = new Intent();
                sjbxIntent.putExtra("fromLoadingView", true);
                sjbxIntent.putExtra("tabId", activity.getIntent().getIntExtra("tabId", 0));
                sjbxIntent.putExtra(ECalendar.FROM_CLASS_NAME, activity.getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME));
                CommonUtils.openTabActivity(activity, sjbxIntent);
                break;
            case 13:
                Intent i = new Intent();
                i.putExtra("isFromHome", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(ECalendar.FROM_CLASS_NAME, activity.getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME));
                CommonUtils.openMainActivity(activity, i);
                break;
            case 14:
                // Opens MainActivity with fixed tab values rather than those read from the intent.
                Intent jumpIntent = new Intent(activity, MainActivity.class);
                jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                jumpIntent.putExtra("jumpToTab", 6);
                jumpIntent.putExtra("toutiao_tab_pos", 0);
                jumpIntent.putExtra(MainActivity.EXTRA_MAIN_TAB, 1);
                activity.startActivity(jumpIntent);
                break;
            default:
                Intent i1 = new Intent(activity, MainActivity.class);
                // The default route copies every original extra, then overwrites the tab values
                // saved in initViews.
                i1.putExtras(activity.getIntent());
                i1.putExtra("currentTabPosition", currentTabPosition);
                i1.putExtra("jumpToTab", jumpToTab);
                i1.putExtra("selectTabPosition", selectTabPosition);
                i1.putExtra(MainActivity.EXTRA_MAIN_TAB, mainActivityTab);
                activity.startActivity(i1);
                break;
        }

        activity.close();
        activity.overridePendingTransition(R.anim.alpha_show, R.anim.alpha_gone);
    }

    /**
     * Removes any queued timeout once the view leaves the window, so that message cannot start the
     * next screen afterwards.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        messageHandler.removeMessages(3);
    }

    /**
     * 取消超时
     */
    public void cancelTimeout() {
        // Only message 3 is removed; later calls such as showAd or onAdClosed can queue it again.
        messageHandler.removeMessages(3);
    }

    /**
     * Marks the splash as exiting, which makes onAdComplete store pendingJump instead of jumping,
     * and flags the controller finished.
     */
    public void setIsExit(boolean isExit) {
        this.exiting = isExit;

        if (adController != null) {
            adController.finished = true;
        }
    }

    /**
     * 上报升级事件
     */
    public void reportAppUpgrade() {
        // Compares the version captured in initData with the current code from ChannelUtils. On a
        // difference it reports the previous code, channel and version name, then stores the
        // current channel and name so the next upgrade reports these. userPrefs falls back to the
        // preferences instance when the field is unset.
        ChannelUtils mChannelUtils = new ChannelUtils(activity);
        int currentVersionCode = mChannelUtils.getVersionCode();
        if (previousVersionCode != currentVersionCode) {
            if (userPrefs == null) {
                userPrefs = AppPreferences2.getInstance(activity);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pre_version_code", previousVersionCode);
                jsonObject.put("pre_channel", userPrefs.getChannel());
                jsonObject.put("pre_version", userPrefs.getVersionName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (peacockManager != null) {
                peacockManager.onEvent(activity, "app-upgrade", jsonObject);
            }
            userPrefs.setChannel(ChannelUtils.getChannel(activity));
            userPrefs.setVersionName(mChannelUtils.getVersionName());
        }
    }

    /**
     * 皮肤和主题上报
     */
    private void reportSkinTheme() {
        // Classifies the skin name: "bg_skin_ad_123" gives source server_skin_ad with id "123";
        // another "bg_skin_" name gives server_skin with its suffix; any other "bg_" name gives
        // client_skin with the stored skin id. The event is sent only when both values are
        // non-empty.
        String theme = themeSettings.getSkinName();
        if (!TextUtils.isEmpty(theme)) {
            String skin_source = "";
            String skin_id = "";
            if (theme.startsWith("bg_skin_")) {
                if (theme.startsWith("bg_skin_ad_")) {
                    skin_source = "server_skin_ad";
                    skin_id = theme.substring("bg_skin_ad_".length(), theme.length());
                } else {
                    skin_source = "server_skin";
                    skin_id = theme.substring("bg_skin_".length(), theme.length());
                }
            } else if (theme.startsWith("bg_")) {
                skin_source = "client_skin";
                skin_id = themeSettings.getSkinId();
            }
            if (!TextUtils.isEmpty(skin_source) && !TextUtils.isEmpty(skin_id)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("skin_source", skin_source);
                    jsonObject.put("skin_id", skin_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PeacockManager peacockManager = PeacockManager.getInstance(activity, AppConfig.peacockAppKey);
                peacockManager.onEvent(activity, "skin_theme_report", jsonObject);
                MLog.e("skin_theme_report<<<>>>jsonObject--->" + jsonObject.toString());
            }
        }
    }

    private void getBgData() {
        new LifeCycleLoader().load(activity);
    }

    /**
     * Does nothing when no controller has been created.
     */
    public void releaseAd() {
        if (adController != null) {
            adController.destroy();
        }
    }

    /**
     * Fetches tab and settings data on appManager's executor. Any exception is printed and
     * dropped, with no retry.
     */
    private void getTabDataFromNet() {
        appManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, String> map = new Hashtable<>();
                    int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    map.put("local_svc_version", currentVersionCode + "");
                    CommonParams.addCommonParams(ApplicationManager.sContext, map);
                    // The signature is computed over the map after the version and common
                    // parameters are added, so it must stay the last parameter put in.
                    map.put("app_sign", CommonUtils.getAppSign(map));
                    String result = CommonParams.getInstance().doGet(ApiUrls.abSettingsUrl, map);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject dataJson = new JSONObject(result);
                        // Only status 1000 is acted on: the raw response is cached with the
                        // current time, the "data" object is parsed into MainTabBean and posted on
                        // the default EventBus, and the same object goes to the weather alert
                        // scheduler.
                        if (dataJson.getInt("status") == 1000) {
                            CacheManager.getInstance(activity).save("MainActivity_MainTabBean", result, System.currentTimeMillis());
                            MainTabBean mainTabBean = new MainTabBean();
                            JSONObject jsonObject = dataJson.optJSONObject("data");
                            mainTabBean.parse(activity, jsonObject);
                            EventMessage msg = new EventMessage();
                            msg.data = mainTabBean;
                            EventBus.getDefault().post(msg);

                            WeatherNoticeScheduler.getInstance(activity).handleAlertConfig(jsonObject);

                            // The page_detail height is stored, with 0.0 when data or page_detail
                            // is missing; wlkk is_open is stored as a string only when present;
                            // wlhx_replace is stored only when url and title are both non-empty,
                            // so otherwise the earlier value is kept.
                            if (jsonObject != null) {
                                JSONObject obj_page_detail = jsonObject.optJSONObject("page_detail");
                                if (obj_page_detail != null) {
                                    userPrefs.setPageDetailHeight(obj_page_detail.optDouble("height"));
                                } else {
                                    userPrefs.setPageDetailHeight(0.0);
                                }
                                JSONObject obj_wlkk = jsonObject.optJSONObject("wlkk");
                                if (obj_wlkk != null && obj_wlkk.has("is_open")) {
                                    userPrefs.putString("wlkk_down", String.valueOf(obj_wlkk.optInt("is_open")));
                                }
                                JSONObject jsonObject1 = jsonObject.optJSONObject("wlhx_replace");
                                if (jsonObject1 != null && !TextUtils.isEmpty(jsonObject1.optString("url")) && !TextUtils.isEmpty(jsonObject1.optString("title"))) {
                                    userPrefs.putString("konw_replace_info", jsonObject1.toString());
                                }
                            } else {
                                userPrefs.setPageDetailHeight(0.0);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
