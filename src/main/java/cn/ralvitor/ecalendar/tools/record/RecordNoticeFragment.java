/*
 * Shows a tab with a pull-to-refresh list. Its header rows hold a banner carousel and an entry
 * grid, and below them come reminder rows and a paged notebook section. Sync, login, category and
 * tag events reset pageNumber, bump loadGeneration and run loadNotesFirstPage on the application's
 * cached executor. The loaders post finished rows to NoticeHandler, which replaces or extends
 * items, the list the adapter shows. Reaching the list end runs loadNextPage the same way, and a
 * page stamped with an older generation is dropped. Resume, pause and hide changes drive the
 * enter/exit analytics, banner pausing and setPageVisible.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.LoginStateEvent2;
import cn.ralvitor.ecalendar.eventbus.event.NoteCategoryEvent;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.bean.NoticeEntry;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.search.SearchBarView;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoteDataLoader;
import cn.ralvitor.ecalendar.tools.pubnotice.LoginNoticeDialog;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordNoticeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Builds the reminder rows and the notebook pages. It is created in initView, so every load
     * method depends on initView having run first.
     */
    private NoticeRecordLoader dataLoader;
    private TextView titleView;
    private LinearLayout noteBar;
    private TextView noteCatView;
    /**
     * Position just past the last visible row, set in onScroll. It counts header rows as well as
     * items.
     */
    private int lastVisibleIndex;
    private View rootView;
    private PullToRefreshRelativeLayout refreshLayout;
    private LoginNoticeDialog noticeDialog;
    private ETBaseListView listView;
    /**
     * Header holder for the banner carousel, filled by updateHeaderData and paused or resumed with
     * the page's visibility.
     */
    private TopBannerHolder headerView;
    /**
     * Header holder for the entry grid, filled by updateToolsView with server entries or the
     * built-in defaults.
     */
    private EntryGridHolder toolsView;
    private SearchBarView searchBar;
    private RelativeLayout topBar;
    private MainActivity.MainTabCallback mainCallback;
    private FutureRecordAdapter adapter;
    /**
     * Singleton source of the banner ads (current record) and the grid ads (second record).
     */
    private RecordSelection dataCache;
    protected ApplicationManager appManager = null;
    /**
     * Account uid seen at the last enter. A different uid on a later enter triggers a sync
     * request.
     */
    private String cachedAccount = "";
    /**
     * exitReported and enterReported flip as a pair, so the one-time work in reportEnter runs once
     * per enter/exit cycle even when both resume and unhide fire.
     */
    private boolean exitReported = false;
    private boolean enterReported = false;
    /**
     * Mirrors onHiddenChanged, so that onResume and onPause skip reporting while the fragment is
     * hidden.
     */
    private boolean hidden = false;
    /**
     * The one list instance handed to the adapter. It is cleared and extended only in
     * NoticeHandler, so rows change on the handler's thread.
     */
    private ArrayList<DisplayState> items = new ArrayList<>();
    /**
     * The no-arg Handler constructor binds to the looper of the thread that builds the fragment.
     * Executor tasks post here to get their rows back onto that thread.
     */
    private NoticeHandler handler = new NoticeHandler();
    /**
     * Message codes for NoticeHandler: first page replaces items, next page appends, scroll check
     * reruns exposure tracking.
     */
    private final int MSG_LOAD_FIRST = 7, MSG_LOAD_MORE = 8, MSG_SCROLL_CHECK = 9;
    /**
     * List position (headers included) of the notebook category header row, or -1 until one has
     * scrolled to the top. Once set it stays until a later scroll overwrites it.
     */
    private int lastFoldPosition = -1;
    private String noteCategoryName = "";
    /**
     * Selected note category. The tag handler resets it to -2 together with an empty name, which
     * shows the "all notes" label.
     */
    private int noteCategoryId = -2;
    /**
     * Whether the last loaded page reported more data. It gates both the scroll trigger and
     * loadNextPage.
     */
    private boolean hasMore = false;
    /**
     * Last notebook page accepted. It is reset to 1 on every reload and incremented only when a
     * non-empty next page is applied.
     */
    private int pageNumber = 1;
    /**
     * refreshData rebuilds the banner only while this equals 2.
     */
    private int pageMode = 2;
    /**
     * Set when a next-page request starts and cleared when its result message is handled, so only
     * one next-page load runs at a time.
     */
    private boolean loadingMore = false;
    private LoadingViewBottom footerLoading = null;
    /**
     * Stamp for next-page requests. It is bumped on every reload and every first-page delivery,
     * and it is volatile because loadNextPage reads it on an executor thread.
     */
    private volatile int loadGeneration = 0;

    /**
     * Create new instance of fragment with args
     */
    public static RecordNoticeFragment newInstance(boolean isSelect) {
        // Stores the flag under the "isSelect" argument key.
        RecordNoticeFragment fragment = new RecordNoticeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once in initView and reused. It is detached from any previous parent
        // because a view can have only one parent. The method returns null if initView has not run
        // yet.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Search bar registrations are dropped before the fragment is torn down.
        if (null != searchBar) {
            searchBar.unregisterEvents();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While hidden, onHiddenChanged has already reported the exit, so resume does not report
        // an enter.
        if (!hidden) {
            reportEnter();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: a hidden page has already reported its exit.
        if (!hidden) {
            reportExit();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored before reporting so later onResume/onPause calls see the new state.
        this.hidden = hidden;
        if (hidden) {
            reportExit();
        } else {
            reportEnter();
        }
    }

    /**
     * Logs an "exit" access event every time it is called. It then arms the next enter, pauses the
     * banner and clears page visibility.
     */
    private void reportExit() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", "cn.ralvitor.ecalendar.tools.record.NoticeManagerFragment");
            jsonObject.put("action", "exit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonUtils.logDebug("peacock---->args:" + jsonObject);
        PeacockManager.getInstance(getActivity(), AppConfig.PEACOCK_KEY).onEvent(getActivity(), "act-access",
                jsonObject);

        // Flipping the pair here lets the next reportEnter run its one-time work again.
        if (!exitReported) {
            exitReported = true;
            enterReported = false;
        }
        if (headerView != null) {
            headerView.pauseBanner();
        }
        com.d.a.b_2.b("main.recordView");
        setPageVisible(false);
    }

    /**
     * Logs an "enter" access event on every call. Page-view stats, the account-change sync and
     * banner resume run only once per enter/exit cycle.
     */
    private void reportEnter() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", "cn.ralvitor.ecalendar.tools.record.NoticeManagerFragment");
            jsonObject.put("action", "enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonUtils.logDebug("peacock---->args:" + jsonObject);
        PeacockManager.getInstance(getActivity(), AppConfig.PEACOCK_KEY).onEvent(getActivity(), "act-access",
                jsonObject);

        if (!enterReported) {
            StatisticsUtils.logEvent("page_view", -1, 22, 0, "", "");
            exitReported = false;
            enterReported = true;
            // Example: with "" cached and uid "123" after a login, a sync is requested and "123"
            // is cached. A later enter with "123" does nothing, and a logout to an empty uid only
            // updates the cache.
            if (!cachedAccount.equals(AccountManager2.getInstance(getActivity()).getUid())) {
                if (!TextUtils.isEmpty(AccountManager2.getInstance(getActivity()).getUid())) {
                    if (mainCallback != null) {
                        mainCallback.requestSync();
                    }
                }
                cachedAccount = AccountManager2.getInstance(getActivity()).getUid();
            }
            if (headerView != null) {
                headerView.resumeBanner();
            }
        }
        com.d.a.b_2.a("main.recordView");
        setPageVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setMainTabCallback(MainActivity.MainTabCallback callback) {
        this.mainCallback = callback;
    }

    /**
     * Accepts types 0, 1, 2, 3, 5, 6, 8, 9 and 11, the same set onSyncEvent refreshes on. Types 4,
     * 7 and 10 are rejected.
     */
    @Override
    public boolean acceptsSyncEvent(SyncStatusEvent event) {
        if (event.type == 0 || event.type == 1 || event.type == 3 || event.type == 8 || event.type == 9
                || event.type == 5 || event.type == 6 || event.type == 2 || event.type == 11) {
            return true;
        }
        return false;
    }

    @Override
    public void initView() {
        // Sets up the executor owner and the loader that the load methods use, then builds the
        // view tree and ends with loadAllData.
        this.appManager = ApplicationManager.getInstance();
        this.dataLoader = new NoticeRecordLoader(getActivity());

        // Inflated with no parent; onCreateView attaches or reattaches it.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_notice_manager, null);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        dataCache = RecordSelection.getInstance();

        cachedAccount = AccountManager2
                .getInstance(getActivity())
                .getUid();
        refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.refresh_rl);
        refreshLayout
                .setLabels(
                        getResources().getString(R.string.refresh_release_syn),
                        getResources().getString(R.string.refresh_pull_syn),
                        getResources().getString(R.string.refresh_syning));
        refreshLayout.setTextColorType(0);
        refreshLayout
                .setOnRefreshListener(refreshListener);

        RelativeLayout statusBarSpace = (RelativeLayout) rootView.findViewById(R.id.rl_1);
        // On KitKat and newer the spacer's top margin equals the status bar height, so the content
        // starts below a translucent status bar. Its own height stays 0.
        int paddingTop = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paddingTop = CommonUtils.getStatusBarHeight(getActivity());
        }
        RelativeLayout.LayoutParams spaceParams = (RelativeLayout.LayoutParams) statusBarSpace.getLayoutParams();
        spaceParams.topMargin = paddingTop;
        spaceParams.height = 0;

        topBar = (RelativeLayout) rootView.findViewById(R.id.ll_record_topbar);
        // Null listener: the top bar keeps no click handler of its own.
        topBar.setOnClickListener(null);
        searchBar = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        searchBar.initSearchBar(getActivity(), 1);
        searchBar.setSearchBarCallBack(searchCallback);

        noteBar = (LinearLayout) rootView.findViewById(R.id.ll_note_bar);
        noteCatView = (TextView) rootView.findViewById(R.id.tv_note_cat);
        // Both views route to onClick, but only noteCatView triggers an action there.
        noteBar.setOnClickListener(this);
        noteCatView.setOnClickListener(this);
        listView =
                (ETBaseListView) rootView.findViewById(R.id.lv_list);
        listView.setOnUpDownScrollListener(new ETBaseListView.UpDownScrollListener() {
            @Override
            public void onDirectionChanged(int direction) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("path", "cn.ralvitor.ecalendar.tools.record.NoticeManagerFragment");
                    // Direction 0 is logged as orient 4 and any other direction as orient 3.
                    jsonObject.put("orient", (direction == 0) ? 4 : 3);
                    jsonObject.put("components", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommonUtils.logDebug("peacock---->args:" + jsonObject);
                PeacockManager.getInstance(getActivity(), AppConfig.PEACOCK_KEY).onEvent(getActivity(), "scr-swipe",
                        jsonObject);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Exposure tracking and the load-more check run only when scrolling settles, not
                // on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    updateListPadding();

                    if (hasMore) {
                        // lastVisibleIndex includes the header rows. With three headers and 20
                        // items, the load starts once first visible plus visible count reaches 20.
                        if (lastVisibleIndex >= items.size()) {
                            // The page load runs off the UI thread, and its rows return through
                            // NoticeHandler.
                            appManager.ensureCachedExecutor();
                            appManager.mCachedExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadNextPage();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                lastVisibleIndex = (firstVisibleItem + visibleItemCount);


                // 因为有头部视图
                int pos = firstVisibleItem - listView.getHeaderViewsCount();
                // pos is bounds-checked because the first visible row may be a header or footer,
                // giving a negative or too-large index.
                if (pos >= 0 && pos < items.size()) {
                    DisplayState state = items.get(pos);
                    // startPos 10 with endPos 2 marks the notebook category header row that the
                    // load methods insert.
                    if (state.startPos == 10 && state.endPos == 2) {
                        lastFoldPosition = firstVisibleItem;
                    }

                }
                // The floating category bar shows once the category header row has reached the top
                // of the list or scrolled past it.
                if (lastFoldPosition != -1 && lastFoldPosition <= firstVisibleItem) {
                    noteBar.setVisibility(View.VISIBLE);
                } else {
                    noteBar.setVisibility(View.GONE);
                }
            }
        });

        // A 1px header added before setListView. The banner and grid headers follow, giving three
        // header rows in total.
        TextView v = new TextView(getActivity());
        v.setHeight(1);
        listView.addHeaderView(v);
        refreshLayout.setListView(listView);

        // Guards keep the holders from being recreated if initView runs again.
        if(headerView == null){
            headerView = new TopBannerHolder(getActivity());
            headerView.attachToList(null,listView);
            listView.addHeaderView(headerView.getRootView());
        }
        if(toolsView == null){
            toolsView = new EntryGridHolder(getActivity());
            listView.addHeaderView(toolsView.getRootView());
        }
        // The loading footer starts hidden. NoticeHandler shows it only while hasMore is true.
        footerLoading = new LoadingViewBottom(getActivity());
        footerLoading.setBackgroundColor(getResources().getColor(R.color.white));
        footerLoading.setTextColor(getResources().getColor(R.color.gray2));
        footerLoading.setDialogVisibility(View.GONE);
        listView.addFooterView(footerLoading);

        // Adds a second footer after the loading row, 49dp of blank space.
        addBottomSpacer(ApplicationManager.sContext, listView,
                this);

        // The adapter is set after every header and footer is added. Platform versions before API
        // 19 require addHeaderView and addFooterView to precede setAdapter.
        adapter = new FutureRecordAdapter(getActivity());
        adapter.setData(items);
        listView.setAdapter(adapter);

        // Fills only the headers and title style. The list rows come later through refreshData or
        // the event handlers.
        loadAllData();
    }


    /**
     * The banner list is the weather item first, if one loads, followed by the current record's
     * ads. With neither, the banner is hidden instead of showing an empty carousel.
     */
    private void updateHeaderData(){
        if(headerView != null){
            if(dataCache == null){
                dataCache = RecordSelection.getInstance();
            }
            ArrayList<AdBean> banners = new ArrayList<>();
            AdBean weatherAd = buildWeatherItem();
            if(weatherAd != null){
                banners.add(weatherAd);
            }
            // ads is read without a null check once the current record exists.
            if(dataCache.getCurrentRecord() != null && dataCache.getCurrentRecord().ads.size() > 0){
                banners.addAll(dataCache.getCurrentRecord().ads);
            }
            if(banners.size() > 0){
                headerView.setBannerVisible(true);
                headerView.setBannerItems(banners);
            }else{
                headerView.setBannerVisible(false);
            }
        }
    }

    /**
     * Binds the second record's ads to the grid when there is at least one. Otherwise it binds
     * seven built-in entries.
     */
    private void updateToolsView() {
        if(toolsView != null){
            if(dataCache == null){
                dataCache = RecordSelection.getInstance();
            }
            AdList toolsAd = dataCache.getSecondRecord();
            if(toolsAd != null && toolsAd.ads != null && toolsAd.ads.size() > 0) {
                toolsView.bindBannerItems(toolsAd.ads);
            }else{
                // 加载默认入口
                ArrayList<NoticeEntry> entries = new ArrayList<>();
                // Built-in entries used when no grid ads are available. Each carries a title, an
                // empty second string, a drawable, two integers, a flag and a skin image name.
                NoticeEntry publicEntry = new NoticeEntry(
                        getActivity().getString(R.string.public_notice),
                        "",
                        R.drawable.skin_ico_remind_public_remind,
                        6,
                        -1, true,
                        "skin_ico_remind_public_remind.png");
                NoticeEntry recordEntry = new NoticeEntry(
                        "记事",
                        "",
                        R.drawable.skin_ico_remind_record,
                        2,
                        0, true,
                        "skin_ico_remind_record.png");
                NoticeEntry calendarEntry = new NoticeEntry(
                        "日程",
                        "",
                        R.drawable.skin_ico_remind_calendar,
                        1,
                        1, false,
                        "skin_ico_remind_calendar.png");
                NoticeEntry festivalEntry = new NoticeEntry(
                        "节日节气",
                        "",
                        R.drawable.skin_ico_remind_festival,
                        3,
                        -1, false,
                        "skin_ico_remind_festival.png");
                NoticeEntry birthdayEntry = new NoticeEntry(
                        "生日",
                        "",
                        R.drawable.skin_ico_remind_birthday,
                        5,
                        2, false,
                        "skin_ico_remind_birthday.png");
                NoticeEntry clockEntry = new NoticeEntry(
                        "闹钟",
                        "",
                        R.drawable.skin_ico_remind_alarm,
                        4,
                        3, true,
                        "skin_ico_remind_alarm.png");
                NoticeEntry taskEntry = new NoticeEntry(
                        "待办事项",
                        "",
                        R.drawable.skin_ico_remind_schedule,
                        0,
                        4, false,
                        "skin_ico_remind_schedule.png");

                // Display order: public notice, notes, calendar, to-do, alarm, birthday, festival.
                // This differs from the order the entries are built above.
                entries.add(publicEntry);
                entries.add(recordEntry);
                entries.add(calendarEntry);
                entries.add(taskEntry);
                entries.add(clockEntry);
                entries.add(birthdayEntry);
                entries.add(festivalEntry);
                toolsView.bindTopicEntries(entries);
            }
        }
    }

    @Override
    public void refreshData() {
        // The banner is rebuilt synchronously; only the list rows are reloaded in the background.
        if (pageMode == 2) {
            updateHeaderData();
        }
        this.pageNumber = 1;
        // Bumping the generation makes any next-page result still in flight be discarded when it
        // arrives.
        loadGeneration++;
        appManager.ensureCachedExecutor();
        appManager.mCachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadNotesFirstPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onSyncEvent(SyncStatusEvent event) {
        // Every accepted sync type triggers a full reload from page 1.
        switch (event.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
                refreshData();
                break;
        }
    }

    public void onEvent(LoginStateEvent2 event) {
        if (event == null) {
            return;
        }
        // A visible page reloads at once. Otherwise pendingRefresh records that a reload is owed.
        if (pageVisible) {
            pendingRefresh = false;
            refreshData();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Type 0 rebuilds the banner and type 1 the entry grid. Other types are ignored.
     */
    public void onEventMainThread(RecordRefreshEvent event) {
        if (event.type == 0) {
            updateHeaderData();
        } else if (event.type == 1) {
            updateToolsView();
        }
    }

    public void onEventMainThread(NoteCategoryEvent event) {
        // Selecting the category already shown does nothing. A new one resets paging, invalidates
        // in-flight pages and reloads from page 1.
        if (noteCategoryId != event.category.id) {
            this.pageNumber = 1;
            loadGeneration++;
            noteCategoryId = event.category.id;
            noteCategoryName = event.category.name;
            // An empty category name shows the "all notes" label.
            if (TextUtils.isEmpty(noteCategoryName)) {
                noteCatView.setText("全部记事");
            } else {
                noteCatView.setText(noteCategoryName);
            }
            appManager.ensureCachedExecutor();
            appManager.mCachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNotesFirstPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onEventMainThread(RecordTag tag) {
        // Only tags for the currently selected category matter. Others, and null, are ignored.
        if(tag == null || tag.id != noteCategoryId){
            return;
        }
        // Position 2 drops the selection back to all notes (id -2) and reloads. Position 1 only
        // renames the current category in place.
        if (tag.position == 2) {
            this.pageNumber = 1;
            loadGeneration++;
            noteCategoryId = -2;
            noteCategoryName = "";
            // The name was just cleared, so this branch always shows the "all notes" label.
            if (TextUtils.isEmpty(noteCategoryName)) {
                noteCatView.setText("全部记事");
            } else {
                noteCatView.setText(noteCategoryName);
            }
            appManager.ensureCachedExecutor();
            appManager.mCachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadNotesFirstPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (tag.position == 1) {
            noteCategoryName = tag.label;
            if (TextUtils.isEmpty(noteCategoryName)) {
                noteCatView.setText("全部记事");
            } else {
                noteCatView.setText(noteCategoryName);
            }
            // Only the first category header row is relabelled, followed by one adapter refresh.
            // No reload is needed for a rename.
            for (int i = 0; i < items.size(); i++) {
                DisplayState state = items.get(i);
                if (state.startPos == 10 && state.endPos == 2) {
                    state.label = noteCategoryName;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 加载所有列表数据
     */
    private void loadAllData(){
        // Uses cached data only; it does not touch the executor.
        updateHeaderData();
        updateToolsView();
        applyTitleFont();
    }

    /**
     * True when a password is stored, or when auto sync and the lock are both enabled.
     */
    private boolean isLoggedIn() {
        return (!TextUtils.isEmpty(AppSettings.getInstance(getActivity()).getPassword())) || (appManager
                .autoSyncEnabled && ApplicationManager.getInstance().getLockManager().isLockEnabled());
    }

    /**
     * Runs on an executor thread. Synchronized with loadNextPage, so executor tasks do not call
     * the loader at the same time. The rows go to the handler as MSG_LOAD_FIRST, with arg1
     * carrying hasMore.
     */
    private synchronized void loadNotesFirstPage() {
        final ArrayList<DisplayState> records = new ArrayList<>();
        // Reminder rows come first: record, period, then birthday notices. The notebook section is
        // appended after them.
        dataLoader.addRecordNotices(records);
        dataLoader.addPeriodNotices(records);
        dataLoader.addBirthdayNotices(records);

        // When isLoggedIn is false, the first notebook page for the selected category is loaded.
        // When it is true, a hidden category header and a tips row (startPos 8) are added instead,
        // with no paging.
        if (!isLoggedIn()) {
            dataLoader.saveNotebookRecord(pageNumber, noteCategoryId, new NoteDataLoader
                    .OnLoadListener() {
                @Override
                public void onLoaded(ArrayList<CalendarEvent> datas, boolean hasMore) {
                    // The category header row sits between the reminders and the notes; onScroll
                    // watches for it to show the floating bar.
                    DisplayState state = new DisplayState();
                    state.startPos = 10;
                    state.endPos = 2;
                    state.selected = true;
                    state.label = noteCategoryName;
                    records.add(state);

                    // The first page keeps only itemType 6 entries as note rows. When there are
                    // none, a blank row (startPos 7) carrying the category id is added instead.
                    if (datas.size() > 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            if (datas.get(i).itemType != 3 && datas.get(i).itemType == 6) {
                                DisplayState note = new DisplayState();
                                note.startPos = 2;
                                note.data = datas.get(i);
                                records.add(note);
                            }
                        }
                    } else {
                        DisplayState blankNote = new DisplayState();
                        blankNote.startPos = 7;
                        blankNote.endPos = 2;
                        blankNote.index = noteCategoryId;
                        records.add(blankNote);
                    }

                    // Delivered to NoticeHandler, which clears items and applies this list.
                    Message msg = Message.obtain();
                    msg.what = MSG_LOAD_FIRST;
                    msg.obj = records;
                    msg.arg1 = hasMore ? 1 : 0;
                    handler.sendMessage(msg);
                }
            });
        } else {

            // hidden is set on this header. It still carries startPos 10 and endPos 2, so onScroll
            // and the rename handler treat it as the category row.
            DisplayState header = new DisplayState();
            header.startPos = 10;
            header.endPos = 2;
            header.selected = true;
            header.label = "";
            header.hidden = true;
            records.add(header);

            DisplayState loginTips = new DisplayState();
            loginTips.startPos = 8;
            records.add(loginTips);

            Message msg = Message.obtain();
            msg.what = MSG_LOAD_FIRST;
            msg.obj = records;
            // arg1 of 0 means no further pages, so the scroll trigger will not call loadNextPage.
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Requests page pageNumber + 1 and posts its rows as MSG_LOAD_MORE. pageNumber itself advances
     * only when the handler accepts the page.
     */
    private synchronized void loadNextPage() {
        // Re-checks hasMore here because the scroll listener queued this call earlier. loadingMore
        // blocks overlapping requests.
        if (hasMore && !loadingMore) {
            loadingMore = true;
            // The generation captured now is sent back in arg2. Example: a request captured at 4
            // that returns after a reload bumped the count to 5 is discarded.
            final int generation = loadGeneration;
            final ArrayList<DisplayState> records = new ArrayList<>();

            dataLoader.saveNotebookRecord(pageNumber + 1, noteCategoryId, new
                    NoteDataLoader.OnLoadListener() {
                        @Override
                        public void onLoaded(ArrayList<CalendarEvent> datas, boolean hasMore) {
                            if (datas.size() > 0) {
                                for (int i = 0; i < datas.size(); i++) {
                                    // Later pages map itemType 3 to group rows (startPos 9) and
                                    // itemType 6 to note rows. Other types are dropped.
                                    if (datas.get(i).itemType == 3) {
                                        DisplayState group = new DisplayState();
                                        group.startPos = 9;
                                        group.data = datas.get(i);
                                        records.add(group);
                                    } else if (datas.get(i).itemType == 6) {
                                        DisplayState note = new DisplayState();
                                        note.startPos = 2;
                                        note.data = datas.get(i);
                                        records.add(note);
                                    }
                                }
                            }
                            // Sent even when no rows matched, so the handler still clears
                            // loadingMore and updates hasMore.
                            Message msg = Message.obtain();
                            msg.what = MSG_LOAD_MORE;
                            msg.obj = records;
                            msg.arg1 = hasMore ? 1 : 0;
                            msg.arg2 = generation;
                            handler.sendMessage(msg);
                        }
                    });
        }
    }

    private void applyTitleFont() {
        // Restyles the title text. refreshSkin calls this again after a skin change.
        CommonUtils.applyTitleStyle(titleView, getContext());
    }

    @Override
    public void onClick(View view) {
        // Only the category label reacts. The note bar and bottom spacer are registered too but
        // fall through. The screen opened depends on isLoggedIn, and the two screens use different
        // extra keys.
        if (view == noteCatView) {
            // 打开分类选择
            if (isLoggedIn()) {
                Intent intent = new Intent(getActivity(), UGCDataListActivity.class);
                intent.putExtra("intent_pos", "NOTE");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), NoteBookGroupActivity.class);
                intent.putExtra("type", "NOTE");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 关闭搜索框(如果正在显示)
     *
     * @return true:终止搜索并处理事件 false：未处理
     */
    public boolean closeSearchIfShown() {
        // Returns true only when an open search was exited, so a caller can stop its own back
        // handling.
        boolean handled = false;
        if (null != searchBar) {
            if (searchBar.getIsNeedQuitSearch()) {
                searchBar.exitSearch();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * 停止刷新
     *
     * @param result 未使用
     */
    public void stopRefreshing(boolean result) {
        // Resets the pull header only if a refresh is showing.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.resetHeader();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * With no account, pulling resets the header and shows a login prompt. With an account, it
     * asks the main tab to sync, or resets the header if no callback is set. Either way an access
     * event is logged.
     */
    private PullToRefreshRelativeLayout.OnPullRefreshListener refreshListener = new
            PullToRefreshRelativeLayout.OnPullRefreshListener() {
                @Override
                public void onRefresh() {

                    if (TextUtils.isEmpty(AccountManager2
                            .getInstance(getActivity().getApplicationContext())
                            .getUid())) {
                        refreshLayout.resetHeader();
                        // The dialog and its listeners are created once and reused on later pulls.
                        if (noticeDialog == null) {
                            noticeDialog = new LoginNoticeDialog(getActivity());
                            noticeDialog.setOnLoginClickListener(new LoginNoticeDialog.OnLoginClickListener() {
                                @Override
                                public void onLoginClick() {
                                    UmengStats.logAccountStart(getActivity(), "login", "fromSyncLoginClick");
                                    // Re-checks the uid at click time, so a login completed
                                    // meanwhile does not open the login screen again.
                                    if (TextUtils.isEmpty(AccountManager2
                                            .getInstance(getActivity())
                                            .getUid())) {
                                        startActivity(new Intent(getActivity(), RegistAndLoginActivity.class
                                        ));
                                    }
                                }
                            });

                            noticeDialog.setOnCancelClickListener(new LoginNoticeDialog.OnCancelClickListener() {
                                @Override
                                public void onCancelClick() {
                                    UmengStats.logAccountStart(getActivity(), "login", "fromSyncCancelClick");
                                }
                            });
                        }
                        noticeDialog.setDialogType(0);
                        noticeDialog.show();
                    } else {
                        // With a callback, the spinner stays until stopRefreshing is called.
                        if (null != mainCallback) {
                            mainCallback.requestSync();
                        } else {
                            refreshLayout.resetHeader();
                        }
                    }

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("path", "cn.ralvitor.ecalendar.tools.record.NoticeManagerFragment");
                        jsonObject.put("action", "refresh");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CommonUtils.logDebug("peacock---->args:" + jsonObject);
                    PeacockManager.getInstance(getActivity(), AppConfig.PEACOCK_KEY).onEvent(getActivity(), "act-access",
                            jsonObject);
                }

                @Override
                public void onPullReset() {

                }
            };

    private SearchBarView.SearchBarCallback searchCallback = new SearchBarView
            .SearchBarCallback() {

        @Override
        public void onSearchClosed() {
            // Closing the search restores the top bar and pull-to-refresh.
            topBar.setVisibility(View.VISIBLE);
            refreshLayout.setIsCanPullToRefresh(true);
        }

        @Override
        public void onSearchClicked() {
            // INVISIBLE keeps the top bar's space in the layout while the search is shown.
            // Pull-to-refresh is disabled so it cannot conflict with the search.
            topBar.setVisibility(View.INVISIBLE);
            refreshLayout.setIsCanPullToRefresh(false);
            UmengStats.logEventsStart(ApplicationManager.sContext, "search", "iconClick");
            StatisticsUtils.logEvent("click", -1101, 22, 0, "", "");
        }

        @Override
        public void onAddClicked() {
            // The add screen opens only when a main-tab callback has been set.
            if (mainCallback != null) {
                StatisticsUtils.logEvent("click", -1102, 22, 0, "-1", "");
                Intent intent = new Intent(getActivity(), UGCDataAddActivity.class);
                intent.putExtra("page_id", -1);
                startActivity(intent);
            }
        }
    };

    /**
     * Appends a 49dp blank footer wrapped in a clickable layout, so the last rows can scroll clear
     * of whatever overlays the list bottom.
     */
    private View addBottomSpacer(Context mContext, ListView lv,
                                 View.OnClickListener listener) {
        LinearLayout ll = new LinearLayout(ApplicationManager.sContext);
        TextView tv = new TextView(mContext);
        tv.setHeight(CommonUtils.dip2px(mContext, 49.0f));
        ll.addView(tv);
        lv.addFooterView(ll);
        ll.setOnClickListener(listener);
        return tv;
    }

    /**
     * Runs on the looper the handler was bound to. It applies loader results to items and
     * schedules exposure tracking.
     */
    class NoticeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FIRST:
                    ArrayList<DisplayState> list = (ArrayList<DisplayState>) msg.obj;
                    // Delivering a first page also bumps the generation, so a next page requested
                    // before this delivery is dropped.
                    loadGeneration++;
                    items.clear();
                    items.addAll(list);
                    adapter.setData(items);

                    hasMore = msg.arg1 == 1;
                    footerLoading.setDialogVisibility(!hasMore ? View.GONE : View.VISIBLE);
                    // Any pending scroll check is replaced, so a burst of reloads leads to one
                    // tracking pass 500ms after the last one.
                    if (handler.hasMessages(MSG_SCROLL_CHECK)) {
                        handler.removeMessages(MSG_SCROLL_CHECK);
                    }
                    handler.sendEmptyMessageDelayed(MSG_SCROLL_CHECK, 500);
                    break;
                case MSG_LOAD_MORE:
                    // Cleared before the generation check, so a stale result still allows the next
                    // request.
                    loadingMore = false;
                    if (msg.arg2 != loadGeneration) {
                        break;
                    }
                    list = (ArrayList<DisplayState>) msg.obj;
                    // An empty page leaves pageNumber unchanged, so the next request asks for the
                    // same page number again.
                    if (list.size() > 0) {
                        pageNumber++;
                        items.addAll(list);
                        adapter.setData(items);
                    }
                    hasMore = msg.arg1 == 1;
                    footerLoading.setDialogVisibility(!hasMore ? View.GONE : View.VISIBLE);
                    break;
                case MSG_SCROLL_CHECK:
                    updateListPadding();
                    break;
            }
        }
    }

    /**
     * Wraps the loaded extra event as an AdBean flagged as extra, so it can share the banner with
     * ordinary ads. Returns null when nothing loads.
     */
    private AdBean buildWeatherItem() {
        RecordLoader3 adLoader = new RecordLoader3();
        ExtraEvent weatherBean = adLoader.loadRecord(getActivity());
        AdBean weatherAd = null;
        if (weatherBean != null) {
            weatherAd = new AdBean();
            weatherAd.isExtraItem = true;
            weatherAd.extraEvent = weatherBean;
        }
        return weatherAd;
    }

    /**
     * Reapplies the skin-dependent title style and search icons.
     */
    public void refreshSkin() {
        applyTitleFont();
        if (searchBar != null) {
            searchBar.applyIconFonts();
        }
    }


    /**
     * Tracks list exposure within a window starting below the status bar plus 46dp and reaching
     * the screen height. Any exception is caught so tracking cannot break scrolling.
     */
    protected void updateListPadding() {
        int topPadding = 0;
        int bottomPadding = 0;
        try {
            topPadding = CommonUtils.getStatusBarHeight(getActivity()) + CommonUtils.dip2px(getActivity(), 46.0f);
            bottomPadding = AppConfig.screenHeight;
            ExposureTracker.trackExposure(listView, topPadding, bottomPadding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
