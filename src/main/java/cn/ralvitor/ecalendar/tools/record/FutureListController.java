/*
 * Shows a scrolling list of calendar records that starts at the month current when the controller
 * was built and grows backward one month per load, with a "recent" section of up to five records
 * placed on top of the first batch. RecordLoader fetches each month and reports through a listener
 * whose callbacks post their work to the handler, so list changes run on the handler's thread and
 * go through fillList. RecordMonthHelper holds the loading flag that keeps month loads from
 * overlapping. reloadData restarts from the starting month, and a reload asked for while another
 * is running is kept in pendingLoad and replayed after the next fill.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;

import java.util.ArrayList;
import java.util.List;

public class FutureListController implements View.OnClickListener
{
    private Activity activity;
    private View contentView;
    private View noDataView;
    private ListView listView;
    private LoadingViewBottom loadingView;
    private RecordListAdapter futureAdapter;
    private ItemActionHandler recordManager;
    private LinearLayout noDataLayout;
    private View loadingVisibleView;

    private RecordLoader dataLoader;
    private RecordMonthHelper monthHelper;

    /**
     * Category filter passed to every enqueueLoad call; changing it through setSelectedCat
     * triggers a full reload.
     */
    private int selectedCat = -2;
    /**
     * True from the moment reloadData queues a load until fillList applies the result, which then
     * replaces the list instead of appending to it.
     */
    private boolean reloading = false;
    /**
     * Set when a reload is refused because another load is running; fillList and message 2 check
     * it and replay the reload.
     */
    private boolean pendingLoad = false;

    /**
     * Built by onEventLoaded and consumed, then cleared, by the next onLoaded, so the recent block
     * is prepended to one batch only.
     */
    private ArrayList<CalendarEvent> recentRecords;
    /**
     * Month of the most recent load; onLoaded overwrites it with the month monthHelper reports.
     */
    private int curYear;
    private int curMonth;
    /**
     * Computed once at construction, so every reload returns to that month rather than to the date
     * of the reload.
     */
    private int[] todayYearMonth = CommonUtils.getCurrentYearMonth();
    protected ApplicationManager appManager = null;

    private boolean visible = false;
    /**
     * Despite its name, onScroll stores the first visible position here.
     */
    private int scrollState = -1;
    /**
     * Message 1 loads the previous month, message 2 runs after the view becomes visible, and
     * message 3 replays a deferred reload.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    loadPreviousMonth();
                    break;
                }
                case 2: {
                    // A reload that was refused earlier takes priority over loading more.
                    if (pendingLoad) {
                        reloadData("handler--2");
                    } else {
                        // Load more only when the list is scrolled to its end and the loading footer is shown
                        if ((noDataLayout == null || noDataLayout.getVisibility() != View.VISIBLE) && futureAdapter != null && listView.getLastVisiblePosition() == listView.getCount() - 1 && loadingVisibleView.getVisibility() == View.VISIBLE) {
                            loadPreviousMonth();
                        }
                    }
                    break;
                }
                case 3: {
                    reloadData("handler--3");
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    public FutureListController(Activity activity, boolean synced, int selectedCat) {
        this.selectedCat = selectedCat;
        init(activity, synced);
    }

    /**
     * With synced true the list is built at once; otherwise building waits 800 ms, and visible
     * stays false until setVisible is called.
     */
    public void init(Activity activity, boolean synced) {
        this.activity = activity;
        this.monthHelper = new RecordMonthHelper(this.activity);
        appManager = ApplicationManager.getInstance();
        contentView = this.activity.getLayoutInflater().inflate(R.layout.view_future_mainlist, null);
        if (synced) {
            visible = true;
            initList();
        } else {
            // onDestroy's removeCallbacksAndMessages also drops this runnable if it has not run
            // yet.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initList();
                }
            }, 800);
        }
    }

    /**
     * These thin wrappers forward to the lifecycle and reload methods below.
     */
    public View getView() { return getContentView(); }

    public void changeCategory(int selectedCat) { setSelectedCat(selectedCat); }

    public void refresh(String caller) { reloadData(caller); }

    public void resume() { onResume(); }

    public void pause() { onPause(); }

    public void release() { onDestroy(); }

    public View getContentView() {
        return contentView;
    }

    public void setSelectedCat(int selectedCat) {
        // Selecting the category already shown does nothing, so no reload is queued.
        if (selectedCat != this.selectedCat) {
            this.selectedCat = selectedCat;
            reloadData("changedSelectCat");
        }
    }

    private void initList() {
        dataLoader = new RecordLoader(this.activity.getApplicationContext(), new RecordLoader.RecordLoadListener() {
            @Override
            public void onRefreshed(ArrayList<CalendarEvent> randomRecords) {

            }

            @Override
            public void onEventLoaded(final ArrayList<CalendarEvent> records) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result leaves any previously built recent list
                        // untouched.
                        if (records != null && records.size() > 0) {
                            // Take up to five non-header records and put a "recent" header in front of them
                            ArrayList<CalendarEvent> temp = new ArrayList<CalendarEvent>();
                            // i walks the input while j counts kept records; with [header, a, b,
                            // header, c, d, e, f] the loop keeps a, b, c, d, e and stops once j
                            // reaches 5.
                            for (int i = 0, j = 0, n = records.size(); i < n && j < 5; ++i) {
                                if (records.get(i).itemType != 3) {
                                    temp.add(records.get(i));
                                    ++j;
                                }
                            }
                            // The synthetic header has itemType 3 and the recent title, which is
                            // how the item click handler recognizes it.
                            CalendarEvent e = new CalendarEvent();
                            e.sectionIndex = 0;
                            e.isHeader = true;
                            e.title = activity.getString(R.string.recent);
                            e.itemType = 3;
                            temp.add(0, e);
                            recentRecords = temp;
                        }
                    }
                });
            }

            @Override
            public void onLoaded(final ArrayList<CalendarEvent> records) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (monthHelper != null) {
                            // The month counters follow the helper so the footer label and the
                            // next loadPreviousMonth start from the month actually loaded.
                            curYear = monthHelper.getYear();
                            curMonth = monthHelper.getMonth();
                            int[] temp = CommonUtils.getPreviousMonth(curYear, curMonth);
                            // The label names the month before the one just loaded, which is the
                            // month the next tap or scroll will fetch.
                            loadingView.setText(activity.getString(R.string.load) + temp[0] + activity.getString(R.string.str_year) + CommonUtils.formatNumber(temp[1]) + activity.getString(R.string.str_month) + activity.getString(R.string.data));
                        }
                        if (recentRecords != null && recentRecords.size() > 0) {
                            records.addAll(0, recentRecords);
                            recentRecords.clear();
                        }
                        loadingView.setLoadingVisibility(View.GONE);
                        // hasNextMonth is always true on this path, so the loading footer stays
                        // visible and the month lock is released in fillList.
                        fillList(records, true);
                    }
                });
            }
        });
        monthHelper.setCallback(new RecordMonthHelper.OnLoadListener() {
            @Override
            public void onLoaded() {
            }
        });
        recordManager = new ItemActionHandler(activity);
        listView = (ListView) contentView.findViewById(R.id.lv_main);
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        // One-pixel coloured footer acting as a bottom divider; its click reaches onClick but
        // matches no branch.
        TextView mFooterView = new TextView(activity);
        mFooterView.setHeight(1);
        mFooterView.setBackgroundColor(activity.getResources().getColor(R.color.color_efefef));
        listView.addFooterView(mFooterView);
        mFooterView.setOnClickListener(this);
        loadingView = new LoadingViewBottom(activity);
        loadingView.setBackgroundColor(activity.getResources().getColor(R.color.white));
        loadingView.setOnClickListener(this);
        // Visibility of this inner view is what the load-more checks in the handler and the scroll
        // listener test.
        loadingVisibleView = loadingView.getControlVisiableVG();
        listView.addFooterView(loadingView);
        // Zero-height header: it makes getHeaderViewsCount return 1, which the click handlers
        // subtract and fillList's empty-state check requires.
        TextView mHeaderView = new TextView(activity);
        mHeaderView.setHeight(0);
        listView.addHeaderView(mHeaderView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerViewsCount = listView.getHeaderViewsCount();
                position -= headerViewsCount;
                // Clicks on header or footer rows fall outside this range and are ignored.
                if (position >= 0 && position < futureAdapter.records.size()) {
                    CalendarEvent e = (CalendarEvent) futureAdapter.getItem(position);
                    // The recent header opens the full future-record screen; other type 3 headers
                    // do nothing.
                    if (e.itemType == 3 && e.title.equals(activity.getString(R.string.recent))) {
                        Intent intent = new Intent(activity, RecordFutureActivity.class);
                        activity.startActivity(intent);
                    } else if (e.itemType != 3) {
                        if (recordManager == null) {
                            recordManager = new ItemActionHandler(activity);
                        }
                        if (e.lineType == 4) {
                        }
                        recordManager.handleClick(e);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the record list, such as a footer row, throws on get and is
                // caught here, and the method still returns true.
                try {
                    final int headerViewsCount = listView.getHeaderViewsCount();
                    position -= headerViewsCount;
                    final CalendarEvent e = futureAdapter.records.get(position);
                    // Headers (type 3) and type 4 items are not long-clickable; returning false
                    // lets the normal click go through.
                    if (e.itemType == 4 || e.itemType == 3) {
                        return false;
                    }
                    if (recordManager == null) {
                        recordManager = new ItemActionHandler(activity);
                    }
                    recordManager.handleLongClick(e, new ItemActionHandler.ItemCallback() {
                        @Override
                        public void accept(CalendarEvent event) {
                            // A type 4 line result reloads the whole list; any other result is
                            // removed in place without a reload.
                            if (event.lineType == 4) {
                                reloadData("itemLongClick");
                            } else {
                                futureAdapter.records.remove(event);
                                futureAdapter.notifyDataSetChanged();
                            }
                        }
                    }, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scrolling, or a month load in progress, cancels a pending load-more message.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || monthHelper == null || monthHelper.isLoading()) {
                    handler.removeMessages(1);
                } else if (futureAdapter != null) {
                    // The field compared here holds the first visible position from onScroll, so
                    // loading is scheduled only when that position is not 0, the loading footer is
                    // shown and the last row is on screen.
                    if (FutureListController.this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadingVisibleView.getVisibility() == View.VISIBLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                        // The 100 ms delay lets a new scroll cancel the load through
                        // removeMessages(1) above.
                        handler.sendEmptyMessageDelayed(1, 100);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                FutureListController.this.scrollState = firstVisibleItem;
            }
        });

        // The first load starts at the construction-time month.
        curYear = todayYearMonth[0];
        curMonth = todayYearMonth[1];
        dataLoader.enqueueLoad(curYear, curMonth, selectedCat, 0, "Init", monthHelper);
    }

    /**
     * Any queued message 2 is dropped first, so repeated calls collapse into one check 100 ms
     * later, and hiding cancels it.
     */
    public void setVisible(boolean b) {
        this.visible = b;
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        if (visible) {
            handler.sendEmptyMessageDelayed(2, 100);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the loading footer triggers a load; the other views registered with this listener
        // fall through.
        if (loadingView == view) {
            loadPreviousMonth();
        }
    }

    private void loadPreviousMonth() {
        // While the helper reports a load in progress nothing happens, so scroll, tap and message
        // triggers cannot step back two months at once.
        if (!monthHelper.isLoading()) {
            loadingView.setLoadingVisibility(View.VISIBLE);
            // The previous month comes from CommonUtils.getPreviousMonth and becomes the new
            // current month before it is queued.
            int[] temp = CommonUtils.getPreviousMonth(curYear, curMonth);
            curYear = temp[0];
            curMonth = temp[1];
            dataLoader.enqueueLoad(curYear, curMonth, selectedCat, 0, "calAndAddPreMonth", monthHelper);
        }
    }

    /**
     * The first call creates the adapter around the given list; later calls append to, or during a
     * reload replace, the adapter's records.
     */
    private void fillList(List<CalendarEvent> EventsArray, boolean hasNextMonth) {
        if (futureAdapter == null) {
            futureAdapter = new RecordListAdapter(listView, EventsArray, activity);
            listView.setAdapter(futureAdapter);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(futureAdapter);
            }
            // An empty batch on a normal append changes nothing, but during a reload it still
            // clears the old records.
            if (EventsArray != null && (EventsArray.size() != 0 || reloading)) {
                if (reloading) {
                    futureAdapter.records.clear();
                }
                futureAdapter.records.addAll(EventsArray);
                futureAdapter.notifyDataSetChanged();
                if (reloading) {
                    // After a reload the list jumps back to the top so the new first month is
                    // shown.
                    listView.setSelection(0);
                }
            }
        }
        loadingVisibleView.setVisibility(hasNextMonth ? View.VISIBLE : View.GONE);

        // The empty state applies only when no records remain and the single zero-height header is
        // the only header.
        if (futureAdapter != null && futureAdapter.records.size() == 0 && listView.getHeaderViewsCount() == 1) {
            // The empty view is inflated and added as a footer only once; later calls just toggle
            // noDataLayout.
            if (noDataView == null) {
                noDataView = activity.getLayoutInflater().inflate(R.layout.notebook_nodata_view, null);
                ((LinearLayout) noDataView.findViewById(R.id.addnoteTextView)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                ((LinearLayout) noDataView.findViewById(R.id.addnoteTextView)).setPadding(0, 0, 0, 0);
                ((ImageView) noDataView.findViewById(R.id.imageView)).setImageResource(R.drawable.tips_task_empty);
                ((TextView) noDataView.findViewById(R.id.addnotebutton)).setText(R.string.notice_more_empty);
                noDataView.setOnClickListener(this);

                DisplayMetrics lDisplayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
                // contentView.getHeight() is 0 if the view has not been laid out yet, in which
                // case the minimum height has no effect.
                int height = contentView.getHeight();

                noDataLayout = (LinearLayout) noDataView.findViewById(R.id.addnoteTextView);
                noDataLayout.setMinimumHeight(height);
                // Re-add the loading footer so it stays below the empty view
                listView.addFooterView(noDataView);
                listView.removeFooterView(loadingView);
                listView.addFooterView(loadingView);
            }
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            if (noDataLayout != null) {
                noDataLayout.setVisibility(View.GONE);
            }
        }
        // Clears the helper's loading flag so loadPreviousMonth and reloadData accept new
        // requests.
        if (hasNextMonth) {
            monthHelper.setLoading(false);
        }

        reloading = false;
        // A reload refused during this load runs now through message 3, after reloading has been
        // reset to false.
        if (pendingLoad) {
            handler.sendEmptyMessage(3);
        }
    }

    public void reloadData(String caller) {
        // A reload starts only when no reload is active and the helper is not loading; otherwise
        // it is deferred through pendingLoad.
        if (!reloading && (monthHelper == null || !monthHelper.isLoading())) {
            reloading = true;
            if (monthHelper != null) {
                // Reset lets the helper count months again from the starting month.
                monthHelper.reset();
            }
            pendingLoad = false;
            // Before initList has run there is no loader, so reloading stays true and no load is
            // queued.
            if (dataLoader != null) {
                curYear = todayYearMonth[0];
                curMonth = todayYearMonth[1];
                dataLoader.enqueueLoad(curYear, curMonth, selectedCat, 0, "reloadData:" + caller, monthHelper);
            }
        } else {
            pendingLoad = true;
        }
    }

    /**
     * Resuming restarts the loader and, through setVisible, replays a deferred reload or loads
     * more if the list is at its end.
     */
    public void onResume() {
        if (dataLoader != null) {
            dataLoader.start();
        }
        setVisible(true);
    }

    /**
     * Pausing stops the loader and cancels any pending visibility check.
     */
    public void onPause() {
        if (dataLoader != null) {
            dataLoader.stop();
        }
        setVisible(false);
    }

    public void onDestroy() {
        // Clears all queued messages and posted runnables, including the delayed initList, before
        // the helper is released.
        handler.removeCallbacksAndMessages(null);
        monthHelper.release();
    }

}
