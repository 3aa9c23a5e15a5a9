/*
 * Shows a tab strip over a pager of LifeTabFragment2 pages, one page per tab in a list fetched
 * from the video tabs API, showing a cached copy of the list first. On creation loadCachedData
 * parses the cached response if there is one and schedules a fresh request 600 ms later, or
 * requests at once. handleTabsResponse turns either response into message 1 (tab list) or 2
 * (failure) on the handler, and handlerMessage rebuilds the pages through setupPages or shows the
 * no-data view. currentPosition and channelEnterTime time how long each tab stays selected,
 * logging channel_exit on tab changes and pauses and page_view on entry. EventBus events select a
 * tab, request the list again or refresh the current page.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.SetScrollableViewPage;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.event.busEvent.TabSelectEvent;
import cn.ralvitor.ecalendar.event.busEvent.UserEvent;
import cn.ralvitor.ecalendar.CalendarDataPager.ScrollListener;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.TabInfo;
import cn.ralvitor.ecalendar.tools.tag.VideoChannelManageActivity;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMoreTagsFragment extends Fragment implements View.OnClickListener, HandlerHelper.MessageCallback {

    /**
     * Static, so every instance shares it; setupPages resets it to one false entry per tab, keyed
     * by the tab id as a string.
     */
    public static HashMap<String, Boolean> loadedTabs = new HashMap<>();

    /**
     * Set before the background request starts and cleared when it ends, so requestTabs ignores
     * calls while one is in flight.
     */
    private boolean isLoading;
    private Activity activity;
    private AccountManager2 userManager;
    private View rootView;
    /**
     * Sent as the "text" parameter only when non-empty; cleared once a non-empty tab list arrives.
     */
    private String keyword;

    private LinearLayout noDataLayout;
    private TextView noDataText, noDataButton;
    private LoadingView loadingView;
    private TextView tv_more;

    private TabPageIndicator tabIndicator;
    private LifePagerAdapter pagerAdapter;
    private SetScrollableViewPage viewPager;

    /**
     * True when the last parsed response came from the network, false when it came from the cache;
     * passed to the selected page together with cachedData.
     */
    private boolean isCached;
    /**
     * Response JSON handed to the selected page in setupPages; empty when the cached response was
     * saved for a different tabId.
     */
    private String cachedData;
    /**
     * Once a cached list has been parsed, later requests leave the loading view hidden.
     */
    private boolean usedCache;

    /**
     * Id of the tab to select, as a string; empty until a TabSelectEvent sets it. It is sent as
     * tab_id and matched against tab ids in setupPages.
     */
    private String tabId = "";

    private ScrollListener tabListener;

    private ArrayList<Fragment> pageFragments = new ArrayList<>();
    private List<TabInfo> tabs = new ArrayList<>();

    // statistics
    private int currentPosition;
    /**
     * Milliseconds from System.nanoTime, so only differences matter; currentPosition and
     * channelEnterTime both at -1 mean timing is paused.
     */
    private long channelEnterTime;
    // first page view has been reported
    private boolean hasReportedFirstPage;
    /**
     * Mirrors onHiddenChanged so onResume and onPause leave timing alone while the fragment is
     * hidden.
     */
    private boolean hidden;

    /**
     * 只统计用户触摸引起的页面切换，代码切换的页面不统计
     */
    private boolean userScrolled;
    /**
     * Message 1 carries the parsed tab list, 2 signals failure and 3 triggers a fresh request;
     * handlerMessage dispatches them.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Inflated without a parent in onCreate, so initViews can wire the views before initData
        // starts loading, and onCreateView can return the same view each time.
        rootView = activity.getLayoutInflater().inflate(R.layout.layout_video_more_tags_content, null);

        initViews();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so rootView is detached from the container it joined
        // last time before being returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initData() {
        loadCachedData();
    }

    private void initViews() {
        userManager = AccountManager2.getInstance(activity);

        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) rootView.findViewById(R.id.tv_nodata);
        noDataButton = (TextView) rootView.findViewById(R.id.tv_nodata_btn);
        noDataButton.setOnClickListener(this);
        CommonUtils.setButtonStyle(noDataButton, 4);

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);

        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        tabIndicator.setIsAverageView(false);
        tabIndicator.setIndicatorWidthSelfAdaption(true);
        tabIndicator.setTextSize(16);
        tabIndicator.setSelectTextSize(18);
        tabIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                // Tapping the already selected tab asks the listener to scroll up and refreshes
                // the current page.
                if (tabListener != null) {
                    tabListener.onScrollUp(position);
                }
                refreshCurrentPage(true);
            }

            @Override
            public void onTabSelected(int position) {
                // A tap on another tab logs tab_change with the tab id as category_id, then
                // restarts channel timing for that tab.
                if (tabs != null && tabs.size() > position && position >= 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("category_id", "" + tabs.get(position).id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    StatisticsUtils.logEvent("tab_change", tabs.get(position).id,
                            30, 0, "", jsonObject.toString());

                    onChannelChanged(position);
                }
            }
        });

        tv_more = (TextView) rootView.findViewById(R.id.tv_more);
        tv_more.setOnClickListener(this);

        viewPager = (SetScrollableViewPage) rootView.findViewById(R.id.viewPager);
        pagerAdapter = new LifePagerAdapter(getChildFragmentManager());
        pagerAdapter.setCallback(tabListener);
        viewPager.setAdapter(pagerAdapter);

        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only touch-driven page changes count: the touch listener below sets
                // userScrolled, and clearing it here keeps a later setCurrentItem from code from
                // being logged as a user page view.
                if (userScrolled) {
                    userScrolled = false;

                    if (tabs != null && tabs.size() > position && position >= 0) {
                        StatisticsUtils.logEvent("page_view", tabs.get(position).id
                                , 30, 0, "", "");

                        onChannelChanged(position);
                    }

                    if (tabListener != null) {
                        tabListener.onScrolled(viewPager.getCurrentItem());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ((RelativeLayout) rootView.findViewById(R.id.rl_root)).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userScrolled = true;
                // Returning false leaves the event unconsumed, so the flag is set without taking
                // over the touch.
                return false;
            }
        });
    }

    private void onChannelChanged(int position) {
        try {
            // Only a real change counts: the old tab's time is logged before the new start time is
            // taken. For example, entering tab 0 at 10000 ms and switching to tab 2 at 13500 ms
            // logs channel_exit for tab 0 with use_time_ms 3500.
            if (currentPosition != position) {
                reportChannelUsage();

                currentPosition = position;
                channelEnterTime = System.nanoTime() / 1000000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportChannelUsage() {
        // channel usage duration
        try {
            // Both at -1 means timing is paused, so a pause followed by a tab change logs nothing
            // twice.
            if (currentPosition != -1 && channelEnterTime != -1) {
                JSONObject jsonObject = new JSONObject();

                long currentTime = System.nanoTime() / 1000000;
                long dt = (currentTime - channelEnterTime);
                // A zero or negative elapsed time is not logged.
                if (dt > 0) {
                    jsonObject.put("use_time_ms", dt);

                    // The label is "-3." plus the 1-based tab index, so position 2 gives "-3.3".
                    StatisticsUtils.logEvent("channel_exit",
                            tabs.get(currentPosition).id, 30, 0,
                            "-3." + (currentPosition + 1), jsonObject.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPages() {
        try {
            // Rebuilds one LifeTabFragment2 per tab, then selects the tab whose id equals tabId,
            // or the first tab when none matches.
            int selectPosition = 0;

            loadedTabs.clear();
            pageFragments.clear();

            for (int i = 0, size = tabs.size(); i < size; ++i) {
                TabInfo tb = tabs.get(i);
                loadedTabs.put(tb.id + "", false);

                LifeTabFragment2 fragment = LifeTabFragment2.newInstance(tb.id, i);
                pageFragments.add(fragment);

                // When several tabs share the id, the last one wins because the loop keeps going.
                if (tabId.equals(tb.id + "")) {
                    selectPosition = i;
                }
            }

            // Only the selected page receives the response JSON.
            if (!TextUtils.isEmpty(cachedData)) {
                LifeTabFragment2 fragment = (LifeTabFragment2) pageFragments.get(selectPosition);
                fragment.setKeyword(cachedData, isCached);
            }

            pagerAdapter.setPageTitles(tabs);
            pagerAdapter.setFragments(pageFragments);

            tabIndicator.notifyDataSetChanged();

            // Timing restarts here because the page list was replaced.
            currentPosition = selectPosition;
            channelEnterTime = System.nanoTime() / 1000000;

            viewPager.setCurrentItem(selectPosition, true);

            // onPageSelected logs only after a user touch, so the first page view is logged here
            // instead, once per fragment instance.
            if (!hasReportedFirstPage) {
                hasReportedFirstPage = true;
                StatisticsUtils.logEvent("page_view", tabs.get(selectPosition).id
                        , 30, 0, "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestTabs(final int page) {
        // Does nothing while a request is in flight; the page argument goes out as the "page"
        // parameter.
        if (!isLoading) {
            if (!usedCache) {
                noDataLayout.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            isLoading = true;
            ApplicationManager.getInstance().executeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        Hashtable<String, String> hts = new Hashtable<>();
                        hts.put("acctk", userManager.getAccessToken());
                        hts.put("up", "android");
                        hts.put("platform", "android");
                        hts.put("page", page + "");
                        hts.put("tab_id", tabId);
                        hts.put("is_all_tab", "1");

                        if (!TextUtils.isEmpty(keyword)) {
                            hts.put("text", keyword);
                        }

                        hts.put("local_svc_version", activity.getPackageManager().getPackageInfo(
                                activity.getPackageName(), 0).versionCode + "");

                        CommonParams.addCommonParams(ApplicationManager.sContext, hts);
                        // The signature is computed from the table after the common parameters are
                        // added, so it must stay the last parameter put in.
                        hts.put("app_sign", CommonUtils.getAppSign(hts));
                        String responseBody = CommonParams.getInstance().httpRequest(ApiUrls.videoTabsUrl, hts);

                        // Parsing runs on this background thread and reports through the handler;
                        // a network or JSON exception posts message 2 instead. Either path clears
                        // isLoading.
                        handleTabsResponse(responseBody, true);

                        isLoading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.obtainMessage(2).sendToTarget();
                        isLoading = false;
                    }
                }
            });
        }
    }

    private void loadCachedData() {
        boolean hasCache = false;
        try {
            Cursor cursor = CacheManager.getInstance(activity)
                    .getCache("VideoMoreTagsContentFragment");

            String responseBody = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 2 of the first cached row is read as the response body.
                    responseBody = cursor.getString(2);
                }
                cursor.close();
            }

            if (!TextUtils.isEmpty(responseBody)) {
                usedCache = true;
                // A cached list is shown first; if parsing throws, hasCache stays false and the
                // request below runs at once.
                handleTabsResponse(responseBody, false);
                hasCache = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            usedCache = false;
        }

        if (hasCache) {
            // The fresh request waits 600 ms via message 3, so the message 1 already posted for
            // the cached tabs is handled first.
            handler.sendEmptyMessageDelayed(3, 600);
        } else {
            requestTabs(1);
        }
    }


    public void refreshCurrentPage(boolean onTop) {
        refreshPage(onTop, false);
    }

    public void refreshPage(boolean onTop, boolean animate) {
        try {
            // Refreshes the page the pager currently shows, if its index is within pageFragments,
            // and reports the tab click to it.
            if (pageFragments.size() > viewPager.getCurrentItem()) {
                LifeTabFragment2 f = (LifeTabFragment2) pageFragments.get(viewPager
                        .getCurrentItem());
                if (f != null) {
                    f.refresh(onTop);

                    f.reportTabClick();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because it runs on the background thread for network data and on the calling
     * thread for cached data, and both rewrite cachedData. The parsed tabs go to the main thread
     * with message 1. Only status 1000 with a "data" object counts as success; anything else posts
     * message 2.
     */
    private synchronized void handleTabsResponse(String responseBody, boolean refresh) throws Exception {
        if (!TextUtils.isEmpty(responseBody)) {
            JSONObject json = new JSONObject(responseBody);

            if (json.optInt("status") == 1000) {
                JSONObject dataJson = json.optJSONObject("data");

                if (dataJson != null) {
                    List<TabInfo> newTabs = new ArrayList<>();
                    isCached = refresh;

                    if (refresh) {
                        // 保存json数据
                        json.put("tab_id", tabId);
                        cachedData = json.toString();

                        CacheManager.getInstance(activity).saveCache("VideoMoreTagsContentFragment", json.toString(), System.currentTimeMillis());
                    } else {
                        String tid = json.optString("tab_id", "");

                        // The cached response is passed on to a page only if it was saved for the
                        // current tabId.
                        if (tabId.equals(tid)) {
                            cachedData = responseBody;
                        } else {
                            cachedData = "";
                        }
                    }

                    JSONArray jsonArray = dataJson.optJSONArray("tab");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            TabInfo ti = new TabInfo();
                            ti.parse(jsonArray.optJSONObject(i));

                            // Tabs that carry a url are dropped; only tabs without one become
                            // pages.
                            if (TextUtils.isEmpty(ti.url)) {
                                newTabs.add(ti);
                            }
                        }
                    }

                    // A network result is always posted, even when empty, so an empty list shows
                    // the no-data view; an empty cached list posts nothing and leaves the screen
                    // to the pending network request.
                    if (refresh) {
                        handler.obtainMessage(1, newTabs).sendToTarget();
                    } else {
                        if (newTabs.size() > 0) {
                            handler.obtainMessage(1, newTabs).sendToTarget();
                        }
                    }
                } else {
                    handler.obtainMessage(2).sendToTarget();
                }
            } else {
                handler.obtainMessage(2).sendToTarget();
            }
        } else {
            handler.obtainMessage(2).sendToTarget();
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        // Messages that arrive after the fragment is detached are dropped.
        if (isDetached()) {
            return;
        }

        switch (msg.what) {
            case 1:
                loadingView.setVisibility(View.GONE);

                // tabs is replaced only when the message carries a list.
                if (msg.obj instanceof List) {
                    tabs.clear();
                    tabs.addAll((List<TabInfo>) msg.obj);
                }

                if (tabs.size() > 0) {
                    keyword = "";
                    noDataLayout.setVisibility(View.GONE);
                    setupPages();
                } else {
                    noDataText.setText(R.string.noData);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                loadingView.setVisibility(View.GONE);

                // A failure keeps any tabs already shown, for example from the cache, and shows
                // the error text only when there is nothing to show.
                if (tabs.size() > 0) {
                    noDataLayout.setVisibility(View.GONE);
                } else {
                    noDataText.setText(R.string.getDataFailed2);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                requestTabs(1);
                break;
        }
    }

    public void onEventMainThread(TabSelectEvent mTabSelectEvent) {
        if (mTabSelectEvent != null) {
            // A tabId of -1 keeps the current tabId.
            if (mTabSelectEvent.tabId != -1) {
                tabId = mTabSelectEvent.tabId + "";
            }

            // Type 1 jumps to an already loaded tab with that id and does nothing if none matches;
            // any other type requests the list again so setupPages selects tabId.
            if (mTabSelectEvent.type == 1) {
                for (int i = 0; i < tabs.size(); i++) {
                    if (tabs.get(i).id == mTabSelectEvent.tabId) {
                        viewPager.setCurrentItem(i, true);
                        break;
                    }
                }
            } else {
                requestTabs(1);
            }
        }
    }

    public void onEventMainThread(UserEvent event) {
        if (event == null) {
            return;
        }

        // Events whose tag starts with the video tag prefix refresh the page on screen.
        if (event.tag.startsWith(ApiConfig.videoTagPrefix)) {
            refreshCurrentPage(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While hidden, timing stays paused until onHiddenChanged shows the fragment again.
        if (!hidden) {
            resumeTracking();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        this.hidden = hidden;
        if (this.hidden) {
            pauseTracking();
        } else {
            resumeTracking();
        }
    }

    @Override
    public void onPause() {
        // When hidden, timing was already paused in onHiddenChanged.
        if (!hidden) {
            pauseTracking();
        }

        super.onPause();
    }

    private void pauseTracking() {
        reportChannelUsage();

        // The -1 pair marks timing as paused for reportChannelUsage and resumeTracking.
        currentPosition = -1;
        channelEnterTime = -1;
    }

    private void resumeTracking() {
        try {
            // Timing restarts only after a pause, at the pager's current item.
            if (currentPosition == -1 && channelEnterTime == -1) {
                currentPosition = viewPager.getCurrentItem();
                channelEnterTime = System.nanoTime() / 1000000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A page_view is logged on each resume, but only once setupPages has logged the first one.
        if (hasReportedFirstPage) {
            int position = viewPager.getCurrentItem();
            if (tabs != null && position >= 0 && tabs.size() > position) {
                StatisticsUtils.logEvent("page_view", tabs.get(position).id,
                        30, 0, "", "");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == noDataButton) {
            requestTabs(1);
        } else if (v == tv_more && viewPager.getCurrentItem() < tabs.size()) {
            Intent intent = new Intent(activity, VideoChannelManageActivity.class);
            intent.putExtra("tag_id", tabs.get(viewPager.getCurrentItem()).id);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
        }
    }

    public static void clearLoadedTabs() {
        // Empties the static map that every instance shares.
        loadedTabs.clear();
    }
}
