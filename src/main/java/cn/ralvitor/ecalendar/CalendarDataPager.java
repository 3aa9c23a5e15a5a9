/*
 * Drives the scrolling main page of a calendar: a list whose headers are a week strip, a hidden
 * month-bottom ad and a grey gap, whose rows are cards built for the selected day, and whose
 * footer is a card panel run by MainFootController. Day data comes from
 * ApplicationManager.loadDayData and is turned into typed rows by buildItems; server cards come
 * from a cached copy and then a live request, both parsed by parseCards into shared fields
 * (adCards, cardList, lifeData, almanacJson, monthAd) that buildItems reads under the same
 * instance lock. Background work hands results back through handler messages. Scroll listeners
 * track whether the footer is docked, snap the list toward it and trigger ad exposure checks. The
 * instance registers with EventBus on construction, so destroy must be called to unregister it.
 */
package cn.ralvitor.ecalendar;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.database.Cursor;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.bus.event.RefreshEvent2;
import cn.ralvitor.ecalendar.bus.event.ScrollEvent;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.FlipWeekView;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.MonthBottomAdHolder;
import cn.ralvitor.ecalendar.tools.life.ad.AdCacheUtil;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.CardData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDataPager implements HandlerHelper.MessageCallback {
    /**
     * Date currently shown; set by loadCalendarData only after the year passes validation, and
     * reused by refresh and onMonthChanged.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * Date at construction time, with a 1-based month; used to decide whether the shown day is
     * today.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;
    /**
     * Cache key under which the last good server response is stored and read back on the next
     * start.
     */
    private final String pagerTag = "MainDataPagerView";
    private ApplicationManager appManager = null;
    private Activity activity = null;
    private CalendarListener pageListener;
    private View rootView;
    private OuterListView listView;
    private FlipWeekView headerView;
    private LifeListAdapter adapter;
    private MainFootController cardsHelper;
    private AccountManager2 syncManager;
    private AppSettings settings;
    /**
     * Ad rows from the last parsed response, appended after the fixed rows in buildItems; rebuilt
     * by parseCards and trimmed by onEvent(ApiConfig).
     */
    private ArrayList<CardAdapterItem> adCards = new ArrayList<>();
    /**
     * True while the outer list is being dragged or flung; cleared when either the list or the
     * footer's RecyclerView goes idle.
     */
    public boolean scrolling = false;
    /**
     * Height of the week header area: 310dp plus 28dp, converted to pixels.
     */
    private int headerHeight;
    /**
     * topOffset is the status bar height; listOffset adds a 46dp bar below it, both in pixels.
     */
    private int topOffset = 0;
    private int listOffset = 0;
    /**
     * Layout mode set by setState: 0 adds the header height to the exposure window's top edge, 1
     * uses only listOffset, other values skip the exposure check.
     */
    private int pageMode = 0;
    /**
     * Lets the SDK preload run at most once per instance, and only while parsing the cached
     * response.
     */
    private boolean gdtPending = true;
    /**
     * Flips to true once and is never reset, so the ScrollEvent jump to the footer happens a
     * single time.
     */
    private boolean scrolledToEnd;
    /**
     * True while the footer is not docked; used so onReachFoot fires only on the change into the
     * docked state.
     */
    private boolean atTop = true;
    private ArrayList<CardAdapterItem> cardList = new ArrayList<>();
    /**
     * Almanac ad settings collected from cards of type 6 and of type 1 with module 77; the same
     * object is put into every almanac row, so parseCards removes its keys instead of replacing
     * it.
     */
    private JSONObject almanacJson = null;
    /**
     * Ad for the header above the grey gap; set only for module 125 when its 12 hour display
     * window allows, and bound by the msgHeader message.
     */
    private LifeItemBean monthAd = null;
    private MonthBottomAdHolder almanacHeader;
    /**
     * Set by programmatic scrolls so the next non-idle scroll state does not post RefreshEvent2.
     */
    private boolean skipNextScroll = false;

    /**
     * Top and bottom of the visible exposure window in pixels, written by updateListLayout;
     * static, so every instance shares them.
     */
    public static int headerOffset;
    public static int bottomOffset;
    private FragmentManager fragmentManager;
    private LifeData lifeData = new LifeData();

    /**
     * Order matters: initConfig computes offsets, initViews builds the list and adapter that
     * setupData fills, and setupData starts the loads that post back through handler.
     */
    public CalendarDataPager(Activity act, CalendarListener listener, FlipWeekView headerView, FragmentManager fragmentManager) {
        this.activity = act;
        this.pageListener = listener;
        this.headerView = headerView;
        this.fragmentManager = fragmentManager;

        EventBus.getDefault().register(this);
        initConfig();
        initViews();
        setupData();
    }

    public View getView() {
        return rootView;
    }

    private void initConfig() {
        syncManager = AccountManager2.getInstance(activity);
        settings = AppSettings.getInstance(activity);
        topOffset = CommonUtils.getStatusBarHeight(activity);
        // For example, with a 72px status bar and 46dp equal to 138px, listOffset is 210.
        listOffset = topOffset + CommonUtils.dip2px(activity, 46);
        headerHeight = CommonUtils.dip2px(activity, 310) + CommonUtils.dip2px(activity, 28);
    }

    private void initViews() {
        Calendar calendar = Calendar.getInstance();
        todayYear = calendar.get(Calendar.YEAR);
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Inflated without a parent, so the caller places getView() into its own layout.
        rootView = activity.getLayoutInflater().inflate(R.layout.main_data_list_view, null);
        listView = (OuterListView) rootView.findViewById(R.id.list);
        // A 1px spacer is always the first header, so later header positions shift by one.
        TextView space = new TextView(activity);
        space.setHeight(1);
        listView.addHeaderView(space);
        // Without a week view, only three headers are added, which changes the footer position
        // computed in scrollToBottom.
        if (headerView != null) {
            listView.addHeaderView(headerView.getView());
        }
        almanacHeader = new MonthBottomAdHolder(activity);
        almanacHeader.setVisible(false);
        listView.addHeaderView(almanacHeader.getView());

        ImageView headerEmpty = new ImageView(activity);
        headerEmpty.setBackgroundColor(activity.getResources().getColor(R.color.color_f7f7f7));
        headerEmpty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(activity, 8)));
        listView.addHeaderView(headerEmpty);

        // Callbacks from the footer's card pager; scroll reports from it pull the outer list the
        // rest of the way so the footer docks.
        cardsHelper = new MainFootController(activity, this.fragmentManager, new ScrollListener() {
            @Override
            public void onScrollStateChanged2(RecyclerView view, int newState) {
                // When the footer's RecyclerView settles, the same idle work as the outer list
                // runs: exposure check, clearing the flag and a snap if close.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.sendEmptyMessage(msgScrollTop);
                    scrolling = false;
                    scrollBackIfNear();
                }
            }

            @Override
            public void onScrolled(int offset) {
                // The remaining distance sets the animation time: distance times 500 divided by
                // 120dp in pixels, clamped to 300 to 500 ms. If 120dp came to 360px, a distance of
                // 180 gives 250, raised to 300; a distance of 720 gives 1000, cut to 500.
                int currentDistance = listView.getLastItemLocationOnScreen();
                if (currentDistance > 0) {
                    int velocity = currentDistance * 500 / CommonUtils.dip2px(activity, 120);
                    if (velocity < 300) {
                        velocity = 300;
                    } else if (velocity > 500) {
                        velocity = 500;
                    }
                    listView.smoothScrollBy(currentDistance, velocity);
                }
            }

            @Override
            public void onScrollUp(int offset) {
                // Same distance and time rule as onScrolled, so scrolling either way inside the
                // footer finishes the outer list's travel.
                int currentDistance = listView.getLastItemLocationOnScreen();
                if (currentDistance > 0) {
                    int velocity = currentDistance * 500 / CommonUtils.dip2px(activity, 120);
                    if (velocity < 300) {
                        velocity = 300;
                    } else if (velocity > 500) {
                        velocity = 500;
                    }
                    listView.smoothScrollBy(currentDistance, velocity);
                }
            }

            @Override
            public void onPageChanged(int position) {
                if (pageListener != null) pageListener.onDirectionChanged(position);
            }

            @Override
            public void onPageScrolled(int position) {
                if (pageListener != null) pageListener.onPageScrolled(position);
            }

            @Override
            public void onScrollStart() {
                if (pageListener != null) pageListener.onScrollStart();
            }
        });
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT list params are set before the view is added as a footer, since AbsListView
        // needs its own LayoutParams type.
        cardsHelper.getView().setLayoutParams(lp);
        // Only one footer is ever added, even if this runs again on a list that has one.
        if (listView.getFooterViewsCount() <= 0 && cardsHelper != null) {
            listView.addFooterView(cardsHelper.getView());
        }
        adapter = new LifeListAdapter(activity);
        listView.setAdapter(adapter);
        // Gives the list the footer's fragment data so it can hand vertical scrolls to the inner
        // view.
        listView.setInnerViewScrollListener(cardsHelper.getFragmentData());
        listView.setOnUpDownScrollListener(new ETBaseListView.UpDownScrollListener() {
            @Override
            public void onDirectionChanged(int currentDirection) {
                if (pageListener != null) pageListener.onDirectionChanged(currentDirection);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While a nested vertical scroll is active the inner view is the one moving, so
                // the outer list's state changes are ignored.
                if ((listView.getNestedScrollAxes() & View.SCROLL_AXIS_VERTICAL) != 0) {
                    return;
                }
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // parent scrolling ends
                    handler.sendEmptyMessage(msgScrollTop);
                    scrolling = false;
                    scrollBackIfNear();
                } else {
                    // parent scrolling starts
                    scrolling = true;
                    // A programmatic scroll sets skipNextScroll; its first scroll state consumes
                    // the flag instead of posting a refresh, and later user scrolls post
                    // RefreshEvent2 with key "1".
                    if (skipNextScroll) skipNextScroll = false;
                    else {
                        RefreshEvent2 event = new RefreshEvent2();
                        event.key = "1";
                        EventBus.getDefault().post(event);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Passes false, so onScroll updates the docked state without snapping; the snap is
                // left to the idle handler.
                updateScrollState(false);
            }
        });
    }

    /**
     * Cached cards load first in the background; loadCalendarData then assigns appManager, which
     * loadRemoteData reads, so these calls must stay in this order.
     */
    private void setupData() {
        currentYear = todayYear;
        currentMonth = todayMonth;
        currentDay = todayDay;
        loadCachedData();
        loadCalendarData(currentYear, currentMonth, currentDay);
        loadRemoteData();
        cardsHelper.showLifeTab();
    }

    /**
     * Reloads the currently selected date.
     */
    public void refresh(boolean clearOldData) {
        loadCalendarData(currentYear, currentMonth, currentDay);
    }

    /**
     * Reloads the current date when old data is to be cleared or when the changed month is the one
     * already shown; with clearOldData the footer cards are refreshed first.
     */
    public void onMonthChanged(boolean clearOldData, int month, int year) {
        if (clearOldData || (currentYear == year && currentMonth == month)) {
            if (clearOldData && cardsHelper != null) {
                cardsHelper.refreshData();
            }
            loadCalendarData(currentYear, currentMonth, currentDay);
        }
    }

    /**
     * A call for the date already shown is ignored unless clearOldData forces a reload.
     */
    public void updateDate(int year, int month, int day, boolean clearOldData) {
        if (!clearOldData && day == currentDay && month == currentMonth && year == currentYear) {
            return;
        }
        loadCalendarData(year, month, day);
    }

    public void showFortuneGuide() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Reads the first cached row's third column on a background thread; parsing it with isOnline
     * false is the only path that can trigger the SDK preload.
     */
    private void loadCachedData() {
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = "";
                    Cursor cursor = CacheManager.getInstance(activity).queryCache(pagerTag);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            json = cursor.getString(2);
                        }
                        cursor.close();
                    }
                    if (!TextUtils.isEmpty(json)) {
                        parseCards(json, false);
                        // Waits 2 seconds before the exposure check; msgRefreshed later replaces
                        // this pending message if the live data arrives first.
                        handler.sendEmptyMessageDelayed(msgScrollTop, 2000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An invalid year shows a toast and leaves the current date, list and appManager untouched.
     */
    private void loadCalendarData(int year, int month, int day) {
        if (!CommonUtils.isYearValid(year)) {
            CommonUtils.showToast(activity, R.string.year_area);
            return;
        }
        this.currentYear = year;
        this.currentMonth = month;
        this.currentDay = day;

        if (null == appManager) appManager = ApplicationManager.getInstance();
        // The callback turns the loaded day into rows, replaces the adapter's data and then posts
        // msgHeader so the header binds whatever monthAd parseCards last chose.
        appManager.loadDayData(currentYear, currentMonth, currentDay, false, new ApplicationManager.DayLoadListener() {
            @Override
            public void onDayLoaded(CalendarDay calendarDay, boolean fromMemory) {
                ArrayList<CardAdapterItem> list = buildItems(calendarDay);
                adapter.setData(list);
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(msgHeader);
            }
        }, handler);

    }

    /**
     * Builds a signed request on a background thread, caches a status 1000 response under pagerTag
     * and posts msgRefreshed only when parseCards reports usable data.
     */
    public void loadRemoteData() {
        appManager.executeInBackground(new Runnable() {

            @Override
            public void run() {
                boolean cacheUsable = false;
                try {
                    // The device id is the MD5 of the device id, MAC address and Android id joined
                    // together.
                    String devId = CommonUtils.md5((settings.getDeviceId() + settings.getMacAddress() + settings.getAndroidId()).getBytes());
                    JSONObject json = settings.getLocationJson();
                    String response = "";
                    // Hashtable rejects null values, so a null token or uid throws here, which the
                    // outer catch turns into an early return with no refresh.
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("app_key", "YOUR_APP_KEY");
                    ht.put("app_ts", "" + System.currentTimeMillis());
                    ht.put("acctk", syncManager.getAccessToken());
                    ht.put("os_version", "" + CommonUtils.getOsVersion());
                    ht.put("up", "android");
                    ht.put("auth_token", CommonUtils.getAuthToken());
                    ht.put("uid", syncManager.getUid());
                    ht.put("device", syncManager.getDevice());
                    // Missing coordinates are sent as empty strings.
                    ht.put("lat", json.optString("lat", ""));
                    ht.put("lon", json.optString("lon", ""));
                    ht.put("platform", "android");
                    String localSVersion = "";
                    String channel = "";
                    // If the channel lookup fails, both channel and local_svc_version are sent as
                    // empty strings.
                    try {
                        String channelID = ChannelUtils.getChannel(activity);
                        channel = channelID;
                        localSVersion = "" + new ChannelUtils(activity).getLocalVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ht.put("local_svc_version", localSVersion);
                    ht.put("channel", channel);
                    ht.put("devid", devId);
                    ht.put("cal", settings.getCalendarMode() == 1 ? "full" : "half");

                    // After appending "1," and "2," the trailing comma is removed, so nc is sent
                    // as "1,2".
                    StringBuffer sb = new StringBuffer();
                    sb.append("1").append(",");
                    sb.append("2").append(",");
                    if (sb.length() <= 0) {
                        sb.append("0");
                    } else {
                        sb.deleteCharAt(sb.lastIndexOf(","));
                    }
                    ht.put("nc", sb.toString());

                    // The signature is computed last, over the full map including the common
                    // parameters, so any parameter added after this line would not be signed.
                    CommonParams.addCommonParams(ApplicationManager.sContext, ht);
                    ht.put("app_sign", CommonUtils.getAppSign(ht));
                    response = CommonParams.getInstance().request(ApiUrls.dailyUrl, ht);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject data = new JSONObject(response);
                        int jsonStatus = data.optInt("status");
                        if (jsonStatus == 1000) {
                            // Only a status 1000 response is cached, so a failed call never
                            // overwrites the last good copy.
                            CacheManager.getInstance(activity).saveCache(pagerTag, response, System.currentTimeMillis());
                        }
                        cacheUsable = parseCards(response, true);
                    }
                    if (!cacheUsable) return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                handler.sendEmptyMessage(msgRefreshed);
            }
        });
    }

    /**
     * Rebuilds every server-derived field from one response; synchronized on the instance, so
     * buildItems, also synchronized, never sees a half-filled set. A status other than 1000 leaves
     * all fields untouched and still returns true; a status 1000 response with no cards returns
     * false after clearing everything, and a missing data object throws and returns false.
     */
    private synchronized boolean parseCards(String json, boolean isOnline) {
        try {
            JSONObject data = new JSONObject(json);
            int jsonStatus = data.optInt("status");
            if (jsonStatus == 1000) {
                cardList.clear();
                adCards.clear();
                lifeData.moduleId = 0;
                lifeData.items.clear();
                // Removes only the four ad keys so every almanac row still holding this object
                // loses stale ads together.
                if (almanacJson != null) {
                    almanacJson.remove("almanac_below_ad");
                    almanacJson.remove("almanac_below_ad_item_id");
                    almanacJson.remove("almanac_id");
                    almanacJson.remove("almanac_right_ad");
                }
                monthAd = null;
                JSONObject dataJson = data.optJSONObject("data");
                JSONArray ja = dataJson.optJSONArray("cards");
                int len = 0;
                if (ja != null) len = ja.length();
                if (len == 0) return false;
                // Each card is dispatched on its type; a continue inside the switch skips straight
                // to the next card.
                for (int i = 0; i < len; i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    if (jo == null) continue;
                    CardAdapterItem cardAdapterItem = new CardAdapterItem();
                    CardData cardData = new CardData();
                    cardData.parse(jo, isOnline);
                    cardAdapterItem.data = cardData;
                    switch (cardData.cardType) {
                        case 1:
                            if (cardData.items != null && cardData.items.size() > 0) {
                                LifeItemBean adItem = cardData.items.get(0);
                                // The preload happens only during the cached parse and only once,
                                // since gdtPending is then cleared.
                                if (!isOnline && adItem.adSource.equals("gdt") && gdtPending) {
                                    AdManager.getInstance(activity).preload(adItem.sdkAppId, adItem.sdkPosId, adItem.sdkExtra);
                                    gdtPending = false;
                                }
                                // Module 125 feeds the header ad and module 77 the almanac ad;
                                // neither becomes a list row. The window is 12 hours, 43,200,000
                                // ms.
                                if (cardData.moduleId == 125) {
                                    if (AdCacheUtil.canShow(activity, "" + adItem.itemId, "MonthBottomAd", 12 * 60 * 60
                                            * 1000l)) {
                                        monthAd = adItem;
                                    }
                                    continue;
                                } else if (cardData.moduleId == 77) {
                                    if (almanacJson == null) {
                                        almanacJson = new JSONObject();
                                    }
                                    almanacJson.put("almanac_below_ad", jo);
                                    almanacJson.put("almanac_below_ad_item_id", adItem.itemId);
                                    continue;
                                }
                                // Other ad cards become rows only inside their 12 hour window and
                                // with a known material type: 111 gives row type 14, 112 or 100
                                // give 13, 114 gives 17, and any other type is dropped.
                                if (AdCacheUtil.canShow(activity, "" + adItem.itemId, "MainBigAd", 12 * 60 * 60 * 1000l)) {
                                    if (adItem.materialType == 111) {
                                        cardAdapterItem.type = 14;
                                    } else if (adItem.materialType == 112
                                            || adItem.materialType == 100) {
                                        cardAdapterItem.type = 13;
                                    } else if (adItem.materialType == 114) {
                                        cardAdapterItem.type = 17;
                                    } else {
                                        continue;
                                    }
                                    adCards.add(cardAdapterItem);
                                }
                            }
                            break;
                        // Type 6 sets the almanac id, and its first item, if any, becomes the
                        // almanac's right-hand ad.
                        case 6:
                            if (almanacJson == null) {
                                almanacJson = new JSONObject();
                            }
                            almanacJson.put("almanac_id", cardData.moduleId);
                            if (cardData.items != null && cardData.items.size() > 0) {
                                LifeItemBean adItem = cardData.items.get(0);
                                almanacJson.put("almanac_right_ad", adItem.toJson());
                            }
                            break;
                        case 9:
                            // Type 9 becomes a row for the footer tag list, carrying the first
                            // item with its stored view count; cards with no items add nothing.
                            CardAdapterItem dailycard = new CardAdapterItem();
                            dailycard.type = 9;
                            if (cardData.items != null && cardData.items.size() > 0) {
                                LifeItemBean adItem = cardData.items.get(0);
                                dailycard.data = adItem;
                                applyViewCount(adItem);
                                cardList.add(dailycard);
                            }
                            break;
                        // Type 13 items are appended to lifeData, so several such cards merge and
                        // the last one's module id wins.
                        case 13:
                            lifeData.moduleId = cardData.moduleId;
                            lifeData.items.addAll(cardData.items);
                            break;
                    }
                }
                // The tag list is handed to the footer on the handler's thread, not from this
                // background thread.
                if (cardList != null && cardList.size() > 0)
                    handler.sendEmptyMessage(msgCards);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void applyViewCount(LifeItemBean adItem) {
        // The stored count replaces the item's own only when it is above zero.
        int count = DBManager.getInstance(activity).getViewCount("" + adItem.itemId);
        if (count > 0) adItem.viewCount = count;
    }

    /**
     * Rows always come in this order: today's schedule (only for today), day records, events,
     * almanac, life, then server ad rows. Every add step adds at least one row, even when it has
     * no data.
     */
    private synchronized ArrayList<CardAdapterItem> buildItems(CalendarDay calendarDay) {
        ArrayList<CardAdapterItem> list = new ArrayList();
        boolean isToday = calendarDay.year == todayYear && calendarDay.month == todayMonth && calendarDay.day == todayDay;
        addRecordItems(list, calendarDay, isToday);
        addEventItems(list, calendarDay);
        addAlmanacItem(list, calendarDay, isToday);
        addLifeItem(list);
        // The shared adCards rows are added by reference, so removing one in onEvent(ApiConfig)
        // takes effect on the next rebuild.
        if (adCards != null && adCards.size() > 0) list.addAll(adCards);

        if (list.size() <= 0) {
            CardAdapterItem item = new CardAdapterItem();
            item.type = 0;
            CalendarEvent event = new CalendarEvent();
            item.data = event;
            list.add(item);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private void addRecordItems(ArrayList<CardAdapterItem> list, CalendarDay calendarDay, boolean isToday) {
        //仅当选中今日时显示
        if (isToday) addScheduleItems(list);
        // Entries with sub-category 998 or 999 are left out here; addAlmanacItem keeps exactly
        // those ids, as festivals, for the almanac row.
        ArrayList<CalendarEvent> calendarTempList = calendarDay.events;
        if (calendarTempList != null && calendarTempList.size() > 0) {
            // Copies under the list's own lock so holders of the same lock cannot change it
            // mid-loop; if every entry is filtered out, the row gets an empty list instead of
            // null.
            synchronized (calendarTempList) {
                ArrayList<CalendarEvent> tempList = new ArrayList<CalendarEvent>();
                for (int i = 0; i < calendarTempList.size(); i++) {
                    CalendarEvent calendarEvent = calendarTempList.get(i);
                    if (calendarEvent.subCatId == 998 || calendarEvent.subCatId == 999)
                        continue;
                    tempList.add(calendarEvent);
                }
                CardAdapterItem item = new CardAdapterItem();
                item.type = 12;
                item.data = tempList;
                list.add(item);
            }
        } else {
            // A day with no records still gets a type 12 row with null data.
            CardAdapterItem item = new CardAdapterItem();
            item.type = 12;
            item.data = null;
            list.add(item);
        }
    }

    /**
     * Adds one type 4 row holding up to four tasks in sorted order and returns whether any task
     * exists. With 6 tasks, the first 4 after sorting are shown and hasMore is true; with none,
     * the row carries null.
     */
    private boolean addScheduleItems(ArrayList<CardAdapterItem> list) {
        ArrayList<TodoItemBean> recordList = querySchedules();
        int recordCount = recordList.size();
        if (recordCount > 0) {
            CardAdapterItem item = new CardAdapterItem();
            item.type = 4;
            // at most 4 items are shown
            if (recordCount <= 4) {
                item.data = recordList;
                item.hasMore = false;
            } else {
                ArrayList<TodoItemBean> showList = new ArrayList<TodoItemBean>();
                for (int i = 0; i < 4; i++) {
                    TodoItemBean record = recordList.get(i);
                    showList.add(record);
                }
                item.data = showList;
                item.hasMore = true;
            }
            list.add(item);
        } else {
            CardAdapterItem item = new CardAdapterItem();
            item.type = 4;
            item.data = null;
            list.add(item);
        }
        return recordCount <= 0 ? false : true;
    }

    /**
     * Reads undone tasks by fixed column index, so the query's column order must match these
     * positions.
     */
    private ArrayList<TodoItemBean> querySchedules() {
        ArrayList<TodoItemBean> recordList = new ArrayList<TodoItemBean>();
        Cursor cursor = DBManager.getInstance(activity).queryUndoneTasks(-2);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    TodoItemBean scheduleBean = new TodoItemBean();
                    scheduleBean.id = cursor.getInt(0);
                    scheduleBean.sid = cursor.getString(1);
                    scheduleBean.flag = cursor.getInt(2);
                    scheduleBean.isSyn = cursor.getInt(3);
                    scheduleBean.lineType = cursor.getInt(5);
                    scheduleBean.title = cursor.getString(6);
                    scheduleBean.rawTitle = cursor.getString(6);
                    scheduleBean.note = cursor.getString(7);
                    scheduleBean.catId = cursor.getInt(8);
                    scheduleBean.isRing = cursor.getInt(9);
                    scheduleBean.syear = cursor.getInt(11);
                    scheduleBean.smonth = cursor.getInt(12);
                    scheduleBean.sdate = cursor.getInt(13);
                    scheduleBean.shour = cursor.getInt(14);
                    scheduleBean.sminute = cursor.getInt(15);
                    scheduleBean.isNormal = cursor.getInt(16);
                    scheduleBean.cycle = cursor.getInt(23);
                    scheduleBean.cycleWeek = cursor.getInt(24);
                    scheduleBean.data = cursor.getString(25);
                    scheduleBean.otherData = cursor.getString(26);
                    scheduleBean.time = cursor.getLong(27);
                    scheduleBean.subCatId = cursor.getInt(28);
                    // A blank or whitespace-only title is replaced by the sub-category name, while
                    // rawTitle keeps the stored text.
                    scheduleBean.title = scheduleBean.title == null || TextUtils.isEmpty(scheduleBean.title.trim()) ? CommonUtils.getCategoryName(activity, scheduleBean.subCatId)
                            : scheduleBean.title;
                    // The JSON in column 25 is parsed before countDone so that call works on the
                    // parsed data.
                    scheduleBean.parseJson(scheduleBean.data);
                    scheduleBean.countDone();
                    scheduleBean.displayIndex = 0;
                    recordList.add(scheduleBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Sorting is skipped for zero or one task, where order cannot change.
        if (recordList.size() > 1)
            Collections.sort(recordList, new TimeComparator());
        return recordList;
    }

    private void addEventItems(ArrayList<CardAdapterItem> list, CalendarDay calendarDay) {
        // Each notice becomes its own type 16 row; a failure on one is logged and the others are
        // still added.
        ArrayList<EventInfo> calendarTempList = calendarDay.notices;
        if (calendarTempList != null && calendarTempList.size() > 0) {
            synchronized (calendarTempList) {
                for (int i = 0; i < calendarTempList.size(); i++) {
                    try {
                        EventInfo event = calendarTempList.get(i);
                        CardAdapterItem item = new CardAdapterItem();
                        item.type = 16;
                        item.data = event;
                        list.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With no notices a single type 16 row with null data keeps the section present.
            CardAdapterItem item = new CardAdapterItem();
            item.type = 16;
            item.data = null;
            list.add(item);
        }
    }

    /**
     * Packs the day's date, seasonal status, solar term and qualifying festivals into JSON for a
     * type 2 row; the almanac ad settings and their id are attached only once a card has created
     * almanacJson.
     */
    private void addAlmanacItem(ArrayList<CardAdapterItem> list, CalendarDay calendarDay, boolean isToday) {
        CardAdapterItem item = new CardAdapterItem();
        item.type = 2;
        JSONObject obj = new JSONObject();
        try {
            JSONObject almanac = new JSONObject();
            almanac.put("year", calendarDay.year);
            almanac.put("month", calendarDay.month);
            almanac.put("date", calendarDay.day);
            almanac.put("jiuOrFu", getLunarStatus(calendarDay));
            almanac.put("jieQi", calendarDay.solarTerm);
            // Only festivals with sub-category 998 or 999 and a non-empty title are kept; with no
            // festivals at all, the jieRi key is left out.
            if (calendarDay.festivals != null && calendarDay.festivals.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < calendarDay.festivals.size(); i++) {
                    JSONObject object = calendarDay.festivals.get(i);
                    String title = object.optString("title", "");
                    int subCatId = object.optInt("sub_catid", 0);
                    if ((subCatId == 998 || subCatId == 999)
                            && !TextUtils.isEmpty(title)) {
                        array.put(object);
                    }
                }
                almanac.put("jieRi", array);
            }
            obj.put("almanac", almanac);
            obj.put("isToday", isToday);

            if (almanacJson != null) {
                obj.put("almanac_id", almanacJson.optInt("almanac_id"));
                obj.put("ad", almanacJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        item.data = obj;
        list.add(item);
    }

    /**
     * Prefers seasonalPeriod, falls back to seasonalPeriodAlt, and returns an empty string when
     * both are empty or the day is null.
     */
    private String getLunarStatus(CalendarDay calendarDay) {
        StringBuilder status = new StringBuilder();
        if (calendarDay != null) {
            if (!TextUtils.isEmpty(calendarDay.seasonalPeriod)) {
                status.append(calendarDay.seasonalPeriod);
            } else if (!TextUtils.isEmpty(calendarDay.seasonalPeriodAlt)) {
                status.append(calendarDay.seasonalPeriodAlt);
            }
        }
        return status.toString();
    }

    /**
     * The row holds the shared lifeData object, so a later parse changes what it shows once the
     * adapter redraws.
     */
    private void addLifeItem(ArrayList<CardAdapterItem> list) {
        CardAdapterItem item = new CardAdapterItem();
        item.type = 3;
        item.data = lifeData;
        list.add(item);
    }

    //common message types
    private final int msgCards = 2;
    private final int msgRefreshed = 3;
    private final int msgScrollTop = 4;
    private final int msgHeader = 5;

    /**
     * Messages and delayed runnables from background loads and scroll code all arrive on this
     * handler's thread through handlerMessage.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case msgCards:
                if (cardsHelper != null && cardList != null && cardList.size() > 0)
                    cardsHelper.setTagList(cardList);
                break;
            case msgRefreshed:
                refresh(true);
                // Any pending exposure check, such as the 2 second one from the cached load, is
                // dropped and a single one is scheduled 400 ms after the rebuild.
                if (handler.hasMessages(msgScrollTop)) {
                    handler.removeMessages(msgScrollTop);
                }
                handler.sendEmptyMessageDelayed(msgScrollTop, 400);
                break;
            case msgScrollTop:
                updateListLayout();
                break;
            case msgHeader:
                if (almanacHeader != null) almanacHeader.bindData(monthAd);
                break;
        }
    }

    /**
     * A reading of 0 from getLastItemLocationOnScreen takes the docked branch: onReachFoot and
     * afterReachFoot fire only when atTop was true, while the footer is activated on every such
     * call. Any other reading fires the leave callbacks and deactivates the footer on every call.
     */
    private void updateScrollState(boolean scrolling) {
        if (listView.getLastItemLocationOnScreen() == 0) {
            if (atTop) {
                if (pageListener != null) {
                    pageListener.onReachFoot();
                    pageListener.afterReachFoot();
                }
            }
            if (cardsHelper != null) {
                cardsHelper.activate();
                cardsHelper.onVisible();
            }
            atTop = false;
        } else {
            if (pageListener != null) {
                pageListener.onLeaveFoot();
                pageListener.afterLeaveFoot();
            }
            if (cardsHelper != null) {
                cardsHelper.deactivate();
                cardsHelper.onInvisible();
            }
            atTop = true;
        }

        if (scrolling) {
            scrollBackIfNear();
        }
    }

    /**
     * Snaps the footer into place when it is closer than one card height. Card height is 9/16 of
     * the screen width, capped at half of the screen height minus the status bar and 96dp. With a
     * 1080 by 1920 screen, a 72px status bar and 96dp equal to 288px, the cap is 780 and the card
     * height 607, so a distance of 400 scrolls the rest in 300 ms.
     */
    private void scrollBackIfNear() {
        int distance = listView.getLastItemLocationOnScreen();
        int cardHeight = AppConfig.screenWidth * 9 / 16;
        if (cardHeight > (AppConfig.screenHeight - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dip2px(activity, 96)) / 2)
            cardHeight = (AppConfig.screenHeight - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dip2px(activity, 96)) / 2;
        if (distance > 0 && distance < cardHeight) {
            listView.smoothScrollBy(distance, 300);
        }
    }

    public void setScrollEnabled(boolean isScroll) {
        listView.setCanScroll(isScroll);
    }

    /**
     * True when the first header is the first visible row, regardless of its pixel offset.
     */
    public boolean isAtTop() {
        return listView.getFirstVisiblePosition() == 0;
    }

    /**
     * Recomputes the exposure window for the current page mode and runs the exposure check on it;
     * in mode 0 the check is skipped when the calendar mode is 1.
     */
    private void updateListLayout() {
        try {
            if (pageMode == 0) {
                headerOffset = listOffset + headerHeight;
                bottomOffset = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50);
                if (settings.getCalendarMode() != 1) {
                    ExposureTracker.checkExposure(listView, headerOffset, bottomOffset);
                }
            } else if (pageMode == 1) {
                headerOffset = listOffset;
                bottomOffset = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50);
                ExposureTracker.checkExposure(listView, headerOffset, bottomOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the mode; the window is recomputed only when update is true or another
     * scroll-top message arrives.
     */
    public void setState(int p, boolean update) {
        pageMode = p;
        if (update)
            handler.sendEmptyMessage(msgScrollTop);
    }

    /**
     * Ignored while a scroll is running; otherwise the footer is reset, the smooth scroll is
     * marked so it posts no refresh, and after 200 ms the list is set exactly to position 0 in
     * case the animation stopped short.
     */
    public void backToTop(boolean needSet) {
        if (isScrolling()) return;
        if (cardsHelper != null) {
            cardsHelper.refreshView(needSet);
        }
        skipNextScroll = true;
        listView.smoothScrollToPosition(0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 200);
    }

    /**
     * Jumps without animation after the delay, so skipNextScroll is not needed here.
     */
    public void scrollToTopDelayed(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cardsHelper != null) cardsHelper.refreshView(false);
                listView.setSelection(0);
            }
        }, delay);
    }

    /**
     * A docked footer always reports not scrolling, whatever the flag says.
     */
    public boolean isScrolling() {
        if (listView.getLastItemLocationOnScreen() == 0) return false;
        return scrolling;
    }

    /**
     * The card is shown 200 ms later; posted after scrollToBottom's own 200 ms runnable, it runs
     * after the list has been set to the footer.
     */
    public void showCardAt(final String cardId, final String cardType) {
        try {
            scrollToBottom();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cardsHelper != null) cardsHelper.showWithData(cardId, cardType);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToBottom() {
        try {
            if (listView == null || adapter == null) return;
            // Header count plus item count is the footer's position: with the four headers from
            // initViews and 5 rows it is 9.
            final int position = listView.getHeaderViewsCount() + adapter.getCount();

            skipNextScroll = true;
            listView.smoothScrollToPosition(position);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(position);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToBottomSmooth(int delay) {
        scrollToBottom();
        if (cardsHelper != null) cardsHelper.setExpanded(delay);
    }

    /**
     * Like scrollToBottom, but setSelection runs at once instead of after 200 ms.
     */
    public void jumpToBottom() {
        try {
            if (listView == null || adapter == null) return;
            final int position = listView.getHeaderViewsCount() + adapter.getCount();

            skipNextScroll = true;
            listView.smoothScrollToPosition(position);
            listView.setSelection(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void jumpToBottomAndRefresh(int delay) {
        jumpToBottom();
        if (cardsHelper != null) cardsHelper.setExpanded(delay);
    }

    /**
     * Delivered on the main thread by EventBus, so redrawing the adapter from here is on the UI
     * thread.
     */
    public void onEventMainThread(AlmanacNotifyEvent event) {
        if (event != null && adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void onResume() {
        if (cardsHelper != null) cardsHelper.onResume();
    }

    public void onPageResume() {
        onResume();
    }

    /**
     * Undoes the constructor's EventBus registration and the footer's; without it the bus keeps
     * this instance and its views alive.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        if (cardsHelper != null) cardsHelper.unregisterBus();
    }

    public void onPagePause() {
        if (cardsHelper != null) cardsHelper.onPause();
    }

    public void onStart() {
    }

    /**
     * Implemented in initViews for MainFootController, which reports its pager and RecyclerView
     * scrolling through these calls.
     */
    public interface ScrollListener {
        void onPageChanged(int position);

        void onPageScrolled(int position);

        void onScrollStart();

        void onScrolled(int dy);

        void onScrollUp(int dy);

        void onScrollStateChanged2(RecyclerView recyclerView, int newScrollState);
    }

    /**
     * Removes the first ad row whose first item matches the deleted id, records it as closed for
     * the MainBigAd key, rebuilds the list, and rechecks docking with a snap after 200 ms. The
     * loop stops right after the removal, so the changed list is not iterated further; the toast
     * shows only when a row was removed.
     */
    public void onEvent(ApiConfig event) {
        try {
            if (event.action.equals(ApiConfig.ACTION_DELETE)) {
                boolean deleted = false;
                for (int i = 0; i < adCards.size(); i++) {
                    CardAdapterItem adapterItem = adCards.get(i);
                    if (!(adapterItem.data instanceof CardData)) continue;
                    CardData cardData = (CardData) adapterItem.data;
                    if (cardData.items.size() <= 0) continue;
                    LifeItemBean adItem = cardData.items.get(0);
                    if (adItem.itemId == event.itemId) {
                        //refresh ad list
                        adCards.remove(adapterItem);
                        CacheManager.getInstance(activity).markAdClosed("" + adItem.itemId, "MainBigAd", System.currentTimeMillis());
                        refresh(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateScrollState(true);
                            }
                        }, 200);
                        deleted = true;
                        break;
                    }
                }
                if (deleted) {
                    CommonUtils.showToast(activity, R.string.str_del_item_toast);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first event while the footer is visible, the list is set straight to the footer's
     * position; later events do nothing.
     */
    public void onEvent(ScrollEvent event) {
        try {
            if (!scrolledToEnd && listView.isFooterShown()) {
                scrolledToEnd = true;
                int position = listView.getHeaderViewsCount() + adapter.getCount();
                listView.setSelection(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TimeComparator implements Comparator {
        private long startTime = System.currentTimeMillis();

        @Override
        public int compare(Object this1, Object other) {
            return compareByTime((TodoItemBean) this1, (TodoItemBean) other);
        }

        /**
         * For example, with a start time of 1000, times 900 and 1300 give distances 100 and 300,
         * so the 900 task sorts first; equal distances compare as 0.
         */
        public int compareByTime(TodoItemBean the1, TodoItemBean the2) {
            int result = 0;
            if (the1.todoData != null && the2.todoData != null) {
                if (the1.todoData.star == 0 && the2.todoData.star != 0) {
                    return 1;
                } else if (the2.todoData.star == 0 && the1.todoData.star != 0) {
                    return -1;
                }
            }
            long compareDate1 = the1.time;
            long compareDate2 = the2.time;
            long differ1 = Math.abs(compareDate1 - startTime);
            long diifer2 = Math.abs(compareDate2 - startTime);
            if (differ1 > diifer2)
                result = 1;
            else if (differ1 < diifer2)
                result = -1;
            return result;
        }
    }
}
