/*
 * Builds and fills the daily almanac screen for one selected Gregorian date: the lunar date line,
 * yi/ji lists, direction gods, the twelve two-hour luck slots, and several ad slots read from
 * PeacockManager. The constructor inflates the layout and loads ads, and setDate then runs four
 * update methods that read the selected-date fields. After that, setDate schedules a debounced
 * exposure check through messageHandler. Hot and big ads are grouped on a worker thread into
 * hotBigAds and handed back to handlerMessage as msgHotBig. onClick first matches the nine god
 * views by identity, then dispatches by view id, mostly opening detail activities with year, month
 * and date extras.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.common.customviews.GridViewInScrollView;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements MessageCallback so that messages posted to messageHandler, msgRefreshAds and
 * msgHotBig, come back into handlerMessage.
 */
public class AlmanacView extends RelativeLayout implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    /**
     * Built with this view as its callback; it carries both the delayed exposure refresh and the
     * hot/big ad hand-off from the worker thread.
     */
    private HandlerHelper.MessageHandler messageHandler;

    // header
    private TextView dateTitle;
    /**
     * Shown whenever the selected date differs from today; tapping it resets the selection to
     * today and hides it again.
     */
    private ImageView jinButton;

    // detail header
    private ETAlmanacTextView lunarDayText;
    private TextView yearText;

    private LinearLayout mingliTitleLayout;
    private ETNetworkImageView mingliTitleImage;

    private TextView daoliText;
    private GridViewInScrollView gridAd;

    // yiji
    private TextView yiText;
    private TextView jiText;

    // jiri
    private ImageView jiriSearchImage;

    // luopan
    private View[] godViews = new View[9];
    /**
     * Despite the name, holds the negative statistics event ids sent to StatisticsUtils.logEvent,
     * stored at the same index as the matching godViews entry.
     */
    private int[] godColors = new int[9]; // 埋点使用
    private TextView fuText;
    private TextView caiText;
    private TextView shengText;
    private TextView xiText;
    private TextView taiShenText;
    private TextView chongshaText;
    private TextView xingxiuText;
    private TextView jishenText;
    private TextView wuxingText;
    private TextView xiongshenText;
    private TextView zhishenText;
    private TextView shieshenText;
    private TextView pengzuText;

    // jixiong
    private LinearLayout jixiongLayout;
    /**
     * One view per two-hour slot, 0 to 11; each child must contain tv_top, tv_bottom and line
     * views, which updateTimeJixiong looks up.
     */
    private View[] jixiongItems = new View[12];

    private ShareDialog shareDialog;
    /**
     * Lunar month and day names written by updateDetails and read by getShareContent; it stays
     * empty until the first setDate.
     */
    private String lunarDateText = "";

    // 广告
    private ETBannerView bannerView;
    private LinearLayout bannerIndicator;
    private ETADLayout adLayout;

    // 四图、三图及热门大图广告位
    private LinearLayout fourAdsLayout;

    private LinearLayout threeAdsLayout;

    private LinearLayout hotBigAdsLayout;

    // 日期选择
    private WheelPickerDialog wheelDialog;

    private ObservableScrollView observableScroll;
    private ListView listView;
    private ViewPager viewPager;

    private AlmanacDataProvider dataProvider;

    // 数据
    private final int msgRefreshAds = 106;
    private final int msgHotBig = 107;
    /**
     * Written by the worker thread in getHotBigAD and read on the handler side in handlerMessage;
     * insertion order keeps ads in the order their position keys first appeared.
     */
    private LinkedHashMap<String, ArrayList<AdBean>> hotBigAds = new LinkedHashMap<String, ArrayList<AdBean>>();

    /**
     * Parsed in getAdFromNet; its ads list index matches the banner page index and the indicator
     * dot index.
     */
    private AdList bannerData;
    /**
     * Month fields here and below are 1-based, unlike Calendar.MONTH, so every Calendar call
     * subtracts or adds 1.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * The today fields are captured once in initViews and are not recomputed later in this class.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;
    /**
     * Split from the AlmanacDay zhuShen string in updateYiJi and passed unchanged to
     * CompassActivity; it is null until updateYiJi first runs.
     */
    private String[] zhuShen;
    /**
     * Labels for the twelve time slots, read by index 0 to 11 in updateTimeJixiong.
     */
    private String[] oldShiJiNames;
    private CnNongLiManager nongLiManager;
    private PeacockManager peacockManager;

    private ImageView almanacLine;
    private ImageView adLine;
    private ImageView hotBigLine;

    /**
     * Loads ads right away, but leaves the selected date at zero until the owner calls setDate.
     * The pager and list are kept only so the banner can be bound to them.
     */
    public AlmanacView(Activity activity, ViewPager vp, ListView lv) {
        super(activity);
        messageHandler = new HandlerHelper.MessageHandler(this);
        this.activity = activity;
        this.viewPager = vp;
        this.listView = lv;
        dataProvider = AlmanacDataProvider.getInstance();
        initViews();
        getAdFromNet();
    }

    /**
     * Inflating with this as root attaches the layout to this view, so view.findViewById and
     * this.findViewById search the same tree.
     */
    private void initViews() {
        Calendar c = Calendar.getInstance();
        todayYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, and +1 makes it match the 1-based selectedMonth used for
        // comparisons.
        todayMonth = c.get(Calendar.MONTH) + 1;
        todayDay = c.get(Calendar.DAY_OF_MONTH);

        oldShiJiNames = activity.getResources().getStringArray(R.array.str_old_shiji_array);
        nongLiManager = new CnNongLiManager();
        peacockManager = PeacockManager.getInstance(activity, AppConfig.peacockAppId);

        View view = LayoutInflater.from(activity).inflate(R.layout.view_almanac, this);
        // 年月日
        dateTitle = (TextView) view.findViewById(R.id.title_gtime);
        dateTitle.setOnClickListener(this);
        jinButton = (ImageView) view.findViewById(R.id.btn_jin);
        jinButton.setOnClickListener(this);
        ImageView nextDateView = (ImageView) view.findViewById(R.id.img_next_date);
        ImageView preDateView = (ImageView) view.findViewById(R.id.img_pre_date);
        lunarDayText = (ETAlmanacTextView) view.findViewById(R.id.tv_date);
        lunarDayText.setOnClickListener(this);
        yearText = (TextView) view.findViewById(R.id.tv_year);
        yearText.setOnClickListener(this);
        daoliText = (TextView) view.findViewById(R.id.text_daoli);
        daoliText.setOnClickListener(this);
        gridAd = (GridViewInScrollView) view.findViewById(R.id.gv_bottom_ad);

        // 宜忌
        view.findViewById(R.id.ll_yi_ji).setOnClickListener(this);
        yiText = (TextView) view.findViewById(R.id.tx_yi);
        jiText = (TextView) view.findViewById(R.id.tx_ji);
        LinearLayout ll_compass = (LinearLayout) view.findViewById(R.id.layout_compass);
        // 罗盘
        fuText = (TextView) view.findViewById(R.id.tv_dirct_fu);
        caiText = (TextView) view.findViewById(R.id.tv_dirct_cai);
        shengText = (TextView) view.findViewById(R.id.tv_dirct_sheng);
        xiText = (TextView) view.findViewById(R.id.tv_dirct_xi);
        // 神煞
        taiShenText = (TextView) view.findViewById(R.id.tx_taishen);
        chongshaText = (TextView) view.findViewById(R.id.tx_chongsha);
        xingxiuText = (TextView) view.findViewById(R.id.tx_xingxiu);
        jishenText = (TextView) view.findViewById(R.id.tx_jishen);
        wuxingText = (TextView) view.findViewById(R.id.tx_wuxing);
        xiongshenText = (TextView) view.findViewById(R.id.tx_xiongshen);
        zhishenText = (TextView) view.findViewById(R.id.tx_zhishen);
        shieshenText = (TextView) view.findViewById(R.id.tx_shieshen);
        pengzuText = (TextView) view.findViewById(R.id.tx_pengzu);

        // Slots are filled out of layout order because the index is the contract: for example
        // chongshaText at 0 opens detail item 3 and logs -11205, and pengzu at 6 opens item 9.
        godViews[2] = wuxingText;
        godColors[2] = -11208;
        godViews[0] = chongshaText;
        godColors[0] = -11205;
        godViews[1] = zhishenText;
        godColors[1] = -11210;

        godViews[7] = (LinearLayout) findViewById(R.id.ll_shieshen);
        godColors[7] = -11212;
        godViews[6] = (LinearLayout) findViewById(R.id.ll_pengzu);
        godColors[6] = -11211;
        godViews[8] = (LinearLayout) findViewById(R.id.ll_xingxiu);
        godColors[8] = -11206;
        godViews[5] = (LinearLayout) findViewById(R.id.ll_taishen);
        godColors[5] = -11204;
        godViews[3] = (LinearLayout) findViewById(R.id.ll_jishen);
        godColors[3] = -11207;
        godViews[4] = (LinearLayout) findViewById(R.id.ll_xiongshen);
        godColors[4] = -11209;

        // Every index 0 to 8 is assigned above; an unfilled slot would throw here.
        for(int i = 0; i < godViews.length; i++){
            godViews[i].setOnClickListener(this);
        }

        almanacLine = (ImageView) view.findViewById(R.id.iv_almanac_line);
        adLine = (ImageView) view.findViewById(R.id.iv_gv_ad_line);
        hotBigLine = (ImageView) view.findViewById(R.id.iv_hot_big_line);

        // 广告
        bannerView = (ETBannerView) view.findViewById(R.id.apps_banner);
        hotBigAdsLayout = (LinearLayout) view.findViewById(R.id.ll_hot_big_ads);
        mingliTitleLayout = (LinearLayout) view.findViewById(R.id.ll_mingli_title);
        mingliTitleImage = (ETNetworkImageView) view.findViewById(R.id.img_mingli_title);
        mingliTitleImage.setBackgroundColor(AppConfig.imageBgColor);
        fourAdsLayout = (LinearLayout) view.findViewById(R.id.ll_almacac_four_ads);
        threeAdsLayout = (LinearLayout) view.findViewById(R.id.ll_almacac_three_ads);
        adLayout = (ETADLayout) view.findViewById(R.id.banner_ea_ad);
        bannerIndicator = (LinearLayout) view.findViewById(R.id.apps_indicator);

        // 时辰吉凶
        jixiongLayout = (LinearLayout) view.findViewById(R.id.ll_time_jixiong);
        jiriSearchImage = (ImageView) view.findViewById(R.id.image_jiri_search);
        jixiongLayout.setOnClickListener(this);
        jiriSearchImage.setOnClickListener(this);
        jixiongItems[0] = view.findViewById(R.id.layout0);
        jixiongItems[1] = view.findViewById(R.id.layout1);
        jixiongItems[2] = view.findViewById(R.id.layout2);
        jixiongItems[3] = view.findViewById(R.id.layout3);
        jixiongItems[4] = view.findViewById(R.id.layout4);
        jixiongItems[5] = view.findViewById(R.id.layout5);
        jixiongItems[6] = view.findViewById(R.id.layout6);
        jixiongItems[7] = view.findViewById(R.id.layout7);
        jixiongItems[8] = view.findViewById(R.id.layout8);
        jixiongItems[9] = view.findViewById(R.id.layout9);
        jixiongItems[10] = view.findViewById(R.id.layout10);
        jixiongItems[11] = view.findViewById(R.id.layout11);

        // 现代文翻译
        view.findViewById(R.id.ll_almanac_fanyi).setOnClickListener(this);

        nextDateView.setOnClickListener(this);
        preDateView.setOnClickListener(this);

        ll_compass.setOnClickListener(this);

        // 轮播图
        bannerView.setIndicatorListener(new ETBannerView.IndicatorListener() {
            @Override
            public void onPageChanged(int index) {
                // The index guard skips pages outside the ad list. When only one ad exists no dots
                // were added, so getChildAt(0) is null and the method returns before updateBanner.
                if (bannerData != null && index < bannerData.ads.size()) {
                    for (int i = 0; i < bannerData.ads.size(); i++) {
                        ImageView point = (ImageView) bannerIndicator.getChildAt(i);
                        if (point == null) return;
                        if (i == index) {
                            point.setImageResource(R.drawable.banner_point_g_sel);
                        } else {
                            point.setImageResource(R.drawable.banner_point_g_bg);
                        }
                    }
                    // Records exposure for the newly shown page once the dots reflect it.
                    updateBanner();
                }
            }

            @Override
            public void onItemClick(int index) {
                if (bannerData != null && index < bannerData.ads.size()) {
                    // The tapped page index maps directly to the ad at the same position in
                    // bannerData.
                    adLayout.openAd(bannerData.ads.get(index));
                }
            }
        });
    }

    /**
     * Stores the date, then updates header, details, time slots and yi/ji. Each of these reads the
     * selected fields, so the fields must be set first.
     */
    public void setDate(int year, int month, int day) {
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;

        updateDateText();
        updateDetails();
        updateTimeJixiong();
        updateYiJi();

        // Cancels any pending exposure check so quick taps on previous or next day lead to one
        // check, 300 ms after the last date change.
        if (messageHandler.hasMessages(msgRefreshAds)) {
            messageHandler.removeMessages(msgRefreshAds);
        }
        messageHandler.sendEmptyMessageDelayed(msgRefreshAds, 300);
    }

    private void updateDateText() {
        // Pads month and day to two digits; for example 2024, 3, 7 becomes 2024年03月07日.
        dateTitle.setText(selectedYear + "年" + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "月" + (selectedDay < 10 ? "0" + selectedDay : selectedDay) + "日");
        if (todayYear == selectedYear && todayMonth == selectedMonth && todayDay == selectedDay) {
            jinButton.setVisibility(GONE);
        } else {
            jinButton.setVisibility(VISIBLE);
        }
    }

    private void updateTimeJixiong() {
        // Each returned entry's element 1 decides luck for that slot: 1 means 吉, and any other
        // value means 凶.
        ArrayList<int[]> time_jixiong = nongLiManager.calDayTimeCyclical(selectedYear, selectedMonth, selectedDay);
        // The section is hidden unless at least twelve slots come back, since the loop below reads
        // indices 0 to 11.
        if (time_jixiong.size() < 12) {
            jixiongLayout.setVisibility(GONE);
        } else {
            jixiongLayout.setVisibility(VISIBLE);
            // The current slot is computed every time, but it only affects colours when the
            // selected date is today.
            int s = getCurrentOldTimeIndex();
            for (int i = 0; i < 12; i++) {
                View view = jixiongItems[i];
                TextView tv_top = (TextView) view.findViewById(R.id.tv_top);
                TextView tv_bottom = (TextView) view.findViewById(R.id.tv_bottom);
                View line = view.findViewById(R.id.line);

                // Only today's current slot gets the highlight colour; every other slot, and every
                // slot on another day, is reset to the default colour because the item views are
                // reused.
                if (selectedDay == todayDay && selectedYear == todayYear && selectedMonth == todayMonth) {
                    if (s == i) {
                        tv_top.setTextColor(activity.getResources().getColor(R.color.color_E87754));
                        tv_bottom.setTextColor(activity.getResources().getColor(R.color.color_E87754));
                        line.setBackgroundColor(activity.getResources().getColor(R.color.color_E87754));
                    } else {
                        tv_top.setTextColor(activity.getResources().getColor(R.color.color_444444));
                        tv_bottom.setTextColor(activity.getResources().getColor(R.color.color_444444));
                        line.setBackgroundColor(activity.getResources().getColor(R.color.color_444444));
                    }
                } else {
                    tv_top.setTextColor(activity.getResources().getColor(R.color.color_444444));
                    tv_bottom.setTextColor(activity.getResources().getColor(R.color.color_444444));
                    line.setBackgroundColor(activity.getResources().getColor(R.color.color_444444));
                }

                tv_top.setText(oldShiJiNames[i]);
                tv_bottom.setText(time_jixiong.get(i)[1] == 1 ? "吉" : "凶");
            }
        }
    }

    /**
     * Loads the banner, four-icon, three-icon and icon-grid slots synchronously and starts the
     * hot/big load asynchronously. allAds becomes true if any synchronous slot shows content, and
     * that flag drives almanacLine; hot/big ads do not affect it.
     */
    private void getAdFromNet() {
        boolean allAds = false;

        // 加载轮播图
        bannerData = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "almanac_banner"), AppPreferences2.getInstance(activity));

        if (bannerData != null) {
            int len = bannerData.ads.size();
            // An ad list with no entries hides the banner container the same way a null list does.
            if (len > 0) {
                String[] adContent = new String[len];
                for (int i = 0; i < len; i++)
                    adContent[i] = bannerData.ads.get(i).imageUrl;
                adLayout.setVisibility(VISIBLE);
                bannerView.setADContent(adContent);
                // Binds the banner to the pager and to whichever scroll container is set,
                // preferring observableScroll over listView.
                if (observableScroll != null) {
                    bannerView.bindScrollView(viewPager, observableScroll);
                } else if (listView != null) {
                    bannerView.bindListView(viewPager, listView);
                }
                bannerView.setADLongTime(5000);
                allAds = true;

                // The banner is screen width minus 32 dp, with height = width × 260 / 686.
                // Multiplying before dividing keeps precision; for example a width of 1000 gives
                // 260000 / 686 = 379.
                int bannerWidth = AppConfig.screenWidth - CommonUtils.dip2px(activity, 32.0F);
                int bannerHeight = bannerWidth * (130 * 2) / 686;
                LayoutParams lp = new LayoutParams(bannerWidth, bannerHeight);
                bannerView.setLayoutParams(lp);

                // Old dots are removed before rebuilding. Dots are added only for two or more ads,
                // and the first dot starts selected to match page 0.
                bannerIndicator.removeAllViews();
                if (len > 1) {
                    // One LayoutParams instance of 8 dp square with a 4 dp left margin is shared
                    // by all dots.
                    LinearLayout.LayoutParams point_lp = new LinearLayout.LayoutParams(CommonUtils.dip2px(activity, 8.0F), CommonUtils.dip2px(activity, 8.0F));
                    point_lp.leftMargin = CommonUtils.dip2px(activity, 4.0F);
                    for (int i = 0; i < len; i++) {
                        ImageView point = new ImageView(activity);
                        if (i == 0) {
                            point.setImageResource(R.drawable.banner_point_g_sel);
                        } else {
                            point.setImageResource(R.drawable.banner_point_g_bg);
                        }
                        point.setLayoutParams(point_lp);
                        bannerIndicator.addView(point);
                    }
                }
            } else {
                adLayout.setVisibility(GONE);
            }
        } else {
            adLayout.setVisibility(GONE);
        }

        // 加载四图广告位
        fourAdsLayout.removeAllViews();
        AdList adList_four = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "almanac_icon_list"), AppPreferences2.getInstance(activity));
        // The slot needs exactly four ads; three or five ads hide it completely rather than
        // showing a partial row.
        if (adList_four == null || adList_four.ads == null || adList_four.ads.size() != 4) {
            fourAdsLayout.setVisibility(GONE);
        } else {
            allAds = true;
            AlmanacFourPicView fourPicView = new AlmanacFourPicView(activity);
            fourPicView.setData(adList_four);

            fourAdsLayout.addView(fourPicView.getView());
            fourAdsLayout.setVisibility(VISIBLE);
        }

        // 加载三图广告位
        threeAdsLayout.removeAllViews();
        AdList almacacThreeAdsList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "almanac_icon_list3"), AppPreferences2.getInstance(activity));
        // Same rule as the four-ad slot, but requiring exactly three ads.
        if (almacacThreeAdsList == null || almacacThreeAdsList.ads == null || almacacThreeAdsList.ads.size() != 3) {
            threeAdsLayout.setVisibility(GONE);
        } else {
            allAds = true;
            AlmanacThreePicView threePicView = new AlmanacThreePicView(activity);
            threePicView.setData(almacacThreeAdsList);

            threeAdsLayout.addView(threePicView.getView());
            threeAdsLayout.setVisibility(VISIBLE);
        }

        // Clears any previous card and its divider before the asynchronous reload; handlerMessage
        // shows the divider again once grouped ads arrive.
        hotBigAdsLayout.removeAllViews();
        hotBigLine.setVisibility(GONE);
        getHotBigAD();

        /** 以下是连接位 **/
        ArrayList<AlmanacIconItem> items = new ArrayList<AlmanacIconItem>();
        AlmanacAdGridAdapter adIconAdapter = new AlmanacAdGridAdapter(activity, 1);
        // 日历的icon连接位
        AdList adList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, "almanac_icon"), AppPreferences2.getInstance(activity));
        // Every icon ad becomes a grid item, with ic_alman_zeri as the fallback drawable passed
        // alongside its remote icon URL.
        if (adList != null) {
            for (int i = 0; i < adList.ads.size(); i++) {
                AdBean ad = adList.ads.get(i);
                items.add(new AlmanacIconItem(ad.title, ad.iconUrl, ad, R.drawable.ic_alman_zeri));
            }
        }

        if (items.size() > 0) {
            adIconAdapter.setData(items);
            allAds = true;
            gridAd.setVisibility(VISIBLE);
            adLine.setVisibility(VISIBLE);
            gridAd.setAdapter(adIconAdapter);
        } else {
            gridAd.setVisibility(GONE);
            adLine.setVisibility(GONE);
        }

        // The top divider appears only if at least one synchronous ad slot has content.
        if (allAds) {
            almanacLine.setVisibility(VISIBLE);
        } else {
            almanacLine.setVisibility(GONE);
        }

        // The same debounce as in setDate, so construction also triggers one delayed exposure
        // check.
        if (messageHandler.hasMessages(msgRefreshAds)) {
            messageHandler.removeMessages(msgRefreshAds);
        }
        messageHandler.sendEmptyMessageDelayed(msgRefreshAds, 300);
    }

    /**
     * Runs on a new thread and fetches with an empty position key. It keeps only ads whose
     * positionKey starts with hot_ or big_, grouped by key. For example keys hot_1, big_a, hot_1
     * yield two groups, and hot_1 holds two ads. The message is posted only when at least one
     * group exists; any exception is printed and dropped.
     */
    private void getHotBigAD() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Clearing first keeps a repeat load from appending to the previous load's
                    // groups.
                    hotBigAds.clear();

                    AdList adList = AdList.parse(peacockManager.getCommonADJSONData(activity, 31, ""), AppPreferences2.getInstance(activity));
                    if (adList != null) {
                        for (int i = 0; i < adList.ads.size(); i++) {
                            AdBean ad = adList.ads.get(i);

                            if (ad.positionKey.startsWith("hot_") || ad.positionKey.startsWith("big_")) {

                                if (hotBigAds.containsKey(ad.positionKey)) {
                                    ArrayList<AdBean> list = hotBigAds.get(ad.positionKey);
                                    list.add(ad);
                                } else {
                                    ArrayList<AdBean> list = new ArrayList<AdBean>();
                                    list.add(ad);
                                    hotBigAds.put(ad.positionKey, list);
                                }
                            }
                        }

                        if (hotBigAds.size() > 0) {
                            messageHandler.sendEmptyMessage(msgHotBig);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the title strip; nothing in this class hides it again.
     */
    public void showMingliTitle() {
        mingliTitleLayout.setVisibility(VISIBLE);
    }

    /**
     * Uses the lunar conversion array as follows: element 0 goes to AnimalsYear; elements 3, 4 and
     * 5 go to cyclicalm for the year, month and day stems; elements 1 and 2 are 1-based indices
     * into month and day name arrays; element 6 equal to 1 marks a leap month.
     */
    private void updateDetails() {
        StringBuilder lunarBuilder = new StringBuilder();
        Calendar d = Calendar.getInstance();
        d.set(selectedYear, selectedMonth - 1, selectedDay);
        String nongliWeek = weekdayName(selectedYear, selectedMonth, selectedDay);
        long l[] = nongLiManager.calGongliToNongli(selectedYear, selectedMonth, selectedDay);
        int yearInt = (int) l[0];
        String animal = nongLiManager.AnimalsYear(yearInt);

        String nongliYear = nongLiManager.cyclicalm((int) l[3]) + "年";
        String nongliMonth = nongLiManager.cyclicalm((int) l[4]) + "月";
        String nongliDay = nongLiManager.cyclicalm((int) l[5]) + "日";
        // Elements 1 and 2 must be at least 1, because subtracting 1 turns them into array
        // indices.
        lunarDateText = CnNongLiManager.lunarMonth[(int) l[1] - 1] + CnNongLiManager.lunarDate[(int) l[2] - 1];
        // Produces the line as year, month and day stems, the animal in brackets, the weekday, and
        // the two-digit week number between the rank and week strings, each followed by a space.
        lunarBuilder.append(nongliYear).append(" ")
                .append(nongliMonth).append(" ")
                .append(nongliDay).append("[属").append(animal).append("]").append(" ")
                .append(nongliWeek).append(" ")
                .append(activity.getString(R.string.str_rank_di) + CommonUtils.formatTwoDigits(weekOfYear(selectedYear, selectedMonth, selectedDay)) + activity.getString(R.string.str_week))
                .append(" ");
        yearText.setText(lunarBuilder.toString());

        // 闰月时加前缀字符
        String nongliDay2 = (l[6] == 1 ? "\ue699" : "") +
                GanZhiTable.lunarMonthNames[(int) l[1] - 1] +
                GanZhiTable.lunarDayNames[(int) l[2] - 1];
        lunarDayText.setText(nongliDay2);
        daoliText.setText(AlmanacUtil.getDaoliText(selectedYear, selectedMonth, selectedDay));
    }

    /**
     * The database row and all provider lookups are keyed by lunar elements 4 and 5 from the
     * conversion. Derived fields are stored on the AlmanacDay before being formatted into the
     * god-section views.
     */
    public void updateYiJi() {
        long[] lunar = nongLiManager.calGongliToNongli(selectedYear, selectedMonth, selectedDay);
        AlmanacDatabase mDbManager = AlmanacDatabase.getInstance(activity);

        AlmanacDay yiji = mDbManager.getAlmanacDay((int) lunar[4], (int) lunar[5], activity);

        // trim requires yi and ji to be non-null; an empty or whitespace-only value shows the
        // zanwu string instead.
        yiText.setText(!TextUtils.isEmpty(yiji.yi.trim()) ? yiji.yi : activity.getString(R.string.zanwu));
        jiText.setText(!TextUtils.isEmpty(yiji.ji.trim()) ? yiji.ji : activity.getString(R.string.zanwu));

        yiji.chongSha = dataProvider.getChongSha((int) lunar[5]);
        // Only the first space-separated token of the wuxing value is kept.
        yiji.wuXing = dataProvider.getWuXing((int) lunar[4], (int) lunar[5]).split(" ")[0];
        yiji.pengZu = dataProvider.getPengZu((int) lunar[5]);
        yiji.taiShen = dataProvider.getTaiShen((int) lunar[5]);
        yiji.xingXiu = dataProvider.getXingXiu((int) lunar[5]);
        yiji.zhuShen = dataProvider.getZhuShen((int) lunar[5]);
        yiji.zhiShen = dataProvider.getZhiShen((int) lunar[4], (int) lunar[5]);
        yiji.shiErShen = dataProvider.getShiErShen((int) lunar[4], (int) lunar[5]);
        String[] jishenHtml = mDbManager.getJiShenXiongShen((int) lunar[4], (int) lunar[5]);
        yiji.jiShen = jishenHtml[0];
        yiji.xiongShen = jishenHtml[1];

        shieshenText.setText(yiji.shiErShen);
        xingxiuText.setText(yiji.xingXiu);

        // Shows the first two tokens; with fewer than two tokens the view keeps its previous text.
        String[] pengzuS = yiji.pengZu.split(" ");
        if (pengzuS.length >= 2) {
            pengzuText.setText(pengzuS[0] + " " + pengzuS[1]);
        }

        // More than two tokens are shown as two per line, up to four tokens: "a b c d e" becomes
        // "a b\nc d", and "a b c" becomes "a b\nc". Two or fewer are shown whole plus a newline,
        // so the view still spans two lines.
        String[] jishen = yiji.jiShen.split(" ");
        if (jishen.length > 2) {
            if (jishen.length >= 4) {
                jishenText.setText(jishen[0] + " " + jishen[1] + "\n" + jishen[2] + " " + jishen[3]);
            } else {
                jishenText.setText(jishen[0] + " " + jishen[1] + "\n" + jishen[2]);
            }
        } else {
            jishenText.setText(yiji.jiShen + "\n");
        }

        // Same two-line layout rule as the jishen text above.
        String[] xiongshen = yiji.xiongShen.split(" ");
        if (xiongshen.length > 2) {
            if (xiongshen.length >= 4) {
                xiongshenText.setText(xiongshen[0] + " " + xiongshen[1] + "\n" + xiongshen[2] + " " + xiongshen[3]);
            } else {
                xiongshenText.setText(xiongshen[0] + " " + xiongshen[1] + "\n" + xiongshen[2]);
            }
        } else {
            xiongshenText.setText(yiji.xiongShen + "\n");
        }

        // Text of four or more characters breaks after the fourth; for example six characters show
        // as 4 + newline + 2. Shorter text is shown as is, and empty text leaves the view
        // unchanged.
        if ((!TextUtils.isEmpty(yiji.taiShen))) {
            if (yiji.taiShen.length() >= 4) {
                taiShenText.setText(yiji.taiShen.substring(0, 4) + "\n" + yiji.taiShen.substring(4, yiji.taiShen.length()));
            } else {
                taiShenText.setText(yiji.taiShen);
            }
        }

        // Splits on "&" into parts, then takes the piece after the em dash in each of the first
        // four parts. The guard needs more than four parts even though only four are read;
        // otherwise all four strings stay empty.
        zhuShen = yiji.zhuShen.split("&");
        String caishenS = "";
        String xishenS = "";
        String fushenS = "";
        String shengguiS = "";
        // A part without a dash throws here; strings assigned before it keep their values, and the
        // finally block still writes every view.
        try {
            if (zhuShen != null && zhuShen.length > 4) {
                caishenS = zhuShen[0].split("—")[1];
                xishenS = zhuShen[1].split("—")[1];
                fushenS = zhuShen[2].split("—")[1];
                shengguiS = zhuShen[3].split("—")[1];

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On API 24 and later, fromHtml takes the legacy-mode flag; older versions use the
            // one-argument form. Either way the label is coloured #F6521F and the value follows
            // uncoloured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                caiText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.caishen) + "</font>" + caishenS, Html.FROM_HTML_MODE_LEGACY));
                xiText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.xishen) + "</font>" + xishenS, Html.FROM_HTML_MODE_LEGACY));
                fuText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.fushen) + "</font>" + fushenS, Html.FROM_HTML_MODE_LEGACY));
                shengText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.yanggui) + "</font>" + shengguiS, Html.FROM_HTML_MODE_LEGACY));
                wuxingText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about3) + " </font>" + yiji.wuXing, Html.FROM_HTML_MODE_LEGACY));
                chongshaText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about2) + " </font>" + yiji.chongSha, Html.FROM_HTML_MODE_LEGACY));
                zhishenText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about10) + " </font>" + yiji.zhiShen, Html.FROM_HTML_MODE_LEGACY));
            } else {
                caiText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.caishen) + "</font>" + caishenS));
                xiText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.xishen) + "</font>" + xishenS));
                fuText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.fushen) + "</font>" + fushenS));
                shengText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.yanggui) + "</font>" + shengguiS));
                wuxingText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about3) + " </font>" + yiji.wuXing));
                chongshaText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about2) + " </font>" + yiji.chongSha));
                zhishenText.setText(Html.fromHtml("<font color='#F6521F'>" + getResources().getString(R.string.about10) + " </font>" + yiji.zhiShen));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // God views are matched by identity before the id switch, and a match returns at once. The
        // detail page opens at index + 3, so god views cover items 3 to 11.
        for (int i = 0; i < godViews.length; i++) {
            if (v == godViews[i]) {
                Intent intent = new Intent(activity, AlmanacModernChineseActivity.class);
                intent.putExtra("year", selectedYear);
                intent.putExtra("month", selectedMonth);
                intent.putExtra("date", selectedDay);
                intent.putExtra("jumpToItem", i + 3);
                activity.startActivity(intent);
                StatisticsUtils.logEvent("click", godColors[i], 4, 0, "", "");
                return;
            }
        }

        switch (v.getId()) {
            case R.id.tv_date:
            case R.id.title_gtime:
                StatisticsUtils.logEvent("click", -101, 4, 0, "", "");
                // Prevents a second picker from opening while one is already showing.
                if (wheelDialog != null && wheelDialog.isShowing()) return;
                wheelDialog = new WheelPickerDialog(activity, true, selectedYear, selectedMonth, selectedDay, 0);
                wheelDialog.setConfirmButton(getResources().getString(R.string.btn_ok), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        wheelDialog.cancel();
                        // A Gregorian pick is used directly. A lunar pick is converted back with
                        // the leap flag, and elements 0 to 2 of the result are the Gregorian year,
                        // month and day.
                        if (wheelDialog.isGregorian) {
                            selectedYear = wheelDialog.year;
                            selectedMonth = wheelDialog.month;
                            selectedDay = wheelDialog.day;
                        } else {
                            CnNongLiManager cnl = new CnNongLiManager();
                            long l[] = cnl.nongliToGongli(wheelDialog.year, wheelDialog.month, wheelDialog.day, wheelDialog.leapMonth == 1);
                            int year = (int) l[0];
                            int month = (int) l[1];
                            int date = (int) l[2];

                            selectedYear = year;
                            selectedMonth = month;
                            selectedDay = date;
                        }
                        // Goes through setDate so that every section and the ad refresh follow the
                        // new date.
                        setDate(selectedYear, selectedMonth, selectedDay);
                    }
                });
                wheelDialog.setTodayButton(getResources().getString(R.string.back2today), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        wheelDialog.cancel();

                        StatisticsUtils.logEvent("click", -102, 4, 0, "", "");

                        selectedYear = todayYear;
                        selectedMonth = todayMonth;
                        selectedDay = todayDay;
                        setDate(selectedYear, selectedMonth, selectedDay);
                        jinButton.setVisibility(GONE);
                    }
                });
                wheelDialog.show();
                break;
            case R.id.tv_year:
                Intent yearDetail = new Intent(activity, AlmanacModernChineseActivity.class);
                yearDetail.putExtra("year", selectedYear);
                yearDetail.putExtra("month", selectedMonth);
                yearDetail.putExtra("date", selectedDay);
                activity.startActivity(yearDetail);
                break;
            case R.id.btn_jin:
                // Sets today immediately, but setDate is posted to the UI thread from a
                // short-lived thread, so the refresh runs on a later UI pass rather than inside
                // this click.
                selectedYear = todayYear;
                selectedMonth = todayMonth;
                selectedDay = todayDay;

                jinButton.setVisibility(GONE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDate(selectedYear, selectedMonth, selectedDay);
                            }
                        });
                    }
                }).start();

                StatisticsUtils.logEvent("click", -1203, 4, 0, "", "");
                break;
            case R.id.img_pre_date:
                // Moves one day back or forward from the current selection; each helper ends in
                // setDate.
                previousDay(selectedYear, selectedMonth, selectedDay);
                StatisticsUtils.logEvent("click", -111, 4, 0, "", "");
                break;
            case R.id.img_next_date:
                nextDay(selectedYear, selectedMonth, selectedDay);
                StatisticsUtils.logEvent("click", -112, 4, 0, "", "");
                break;
            case R.id.text_daoli:
                Intent dayDetail = new Intent(activity, AlmanacModernChineseActivity.class);
                dayDetail.putExtra("year", selectedYear);
                dayDetail.putExtra("month", selectedMonth);
                dayDetail.putExtra("date", selectedDay);
                // Detail item 1 is the daoli text and item 2 is yi/ji; the year and translation
                // entries pass no jumpToItem.
                dayDetail.putExtra("jumpToItem", 1);
                activity.startActivity(dayDetail);
                break;
            case R.id.ll_yi_ji:
                StatisticsUtils.logEvent("click", -11201, 4, 0, "", "");
                Intent day = new Intent(activity, AlmanacModernChineseActivity.class);
                day.putExtra("year", selectedYear);
                day.putExtra("month", selectedMonth);
                day.putExtra("date", selectedDay);
                day.putExtra("jumpToItem", 2);
                activity.startActivity(day);
                break;
            case R.id.image_jiri_search:
                StatisticsUtils.logEvent("click", -11202, 4, 0, "", "");
                activity.startActivity(new Intent(activity, QueryYiJiActivity.class));
                break;
            case R.id.layout_compass:
                StatisticsUtils.logEvent("click", -11203, 4, 0, "", "");
                Intent str = new Intent(activity, CompassActivity.class);
                // Passes the array from the last updateYiJi, which is null if that method has not
                // run yet.
                str.putExtra("zhushen", zhuShen);
                str.putExtra("year", selectedYear);
                str.putExtra("month", selectedMonth);
                str.putExtra("date", selectedDay);
                activity.startActivity(str);
                break;
            case R.id.ll_time_jixiong:
                StatisticsUtils.logEvent("click", -11213, 4, 0, "", "");
                Intent jxIntent = new Intent(activity, TimeJiXiongActivity.class);
                jxIntent.putExtra("year", selectedYear);
                jxIntent.putExtra("month", selectedMonth);
                jxIntent.putExtra("date", selectedDay);
                activity.startActivity(jxIntent);
                break;
            case R.id.ll_almanac_fanyi:
                StatisticsUtils.logEvent("click", -11214, 4, 0, "", "");
                Intent intent = new Intent(activity, AlmanacModernChineseActivity.class);
                intent.putExtra("year", selectedYear);
                intent.putExtra("month", selectedMonth);
                intent.putExtra("date", selectedDay);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Returns an empty string for year 0. Otherwise it maps DAY_OF_WEEK 1 to 7 onto zhouStr[0] to
     * zhouStr[6], so the array must start with the entry for Calendar.SUNDAY. Setting the hour to
     * 10 fixes the time of day instead of using the current time.
     */
    private String weekdayName(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        String nongli_week = "";
        if (year == 0) {
            return nongli_week;
        }
        c.set(year, month - 1, day, 10, 0);
        int week = c.get(Calendar.DAY_OF_WEEK);
        String[] zhouStr = ApplicationManager.sContext.getResources().getStringArray(R.array.zhouX);
        if (week == 1) {
            nongli_week = zhouStr[0];
        } else if (week == 2) {
            nongli_week = zhouStr[1];
        } else if (week == 3) {
            nongli_week = zhouStr[2];
        } else if (week == 4) {
            nongli_week = zhouStr[3];
        } else if (week == 5) {
            nongli_week = zhouStr[4];
        } else if (week == 6) {
            nongli_week = zhouStr[5];
        } else if (week == 7) {
            nongli_week = zhouStr[6];
        }
        return nongli_week;
    }

    /**
     * For msgHotBig, lists under hot_ keys are concatenated into hots and lists under big_ keys
     * into smalls, in map order. One card is then appended to the layout cleared in getAdFromNet.
     */
    @Override
    public void handlerMessage(Message msg) {
        if (msg.what == msgRefreshAds) {
            refreshAds();
        } else if (msg.what == msgHotBig) {
            hotBigLine.setVisibility(VISIBLE);
            AdList hots = new AdList();
            AdList smalls = new AdList();
            Iterator<?> iter = hotBigAds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();

                if (key.startsWith("hot_")) {
                    hots.ads.addAll((ArrayList<AdBean>) (entry.getValue()));
                } else if (key.startsWith("big_")) {
                    smalls.ads.addAll((ArrayList<AdBean>) entry.getValue());
                }
            }

            AlmanacHotAdCard hotAdCard = new AlmanacHotAdCard(activity);
            hotAdCard.setData(hots, smalls);
            hotBigAdsLayout.addView(hotAdCard.getView());
        }
    }

    public void share() {
        shareDialog = new ShareDialog(activity);
        shareDialog.setStatisticsEvent("share", -103, 4);
        // The link carries the date as yyyyMMdd; for example 2024, 3, 7 gives d=20240307. The mini
        // program path below uses unpadded values, month=3&date=7.
        shareDialog.setShareContent(getShareContent(), activity.getString(R.string.Life_HuangLi_share_desc), R.drawable.share_almanac, "http://share.example/index.html?d=" + selectedYear + CommonUtils.formatTwoDigits(selectedMonth) + CommonUtils.formatTwoDigits(selectedDay));

        String desc = getShareContent();

        shareDialog.setShareText(desc);

        shareDialog.enableMiniProgram();
        String miniPath = "pages/huangli/huangli?year=" + selectedYear + "&month=" + selectedMonth + "&date=" + selectedDay;
        shareDialog.setMiniProgramPath(miniPath);
        shareDialog.setMiniProgramImage(R.drawable.almanac_share_wx_mini);
        shareDialog.show();
    }

    /**
     * Reads the text already shown in yearText, yiText and jiText, so it reflects the last
     * setDate, plus lunarDateText from updateDetails.
     */
    private String getShareContent() {
        StringBuffer sb = new StringBuffer();
        sb.append(selectedYear + "年" + selectedMonth + "月" + selectedDay + "日").append(" ").append(lunarDateText).append("\n");
        sb.append(yearText.getText()).append("\n");
        sb.append(activity.getString(R.string.about0)).append("：").append(yiText.getText()).append("\n");
        sb.append(activity.getString(R.string.about1)).append("：").append(jiText.getText()).append("\n");
        sb.append("\n").append("@示例日历");

        return sb.toString();
    }

    /**
     * Only releases the share dialog; pending handler messages are not removed here.
     */
    public void onDestroy() {
        destroyShare();
    }

    /**
     * Drops a pending exposure check while paused; a msgHotBig already posted is still delivered.
     */
    public void onPause() {
        messageHandler.removeMessages(msgRefreshAds);
    }

    public void onFeedLoaded() {
        refreshAds();
    }

    public void destroyShare() {
        if (shareDialog != null) {
            shareDialog.release();
        }
    }

    /**
     * Treats the status bar plus 48 dp as the top edge of the visible area and the screen height
     * as its bottom. Exposure is checked for the four-ad row, the icon grid and the current banner
     * page; the three-ad and hot/big slots are not checked here.
     */
    private void refreshAds() {
        int ts = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 48.0F);
        int height = AppConfig.screenHeight;
        ExposureTracker.checkExposure(fourAdsLayout, ts, height);
        ExposureTracker.checkExposure(gridAd, ts, height);
        updateBanner();
    }

    private void updateBanner() {
        try {
            if (bannerData != null) {
                int ts = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 48.0F);
                int height = AppConfig.screenHeight;

                // The banner's current page index selects the ad. An out-of-range index throws and
                // is caught below, skipping tracking for that pass.
                int mCurrentScreen = bannerView.getmCurrentScreen();
                AdBean adBean = bannerData.ads.get(mCurrentScreen);

                adLayout.setAdEventData(adBean.id, 4, adBean.extraData);
                adLayout.setStatisticsData("", 1, 0);
                // The position string is 1-based by page, so page 0 reports -1.2.2.1.
                adLayout.setPositionData("", "-1.2.2." + (mCurrentScreen + 1), "");

                adLayout.trackExposure(ts, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 时辰吉凶
     * 得到当前时辰索引
     */
    private int getCurrentOldTimeIndex() {
        // Hours 23 and 0 match none of the branches below and return this initial 0, the first
        // slot. For example hour 14 returns 7.
        int index = 0;//当前古时索引
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if ((hour >= 23 && hour < 1)) {//子时:23-1点
            index = 0;
        } else if ((hour >= 1 && hour < 3)) {//丑时
            index = 1;
        } else if ((hour >= 3 && hour < 5)) {//寅时
            index = 2;
        } else if ((hour >= 5 && hour < 7)) {//卯时
            index = 3;
        } else if ((hour >= 7 && hour < 9)) {//辰时
            index = 4;
        } else if ((hour >= 9 && hour < 11)) {//巳时
            index = 5;
        } else if ((hour >= 11 && hour < 13)) {//午时
            index = 6;
        } else if ((hour >= 13 && hour < 15)) {//未时
            index = 7;
        } else if ((hour >= 15 && hour < 17)) {//申时
            index = 8;
        } else if ((hour >= 17 && hour < 19)) {//酉时
            index = 9;
        } else if ((hour >= 19 && hour < 21)) {//戌时
            index = 10;
        } else if ((hour >= 21 && hour < 23)) {//亥时
            index = 11;
        }
        return index;
    }

    /**
     * Calendar handles month and year rollover; for example 2024-03-01 becomes 2024-02-29. Leaving
     * the supported range below minYear wraps the year to maxYear and keeps the month and day.
     */
    private void previousDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        c.add(Calendar.DATE, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        if (year == CommonUtils.minYear - 1) {
            year = CommonUtils.maxYear;
        }
        setDate(year, month, day);
    }

    /**
     * Mirrors previousDay: going past maxYear wraps the year to minYear and keeps the month and
     * day the rollover produced.
     */
    private void nextDay(int year, int month, int day) {

        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        c.add(Calendar.DATE, 1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        if (year == (CommonUtils.maxYear + 1)) {
            year = CommonUtils.minYear;
        }
        setDate(year, month, day);
    }

    /**
     * The week start follows the user setting (0 means Sunday, otherwise Monday), and one minimal
     * day puts January 1 in week 1. Under those rules, late December days can report week 1. Any
     * exception returns 0.
     */
    private int weekOfYear(int year, int month, int day) {
        int week = 0;
        try {
            Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(AppSettings.getInstance(activity).getWeekStartDay() == 0 ? Calendar.SUNDAY : Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(1);
            c.set(year, month - 1, day);
            week = c.get(Calendar.WEEK_OF_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return week;

    }

    /**
     * 控制吉日查询入口可见性
     */
    public void setJiriViewVisible(boolean b) {
        if (jiriSearchImage != null) {
            jiriSearchImage.setVisibility(b ? VISIBLE : GONE);
        }
    }
}
