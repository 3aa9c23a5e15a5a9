/*
 * Shows one city's weather as a pull-to-refresh list whose rows are a fixed set of long-lived
 * child views, one instance per row type. setCity records the city and, once the child views
 * exist, calls loadWeather, which either reads the cached WeatherData at once or fetches it on a
 * background thread and falls back to the cache. Each load ends by posting MSG_REFRESH_DATA to the
 * handler, which rebuilds the items list with buildItems and refreshes the adapter, whose getView
 * binds each child view to weatherData and the ad map. Visibility changes and the age check in
 * checkUpdate trigger reloads, and RefreshListener receives the loaded data and header events.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherView extends PullToRefreshRelativeLayout {
    /**
     * Row type codes returned by getItemViewType; each one maps to a single child view in getView,
     * and all of them stay below viewTypeCount as BaseAdapter requires.
     */
    public final static int HEADER_TYPE = 0;
    public final static int INFO_TYPE = 2;
    public final static int HUANGLI_TYPE = 3;
    public final static int TODAY_TYPE = 4;
    public final static int BOTTOM_AD_TYPE = 5;
    public final static int SUNRISE_TYPE = 6;
    public final static int INDEX_TYPE = 7;
    public final static int ONEAD_TYPE = 1;
    public final static int BANNER_TYPE = 8;
    public final static int LIFE_TYPE = 9;
    /**
     * BaseAdapter needs every view type to lie in 0 to getViewTypeCount() - 1; the largest code is
     * 9, so 11 leaves room.
     */
    private final int viewTypeCount = 11;
    public Context context;

    private AppSettings cityManager;
    private ETBaseListView listView;
    private WeatherAdapter adapter;
    private ETIconButtonTextView refreshButton;

    private WeatherData weatherData;
    private String cityName;
    private String cityCode;

    private ArrayList<ViewItem> items = new ArrayList<>();

    /**
     * Set by createChildViews; until it is true, the child views are null and MSG_REFRESH_DATA
     * keeps re-posting itself.
     */
    private boolean initialized = false;
    private boolean visible = false;
    /**
     * False only until the first buildItems, so the first build skips notifyVisibility and later
     * builds report it.
     */
    private boolean hasLoaded = false;
    /**
     * Set from setCity; while true, binding the header schedules MSG_SPEECH_DONE, which runs the
     * header load animation and clears this flag.
     */
    private boolean loadAnimated = false;
    private boolean showAlmanac = false;
    /**
     * Set true on the background load thread and cleared in MSG_REFRESH_DATA; a pull refresh
     * starts no new load while it is true.
     */
    private boolean refreshing = false;

    private long startTime = 0;
    private HashMap<String, AdBean> adBeanMap;

    /**
     * The map is read by buildItems to choose the banner or life row and by getView and loadAds to
     * bind ads, so it should be set before the data load for its rows to appear.
     */
    public void setAdBeanMap(HashMap<String, AdBean> adBeanMap) {
        this.adBeanMap = adBeanMap;
    }

    private RefreshListener refreshListener2;

    /**
     * Forwards an almanac click to the listener; the statistics event is logged only when a
     * listener is set.
     */
    private AlmanacView.AlmanacListener almanacListener = new AlmanacView.AlmanacListener() {

        @Override
        public void onAlmanacClick() {
            if (refreshListener2 != null) {
                refreshListener2.onDetailClick();
                StatisticsUtils.logEvent("click", -106, 13, 0, "", "");
            }

        }

    };

    /**
     * Relays header events: an item click passes its text on to be spoken, and the header's
     * refresh click stops speech.
     */
    private WeatherHeaderView.HeaderListener headerListener = new WeatherHeaderView.HeaderListener() {

        @Override
        public void onItemClick(String str) {
            if (refreshListener2 != null) {
                refreshListener2.onSpeechText(str);
            }
        }

        @Override
        public void onRefreshClick() {
            if (refreshListener2 != null) {
                refreshListener2.onStopSpeech();
            }
        }
    };

    /**
     * A pull always stops speech, but it starts a network load only when no background load is in
     * progress.
     */
    private PullToRefreshRelativeLayout.OnPullRefreshListener pullRefreshListener = new OnPullRefreshListener() {

        @Override
        public void onRefresh() {
            if (!refreshing) {
                loadWeather(1, null);
            }
            if (refreshListener2 != null) {
                refreshListener2.onStopSpeech();
            }
        }

        @Override
        public void onPullReset() {
        }
    };
    /**
     * Message codes handled by the handler below; MSG_REFRESH_DATA is posted by both branches of
     * loadWeather.
     */
    private final int MSG_REFRESH_DATA = 0;
    private final int MSG_LOAD_CITY = 10;
    private final int MSG_UPDATE_VIEW = 11;
    private final int MSG_REFRESH_VIEW = 12;
    private final int MSG_BROADCAST = 13;
    private final int MSG_SPEECH_DONE = 14;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructed this view; that is how results from the background load reach the views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    // Re-posts itself every 100 ms until createChildViews has run, so data loaded
                    // before the views exist is built once they do.
                    if (!initialized) {
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_DATA, 100);
                    } else if (weatherData != null) {
                        try {
                            buildItems();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (refreshButton != null) {
                        refreshButton.clearAnimation();
                    }
                    // While the pull header is still showing, it is reset first and the adapter is
                    // refreshed 310 ms later instead of right away.
                    if (isRefreshing()) {
                        resetHeader();
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_VIEW, 310);
                    } else {
                        refreshAdapter();
                    }
                    refreshing = false;
                    // Children re-measure 500 ms later, after the list has laid out its new rows.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            refreshChildren();
                        }
                    }, 500);
                    break;
                // Posted by setCity for a city other than getCityKey; builds the views if needed
                // and then reads the cache.
                case MSG_LOAD_CITY:
                    if (!initialized) {
                        createChildViews();
                    }
                    loadWeather(0, null);
                    break;
                case MSG_UPDATE_VIEW:
                    checkUpdate();
                    break;
                case MSG_REFRESH_VIEW:
                    refreshAdapter();
                    break;
                case MSG_BROADCAST:
                    // The update broadcast goes out one second after the background load finishes.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent refresh = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                            context.sendBroadcast(refresh);
                        }
                    }, 1000);
                    break;
                case MSG_SPEECH_DONE:
                    headerView2.startLoadAnimation();
                    loadAnimated = false;
                    break;
                default:
                    break;
            }
        }

    };
    private WeatherTrendPanel oneAdView;
    private WeatherInfoView infoView;
    private ZhishuCard detailView;
    private BottomAdView bottomAdView;
    private SunriseView sunriseView;
    private LinearLayout sunriseLayout;
    private TextView sunriseText;
    private ExtraInfoView indexView;
    private WeatherHeaderView headerView2;
    private AlmanacView almanacView;
    private BannerAdView bannerAdView;
    private OnePicAdView lifeIndexView;

    /**
     * Both constructors only set up the list shell; the row views are built later by
     * createChildViews.
     */
    public WeatherView(Context context) {
        super(context);
        initView(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressWarnings("deprecation")
    private void initView(Context context) {
        this.context = context;
        cityManager = AppSettings.getInstance(context);
        startTime = System.currentTimeMillis();

        listView = new ETBaseListView(context);
        InsetDrawable id = new InsetDrawable(new ColorDrawable(
                Color.argb(0, 255, 255, 255)), 0, 0, 0, 0);
        listView.setDivider(id);

        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(R.drawable.blank);
        setPadding(0, 0, 0, CommonUtils.dip2px(context, 49.0F));
        addView(listView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setListView(listView);

        setOnRefreshListener(pullRefreshListener);
        setTextColorType(1);
        // A 1-pixel header view, so the first real row starts at list position 1.
        TextView tv = new TextView(context);

        tv.setHeight(1);
        listView.addHeaderView(tv);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Child layouts are updated only when scrolling stops, not on every scroll
                // callback.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    refreshChildren();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setOnUpDownScrollListener(new ETBaseListView.UpDownScrollListener() {

            @Override
            public void onDirectionChanged(int direction) {
                JSONObject args = new JSONObject();
                try {
                    args.put("path", "cn.ralvitor.ecalendar.tools.weather.WeatherView");
                    // Each change of scroll direction sends a "scr-swipe" event; direction 0
                    // becomes orient 4 and any other value orient 3.
                    args.put("orient", direction == 0 ? 4 : 3);
                    args.put("components", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommonUtils.log("peacock---->args:" + args);
                PeacockManager.getInstance(WeatherView.this.context, AppConfig.PEACOCK_APP_KEY)
                        .onEvent(WeatherView.this.context, "scr-swipe", args);
            }
        });

        CommonUtils.log("weatherView onCreate cost " + (System.currentTimeMillis() - startTime) + "ms");

    }

    /**
     * Every child is null-checked because createChildViews may not have run yet, and almanacView
     * stays null until showAlmanac is true.
     */
    private void refreshChildren() {
        if (headerView2 != null) {
            headerView2.updateLayout();
        }
        if (oneAdView != null) {
            oneAdView.updateJumpLayout();
        }
        if (infoView != null) {
            infoView.updateLayout();
        }
        if (detailView != null) {
            detailView.adjustLayoutHeight();
        }
        if (bottomAdView != null) {
            bottomAdView.updateLayout();
        }
        if (almanacView != null) {
            almanacView.updateLayout();
        }
        if (bannerAdView != null) {
            bannerAdView.updateLayout();
        }
        if (lifeIndexView != null) {
            lifeIndexView.adjustLayout();
        }
    }

    @SuppressWarnings("deprecation")
    private void createChildViews() {
        initialized = true;
        headerView2 = new WeatherHeaderView(context);
        headerView2.setListener(headerListener);
        infoView = new WeatherInfoView(context);
        oneAdView = new WeatherTrendPanel(context);
        detailView = new ZhishuCard(context);
        bottomAdView = new BottomAdView(context);
        sunriseView = new SunriseView(context, null);
        lifeIndexView = new OnePicAdView(context);
        bannerAdView = new BannerAdView(context);
        // The almanac view is created here only if showAlmanac is true on this first build; later
        // setCity calls create it when first needed and toggle its visibility.
        if (showAlmanac) {
            almanacView = new AlmanacView(context);
            almanacView.setListener(almanacListener);
            almanacView.setVisibleState(showAlmanac ? View.VISIBLE : View.GONE);
        }

        // The sunrise row is a vertical stack: a 33 dp title with a 10 dp top margin, a 1-pixel
        // line, then the 180 dp SunriseView.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, CommonUtils.dip2px(context, 180.0F));
        sunriseView.setLayoutParams(params);
        sunriseLayout = new LinearLayout(context);
        AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sunriseLayout.setLayoutParams(params2);
        sunriseLayout.setOrientation(LinearLayout.VERTICAL);
        sunriseText = new TextView(context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, CommonUtils.dip2px(context, 33.0F));
        params3.topMargin = CommonUtils.dip2px(context, 10.0F);
        sunriseText.setLayoutParams(params3);
        sunriseText.setText(R.string.sun_rise);
        sunriseText.setTextSize(15);
        sunriseText.setTextColor(context.getResources().getColor(R.color.white));
        sunriseText.setGravity(Gravity.CENTER_VERTICAL);
        sunriseText.setPadding(CommonUtils.dip2px(context, 15.0F), 0, 0, 0);
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(context.getResources().getColor(R.color.white_20));
        sunriseText.setBackgroundColor(context.getResources().getColor(R.color.black_5));
        sunriseView.setBackgroundColor(context.getResources().getColor(R.color.black_5));
        sunriseLayout.addView(sunriseText);
        sunriseLayout.addView(line);
        sunriseLayout.addView(sunriseView);

        indexView = new ExtraInfoView(context);
    }

    /**
     * For the city equal to getCityKey the views are built and the cache read at once; any other
     * city first waits nextInt(200) + 500 ms, so 500 to 699 ms, before MSG_LOAD_CITY builds them.
     */
    public void setCity(String cityName, String cityCode, boolean loadAnimation, boolean showAlmanac) {
        this.cityName = cityName;
        this.cityCode = cityCode;
        loadAnimated = loadAnimation;
        this.showAlmanac = showAlmanac;
        // Time spent in setCity is measured and logged.
        long t = System.currentTimeMillis();
        // When cityCode is null, equals returns false, so such a city takes the delayed branch.
        if (cityManager.getCityKey().equals(cityCode)) {
            if (!initialized) {
                createChildViews();
            }
            loadWeather(0, null);
        } else {
            // other cities build their views with a short random delay
            if (!initialized) {
                handler.sendEmptyMessageDelayed(MSG_LOAD_CITY, new Random().nextInt(200) + 500);
            } else {
                loadWeather(0, null);
            }
        }
        // Runs even before initialization, but it creates the almanac view only once initialized;
        // before that createChildViews handles it.
        updateAdVisibility();
        CommonUtils.log("ActivityManager setCity time:" + (System.currentTimeMillis() - t));
    }

    /**
     * Same as setCity.
     */
    public void loadWeather(String cityName, String cityCode, boolean loadAnimation, boolean showAlmanac) { setCity(cityName, cityCode, loadAnimation, showAlmanac); }

    /**
     * Same as setVisible.
     */
    public void setIsCurrent(boolean visible) { setVisible(visible); }

    /**
     * Creates the almanac view lazily when showAlmanac turns on after the first build, then shows
     * it or hides it to match the flag.
     */
    private void updateAdVisibility() {
        if (almanacView == null && showAlmanac && initialized) {
            almanacView = new AlmanacView(context);
            almanacView.setListener(almanacListener);
        }
        if (almanacView != null) {
            almanacView.setVisibleState(showAlmanac ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Has no effect until createChildViews has built the header.
     */
    public void setSpeech(boolean allow) {
        if (headerView2 != null) {
            headerView2.setSpeech(allow);
        }
    }

    /**
     * Hiding cancels a pending update check, resets the pull header and pauses the header view;
     * showing schedules checkUpdate after 100 ms and re-lays out the children.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            handler.removeMessages(MSG_UPDATE_VIEW);
            resetHeader();
            if (headerView2 != null) {
                headerView2.pause();
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_UPDATE_VIEW, 100);
            refreshChildren();
        }
    }

    /**
     * An is_refresh of 0 reads the cache synchronously on the calling thread; any other value runs
     * a network load on a background thread. Both paths post MSG_REFRESH_DATA. An empty cityCode
     * leaves weatherData null, so the rows are not rebuilt.
     */
    public synchronized void loadWeather(final int is_refresh,
                                         ETIconButtonTextView refreshButton) {
        // The button, which may be null, has its animation cleared when MSG_REFRESH_DATA is
        // handled.
        this.refreshButton = refreshButton;
        if (is_refresh == 0) {
            if (!TextUtils.isEmpty(cityCode)) {
                try {
                    weatherData = WeatherLoader.getCachedWeather(context, cityCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                weatherData = null;
            }
            handler.sendEmptyMessage(MSG_REFRESH_DATA);
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    refreshing = true;
                    if (!TextUtils.isEmpty(cityCode)) {
                        try {
                            weatherData = WeatherLoader.loadWeather(context, cityName, cityCode);
                            // A null result or a non-zero status counts as a failure, and the
                            // cached data is shown instead; only a successful load reports its
                            // city to the listener.
                            if (weatherData == null || weatherData.status != 0) {
                                weatherData = WeatherLoader.getCachedWeather(context, cityCode);
                            } else {
                                if (refreshListener2 != null) {
                                    refreshListener2.onCityChanged(weatherData.city);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception during the fetch also falls back to the cache; a second
                            // failure leaves weatherData as the fetch left it.
                            try {
                                weatherData = WeatherLoader.getCachedWeather(context, cityCode);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                    } else {
                        weatherData = null;
                    }
                    // The two posts follow this flag, so the rebuild and the broadcast happen
                    // after the shared refresh flag is raised.
                    CalendarFragment.needsDataRefresh = true;
                    handler.sendEmptyMessage(MSG_REFRESH_DATA);
                    handler.sendEmptyMessage(MSG_BROADCAST);
                }
            };
            ApplicationManager.getInstance().executeInBackground(runnable);
        }
    }

    /**
     * Reports the background picture for today only while this view is visible and data exists. A
     * getTodayIndex of -1 falls back to the first forecast; an index past the list sends nothing.
     */
    private void notifyVisibility() {
        if (refreshListener2 != null && visible && weatherData != null) {
            int index = weatherData.getTodayIndex();
            if (index == -1) {
                index = 0;
            }
            if (index < weatherData.forecasts.size()) {
                DailyWeather2 weather = weatherData.forecasts.get(index);
                // The background picture: a non-empty current (observe) day or night picture takes
                // precedence over the matching picture of the day entry.
                String describe = CommonUtils.isDaytime(weather) ? (!TextUtils.isEmpty(weatherData.dayBgPic) ? weatherData.dayBgPic : weather.dayBgPic)
                        : (!TextUtils.isEmpty(weatherData.nightBgPic) ? weatherData.nightBgPic
                                : weather.nightBgPic);
                refreshListener2.onVisibilityChanged(visible, describe);
            }
        }
    }

    /**
     * Rebuilds the row list in fixed order: header, info, trend, then at most one of banner or
     * life (banner wins if both keys exist), the almanac if shown, today, and bottom ad. After
     * those come sunrise and extra index rows when the data has them. Each new item starts
     * unbound, so getView binds fresh data once.
     */
    private void buildItems() {
        items.clear();
        if (hasLoaded) {
            notifyVisibility();
        }
        hasLoaded = true;
        ViewItem header = new ViewItem();
        header.bound = false;
        header.viewType = HEADER_TYPE;
        items.add(header);
        ViewItem info = new ViewItem();
        info.bound = false;
        info.viewType = INFO_TYPE;
        items.add(info);
        ViewItem oneAd = new ViewItem();
        oneAd.bound = false;
        oneAd.viewType = ONEAD_TYPE;
        items.add(oneAd);
        if (adBeanMap != null) {
            if (adBeanMap.containsKey("weather_banner")) {
                ViewItem banner = new ViewItem();
                banner.bound = false;
                banner.viewType = BANNER_TYPE;
                items.add(banner);
            } else if (adBeanMap.containsKey("oneAd")) {
                ViewItem life = new ViewItem();
                life.bound = false;
                life.viewType = LIFE_TYPE;
                items.add(life);
            }
        }
        if (showAlmanac) {
            ViewItem ad = new ViewItem();
            ad.bound = false;
            ad.viewType = HUANGLI_TYPE;
            items.add(ad);
        }

        ViewItem today = new ViewItem();
        today.bound = false;
        today.viewType = TODAY_TYPE;
        items.add(today);
        ViewItem bottom = new ViewItem();
        bottom.bound = false;
        bottom.viewType = BOTTOM_AD_TYPE;
        items.add(bottom);

        // Example: a getTodayIndex of -1 with 7 forecasts uses index 0; an index of 7 adds neither
        // the sunrise row nor the index row.
        int index = weatherData.getTodayIndex();
        if (index == -1) {
            index = 0;
        }
        if (weatherData.forecasts != null && index < weatherData.forecasts.size()) {
            DailyWeather2 weather = weatherData.forecasts.get(index);
            if (weather != null) {
                String sunRise = weather.sunrise;
                String sunSet = weather.sunset;
                if (!TextUtils.isEmpty(sunRise) && !TextUtils.isEmpty(sunSet)) {
                    // The sunrise row is bound here, so its item starts with bound set to true and
                    // getView only returns the layout.
                    sunriseView.setTime(sunRise, sunSet);
                    ViewItem sun = new ViewItem();
                    sun.bound = true;
                    sun.viewType = SUNRISE_TYPE;
                    items.add(sun);
                }
            }

            if (!TextUtils.isEmpty(weatherData.desc)) {
                ViewItem extra = new ViewItem();
                extra.bound = false;
                extra.viewType = INDEX_TYPE;
                items.add(extra);
            }
        }

    }

    /**
     * Called 100 ms after the view becomes visible.
     */
    private void checkUpdate() {
        boolean update = false;
        // reload when there is no data or it is at least five minutes old
        if (weatherData == null || System.currentTimeMillis() - weatherData.updateTime >= 300000) {
            // Example: with updateTime 100000 and a current time of 400000, the age is 300000, so
            // a network load starts.
            update = true;
        }
        if (update) {
            loadWeather(1, null);
        } else {
            // Fresh data is not reloaded; the listener is just told about the background and the
            // current data.
            notifyVisibility();
            if (refreshListener2 != null && visible) {
                refreshListener2.onWeatherLoaded(weatherData);
            }
        }
    }

    /**
     * One list row: its type code and whether its child view has already received the current
     * data.
     */
    private class ViewItem {
        public int viewType = 0;
        public boolean bound = false;
    }

    /**
     * Returns the same child view instance for each row type rather than inflating views, so
     * convertView is not reused and each type appears at most once in items.
     */
    private class WeatherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data of their own; the position stands in as the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            try {
                ViewItem item = items.get(position);
                switch (getItemViewType(position)) {
                    case HEADER_TYPE:
                        // The bound flag keeps scrolling from re-binding the header; binding
                        // happens once per buildItems.
                        if (!item.bound) {
                            item.bound = true;
                            headerView2.bindData(weatherData, adBeanMap != null ? adBeanMap.get("weather_icon_up") : null,
                                    adBeanMap != null ? adBeanMap.get("weather_icon_down") : null);
                            if (loadAnimated) {
                                handler.sendEmptyMessageDelayed(MSG_SPEECH_DONE, 300);
                            }
                        }
                        retView = headerView2.getView();
                        break;
                    case BOTTOM_AD_TYPE:
                        // The bottom ad is bound on every getView call, not only once per build.
                        bottomAdView.bindAd(weatherData.getCityId(), adBeanMap != null ? adBeanMap.get("bottomAd") : null);
                        retView = bottomAdView.getView();
                        break;
                    case SUNRISE_TYPE:
                        retView = sunriseLayout;
                        break;
                    case INFO_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            infoView.bindData(weatherData);
                        }
                        retView = infoView.getView();
                        break;
                    case ONEAD_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            oneAdView.bindData(weatherData);
                        }
                        retView = oneAdView.getRootView();
                        break;
                    case BANNER_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            // This row exists only when buildItems found the weather_banner key,
                            // so adBeanMap is non-null at that point.
                            bannerAdView.bindAd(weatherData.getCityId(), adBeanMap.get("weather_banner"));
                        }
                        retView = bannerAdView.getView();
                        break;
                    case LIFE_TYPE:
                        // Bound on every call, like the bottom ad; the row exists only when the
                        // map held oneAd and not weather_banner.
                        lifeIndexView.bindAd(weatherData.getCityId(), adBeanMap.get("oneAd"));
                        retView = lifeIndexView.getView();
                        break;
                    case TODAY_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            detailView.bindData(weatherData);
                        }
                        retView = detailView.getView();
                        break;
                    case HUANGLI_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            // The almanac shows today's date from getToday, read as year, month
                            // and day at indices 0 to 2.
                            int[] today = CommonUtils.getToday();
                            almanacView.setDate(today[0], today[1], today[2]);
                        }
                        retView = almanacView.getView();
                        break;
                    case INDEX_TYPE:
                        if (!item.bound) {
                            item.bound = true;
                            indexView.bindData(weatherData);
                        }
                        retView = indexView.getView();
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Any exception, an unknown type or a child that returned null yields a 1-pixel
                // empty TextView, because a ListView cannot take a null row.
                if (retView == null) {
                    TextView empty = new TextView(context);
                    empty.setHeight(1);
                    retView = empty;
                }
            }
            return retView;
        }

    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    /**
     * Rebinds ads first, then attaches the adapter on the first call or notifies it on later ones,
     * and hands the data to a visible listener.
     */
    private void refreshAdapter() {
        loadAds();

        if (adapter == null) {
            adapter = new WeatherAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (refreshListener2 != null && visible && weatherData != null) {
            refreshListener2.onWeatherLoaded(weatherData);
        }
    }

    private boolean bannerLoaded = false;

    /**
     * Binds the ads only when the data names a city and the map is set, with each view
     * null-checked because the child views may not exist yet; an exception here stops the binding
     * and does not reach the caller.
     */
    private void loadAds() {
        try {
            if (weatherData != null && !TextUtils.isEmpty(weatherData.city)) {
                if (adBeanMap != null) {
                    if (bottomAdView != null && lifeIndexView != null) {
                        bannerLoaded = true;
                        bottomAdView.bindAd(weatherData.getCityId(), adBeanMap.get("bottomAd"));
                    }
                    if (bannerAdView != null) {
                        bannerAdView.bindAd(weatherData.getCityId(), adBeanMap.get("weather_banner"));
                    }
                    if (lifeIndexView != null) {
                        lifeIndexView.bindAd(weatherData.getCityId(), adBeanMap.get("oneAd"));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any earlier listener; each callback site checks it for null.
     */
    public void setRefreshWeatherListener(RefreshListener listener) {
        refreshListener2 = listener;
    }

    /**
     * Callbacks to the host: the background picture on visibility, almanac clicks, speech control,
     * the city from a successful network load, and each loaded data set.
     */
    public interface RefreshListener {
        public void onVisibilityChanged(Boolean visible, String strInfo);

        public void onDetailClick();

        public void onStopSpeech();

        public void onCityChanged(String QBLoc);

        public void onSpeechText(String string);

        public void onWeatherLoaded(WeatherData weatherData);
    }

    /**
     * Pauses the header, which is created only by createChildViews.
     */
    public void onScrollFinished() {
        if (headerView2 != null) {
            headerView2.pause();
        }
    }
}
