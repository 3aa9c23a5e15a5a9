/*
 * Loads and shows a paged card feed for one tab, fetched from the videos URL on a background
 * thread. Results come back to the main thread as ResultHandler messages. Loading starts from
 * loadIfReady once the view exists and the tab is visible, and also from pull-to-refresh, a tap on
 * the empty layout, refreshWithText, or scrolling to the end while the server reports more pages.
 * parseResponse reads the shared page field to decide whether a result replaces dataList (page 1)
 * or is appended to it. The requesting flag keeps requests from overlapping, and EventBus delivers
 * item-removal events between onCreate and onDestroy.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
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

import cn.ralvitor.ecalendar.CalendarDataPager;
import cn.ralvitor.ecalendar.EventCache;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ETBaseRecyclerView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeTabFragment2  extends Fragment  implements View.OnClickListener{
    protected Activity activity;
    protected View rootView;
    protected ETBaseRecyclerView recyclerView;
    protected LifeListAdapter adapter;
    protected AccountManager2 syncManager;
    protected AppSettings settingsManager;
    protected ArrayList<CardAdapterItem> dataList=new ArrayList<CardAdapterItem>();
    /**
     * Server flag taken from data.hasMore. A value of 1 allows the next page to load on scroll and
     * sets zero bottom padding; any other value stops paging.
     */
    protected int hasMore=0;
    /**
     * Taken from data.incrby. On a refresh the user started, it is passed to the adapter header,
     * and a value of 0 or less keeps the old list instead of replacing it.
     */
    protected int increment = 0;
    /**
     * True from the moment loadPage starts its background request until that request finishes or
     * throws. Every load trigger checks it first.
     */
    protected boolean requesting=false;
    /**
     * Refreshed on every scroll callback and compared with the last index of dataList when
     * scrolling stops.
     */
    protected int lastVisiblePosition=0;
    /**
     * 1-based number of the page most recently requested. parseResponse reads it to choose between
     * refresh and load-more, and typeError steps it back after a later page fails.
     */
    protected int page=1;
    //消息的类型
    protected final int typeRefresh = 1;
    /**
     * The codes run from 1 (typeRefresh) to 8 (typeRetry), and each one is a case in
     * ResultHandler.handleMessage.
     */
    protected final int typeLoadMore = typeRefresh + 1;
    protected final int typeError = typeLoadMore + 1;
    protected final int typeDelayedLoad = typeError + 1;
    protected final int typeRequest = typeDelayedLoad + 1;
    protected final int typeTimeout = typeRequest + 1;
    protected final int typeEmpty = typeTimeout + 1;
    protected final int typeRetry = typeEmpty + 1;
    private TextView noDataText;
    /**
     * Built when the fragment is constructed, so it binds to that thread's Looper. Background work
     * posts through it so that view and list changes happen on that thread.
     */
    protected ResultHandler resultHandler=new ResultHandler();
    /**
     * When non-empty, this text is parsed directly as a response by loadIfReady and no request is
     * made. keywordFlag is passed through as parseResponse's flag.
     */
    private String keyword;
    private boolean keywordFlag;
    /**
     * While this is -1 (no arguments read), loadIfReady does nothing. The value -200 shows the
     * empty state without a request.
     */
    private int tabId=-1;
    private String categoryKey;
    private LinearLayout noDataLayout;
    private LoadingView loadingView;
    private CalendarDataPager.ScrollListener scrollListener;
    private boolean viewCreated=false;
    private boolean visibleToUser=false;
    private PullToRefreshRelativeLayout refreshLayout;
    private int tabIndex;
    /**
     * Set by pull-to-refresh and refreshWithText. The next typeRefresh message then shows the
     * increment header and may keep the current list.
     */
    private boolean pendingRefresh=false;
    /**
     * Sent as the "text" parameter when non-empty, and cleared after a successful first page.
     */
    private String searchText="";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;
    }

    /**
     * Puts the tab id and index in the arguments Bundle so readArguments can read them back in
     * onCreate, including when the fragment is recreated.
     */
    public static LifeTabFragment2 newInstance(int tabId,int tabIndex){
        LifeTabFragment2 lifeTabFragment2=new LifeTabFragment2();
        Bundle bundle=new Bundle();
        bundle.putInt("tab_id", tabId);
        bundle.putInt("tab_index", tabIndex);
        lifeTabFragment2.setArguments(bundle);
        return lifeTabFragment2;
    }

    /**
     * Only takes effect if set before the first load, because loadIfReady uses it only while
     * dataList is empty.
     */
    public void setKeyword(String keyword,boolean liveArea) {
        this.keyword=keyword;
        keywordFlag=liveArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is inflated once here, not in onCreateView, so the same views and dataList
        // survive view recreation. readArguments must run before initViews, because createAdapter
        // uses categoryKey, tabIndex and tabId.
        rootView = LayoutInflater.from(activity).inflate(R.layout.more_tags_main_data_view, null);
        syncManager = AccountManager2.getInstance(activity);
        settingsManager = AppSettings.getInstance(activity);
        readArguments();
        initViews();
        EventBus.getDefault().register(this);
    }

    private void readArguments(){
        Bundle bundle=getArguments();
        if(null!=bundle){
            tabId = bundle.getInt("tab_id");
            // onEvent matches removal events against this key. Without a Bundle, tabId stays -1
            // and no loading happens.
            categoryKey = ApiConfig.keyPrefix + tabId;
            tabIndex = bundle.getInt("tab_index");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            visibleToUser=true;
            loadIfReady();
        }else{
            visibleToUser=false;
        }
    }

    protected void loadIfReady(){
        // All four conditions must hold, so a tab that already has data is not reloaded when it
        // becomes visible again.
        if(viewCreated && visibleToUser && dataList.size()<=0 && tabId!=-1){
            if(tabId==-200){
                Message message=resultHandler.obtainMessage(typeEmpty);
                message.sendToTarget();
            }else{
                if (!TextUtils.isEmpty(keyword)) {
                    loadingView.hideLoading();
                    try {
                        // This runs on the calling thread. Results still arrive later as messages,
                        // so dataList changes on a later pass of the main loop.
                        parseResponse(keyword, keywordFlag);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message = resultHandler.obtainMessage(typeError);
                        message.sendToTarget();
                    }
                } else {
                    loadingView.showLoading();
                    noDataLayout.setVisibility(View.GONE);
                    // The page-1 request is posted 500 ms later on resultHandler, so loadPage
                    // starts on the main thread after the loading view is shown.
                    resultHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadFirstPage();
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused, and a view can have only one parent, so it is detached from the
        // previous container before it is returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        }
        // Marks the view as ready, then retries the load in case visibility was set first.
        viewCreated=true;
        loadIfReady();
        return rootView;
    }

    protected void initViews() {
        refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.refresh_rl);
        refreshLayout.setTextColorType(0);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull while a request is running is ignored. The spinner stops when that
                // request's typeRefresh, typeLoadMore or typeError case calls finishRefresh.
                if(!requesting){
                    pendingRefresh=true;
                    reloadFirstPage();
                }
            }

            @Override
            public void onPullReset() {

            }
        });
        recyclerView = (ETBaseRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new EventCache(activity, 1, R.drawable.recycler_list_divider));
        final LinearLayoutManager linearLayoutManager=new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, exposure is reported first. The next page then loads if
                // the last visible row is at or past the last item, hasMore is 1 and no request is
                // running. Example: with 20 items and position 19 visible, 19 >= 19, so page goes
                // from 1 to 2.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adjustListHeight();
                    if(lastVisiblePosition >= dataList.size()-1&&hasMore==1&&!requesting){
                        page++;
                        loadPage(page);
                    }
                }
                // Every state change is forwarded, not only the idle state.
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged2(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition=linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        recyclerView.setOnUpDownScrollListener(new ETBaseRecyclerView.RecyclerUpDownScrollListener() {
            @Override
            public void onDirectionChanged(int scrollDirection) {
                if(scrollListener!=null){
                    scrollListener.onPageChanged(scrollDirection);
                }
            }
        });
        refreshLayout.setRecyclerView(linearLayoutManager);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) rootView.findViewById(R.id.tv_nodata);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        loadingView.setAutoAnim(false);
        adapter=createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called once from initViews. The arguments must already be read, or the adapter gets a null
     * key and tab id -1.
     */
    public LifeListAdapter createAdapter(){
        return new LifeListAdapter(activity, categoryKey, tabIndex, tabId + "");
    }

    /**
     * If there is no network, this stops the refresh spinner, shows a toast and posts typeError,
     * which steps page back when data exists. Otherwise it starts the background request.
     */
    public void loadPage(final int page) {
        if (requesting) {
            return;
        }
        boolean isNetOn= CommonUtils.isNetworkAvailable(activity);
        if(!isNetOn){
            if(refreshLayout.isRefreshing()){
                refreshLayout.finishRefresh();
            }
            CommonUtils.showToast((Context)activity, R.string.checknet);
            Message message=resultHandler.obtainMessage(typeError);
            message.sendToTarget();
        }else{
            // A first-page load resets this tab's entry to false, so one item on a later page can
            // be marked again.
            if(page == 1) VideoMoreTagsFragment.loadedTabs.put(tabId+"", false);
            // Set before the background work starts, so triggers that arrive meanwhile return
            // early.
            requesting = true;
            ApplicationManager.getInstance().executeInBackground(new Runnable() {
                public void run() {
                    try {
                        String response;
                        // Latitude and longitude fall back to empty strings when the city info
                        // lacks them. If anything here or in the request throws, the catch posts
                        // typeError.
                        JSONObject cityInfo2 = LifeTabFragment2.this.settingsManager.getCityInfo();
                        Hashtable<String, String> hashtable = new Hashtable();
                        hashtable.put("acctk", LifeTabFragment2.this.syncManager.getAccessToken());
                        hashtable.put("up","android");
                        hashtable.put("lat", cityInfo2.optString("lat", ""));
                        hashtable.put("lon", cityInfo2.optString("lon", ""));
                        hashtable.put("platform", "android");
                        hashtable.put("page", page+"");
                        hashtable.put("tab_id", LifeTabFragment2.this.tabId+"");
                        if(!TextUtils.isEmpty(searchText)){
                            hashtable.put("text", searchText);
                        }
                        hashtable.put("is_all_tab", "0");
                        hashtable.put("local_svc_version", LifeTabFragment2.this.activity.getPackageManager().getPackageInfo(LifeTabFragment2.this.activity.getPackageName(), 0).versionCode+"");
                        CommonParams.addCommonParams(ApplicationManager.sContext,hashtable);
                        // The signature is computed from the table after every other parameter,
                        // including the common ones, has been added.
                        hashtable.put("app_sign", CommonUtils.getAppSign(hashtable));
                        response = CommonParams.getInstance().doRequest(ApiUrls.videosUrl, hashtable);
                        // With flag true, giftGold items and all gdt items are kept. requesting is
                        // cleared only after the result message has been posted.
                        parseResponse(response, true);
                        requesting = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message=resultHandler.obtainMessage(typeError);
                        message.sendToTarget();
                        requesting = false;
                    }
                }
            });
        }
    }

    /**
     * Called from the background request and, for keyword text, from loadIfReady. An empty string,
     * a status other than 1000, or a missing data object each post typeError.
     */
    private synchronized void parseResponse(String json, boolean flag) throws Exception {
        if (TextUtils.isEmpty(json)) {
            Message message = resultHandler.obtainMessage(typeError);
            message.sendToTarget();
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.optInt("status") == 1000) {
            ArrayList<CardAdapterItem> tempList = new ArrayList<>();
            JSONObject dataObj = jsonObject.optJSONObject("data");
            if (dataObj != null) {
                JSONArray jsonArray = dataObj.optJSONArray("list");
                // These two fields are updated even when the list array is missing.
                hasMore = dataObj.optInt("hasMore");
                increment = dataObj.optInt("incrby",0);
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        LifeItemBean itemBean=new LifeItemBean();
                        itemBean.tabId = tabId;
                        itemBean.parseJson(jsonArray.optJSONObject(i));
                        // With flag false, giftGold items are dropped before any further work.
                        if (!flag && TextUtils.equals(itemBean.adType, "giftGold")){
                            continue;
                        }
                        CardAdapterItem item=new CardAdapterItem();
                        item.data=itemBean;
                        // 每个标签在加载更多时只标记一次
                        if(page > 1 && 1 == itemBean.markFlag && 0 != itemBean.markTime && !TextUtils.isEmpty(tabId+"") && !VideoMoreTagsFragment.loadedTabs.get(tabId+""))
                        {
                            itemBean.showMark = true;
                            VideoMoreTagsFragment.loadedTabs.put(tabId + "", true);
                        }
                        // Only card types 115 and 119 are kept, as adapter types 15 and 20. Any
                        // other card type is skipped.
                        switch(itemBean.cardType){
                            case 115:
                                item.type=15;
                                break;
                            case 119:
                                item.type=20;
                                break;
                            default:
                                continue;
                        }
                        // gdt items are always kept when flag is true. When flag is false, they
                        // are dropped only if adSource is kuaima.
                        if(itemBean.adType.equals("gdt")) {
                            if(flag){
                                tempList.add(item);
                            }else if (!itemBean.adSource.equals("kuaima")) {
                                tempList.add(item);
                            }
                            continue;
                        }
                        tempList.add(item);
                    }
                }
                // The choice uses the page field at this moment. The filtered list travels to the
                // main thread as msg.obj.
                if(page==1){
                    Message message = resultHandler.obtainMessage(typeRefresh,tempList);
                    message.sendToTarget();
                }else{
                    Message message = resultHandler.obtainMessage(typeLoadMore,tempList);
                    message.sendToTarget();
                }
            } else {
                Message message = resultHandler.obtainMessage(typeError);
                message.sendToTarget();
            }
        } else {
            Message message = resultHandler.obtainMessage(typeError);
            message.sendToTarget();
        }
    }

    @Override
    public void onClick(View view) {
        // A tap on the empty or error layout shows loading and requests page 1 again.
        if (view==noDataLayout) {
            loadingView.showLoading();
            noDataLayout.setVisibility(View.GONE);
            reloadFirstPage();
        }
    }

    protected void adjustListHeight(){
        try {
            // The top offset is the status bar height plus 86 dp converted to pixels. It is passed
            // with the screen height to ExposureTracker. Exceptions are only logged, so a tracking
            // failure does not reach the scroll listener.
            int mainHeightNoTop=CommonUtils.getStatusBarHeight(activity)+CommonUtils.dip2px(activity,86.0F);
            ExposureTracker.trackExposure(recyclerView,mainHeightNoTop, AppConfig.screenHeight);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void reloadFirstPage(){
        // page is reset even if loadPage then returns early because a request is running.
        page=1;
        loadPage(page);
    }

    public void refresh(boolean showLoadingView){
        // An empty text clears any previous search text.
        refreshWithText("",showLoadingView);
    }

    public void refreshWithText(String text,boolean showLoadingView){
        try {
            // Ignored while a request runs. Otherwise it scrolls to the top, optionally starts the
            // spinner, marks pendingRefresh, stores the text, and loads page 1 20 ms later on the
            // main thread.
            if(!requesting){
                recyclerView.scrollToPosition(0);
                if(showLoadingView)
                    refreshLayout.startRefresh();
                pendingRefresh=true;
                searchText=text;
                resultHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFirstPage();
                    }
                },20);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * EventBus finds this method by its name. It removes the item at position only when the tag
     * equals this tab's categoryKey and position is in range. Example: position 3 with 5 items
     * removes the fourth.
     */
    public void onEvent(ApiConfig apiConfig){
        if (apiConfig.tag.equals(categoryKey) && apiConfig.position > -1 && dataList.size() > apiConfig.position) {
            dataList.remove(apiConfig.position);
                adapter.notifyDataSetChanged();
            if (apiConfig.showToast) {
                CommonUtils.showToast(activity, R.string.str_del_item_toast);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with register in onCreate, so events stop after destruction.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every change to dataList and the views happens in these cases on the handler's thread.
     */
    protected class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case typeRefresh:
                    // Cleared so that later pages and reloads are requested without the text.
                    searchText="";
                    //生活成功请求后结束刷新动画
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    loadingView.hideLoading();
                    boolean needRefresh = true;
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        // On a user refresh, the list is replaced only when incrby is above 0.
                        // Example: incrby 0 updates the header but keeps the old rows. The header
                        // is hidden 1.5 s later by typeTimeout, which restarts any pending
                        // timeout.
                        needRefresh = increment > 0;
                        adapter.updateHeader(increment);
                        if (hasMessages(typeTimeout)) {
                            removeMessages(typeTimeout);
                        }
                        sendEmptyMessageDelayed(typeTimeout, 1500L);
                    }
                    if (needRefresh) {
                        ArrayList<CardAdapterItem> list= (ArrayList<CardAdapterItem>) msg.obj;
                        dataList.clear();
                        dataList.addAll(list);
                            if (dataList.size() > 0) {
                                noDataLayout.setVisibility(View.GONE);
                                adapter.setItems(dataList);
                                adapter.notifyDataSetChanged();
                                // Bottom padding is 0 while more pages exist and 8 at the end of
                                // the feed.
                                if (hasMore == 1){
                                    adapter.setBottomPadding(0);
                                }else{
                                    adapter.setBottomPadding(8);
                                }
                            } else {
                                noDataText.setText(R.string.noData);
                                noDataLayout.setVisibility(View.VISIBLE);
                            }
                    }
                    // Exposure is reported 500 ms later through typeDelayedLoad, after the adapter
                    // change.
                    sendEmptyMessageDelayed(typeDelayedLoad,500);
                    break;
                case typeLoadMore:
                    ArrayList<CardAdapterItem> list= (ArrayList<CardAdapterItem>) msg.obj;
                    // Pages are appended in arrival order, and the adapter gets the whole list
                    // again.
                    dataList.addAll(list);
                        adapter.setItems(dataList);
                        adapter.notifyDataSetChanged();
                        if(hasMore==1){
                            adapter.setBottomPadding(0);
                        }else{
                            adapter.setBottomPadding(8);
                        }
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    loadingView.hideLoading();
                    noDataLayout.setVisibility(View.GONE);
                    break;
                case typeError:
                    //生活错误后结束刷新动画
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    loadingView.hideLoading();
                    if(dataList.size()>0){
                        CommonUtils.showToast(activity, ApplicationManager.sContext.getString(R.string.load_failed));
                        noDataLayout.setVisibility(View.GONE);
                        // Undoing the increment makes the next scroll request the same page.
                        // Example: page 3 fails, page becomes 2, and the next scroll to the end
                        // asks for 3 again.
                        if(page>1){
                            page--;
                        }
                    }else{
                        noDataText.setText(R.string.getDataFailed2);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case typeDelayedLoad:
                    adjustListHeight();
                    break;
                case typeTimeout:
                    // Sent 1.5 s after a user refresh to remove the increment header.
                    adapter.hideHeader();
                    break;
                case typeEmpty:
                    // Posted by loadIfReady for tab id -200, and shows the failure layout without
                    // a request.
                    loadingView.hideLoading();
                    noDataText.setText(R.string.getDataFailed2);
                    noDataLayout.setVisibility(View.VISIBLE);
                    break;
                case typeRetry:
                    // Replaces the list like typeRefresh, but it ignores pendingRefresh, always
                    // uses bottom padding 8, and leaves searchText unchanged.
                    ArrayList<CardAdapterItem> nList= (ArrayList<CardAdapterItem>) msg.obj;
                    dataList.clear();
                    dataList.addAll(nList);
                        loadingView.hideLoading();
                        if (dataList.size() > 0) {
                            noDataLayout.setVisibility(View.GONE);
                            adapter.setItems(dataList);
                            adapter.notifyDataSetChanged();
                            adapter.setBottomPadding(8);
                        } else {
                            noDataText.setText(R.string.noData);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                    sendEmptyMessageDelayed(typeDelayedLoad,500);
                    break;
            }
        }
    }

    /**
     * May be null, and both scroll callbacks check for that before forwarding.
     */
    public void setScrollListener(CalendarDataPager.ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void reportTabClick(){
        JSONObject obj = new JSONObject();
        try {
            // The tab id is sent as a string in the JSON detail of the click statistic.
            obj.put("category_id",tabId+"");
        }catch (JSONException e){
            e.printStackTrace();
        }
        StatisticsUtils.logEvent("click", -101, 30, 0, "", obj.toString());
    }
}
