/*
 * Shows a horizontally swipeable weather screen with one page per saved city, using three recycled
 * WeatherView pages (previous, current, next) inside a MyFlowViewHorizontal. The cities list,
 * rebuilt from the database by loadCities, is indexed by cityIndex, which decides which city each
 * page loads. loadNowSelectWeather fills the current page, and a delayed handler message then
 * fills its two neighbours. Lifecycle and hidden-state changes go through pauseWeather and
 * resumeWeather, which save the selected city, stop speech and total up viewing time.
 * Text-to-speech, background fading, ad lookup, EventBus city events and the share dialog all read
 * and update the same city fields.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.event.busEvent.CityChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.WeatherRefreshEvent;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.manager.PeacockHelper;
import cn.ralvitor.ecalendar.settings.WeatherNotificationSettingActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the more and city buttons, and HandlerHelper.MessageCallback
 * so that messages sent through handler come back to handlerMessage.
 */
public class WeatherFragment extends Fragment implements View.OnClickListener, HandlerHelper.MessageCallback {
    private ApplicationManager appManager;
    private EFragmentActivity activity;
    private View rootView;
    private ETNetworkImageView bgView;
    private ETNetworkImageView bgImageView;// 背景图
    /**
     * URL most recently reported by a visible page; empty means the configured background is used
     * instead, and both fadeListener and the share button read it.
     */
    private String bgImageUrl = "";
    private MyFlowViewHorizontal flowView;// 天气滑屏
    private DBManager cityDb;
    private AppSettings citySettings;
    private RelativeLayout cityLayout;
    private TextView cityText;
    private String cityName = "";// 城市名称
    private String cityKey = "";// 城市key
    private IndicatorView indicator;
    /**
     * Kept in step with the flow view's current page; every read is bounds-checked against cities,
     * because loadCities can shrink the list or leave the index unchanged.
     */
    private int cityIndex = 0;// 在所有城市中的位置
    private ArrayList<CityItem> cities = new ArrayList<CityItem>();// 所有的城市
    private RelativeLayout rootLayout;
    /**
     * The same map object is handed to all three pages in initFlowView, and loadAds fills it
     * before initFlowView runs in initViews.
     */
    private HashMap<String, AdBean> adBeans = new HashMap<String, AdBean>();// 所有广告
    private ETIconButtonTextView moreButton;// 更多显示按钮
    private AppPreferences2 weatherConfig;
    private RelativeLayout shareContainer;
    private WeatherShareView shareView;
    private ShareDialog shareDialog;
    private boolean isFromHome = false;// 是否从首页进入天气页
    private boolean hasCity = true; // 是否有所在地

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an EFragmentActivity, otherwise this cast throws; later code relies on
        // its getBackgoundImage.
        activity = (EFragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once in onCreate rather than in onCreateView, so initViews can find its
        // children right away and the same tree is reused if the fragment view is recreated.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_weather, null);
        appManager = ApplicationManager.getInstance();
        weatherConfig = AppPreferences2.getInstance(activity);
        citySettings = AppSettings.getInstance(activity);
        // Registers the onEventMainThread handlers below; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        Intent intent = activity.getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("notification", false);
            isFromHome = intent.getBooleanExtra("isFromHome", false);
            isFromWidgetChangeCity = intent.getBooleanExtra("isFromWidgetChangeCity", false);
            isFromMsgCenter = intent.getBooleanExtra("isFromMsgCenterOrNotification", false);
            // On the first launch from a notification, the message-center flag is cleared; this
            // runs before initViews, which reads the same first-start flag to show the
            // notification dialog once.
            if (isFromMsgCenter && fromNotification && weatherConfig.isFirstStartWeatherFromNotification()) {
                isFromMsgCenter = false;
            }
        }
        cityName = citySettings.getCityName();
        cityKey = citySettings.getCityKey();
        cityDb = DBManager.getInstance(activity);
        // The intent names a city to switch to: a GPS city is saved as a "1" location row, any
        // other city as a "0" row, and that row's id is stored as the chosen city id so that
        // loadCities selects it.
        if (intent != null && intent.getBooleanExtra("isNeedRestartActivity", false)) {// 通过intent刷新城市
            cityName = intent.getStringExtra("cityname");
            cityKey = intent.getStringExtra("citykey");
            Cursor c;
            if (intent.getBooleanExtra("isFromGPS", false)) {
                cityDb.saveCurrentWeather(cityKey, cityName, "", 0L);// 保存当前天气
                c = cityDb.queryWeatherCacheByLocation(cityKey, "1");
            } else {
                cityDb.saveWeatherCache(cityKey, cityName, "", 0L, 0);
                c = cityDb.queryWeatherCacheByLocation(cityKey, "0");
            }
            int cityId = -1;
            // If no row comes back, the stored chosen city id is left as it was.
            if (c != null && c.moveToNext()) {
                cityId = c.getInt(0);
                weatherConfig.setChooseCityId(cityId);
            }
            if (c != null) {
                c.close();
            }
            citySettings.setCity(cityName, cityKey);
        } else {
            // lastCityKey is only seeded when no city is passed in; after an intent switch it
            // stays empty, so the first saveCurrentCity sees a changed key and broadcasts.
            lastCityKey = cityKey;
        }

        // With no city key the city chooser opens, and hasCity false keeps the stay-time
        // statistics from being logged.
        if (TextUtils.isEmpty(cityKey)) {
            hasCity = false;
            startActivity(new Intent(activity, ChooseCityActivity.class));
        }
        // initViews needs rootView inflated and cityName and cityKey settled, which is why it
        // comes after the steps above.
        initViews();
        String channelId = AppConfig.APP_CHANNEL;
        PeacockManager instance = PeacockManager.getInstance(activity.getApplicationContext(), channelId);
        PeacockHelper.getInstance(activity).init(instance, 3);

        // onInit tries four Chinese locales in order and takes the first whose isLanguageAvailable
        // result is non-negative (negative results mean missing data or an unsupported language);
        // the resulting speechEnabled flag is pushed to all three pages.
        tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.isLanguageAvailable(Locale.CHINA);
                        if (result >= 0) {
                            tts.setLanguage(Locale.CHINA);
                            speechEnabled = true;
                        } else {
                            result = tts.isLanguageAvailable(Locale.CHINESE);
                            if (result >= 0) {
                                tts.setLanguage(Locale.CHINESE);
                                speechEnabled = true;
                            } else {
                                result = tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE);
                                if (result >= 0) {
                                    tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                                    speechEnabled = true;
                                } else {
                                    result = tts.isLanguageAvailable(Locale.TRADITIONAL_CHINESE);
                                    if (result >= 0) {
                                        tts.setLanguage(Locale.TRADITIONAL_CHINESE);
                                        speechEnabled = true;
                                    } else {
                                        speechEnabled = false;
                                    }
                                }
                            }
                        }
                        if (speechEnabled) {
                            // A rate and pitch of 0.9 are slightly below the normal value of 1.0.
                            tts.setSpeechRate(0.9f);
                            tts.setPitch(0.9f);
                        }
                    } else {
                        speechEnabled = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    speechEnabled = false;
                }
                ((WeatherView) flowView.getNowSelectView()).setSpeech(speechEnabled);
                ((WeatherView) flowView.getPreView()).setSpeech(speechEnabled);
                ((WeatherView) flowView.getNextView()).setSpeech(speechEnabled);
            }

        });

        // API 15 and newer use UtteranceProgressListener; older systems use the completion
        // listener. Both post to handler so the page call runs on the handler's thread and not on
        // the one that delivered the callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    // onScrollFinished on the current page is the same call pauseWeather makes to
                    // stop that page.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((WeatherView) flowView.getNowSelectView()).onScrollFinished();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((WeatherView) flowView.getNowSelectView()).onScrollFinished();
                        }
                    });
                }
            });
        } else {
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((WeatherView) flowView.getNowSelectView()).onScrollFinished();
                        }
                    });
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A View that still has a parent cannot be added again (addView throws
        // IllegalStateException), so the reused rootView is detached before it is returned.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        RelativeLayout titlebar = (RelativeLayout) rootView.findViewById(R.id.LinearLayout02);
        // From KitKat on, the title bar is pushed down by the status bar height; the existing
        // layout params object is changed in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = CommonUtils.getStatusBarHeight(getActivity());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titlebar.getLayoutParams();
            params.topMargin = statusBarHeight;
        }
        bgView = (ETNetworkImageView) rootView.findViewById(R.id.et_bg);
        bgImageView = (ETNetworkImageView) rootView.findViewById(R.id.et_bg_image);
        indicator = (IndicatorView) rootView.findViewById(R.id.indicatorView);
        moreButton = (ETIconButtonTextView) rootView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        cityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_city);
        cityLayout.setOnClickListener(this);
        cityText = (TextView) rootView.findViewById(R.id.tv_city);
        // loadCities sets cityIndex, so it has to run before the indicator is given the index.
        loadCities();// 加载城市列表
        int size = cities.size();
        indicator.setCount(size);
        indicator.setIndex(cityIndex);
        cityText.setText(cityName);
        loadAds();// 加载广告
        initFlowView();// 初始化滚动视图
        // The flag is cleared before the dialog is shown, so a later launch from a notification
        // does not show it again.
        if (fromNotification && weatherConfig.isFirstStartWeatherFromNotification()) {
            weatherConfig.setFirstStartWeatherFromNotification(false);
            showNotificationDialog();
        }
        initBackground();
        shareContainer = (RelativeLayout) rootView.findViewById(R.id.rl_weather_share);
    }

    /* 消息句柄 */
    private final int refreshMessage = 100;// 刷新
    /**
     * Sends messages back to handlerMessage through the MessageCallback interface this class
     * implements.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    @Override
    public void handlerMessage(Message msg) {
        // refreshMessage loads the pages on either side of cityIndex; loadNowSelectWeather sends
        // it 400 ms after the current page, so neighbours load after it.
        switch (msg.what) {
            case refreshMessage:// 刷新
                loadPreView();
                loadNextView();
                break;
        }
    }

    private boolean speechEnabled = false;
    private TextToSpeech tts;

    private boolean isFromWidgetChangeCity = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Recorded so that onResume and onPause skip pause and resume while the fragment is
        // hidden, which keeps stay time from being counted twice.
        isHidden = hidden;
        if (isHidden) {
            pauseWeather();
        } else {
            resumeWeather();
        }
    }

    private int stayTime = 0;
    private long viewStartTime;
    private boolean isHidden = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden) {
            resumeWeather();
        }
    }

    @Override
    public void onPause() {
        if (!isHidden) {
            pauseWeather();
        }
        super.onPause();
    }

    public void onRefreshed() {

    }

    /**
     * Stops the current page and any speech, saves the selected city and adds the elapsed time to
     * stayTime. Example: resumed at 10,000 ms of elapsed realtime and paused at 25,500 ms gives
     * stayTime += 15,500.
     */
    private void pauseWeather() {
        if (shareDialog != null) {
            shareDialog.dismissProgress();
        }
        ((WeatherView) flowView.getNowSelectView()).onScrollFinished();
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }

        saveCurrentCity();
        if (isFromHome && hasCity) {
            // The difference is in milliseconds and is cast to int before it is added.
            stayTime = stayTime + (int) (SystemClock.elapsedRealtime() - viewStartTime);
        }
    }

    private void resumeWeather() {
        // A city change made elsewhere, such as in AddCityActivity, is detected by comparing with
        // the saved name; the list and current page are reloaded, while the indicator count is
        // left as it was.
        if (!cityName.equals(citySettings.getCityName())) {
            // 城市发生变化
            cityKey = citySettings.getCityKey();
            loadCities();// 加载城市列表
            indicator.setIndex(cityIndex);
            if (cityIndex >= 0 && cityIndex < cities.size()) {
                CityItem item = cities.get(cityIndex);
                cityText.setText(item.name);
            }
            loadNowSelectWeather();
        }
        // Resets the start time on every resume to pair with the subtraction in pauseWeather.
        if (isFromHome) {
            viewStartTime = SystemClock.elapsedRealtime();
        }
        StatisticsUtils.logEvent("page_view", -1, 13, 0, "", "");
    }

    @Override
    public void onDestroy() {
        try {
            // Statistics are wrapped in try so that a failure here cannot skip the EventBus
            // unregister and the TTS shutdown that follow.
            if (isFromHome && hasCity) {
                UmengStats.logFeedStart(activity, "weather", "click2Stay", stayTime);
                int md = activity.getIntent().getIntExtra("md", 1);
                int c_id = activity.getIntent().getIntExtra("c_id", -1);
                String pos = activity.getIntent().getStringExtra("pos");
                if (TextUtils.isEmpty(pos)) {
                    pos = "";
                }
                StatisticsUtils.logEvent("return", c_id, md, 0, pos, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this no more events reach the destroyed fragment, and shutdown releases the speech
        // engine created in onCreate.
        EventBus.getDefault().unregister(this);
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * An out-of-range cityIndex makes cities.get throw IndexOutOfBoundsException, which the catch
     * below absorbs, so nothing is saved.
     */
    private void saveCurrentCity() {// 滑屏后更新天气信息
        try {
            CityItem item = cities.get(cityIndex);
            weatherConfig.setChooseCityId(item.id);
            if (!item.name.equals(cityKey)) {// 当前城市
                cityName = item.name;
                cityKey = item.key;
                citySettings.setCity(cityName, cityKey);
            }
            // The broadcast and the calendar refresh flag fire only when the key differs from the
            // last one recorded, or on every call when the activity was opened from a widget;
            // updating lastCityKey stops repeated pauses on the same city from sending it again.
            if (isFromWidgetChangeCity || !lastCityKey.equals(cityKey)) {
                lastCityKey = cityKey;
                CalendarFragment.needsDataRefresh = true;
                // Posting defers the broadcast until the current call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent it = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                        activity.sendBroadcast(it);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String lastCityKey = "";
    boolean fromNotification = false;// 是否从通知栏进入的天气界面
    /**
     * Stays -1 until initBackground reads it; refreshListener swaps background images only when it
     * is not 0.
     */
    private int backgroundType = -1;

    /**
     * Type 0 uses the app bitmap for both image views and the root. Any other type uses the cached
     * background file if it exists, then falls back to the app bitmap for type 2, or otherwise to
     * a plain colour.
     */
    private void initBackground() {
        backgroundType = activity.getBackgoundImage();
        if (backgroundType == 0) {
            Bitmap bitmap = appManager.getBackgroundBitmap();
            bgView.setImageBitmap(bitmap);
            bgImageView.setImageBitmap(bitmap);
            if (AppConfig.SDK_VERSION >= 16) {
                rootLayout.setBackground(new BitmapDrawable(bitmap));
            } else {
                rootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        } else {
            String imagePath = citySettings.getBackgroundPath();
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {// 网络背景已缓存
                Bitmap bitmap = appManager.getCustomBackground();
                if (bitmap == null) {
                    // The file is decoded only when appManager has no custom bitmap yet, and the
                    // result is kept there for later calls; the cast assumes the file yields a
                    // BitmapDrawable.
                    Drawable d = Drawable.createFromPath(imagePath);
                    if (d != null) {
                        bitmap = ((BitmapDrawable) d).getBitmap();
                    }
                    appManager.setCustomBackground(bitmap);
                }
                bgView.setImageBitmap(bitmap);
                bgImageView.setImageBitmap(bitmap);
            } else {// 未缓存
                if (backgroundType == 2) {
                    Bitmap bitmap = appManager.getBackgroundBitmap();
                    bgView.setImageBitmap(bitmap);
                    bgImageView.setImageBitmap(bitmap);
                    if (AppConfig.SDK_VERSION >= 16) {
                        rootLayout.setBackground(new BitmapDrawable(bitmap));
                    } else {
                        rootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                } else {// 纯色背景
                    int color = appManager.getBackgroundIndex();
                    bgView.setImageResource(R.drawable.blank);
                    bgImageView.setImageResource(R.drawable.blank);
                    // The value from getBackgroundIndex is used directly as the colour int.
                    rootLayout.setBackgroundColor(color);
                }
            }
        }
    }

    private boolean isFromMsgCenter = false;// 是否从消息中心进来

    /**
     * Each slot takes only the first ad of its list, and a null or empty list leaves its key out
     * of the map; the last two slots are stored under "bottomAd" and "oneAd" rather than their
     * query names.
     */
    private void loadAds() {
        String channelId = AppConfig.APP_CHANNEL;
        PeacockManager instance = PeacockManager.getInstance(activity, channelId);
        AdList adUp = AdList.parse(instance.getCommonADJSONData(activity, 29, "weather_icon_up"), weatherConfig);
        AdList adDown = AdList.parse(instance.getCommonADJSONData(activity, 29, "weather_icon_down"), weatherConfig);
        AdList adBanner = AdList.parse(instance.getCommonADJSONData(activity, 29, "weather_banner"), weatherConfig);
        AdList adBottom = AdList.parse(instance.getCommonADJSONData(activity, 30, ""), weatherConfig);
        AdList dspAD = AdList.parse(instance.getCommonADJSONData(activity, 29, "dsp"), weatherConfig);
        if (adUp != null && adUp.ads.size() > 0) {
            adBeans.put("weather_icon_up", adUp.ads.get(0));
        }
        if (adDown != null && adDown.ads.size() > 0) {
            adBeans.put("weather_icon_down", adDown.ads.get(0));
        }
        if (adBanner != null && adBanner.ads.size() > 0) {
            adBeans.put("weather_banner", adBanner.ads.get(0));
        }
        if (adBottom != null && adBottom.ads.size() > 0) {
            adBeans.put("bottomAd", adBottom.ads.get(0));
        }
        if (dspAD != null && dspAD.ads.size() > 0) {
            adBeans.put("oneAd", dspAD.ads.get(0));
        }
    }

    private ConfirmDialog notificationDialog;

    /**
     * The positive button opens the weather notification settings; the negative button has no
     * listener, so it only closes the dialog.
     */
    private void showNotificationDialog() {
        notificationDialog = new ConfirmDialog(activity);
        notificationDialog.setPositiveButton(ApplicationManager.sContext.getString(R.string.go2set), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, WeatherNotificationSettingActivity.class));
            }
        });
        notificationDialog.setNegativeButton(ApplicationManager.sContext.getString(R.string.iknow), null);
        notificationDialog.show();
    }

    /**
     * Three pages are recycled as previous, current and next, and all share refreshListener and
     * the adBeans map; the first load is posted 10 ms later instead of running inside onCreate.
     */
    private void initFlowView() {
        flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowview);
        flowView.setMyFlowViewHorizontalListener(flowListener);
        flowView.setIsUseAnimationWhenScroll(false);
        WeatherView view1 = new WeatherView(activity);
        view1.setRefreshWeatherListener(refreshListener);
        view1.setAdBeanMap(adBeans);
        WeatherView view2 = new WeatherView(activity);
        view2.setRefreshWeatherListener(refreshListener);
        view2.setAdBeanMap(adBeans);
        WeatherView view3 = new WeatherView(activity);
        view3.setRefreshWeatherListener(refreshListener);
        view3.setAdBeanMap(adBeans);
        flowView.setViews(view1, view2, view3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNowSelectWeather();
            }
        }, 10);
    }

    /**
     * Created lazily from onWeatherLoaded and added to the share container, where it stays for the
     * life of the fragment.
     */
    private void initShareView() {
        shareView = new WeatherShareView(activity);
        shareContainer.addView(shareView.getView());
    }

    /**
     * isFromMsgCenter is passed to the first load of the current page and then cleared, so later
     * loads, including the neighbour loads, get false.
     */
    private void loadNowSelectWeather() {
        WeatherView view = (WeatherView) flowView.getNowSelectView();
        int size = cities.size();
        if (cityIndex >= 0 && cityIndex < size) {
            CityItem item = cities.get(cityIndex);
            view.setCity(item.name, item.key, isFromMsgCenter, false);
            isFromMsgCenter = false;
        }
        updateFlowState();
        try {
            ((WeatherView) flowView.getNowSelectView()).setVisible(true);
            ((WeatherView) flowView.getPreView()).setVisible(false);
            ((WeatherView) flowView.getNextView()).setVisible(false);
            // Removing any pending refresh first means quick repeated calls trigger only one
            // neighbour load, 400 ms after the last call.
            handler.removeMessages(refreshMessage);
            handler.sendEmptyMessageDelayed(refreshMessage, 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /********************* 滚动效果监听 ********************/
    private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
        // Only the page newly exposed by the flip is loaded. Example: with 3 cities at index 0, a
        // left flip sets index 1 and loadNextView loads cities[2]; updateFlowState then allows
        // both directions, since 1 is neither first nor last.
        @Override
        public void onPageFlipped(boolean leftFlip) {
            // leftFlip 为true是 flowView向左滑动 （选取右面的一页）
            // leftFlip 为false是 flowView向右滑动 （选取左面的一页）
            if (leftFlip) {// 向左滑
                cityIndex++;
                loadNextView();
            } else {// 向右滑
                cityIndex--;
                loadPreView();
            }
            updateFlowState();
            if (cityIndex >= 0 && cityIndex < cities.size()) {
                int index = cityIndex;
                CityItem item = cities.get(index);
                cityText.setText(item.name);
                indicator.setIndex(index);
                WeatherView weatherView = (WeatherView) flowView.getNowSelectView();
                weatherView.setVisible(true);
                weatherView.setSpeech(speechEnabled);
                weatherView = (WeatherView) flowView.getPreView();
                weatherView.setVisible(false);
                weatherView.setSpeech(speechEnabled);
                weatherView = (WeatherView) flowView.getNextView();
                weatherView.setVisible(false);
                weatherView.setSpeech(speechEnabled);
                // Any speech still playing for the previous city is cut off when the page changes.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
            }
            // Reports the swipe to the ad manager with orient 1 for a left flip and 2 for a right
            // flip.
            JSONObject args = new JSONObject();
            try {
                String str = "cn.ralvitor.ecalendar.tools.weather.WeatherMainActivity";
                args.put("path", str);
                int value = (leftFlip ? 1 : 2);
                args.put("orient", value);
                String key = "";
                args.put("components", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonUtils.logDebug("peacock---->args:" + args);
            String name = AppConfig.APP_CHANNEL;
            PeacockManager instance = PeacockManager.getInstance(activity, name);
            String key = "scr-swipe";
            instance.onEvent(activity, key, args);
        }
    };

    WeatherView.RefreshListener refreshListener = new WeatherView.RefreshListener() {
        @Override
        public void onVisibilityChanged(Boolean visible, final String url) {
            // Reacts only when a page becomes visible and the background type is not 0. A
            // non-empty URL is loaded into bgImageView and faded in from 0.1 to full opacity over
            // 600 ms; fadeListener then copies it into bgView.
            if (backgroundType != 0 && visible) {
                bgImageUrl = url;
                if (!TextUtils.isEmpty(bgImageUrl)) {
                    bgImageView.setVisibility(View.VISIBLE);
                    bgImageView.loadImage(bgImageUrl, R.drawable.blank, new ETNetImageView.ImageLoadListener() {

                        @Override
                        public void onLoadSuccess(ETNetImageView view) {
                            if (prefs == null) {
                                prefs = ImageLoaderManager.getInstance(activity);
                            }
                            String path = prefs.getCachedPath(bgImageUrl, -1);
                            // Only a cached path that does not begin with "http" is recorded as
                            // the custom background, and the bitmap is also saved to the cache
                            // under its URL.
                            if (!path.startsWith("http")) {
                                appManager.setCustomBackground(bgImageView.getImageBitmap());
                                AppSettings.getInstance(activity).setBackgroundPath(path);
                                CommonUtils.saveImageToCache(bgImageView.getImageBitmap(), url);
                            }
                            Animation animation = new AlphaAnimation(0.1f, 1);
                            animation.setDuration(600);
                            animation.setAnimationListener(fadeListener);
                            bgImageView.startAnimation(animation);
                        }

                        @Override
                        public void onLoadFailed(ETNetImageView view, String imageUrl) {
                        }
                    });
                } else {
                    // With no URL, the overlay shows the configured background instead: the app
                    // bitmap for types 0 and 2, otherwise a blank image over the background
                    // colour.
                    bgImageView.setImageUrl("", R.drawable.blank);
                    int backgoundImage = activity.getBackgoundImage();
                    if (backgoundImage == 0 || backgoundImage == 2) {
                        bgImageView.setImageBitmap(appManager.getBackgroundBitmap());
                    } else {
                        bgImageView.setImageResource(R.drawable.blank);
                        bgImageView.setBackgroundColor(appManager.getBackgroundIndex());
                    }
                    bgImageView.setVisibility(View.VISIBLE);
                    Animation animation = new AlphaAnimation(0.1f, 1);
                    animation.setDuration(600);
                    animation.setAnimationListener(fadeListener);
                    bgImageView.startAnimation(animation);
                }
            }
        }

        @Override
        public void onDetailClick() {

        }

        // Works as a toggle: while speaking it stops, otherwise it speaks with QUEUE_FLUSH. The
        // utterance id is what lets the listeners set in onCreate report completion.
        @Override
        public void onSpeechText(final String text) {
            if (tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                } else {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashMap);
                }
            }
        }

        @Override
        public void onWeatherLoaded(final WeatherData weather) {
            if (weather != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shareView == null) {
                            initShareView();
                        }
                        shareView.setWeatherData(weather);
                    }
                }, 50);
            }
        }

        @Override
        public void onStopSpeech() {
            if (tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            }
        }

        // Only the title text changes here; the update is posted to handler and skipped when the
        // name already matches.
        @Override
        public void onCityChanged(final String name) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(cityName, name)) {
                        cityName = name;
                        cityText.setText(cityName);
                    }
                }
            });
        }
    };

    /**
     * Created on first use by the background load callback.
     */
    private ImageLoaderManager prefs = null;
    private Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {

        }

        // When the fade ends, the same image goes into bgView underneath, so the next fade starts
        // over the previous background and not over a blank one.
        @Override
        public void onAnimationEnd(Animation arg0) {
            if (!TextUtils.isEmpty(bgImageUrl)) {
                bgView.setImageUrl(bgImageUrl, R.drawable.blank);
            } else {
                bgView.setImageUrl("", R.drawable.blank);
                int backgoundImage = activity.getBackgoundImage();
                if (backgoundImage == 0 || backgoundImage == 2) {
                    bgView.setImageBitmap(appManager.getBackgroundBitmap());
                } else {
                    bgView.setImageResource(R.drawable.blank);
                    bgView.setBackgroundColor(appManager.getBackgroundIndex());
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }
    };

    /**
     * Reloads the list and current page; the indicator keeps its previous count.
     */
    public void onEventMainThread(WeatherRefreshEvent event) {
        if (event != null) {
            loadCities();
            indicator.setIndex(cityIndex);
            if (cityIndex >= 0 && cityIndex < cities.size()) {
                CityItem item = cities.get(cityIndex);
                cityText.setText(item.name);
            }
            loadNowSelectWeather();
        }
    }

    /**
     * Type 0 rereads the city from settings. Type 1 carries the city in the event: an empty key
     * only clears hasCity, otherwise the city is saved and selected the same way as the intent
     * path in onCreate.
     */
    public void onEventMainThread(CityChangedEvent cityEvent) {
        if (cityEvent != null) {
            if (cityEvent.type == 0) {
                cityName = citySettings.getCityName();
                cityKey = citySettings.getCityKey();
                cityText.setText(cityName);
                loadCities();// 加载城市列表
                indicator.setCount(cities.size());
                indicator.setIndex(cityIndex);
                loadNowSelectWeather();
            } else if (cityEvent.type == 1) {
                if (TextUtils.isEmpty(cityEvent.cityKey)) {
                    hasCity = false;
                } else {
                    hasCity = true;
                    cityName = cityEvent.cityName;
                    cityKey = cityEvent.cityKey;
                    Cursor c;
                    if (cityEvent.isFromGps) {
                        cityDb.saveCurrentWeather(cityKey, cityName, "", 0L);// 保存当前天气
                        c = cityDb.queryWeatherCacheByLocation(cityKey, "1");
                    } else {
                        cityDb.saveWeatherCache(cityKey, cityName, "", 0L, 0);
                        c = cityDb.queryWeatherCacheByLocation(cityKey, "0");
                    }
                    int cityId = -1;
                    if (c != null && c.moveToNext()) {
                        cityId = c.getInt(0);
                        weatherConfig.setChooseCityId(cityId);
                    }
                    if (c != null) {
                        c.close();
                    }
                    citySettings.setCity(cityName, cityKey);
                    cityText.setText(cityName);
                    loadCities();
                    indicator.setCount(cities.size());
                    indicator.setIndex(cityIndex);
                    loadNowSelectWeather();
                }
            }
        }
    }

    /**
     * Column 1 holds the key, column 2 the name and column 0 the id; rows with an empty key are
     * deleted and not counted. The first row matching the stored chosen id (or, when that id is
     * -1, the current key) sets cityIndex. Example: ids 5, 8, 9 with chosen id 8 give index 1.
     * With no match, cityIndex keeps its old value.
     */
    private void loadCities() {// 获得所有的城市
        cities.clear();
        try {
            Cursor c = cityDb.queryAllWeather();
            if (c != null && c.moveToFirst()) {
                boolean haveSet = false;
                int id = 0;
                String cityName;
                int curCityId = weatherConfig.getChooseCityId();
                do {
                    cityName = c.getString(1);
                    if (!TextUtils.isEmpty(cityName)) {
                        CityItem item = new CityItem();
                        item.name = c.getString(2);
                        item.key = cityName;
                        item.id = c.getInt(0);
                        int sortindex = c.getColumnIndex("sort");
                        // The sort column is optional and read only when the cursor has it.
                        if (sortindex != -1)
                            item.sort = c.getInt(sortindex);
                        if (!haveSet) {
                            if (curCityId != -1) {
                                if (item.id == curCityId) {
                                    cityIndex = id;
                                    haveSet = true;
                                }
                            } else if (item.key.equals(cityKey)) {
                                cityIndex = id;
                                haveSet = true;
                            }
                        }
                        id++;
                        cities.add(item);
                    } else {
                        cityDb.deleteWeatherById(c.getInt(0));
                    }
                } while (c.moveToNext());
                c.close();
            } else {
                if (c != null)
                    c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When there is no city before the current one, the previous page is left untouched.
     */
    private void loadPreView() {
        WeatherView view = (WeatherView) flowView.getPreView();
        int size = cities.size();
        if ((cityIndex - 1) >= 0 && (cityIndex - 1) < size) {
            CityItem item = cities.get(cityIndex - 1);
            view.setCity(item.name, item.key, isFromMsgCenter, false);
        }
    }

    /**
     * Mirrors loadPreView for the city after the current one; at the last index the next page
     * keeps whatever it showed before.
     */
    private void loadNextView() {
        WeatherView view = (WeatherView) flowView.getNextView();
        int size = cities.size();
        if ((cityIndex + 1) >= 0 && (cityIndex + 1) < size) {
            CityItem item = cities.get(cityIndex + 1);
            view.setCity(item.name, item.key, isFromMsgCenter, false);
        }
    }

    /****************** 状态跟随滚动 ************************/
    public void updateFlowState() {
        // Allows both directions first, then blocks a right flip on the first page and a left flip
        // on the last; with one city, or an empty list at index 0, both are blocked.
        flowView.resetFlow(true, true);

        if (cityIndex <= 0) {// 第一页
            flowView.setIsCanRightFlip(false);// 已经是第一页，不能向右滑动
        }

        if (cityIndex >= (cities.size() - 1)) {// 最后页
            flowView.setIsCanLeftFlip(false);// 已经是最后页，不能向左滑动
        }
    }

    /**
     * Builds "city today weather low~high°C; tomorrow day weather low~high°C;" plus an optional
     * line. If getTodayIndex returns -1, the today part is skipped and the increment makes
     * forecasts[0] the tomorrow part.
     */
    private String buildShortWeatherText(WeatherData data) {
        if (data == null) {
            return "";
        }
        String today = "";
        String tomorrow = "";
        StringBuffer buffer = new StringBuffer();
        buffer.append(data.city + " ");
        String teStr = "";
        int size = data.forecasts.size();
        int index = data.getTodayIndex();
        if (data != null && size > 0 && index >= 0 && index < size) {
            DailyWeather2 dw = data.forecasts.get(index);
            today += getString(R.string.today) + " ";
            today += (CommonUtils.isDaytime(dw) ? dw.dayWeather : dw.nightWeather) + " ";
            today += dw.low + "~" + dw.high + "\u00b0C" + ";";
            // Takes the value of the third index entry, and only when at least three entries
            // exist.
            if (data.indexes.size() > 0 && data.indexes.size() > 2) {
                teStr = data.indexes.get(2).value;
            }
        }
        index++;
        if (data != null && data.forecasts.size() > 0 && index < data.forecasts.size()) {
            DailyWeather2 dw = data.forecasts.get(index);
            tomorrow += getString(R.string.tomorrow) + " ";
            tomorrow += dw.dayWeather + " ";
            tomorrow += dw.low + "~" + dw.high + "\u00b0C" + ";";
        }
        buffer.append(today).append(tomorrow);

        if (!teStr.equals("")) {
            buffer.append("\n" + teStr);
        }
        // trim removes the space after the city name when neither day part was added.
        return buffer.toString().trim();
    }

    /**
     * Has no null check; onClick calls it only after confirming viewData is not null. The text is
     * the tag prefix, then city, description (or day or night weather), temperature range,
     * air-quality level text, and wind direction and power.
     */
    private String buildWeatherDetailText(WeatherData data) {
        StringBuffer buffer = new StringBuffer();
        String preText = "#中华万年历#";
        buffer.append(preText);

        int size = data.forecasts.size();
        int index = data.getTodayIndex();
        if (index >= 0 && index < size) {
            buffer.append(data.city + ",");
            DailyWeather2 dw = data.forecasts.get(index);
            boolean isDaytime = CommonUtils.isDaytime(dw);
            if (!TextUtils.isEmpty(data.desc)) {
                buffer.append(data.desc + ",");
            } else {
                buffer.append((isDaytime ? dw.dayWeather : dw.nightWeather) + ",");
            }
            buffer.append(dw.low + "~" + dw.high + ",");
            int level = CommonUtils.getAirQualityLevel(dw.aqi);
            // The level indexes the string array directly, and levels of 6 or more add no
            // air-quality text.
            if (level < 6) {
                String[] values = activity.getResources().getStringArray(R.array.weather_enviroment_level);
                buffer.append(values[level] + ",");
            }
            buffer.append(isDaytime ? dw.dayWindDirection : dw.nightWindDirection).append(isDaytime ? dw.dayWindPower : dw.nightWindPower).append("。");
        }
        return buffer.toString();
    }

    /**
     * Maps the day or night weather text and time of day to a code, the code to an icon through
     * weatherIcons, and the icon to text; an index out of range gives an empty string.
     */
    private String getWeatherDescription(WeatherData data) {
        if (data == null) {
            return "";
        }
        String description = "";
        int index = data.getTodayIndex();
        if (index >= 0 && index < data.forecasts.size()) {
            DailyWeather2 dw = data.forecasts.get(index);
            boolean isDaytime = CommonUtils.isDaytime(dw);
            String weatherStr;
            if (isDaytime) {
                weatherStr = dw.dayWeather;
            } else {
                weatherStr = dw.nightWeather;
            }
            int weatherCode = WeatherIconUtil.getWeatherTextIconId(weatherStr, CommonUtils.getTimeOfDay(dw));
            int weatherIcon = WeatherIconUtil.weatherIcons[weatherCode];
            description = WeatherIconUtil.getAqiLevelText(activity, weatherIcon);
        }

        return description;
    }

    @Override
    public void onClick(View v) {
        // Sharing proceeds only when the share view exists and holds data for the same city as the
        // current page; otherwise the button does nothing.
        if (v == moreButton) {
            WeatherData viewData = ((WeatherView) flowView.getNowSelectView()).getWeatherData();
            if (shareView != null) {
                WeatherData shareData = shareView.getWeatherData();
                if (viewData != null && shareData != null && TextUtils.equals(viewData.city, shareData.city)) {
                    ETNetworkImageView imageView = bgImageView;
                    Bitmap bitmap = imageView.getImageBitmap();
                    if (bitmap != null) {
                        // The current background bitmap and its URL go into the share view only
                        // when a bitmap is loaded.
                        shareView.setShareImage(bitmap, bgImageUrl);
                    }
                    shareDialog = new ShareDialog(activity);
                    shareDialog.setStatSource("share", -1, 13);
                    String shareTitle = String.format(getString(R.string.weather_share_title), cityName);
                    String shareText = getWeatherDescription(viewData);
                    if (!TextUtils.isEmpty(shareText)) {
                        shareDialog.setShareContent(shareTitle, buildShortWeatherText(viewData), shareText, viewData.htmlUrl);
                    } else {
                        // With no description text, the screenshot path takes the place of the
                        // third share argument.
                        shareDialog.setShareContent(shareTitle, buildShortWeatherText(viewData), AppConfig.CACHE_PATH + "shot.jpg", viewData.htmlUrl);
                    }
                    shareDialog.setShareUrl(AppConfig.CACHE_PATH + "shot.jpg");
                    Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
                    // Two share targets are flagged with the value 1 before the dialog is shown.
                    ht.put("pyq", 1);
                    ht.put("weibo", 1);
                    shareDialog.updateShareStates(ht);

                    shareDialog.setShareImageUrl(buildWeatherDetailText(viewData));
                    shareDialog.show();
                    // The share view's background is set 120 ms after the dialog is shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShareUtils.setBackgroundRes(shareView.getContentView(), R.drawable.weather_share_bottom);
                        }
                    }, 120);
                }
            }
        } else if (v == cityLayout) {// 城市管理
            // Coming back from city management runs onResume, where resumeWeather's name
            // comparison picks up any city change.
            startActivity(new Intent(activity, AddCityActivity.class));
            StatisticsUtils.logEvent("change", -1, 13, 0, "", "");
        }
    }
}
