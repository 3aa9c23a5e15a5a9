package cn.ralvitor.ecalendar.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;

import de.greenrobot.event.EventBus;

/**
 * Base of the record, notice, note and todo pages (tabs of the main screen and of the record
 * screens).
 * <ul>
 * <li>onCreate builds the page: initView (then init, then setupList, for pages using those
 * names). Pages return the view built there from onCreateView.</li>
 * <li>Data and sync changes come as SyncStatusEvent on the event bus: a page says which it takes
 * (acceptsSyncEvent, or shouldHandleEvent / shouldHandleSyncEvent / shouldRefreshFor /
 * needsRefresh) and handles them (onSyncEvent, or handleEvent / onRecordChanged / onDataChanged).
 * Each name hands on to the next, so a page overrides the one it uses.</li>
 * <li>Visibility: setUserVisibleHint and onHiddenChanged reach setVisibleToUser and then
 * onVisibilityChanged. A reload owed while hidden (pendingRefresh), or wanted on every showing
 * (needsRefresh()), runs through loadData when the page shows.</li>
 * </ul>
 */
public class BaseFragment extends Fragment {
    protected ApplicationManager appManager;
    protected ApplicationManager appState;
    protected ApplicationManager taskManager;
    /** The page is shown to the user. */
    protected boolean visibleToUser = false;
    protected boolean isShowing = false;
    protected boolean pageVisible = false;
    /** A reload is owed for when the page shows (again); a new page owes its first load. */
    protected boolean pendingRefresh = true;
    /** Between onPause and onResume. */
    protected boolean paused = false;
    /** The main screen's tab callback, when the page is a main tab. */
    protected MainActivity.MainTabCallback pageCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appManager = ApplicationManager.getInstance();
        appState = appManager;
        taskManager = appManager;
        super.onCreate(savedInstanceState);
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        initView();
        if (visibleToUser && (pendingRefresh || needsRefresh())) {
            pendingRefresh = false;
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- building

    /** Builds the page's views; runs in onCreate. */
    public void initView() {
        init();
    }

    public void init() {
        setupList();
    }

    public void setupList() {
    }

    // ---------------------------------------------------------------- reloading

    /** Reloads the page's data. */
    public void loadData() {
        refreshData();
    }

    public void refreshData() {
        refreshList();
    }

    public void refreshList() {
        onDataRefresh();
    }

    public void onDataRefresh() {
    }

    // ---------------------------------------------------------------- sync events

    public void onEventMainThread(SyncStatusEvent event) {
        if (event != null && acceptsSyncEvent(event)) {
            onSyncEvent(event);
        }
    }

    public boolean acceptsSyncEvent(SyncStatusEvent event) {
        return shouldHandleEvent(event);
    }

    public boolean shouldHandleEvent(SyncStatusEvent event) {
        return shouldHandleSyncEvent(event);
    }

    public boolean shouldHandleSyncEvent(SyncStatusEvent event) {
        return shouldRefreshFor(event);
    }

    public boolean shouldRefreshFor(SyncStatusEvent event) {
        return needsRefresh(event);
    }

    public boolean needsRefresh(SyncStatusEvent event) {
        return false;
    }

    public void onSyncEvent(SyncStatusEvent event) {
        handleEvent(event);
    }

    public void handleEvent(SyncStatusEvent event) {
        onRecordChanged(event);
    }

    public void onRecordChanged(SyncStatusEvent event) {
        onDataChanged(event);
    }

    public void onDataChanged(SyncStatusEvent event) {
    }

    // ---------------------------------------------------------------- visibility

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setVisibleToUser(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setVisibleToUser(!hidden);
    }

    public void setUserVisible(boolean isVisibleToUser) { setVisibleToUser(isVisibleToUser); }

    public void setPageVisible(boolean isVisibleToUser) { setVisibleToUser(isVisibleToUser); }

    public void setVisibleToUser(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
        isShowing = isVisibleToUser;
        pageVisible = isVisibleToUser;
        onVisibilityChanged(isVisibleToUser);
        if (isVisibleToUser && (pendingRefresh || needsRefresh()) && appManager != null) {
            pendingRefresh = false;
            loadData();
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /** The page reloads each time it is shown. */
    public boolean needsRefresh() {
        return false;
    }

    // ---------------------------------------------------------------- main tab

    public void setMainTabCallback(MainActivity.MainTabCallback callback) {
        pageCallback = callback;
        onMainPageChanged(callback);
    }

    public void onMainPageChanged(MainActivity.MainTabCallback callback) {
    }
}
