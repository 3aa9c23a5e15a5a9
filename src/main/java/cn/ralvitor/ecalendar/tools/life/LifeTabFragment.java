/*
 * Shows one tab of a paged card feed, fetched as signed POST requests that return JSON. Loading
 * starts from loadIfReady once the view exists and the tab is visible. loadPage then runs the
 * request on a background thread, and parseResponse turns the "list" entries into typed
 * CardAdapterItem objects. Results go to MessageHandler as message codes: 1 replaces the list, 2
 * appends to it, and 3 reports an error. Background work and UI updates share page, loading,
 * hasMore, incrBy and dataList, plus static maps on LifeMoreTagsFragment. EventBus is registered
 * in onCreate and unregistered in onDestroy, so item deletions and updates posted elsewhere reach
 * the list.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarDataPager.ScrollListener;
import cn.ralvitor.ecalendar.EventCache;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ETBaseRecyclerView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.event.busEvent.CusTagChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.ItemUpdateEvent;
import cn.ralvitor.ecalendar.event.busEvent.LoadFinishedEvent;
import cn.ralvitor.ecalendar.event.busEvent.PageStayEvent;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeTabFragment extends Fragment implements View.OnClickListener {
    protected View rootView;
    protected ETBaseRecyclerView recyclerView;
    protected LifeListAdapter adapter;
    /**
     * Backing list handed to the adapter; MessageHandler replaces or appends to it, and the
     * ApiConfig event removes from it, so its indexes match adapter positions.
     */
    protected ArrayList<CardAdapterItem> dataList = new ArrayList<>();
    /**
     * Copied from the response's "hasMore" field; only the value 1 allows another page to load on
     * scroll and shows the bottom padding.
     */
    protected int hasMore = 0;
    /**
     * Count from the response's "incrby" field; during a user refresh it goes to
     * adapter.updateHeader and decides whether the new first page replaces the list.
     */
    protected int incrBy = 0;
    /**
     * Taken from "cus_tag_layout" only when parsing network data; values 1 and 2 drive the
     * custom-tag handling in parseResponse for tab 1.
     */
    private int cusTagLayout = 0;
    /**
     * Set before the background request and cleared after parsing or failure, so a refresh, retry
     * or load-more is ignored while a request is in flight.
     */
    protected boolean loading = false;
    /**
     * Updated on every scroll so the idle-state check can tell whether the last item has come into
     * view.
     */
    protected int lastVisiblePosition = 0;
    protected AccountManager2 syncManager;
    protected AppSettings settings;
    protected Activity activity;
    /**
     * Current page number; load-more increments it before the request, and the offline or error
     * paths step it back so the same page is asked for again.
     */
    protected int page = 1;
    private ScrollListener scrollListener;
    /**
     * typeSeven and typeEight are sent as handler message codes 7 and 8; the literal codes 1 to 6
     * used elsewhere equal the other constants.
     */
    protected final int typeOne = 1;
    protected final int typeTwo = 2;
    protected final int typeThree = 3;
    protected final int typeFour = 4;
    protected final int typeFive = 5;
    protected final int typeSix = 6;
    protected final int typeSeven = 7;
    protected final int typeEight = 8;
    private PullToRefreshRelativeLayout refreshLayout;
    private LinearLayout noDataLayout;
    private TextView noDataText;
    private LoadingView loadingView;
    protected MessageHandler handler = new MessageHandler();
    /**
     * -1 means no arguments were read; loadIfReady never loads while it stays -1.
     */
    private int tabId = -1;
    private String tabTag;
    private int tabIndex;
    /**
     * This flag and visibleToUser must both be true before loadIfReady or postRefreshEvent do
     * anything, whichever lifecycle callback comes last.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;
    /**
     * Set by a user-driven refresh so the next first-page result goes through the header/incrBy
     * path in message 1 instead of a plain replace.
     */
    private boolean refreshing = false;
    private boolean localTab = false;
    /**
     * Requests the "is_cus_tag" parameter on the next tab-1 request; loadPage clears it once it
     * has been sent.
     */
    private boolean showCustomTag = false;
    /**
     * When set, loadIfReady hands this text straight to parseResponse as if it were a response
     * body instead of fetching page 1.
     */
    private String dataUrl;
    private boolean forceLoad;
    /**
     * Optional search text sent as "text"; message 1 resets it to empty after each first page is
     * shown.
     */
    private String keyword = "";
    private boolean toolsTab = false;
    /**
     * Items for a tools tab, supplied through updateCachedList and shown without any network
     * request.
     */
    private ArrayList<CardAdapterItem> cachedList;
    /**
     * Time of the last first page parsed from the network; postRefreshEvent compares against it to
     * pick the away type.
     */
    private long lastLoadTime = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for inflating, settings lookups, toasts and the database; onCreate relies on it
        // being set first.
        this.activity = activity;
    }

    /**
     * Packs the tab settings into arguments so readArguments can restore them in onCreate,
     * including after the fragment is re-created.
     */
    public static LifeTabFragment newInstance(int tabId, int tabIndex, boolean isLocalTab, boolean isToolsTab) {
        Bundle bundle = new Bundle();
        bundle.putInt("tab_id", tabId);
        bundle.putInt("tab_index", tabIndex);
        bundle.putBoolean("isLocalTab", isLocalTab);
        bundle.putBoolean("isToolsTab", isToolsTab);
        LifeTabFragment fragment = new LifeTabFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setDataSource(String dataUrl, boolean forceLoad) {
        // Must be called before the tab becomes visible to have effect, since loadIfReady reads it
        // only while dataList is empty.
        this.dataUrl = dataUrl;
        this.forceLoad = forceLoad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once here with no parent and reused by every onCreateView call, so the views
        // and list survive the view being destroyed and rebuilt.
        rootView = LayoutInflater.from(activity).inflate(R.layout.more_tags_main_data_view, null);
        syncManager = AccountManager2.getInstance(activity);
        settings = AppSettings.getInstance(activity);
        // Must run before initViews, because createAdapter passes tabTag, tabIndex and tabId to
        // the adapter.
        readArguments();
        initViews();
        EventBus.getDefault().register(this);
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        // With no arguments, tabId stays -1, tabTag stays null, and the tab never loads.
        if (bundle != null) {
            tabId = bundle.getInt("tab_id");
            // Compared with ApiConfig.tag in onEvent to route deletion events to this tab only.
            tabTag = ApiConfig.TAG_PREFIX + tabId;
            tabIndex = bundle.getInt("tab_index");
            toolsTab = bundle.getBoolean("isToolsTab", false);
            localTab = bundle.getBoolean("isLocalTab", false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible both triggers a first load if nothing is shown yet and reports the stay
        // type for this visit.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            loadIfReady();
            postRefreshEvent();
        } else {
            visibleToUser = false;
        }
    }

    /**
     * Posts a PageStayEvent whose type depends on how long ago tab 1 last loaded from the network;
     * other tabs, and tab 1 before its first load, always post TYPE_NORMAL.
     */
    public void postRefreshEvent() {
        if (viewCreated && visibleToUser) {
            PageStayEvent event = new PageStayEvent();
            if (lastLoadTime > 0 && tabId == 1) {
                long interval = System.currentTimeMillis() - lastLoadTime;
                // Example: an interval of 5 minutes (300000 ms) falls in [60000, 1800000) and
                // gives TYPE_SHORT_AWAY, 45 minutes gives TYPE_LONG_AWAY, and 30 seconds gives
                // TYPE_NORMAL.
                if (interval >= 60000 && interval < 30 * 60000) {
                    event.type = PageStayEvent.TYPE_SHORT_AWAY;
                } else if (interval >= 30 * 60000) {
                    event.type = PageStayEvent.TYPE_LONG_AWAY;
                } else {
                    event.type = PageStayEvent.TYPE_NORMAL;
                }
            } else {
                event.type = PageStayEvent.TYPE_NORMAL;
            }
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Runs from both onCreateView and setUserVisibleHint; the empty-list check makes revisiting a
     * tab that already has data a no-op.
     */
    protected void loadIfReady() {
        if (viewCreated && visibleToUser && dataList.size() <= 0 && tabId != -1) {
            // A tab id of -200 goes straight to the failed/empty view through message 7 without
            // any request.
            if (tabId == -200) {
                handler.obtainMessage(typeSeven).sendToTarget();
            } else if (toolsTab) {
                showToolsList();
            } else if (TextUtils.isEmpty(dataUrl)) {
                loadingView.show();
                noDataLayout.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFirstPage();
                    }
                }, 500);
            } else {
                loadingView.hide();
                try {
                    // needCache takes the forceLoad value, so preset data can skip the giftGold
                    // and "kuaima" filters; a parse failure shows the error view through message
                    // 3.
                    parseResponse(dataUrl, forceLoad);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(3).sendToTarget();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The reused rootView may still be attached to the previous container, and adding a view
        // that already has a parent throws, so it is detached first.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        viewCreated = true;
        loadIfReady();
        return rootView;
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * Wires pull-to-refresh, scroll-based paging, exposure tracking, the no-data retry view and
     * the adapter onto the views inside rootView.
     */
    protected void initViews() {
        refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.refresh_rl);
        refreshLayout.setTextColorType(0);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull that starts while a request is running is ignored. A tools tab has
                // nothing to fetch, so it only closes the header.
                if (!loading) {
                    if (toolsTab) {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.resetHeader();
                        }
                    } else {
                        refreshing = true;
                        showCustomTag = true;
                        loadFirstPage();
                    }
                }
            }

            @Override
            public void onPullReset() {

            }
        });
        recyclerView = (ETBaseRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new EventCache(activity, 1, R.drawable.recycler_list_divider));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {
                super.onScrolled(v, dx, dy);
                // Recorded on each scroll step because the idle callback below gives no position
                // by itself.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Exposure is measured each time scrolling stops, before any load-more
                    // decision.
                    adjustRecyclerHeight();
                    // Example: with 20 items, a last visible position of 19 meets 19 >= 19, so
                    // page goes from 1 to 2 and loadPage(2) runs when hasMore is 1.
                    if (lastVisiblePosition >= dataList.size() - 1 && hasMore == 1 && !loading) {
                        showCustomTag = true;
                        page++;
                        loadPage(page);
                    }
                }
                // The outside listener gets every state change, whether or not a page load
                // started.
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged2(recyclerView, newState);
                }
            }
        });
        // Passes the up/down direction changes detected by ETBaseRecyclerView on to the outside
        // listener.
        recyclerView.setOnUpDownScrollListener(new ETBaseRecyclerView.RecyclerUpDownScrollListener() {
            @Override
            public void onDirectionChanged(int direction) {
                if (scrollListener != null) {
                    scrollListener.onPageChanged(direction);
                }
            }
        });
        // The refresh layout takes the same layout manager, which it can use to check the list
        // position.
        refreshLayout.setRecyclerView(layoutManager);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) rootView.findViewById(R.id.tv_nodata);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        loadingView.setAutoAnim(false);
        // Created last so an overriding createAdapter sees all views and the fields from
        // readArguments.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * 子类可要继承覆盖此方法，对adatper进行相应的修改
     */
    public LifeListAdapter createAdapter() {
        // tabId is passed as a string, for example 5 becomes "5".
        return new LifeListAdapter(activity, tabTag, tabIndex, tabId + "");
    }

    /**
     * Tools tabs show the cached items through message 8; with nothing cached they get an empty
     * list and the no-data view.
     */
    private void showToolsList() {
        if (cachedList == null) {
            cachedList = new ArrayList<>();
        }
        handler.obtainMessage(typeEight, cachedList).sendToTarget();
    }

    /**
     * Copies the given items into the fragment's own list, so later removals in onEvent change
     * this copy and not the caller's list.
     */
    public void updateCachedList(ArrayList<CardAdapterItem> list) {
        if (cachedList == null) {
            cachedList = new ArrayList<>();
        }
        cachedList.clear();
        cachedList.addAll(list);
    }

    public void loadPage(final int page) {
        // Ignores a second request while one runs; the caller's page increment is then not rolled
        // back here.
        if (loading) {
            return;
        }
        if (!CommonUtils.isNetworkAvailable(activity)) {
            // Offline rollback example: load-more raised page to 3 and called loadPage(3), so page
            // goes back to 2 and the next scroll asks for 3 again; page 1 is never lowered.
            if (page > 1 && LifeTabFragment.this.page == page) {
                LifeTabFragment.this.page--;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.resetHeader();
            }
            CommonUtils.showToast(activity, R.string.checknet);
            // LoadFinishedEvent is posted on every exit after the busy check, whether the load
            // succeeded, failed or had no network.
            EventBus.getDefault().post(new LoadFinishedEvent());
            return;
        }
        // A fresh first page clears this tab's refresh-divider mark, and for tab 1 it also clears
        // the pending custom-tag reload.
        if (page == 1) {
            LifeMoreTagsFragment.tabLoadedMap.put("" + tabId, false);
            if (tabId == 1) {
                LifeMoreTagsFragment.reloadPending = false;
            }
        }
        // Set on the calling thread before the background task starts, so a second call that
        // arrives before the task runs is still rejected.
        loading = true;
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject cityInfo = settings.getCityInfo();
                    String city_key = settings.getCityKey();
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("app_key", "YOUR_APP_KEY");
                    params.put("app_ts", System.currentTimeMillis() + "");
                    params.put("acctk", syncManager.getAccessToken());
                    params.put("up", "android");
                    params.put("auth_token", CommonUtils.getAuthToken());
                    params.put("uid", syncManager.getUid());
                    params.put("device", syncManager.getDevice());
                    // Only tabs created as local send the city key; every tab sends the latitude
                    // and longitude, empty when the city info lacks them.
                    if (localTab) {
                        params.put("city_key", city_key);
                    }
                    params.put("lat", cityInfo.optString("lat", ""));
                    params.put("lon", cityInfo.optString("lon", ""));
                    params.put("platform", "android");
                    params.put("page", page + "");
                    params.put("tab_id", tabId + "");
                    if (!TextUtils.isEmpty(keyword)) {
                        params.put("text", keyword);
                    }
                    params.put("is_all_tab", "0");
                    params.put("timeline_version", "v3");
                    params.put("local_svc_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "");
                    params.put("cal", settings.getCalendarMode() == 1 ? "full" : "half");
                    // Builds "1,4," and deletes the last comma, giving "nc" = "1,4".
                    StringBuilder optBuilder = new StringBuilder();
                    optBuilder.append("1").append(",").append("4").append(",");
                    if (optBuilder.length() <= 0) {
                        optBuilder.append("0");
                    } else {
                        optBuilder.deleteCharAt(optBuilder.lastIndexOf(","));
                    }
                    params.put("nc", optBuilder.toString());
                    // Custom tags are asked for at most once per refresh or load-more on tab 1,
                    // and only while no custom-tag reload is pending.
                    if (tabId == 1 && !LifeMoreTagsFragment.reloadPending && showCustomTag) {
                        params.put("is_cus_tag", "1");
                        showCustomTag = false;
                    }
                    // Sends the tracked exposure count and this tab's click count, which is "0"
                    // when the tab has no entry in the shared map.
                    params.put("c_pv", ExposureTracker.getNamedTimes().size() + "");
                    if (LifeMoreTagsFragment.tabClickCounts.containsKey(tabId + "")) {
                        params.put("c_click", LifeMoreTagsFragment.tabClickCounts.get(tabId + "") + "");
                    } else {
                        params.put("c_click", "0");
                    }
                    // The signature is computed after the common parameters are added, so any
                    // parameter added after this point would not be covered by it.
                    CommonParams.addCommonParams(ApplicationManager.sContext, params);
                    params.put("app_sign", CommonUtils.generateSign(params));
                    String result = CommonParams.getInstance().postRequest(ApiUrls.headlineUrl, params);
                    // Listeners are told the load finished before the response is parsed, so UI
                    // waiting on it is released even if parsing throws.
                    EventBus.getDefault().post(new LoadFinishedEvent());
                    // Network results are always parsed with needCache true, so the giftGold and
                    // "kuaima" filters never apply here.
                    parseResponse(result, true);
                    // Cleared only after parsing, which keeps scroll-triggered loads out while the
                    // response is still being turned into items.
                    loading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new LoadFinishedEvent());
                    handler.obtainMessage(3).sendToTarget();
                    loading = false;
                }
            }
        });
    }

    /**
     * Synchronized because the background loadPage task and loadIfReady on the UI thread can both
     * call it. It never touches views; every outcome goes to the handler as message 1, 2 or 3.
     */
    private synchronized void parseResponse(String result, boolean needCache) throws Exception {
        if (TextUtils.isEmpty(result)) {
            handler.obtainMessage(3).sendToTarget();
            return;
        }
        JSONObject jsonObject = new JSONObject(result);
        // Any status other than 1000, an empty body or a missing "data" object goes to the error
        // path, message 3.
        if (jsonObject.optInt("status") != 1000) {
            handler.obtainMessage(3).sendToTarget();
            return;
        }
        ArrayList<CardAdapterItem> newList = new ArrayList<>();
        JSONObject data = jsonObject.optJSONObject("data");
        if (data == null) {
            handler.obtainMessage(3).sendToTarget();
            return;
        }
        // Only a network first page updates lastLoadTime and, for tab 1, posts a TYPE_NORMAL stay
        // event; preset data with forceLoad false changes neither.
        if (page == 1 && needCache) {
            lastLoadTime = System.currentTimeMillis();
            if (tabId == 1) {
                PageStayEvent event = new PageStayEvent();
                event.type = PageStayEvent.TYPE_NORMAL;
                EventBus.getDefault().post(event);
            }
        }
        JSONArray array = data.optJSONArray("list");
        hasMore = data.optInt("hasMore");
        incrBy = data.optInt("incrby", 0);
        String contactScheme = data.optString("contact_scheme");
        // Preset data without forceLoad keeps the previous layout value, so it cannot start the
        // custom-tag handling by itself.
        if (needCache) {
            cusTagLayout = data.optInt("cus_tag_layout");
        }
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                LifeItemBean item = new LifeItemBean();
                item.tabId = tabId;
                item.contactScheme = contactScheme;
                item.parseJson(array.optJSONObject(i));
                // GiftGold entries are dropped only when needCache is false, which happens only
                // for preset data loaded without forceLoad.
                if (!needCache) {
                    //过滤金币提示
                    if (TextUtils.equals(item.source, "giftGold"))
                        continue;
                }
                CardAdapterItem cardItem = new CardAdapterItem();
                cardItem.data = item;
                //每个tab只标记一条刷新位置
                if (page > 1 && item.refreshMark == 1 && item.refreshTime != 0 && !TextUtils.isEmpty("" + tabId)
                        && !LifeMoreTagsFragment.tabLoadedMap.get("" + tabId)) {
                    item.showRefreshDivider = true;
                    LifeMoreTagsFragment.tabLoadedMap.put("" + tabId, true);
                }
                // For tab 1, layout 1 marks an entry item from page 2 onward, while layout 2 posts
                // a CusTagChangedEvent at once; either one sets reloadPending, so it happens once
                // until the next first-page load clears it.
                if (!LifeMoreTagsFragment.reloadPending && tabId == 1) {
                    if (cusTagLayout == 1) {
                        if (page >= 2) {
                            LifeMoreTagsFragment.reloadPending = true;
                            item.showCusTagEntry = true;
                        }
                    } else if (cusTagLayout == 2) {
                        LifeMoreTagsFragment.reloadPending = true;
                        EventBus.getDefault().post(new CusTagChangedEvent());
                    }
                }
                // Maps the server item type to an adapter view type; any item type not listed is
                // skipped by continue and never reaches the list.
                switch (item.type) {
                    case 100:
                    case 112:
                        cardItem.type = 11;
                        break;
                    case 101:
                        cardItem.type = 7;
                        // Type 101 items with source "gdt" and a "kuaima" url get view type 21
                        // instead of 7.
                        if (item.source.equals("gdt") && item.url.contains("kuaima")) {
                            cardItem.type = 21;
                        }
                        break;
                    case 102:
                        cardItem.type = 8;
                        break;
                    case 105:
                        cardItem.type = 9;
                        // Only type 105 items look up their local schedule count in the database,
                        // which runs on the parsing thread.
                        applyLocalCount(item);
                        break;
                    case 111:
                        cardItem.type = 6;
                        break;
                    case 114:
                        cardItem.type = 17;
                        break;
                    case 115:
                        cardItem.type = 15;
                        break;
                    case 116:
                        cardItem.type = 10;
                        break;
                    case 117:
                        cardItem.type = 18;
                        break;
                    default:
                        continue;
                }
                // Items from "gdt" with a "kuaima" url are kept only when needCache is true; all
                // other items are always kept.
                if(item.source.equals("gdt")) {
                    if (needCache) {
                        newList.add(cardItem);
                    } else {
                        //去掉广点通kuaima广告
                        if (!item.url.contains("kuaima")) {
                            newList.add(cardItem);
                        }
                    }
                } else {
                    newList.add(cardItem);
                }
            }
        }
        // Page 1 replaces the shown list and any later page appends, because page was set before
        // the request started.
        if (page == 1) {
            handler.obtainMessage(1, newList).sendToTarget();
        } else {
            handler.obtainMessage(2, newList).sendToTarget();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the no-data view retries from page 1 with the spinner shown; tools tabs ignore
        // the tap.
        if (v == noDataLayout && !toolsTab) {
            loadingView.show();
            noDataLayout.setVisibility(View.GONE);
            loadFirstPage();
        }
    }

    /**
     * Handles UI updates on the looper of the thread that created the fragment, so background
     * parsing never touches views directly.
     */
    protected class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:// 重新刷新
                    keyword = "";
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.hide();
                    boolean doRefresh = true;
                    // After a user refresh with incrBy 0, doRefresh becomes false and the old list
                    // stays on screen; the header still gets the count and animates 1500 ms later,
                    // with any pending animation message replaced.
                    if (refreshing) {
                        refreshing = false;
                        boolean showAnim = incrBy > 0;
                        doRefresh = showAnim;
                        adapter.updateHeader(incrBy);
                        if (hasMessages(6)) {
                            removeMessages(6);
                        }
                        sendEmptyMessageDelayed(6, 1500);
                    }
                    if (doRefresh) {
                        ArrayList<CardAdapterItem> dataList = (ArrayList<CardAdapterItem>) msg.obj;
                        LifeTabFragment.this.dataList.clear();
                        LifeTabFragment.this.dataList.addAll(dataList);
                        if (LifeTabFragment.this.dataList.size() > 0) {
                            noDataLayout.setVisibility(View.GONE);
                            adapter.setItems(LifeTabFragment.this.dataList);
                            adapter.notifyDataSetChanged();
                            if (hasMore == 1) {
                                adapter.setBottomPadding(View.VISIBLE);
                            } else {
                                adapter.setBottomPadding(View.GONE);
                            }
                        } else {
                            noDataText.setText(R.string.noData);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // Exposure is rechecked 500 ms after the list changes, once the new rows are
                    // laid out.
                    sendEmptyMessageDelayed(4, 500);
                    break;
                // Appends the next page to the list and shows the bottom padding again only while
                // hasMore is 1.
                case 2:// 继续加载
                    ArrayList<CardAdapterItem> dataList = (ArrayList<CardAdapterItem>) msg.obj;
                    LifeTabFragment.this.dataList.addAll(dataList);
                    adapter.setItems(LifeTabFragment.this.dataList);
                    adapter.notifyDataSetChanged();
                    if (hasMore == 1) {
                        adapter.setBottomPadding(View.VISIBLE);
                    } else {
                        adapter.setBottomPadding(View.GONE);
                    }
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.hide();
                    noDataLayout.setVisibility(View.GONE);
                    break;
                // With items already shown, a failure only shows a toast and steps page back, for
                // example from 3 to 2; with an empty list it shows the failed view instead.
                case 3:// 加载出错
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.hide();
                    if (LifeTabFragment.this.dataList.size() > 0) {
                        CommonUtils.showToast(activity, ApplicationManager.sContext.getString(R.string.load_failed));
                        noDataLayout.setVisibility(View.GONE);
                        if (page > 1) {
                            page--;
                        }
                    } else {
                        noDataText.setText(R.string.getDataFailed2);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    adjustRecyclerHeight();
                    break;
                case 6://插入时的动画效果
                    adapter.animateHeader();
                    break;
                case 7:// 空页面以及加载出错
                    loadingView.hide();
                    noDataText.setText(R.string.getDataFailed2);
                    noDataLayout.setVisibility(View.VISIBLE);
                    break;
                // Tools tabs never page, so the bottom padding is always hidden here.
                case 8://工具tab刷新
                    ArrayList<CardAdapterItem> list = (ArrayList<CardAdapterItem>) msg.obj;
                    LifeTabFragment.this.dataList.clear();
                    LifeTabFragment.this.dataList.addAll(list);
                    loadingView.hide();
                    if (LifeTabFragment.this.dataList.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                        adapter.setItems(LifeTabFragment.this.dataList);
                        adapter.notifyDataSetChanged();
                        adapter.setBottomPadding(View.GONE);
                    } else {
                        noDataText.setText(R.string.noData);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    sendEmptyMessageDelayed(4, 500);
                    break;
            }
        }
    }

    /**
     * 以状态栏及顶部栏以下到屏幕底部为可见区域，处理列表条目
     */
    protected void adjustRecyclerHeight() {
        // Counts the visible area from below the status bar plus 86 dp to the screen height.
        // Failures are only logged, so a tracking error never breaks scrolling.
        try {
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 86.0F);
            int bottom = AppConfig.screenHeight;
            ExposureTracker.trackExposure(recyclerView, top, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyLocalCount(LifeItemBean item) {
        // Stores the count only when it is positive, so the item keeps its parsed localCount
        // otherwise.
        int calendarCount = DBManager.getInstance(activity).findScheduleIdByOtherData("" + item.id);
        if (calendarCount > 0) {
            item.localCount = calendarCount;
        }
    }

    private void loadFirstPage() {
        // Resetting page to 1 first means the result goes through message 1 and replaces the list.
        page = 1;
        loadPage(page);
    }

    public void refresh(boolean reloadFromNet) {
        // Same as refreshWithText with an empty keyword, which clears any earlier search text.
        refreshWithText("", reloadFromNet);
    }

    public void scrollToTop() {
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    /**
     * Scrolls to the top and refreshes unless a request is running. Tools tabs only close the
     * header and post LoadFinishedEvent after 200 ms. reloadFromNet starts the pull header
     * animation instead of calling loadFirstPage directly.
     */
    public void refreshWithText(String text, boolean reloadFromNet) {
        try {
            if (!loading) {
                recyclerView.scrollToPosition(0);
                if (toolsTab) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.resetHeader();
                            }
                            EventBus.getDefault().post(new LoadFinishedEvent());
                        }
                    }, 200);
                } else {
                    refreshing = true;
                    showCustomTag = true;
                    keyword = text;
                    if (reloadFromNet) {
                        refreshLayout.startRefresh();
                    } else {
                        loadFirstPage();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the item at event.position from the cached tools list and from the shown list, only
     * for events whose tag matches this tab and whose position is in range.
     */
    public void onEvent(ApiConfig event) {
        if (event.tag.equals(tabTag)) {
            if (toolsTab && cachedList != null && event.position > -1 && cachedList.size() > event.position) {
                cachedList.remove(event.position);
                if (cachedList.size() <= 0) {
                    noDataText.setText(R.string.noData);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }
            if (event.position > -1 && dataList.size() > event.position) {
                dataList.remove(event.position);
                adapter.notifyDataSetChanged();
                if (event.showToast) {
                    CommonUtils.showToast(activity, R.string.str_del_item_toast);
                }
            }
        }
    }

    /**
     * Runs on the main thread, so it can notify the adapter directly. It copies the counters and
     * flags onto the first item with a matching itemId and stops there; an action other than 1 or
     * an itemId of 0 or less changes nothing.
     */
    public void onEventMainThread(ItemUpdateEvent event) {
        try {
            if (event == null || event.itemId <= 0)
                return;
            if (event.action == 1) {
                //更新内存中对应item状态
                for (int position = 0, size = dataList.size(); position < size; position++) {
                    LifeItemBean bean = (LifeItemBean) dataList.get(position).data;
                    if (bean.itemId == event.itemId) {
                        bean.praiseCount = event.praiseCount;
                        bean.commentCount = event.commentCount;
                        bean.viewCount = event.viewCount;
                        bean.praised = event.praised;
                        bean.collected = event.collected;
                        bean.followed = event.followed;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate; the view is kept while the fragment lives, so
        // events are received until the fragment itself is destroyed.
        EventBus.getDefault().unregister(this);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        // May be null; every call site checks for null before forwarding scroll state or
        // direction.
        this.scrollListener = scrollListener;
    }
}
