/*
 * Lists unsynced records selected by the lineType and lineTypeTemp extras, loading them page by
 * page. loadPage starts a worker thread that runs queryData; queryData turns cursor rows into
 * CalendarEvent beans and posts them as message 4. On the main thread, message 4 merges the page
 * into items and then sends 2 for a first page or 3 for later pages. Those messages refresh the
 * adapter and add or drop the loading footer. Scrolling onto the footer requests the next page
 * while hasMore is set and no load is running, and launching another activity schedules a page-1
 * reload for onResume.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;

import java.util.ArrayList;

public class ShowNotSyncDataActivity extends EFragmentActivity {

    private ListView listView;

    private LinearLayout rootLayout;

    private View footerView = null;

    /**
     * Written by the worker after a page is read and used by the scroll listener to request page
     * currentPage + 1.
     */
    private volatile int currentPage = 1;

    /**
     * Set from the raw cursor row count of the last page, before any rows are skipped.
     */
    private volatile boolean hasMore = false;

    /**
     * Together with pendingReload: the list size is recorded at each launch and compared after the
     * next load. The reload flag clears only when the two sizes differ.
     */
    private int countBeforeLaunch = 0, countAfterLoad = 0;

    private ArrayList<CalendarEvent> items = new ArrayList<>();

    private RecordListAdapter adapter;

    private int lineType = -1;

    private int lineTypeTemp = -1;

    private ItemActionHandler itemActionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shownotsyncdata_activity);

        // Both filters default to -1 when the extra is absent and are reused for every later page.
        lineType = getIntent().getIntExtra("lineType", -1);
        lineTypeTemp = getIntent().getIntExtra("lineTypeTemp", -1);


        itemActionHandler = new ItemActionHandler(this);


        initViews();

        loadPage(lineType, lineTypeTemp, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 after returning from an activity this page launched. If the reload keeps
        // the same item count, the flag stays set and every later resume reloads again.
        if (pendingReload) {
            loadPage(lineType, lineTypeTemp, 1);
        }

    }

    private void initViews() {
        rootLayout = findViewById(R.id.linearLayout_root);
        setTheme(rootLayout);

        listView = findViewById(R.id.lv_searchAllData);
        footerView = new LoadingViewBottom(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past the item count are the footer row and are ignored.
                if (position >= items.size()) {
                    return;
                }
                CalendarEvent event = items.get(position);
                // Events whose flag is 7 are not opened on click.
                if (event.flag == 7) {
                    return;
                }

                itemActionHandler.onItemClick(event);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                if (position >= items.size()) {
                    return false;
                }
                CalendarEvent event = items.get(position);
                itemActionHandler.showOptions(event, new ItemActionHandler.ItemCallback() {
                    @Override
                    public void accept(CalendarEvent event) {
                        // Removes by the position captured at long-click time, then pushes the
                        // shortened list to the adapter.
                        items.remove(position);
                        adapter.updateRecords(items);
                    }
                }, ShowNotSyncDataActivity.class.getName());
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer row sits at index adapter.getCount(), so reaching it makes the two
                // values equal. With 20 items, a last visible position of 20 loads page 2. Without
                // the footer the last position is at most count - 1, so nothing loads.
                int fetchCount = (adapter == null) ? 0 : adapter.getCount();

                if (((fetchCount == listView.getLastVisiblePosition()) && (hasMore && !loading))) {
                    // Set on the main thread before the worker starts, so repeated onScroll calls
                    // during one load do not launch duplicate queries.
                    loading = true;
                    loadPage(lineType, lineTypeTemp, currentPage + 1);
                }
            }
        });

        adapter = new RecordListAdapter(listView, items, this);

        // Adding a footer before setAdapter makes the ListView wrap the adapter so footers can be
        // added later. The footer is then removed until a page shows there is more.
        listView.addFooterView(footerView);

        listView.setAdapter(adapter);

        listView.removeFooterView(footerView);
    }

    @Override
    protected void onBeforeClose() {
        super.onBeforeClose();
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    /**
     * Created while the activity is constructed on the main thread, so every message here runs on
     * the UI thread and may touch the views and items.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // First-page result: shows the footer only when more pages exist, then creates or
                // refreshes the adapter.
                case 2:
                    if (hasMore) {
                        if (listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(footerView);
                        }
                    } else {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    if (adapter == null) {
                        adapter = new RecordListAdapter(listView, items, ShowNotSyncDataActivity.this);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.updateRecords(items);
                    }
                    break;
                // Later-page result: refreshes the rows and drops the footer once no pages remain.
                case 3:
                    if (adapter != null) {
                        adapter.updateRecords(items);
                    }
                    if (!hasMore) {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    break;
                // arg1 is the page number. Page 1 clears the list first, so a reload replaces the
                // rows instead of appending duplicates.
                case 4: {
                    int pageIndex = msg.arg1;
                    ArrayList<CalendarEvent> newItems = (ArrayList<CalendarEvent>) msg.obj;
                    if (newItems != null) {
                        if (pageIndex <= 1) {
                            items.clear();
                        }
                        items.addAll(newItems);
                    }

                    countAfterLoad = items.size();
                    // The reload flag is cleared only when the new size differs from the size
                    // recorded at launch.
                    if (countAfterLoad != countBeforeLaunch) {
                        if (pendingReload) pendingReload = !pendingReload;
                    }

                    // Chains to message 2 or 3 so page 1 and later pages get different footer
                    // handling.
                    if (pageIndex <= 1) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }

                break;
            }
        }
    };

    private volatile boolean loading = false;

    /**
     * Runs on a worker thread. synchronized makes overlapping loads wait on the activity's monitor
     * and run one after another.
     */
    private synchronized void queryData(final Context context, final int lineType, final int lineTypeTemp, final int page) {
        loading = true;

        DBManager dbManager = DBManager.getInstance(context);
        final ArrayList<CalendarEvent> localItems = new ArrayList<>();
        Cursor cursor = dbManager.queryUnsyncedByType(lineType, lineTypeTemp, page);
        if (null != cursor) {
            int count = cursor.getCount();

            final ApplicationManager appContext = ApplicationManager.getInstance();
            boolean isUnlock = ApplicationManager.getInstance().getLockManager().isEnabled();
            // Equivalent to lock enabled and auto-sync enabled. When true and lineType is 1, every
            // row is skipped, giving an empty page while hasMore still follows the raw row count.
            final boolean untangle = isUnlock ? appContext.mAutoSyncEnabled : isUnlock;

            if (cursor.moveToFirst()) {
                do {
                    // Column 5 is the bean type and column 8 is passed both to the factory and as
                    // catId.
                    int type = cursor.getInt(5);
                    int idYi = cursor.getInt(8);
                    if (untangle && lineType == 1) continue;
                    CalendarEvent calendarBean = CalendarBeanFactory.create(type, idYi);
                    calendarBean.id = cursor.getInt(0);
                    calendarBean.sid = cursor.getString(1);
                    calendarBean.flag = cursor.getInt(2);
                    calendarBean.isSyn = cursor.getInt(3);
                    calendarBean.lineType = cursor.getInt(5);
                    calendarBean.title = cursor.getString(6);
                    calendarBean.rawTitle = cursor.getString(6);
                    calendarBean.note = cursor.getString(7);
                    calendarBean.catId = cursor.getInt(8);
                    // An empty title falls back to the category name; rawTitle keeps the stored
                    // column-6 value.
                    calendarBean.title = TextUtils.isEmpty(calendarBean.title) ? CommonUtils.getCategoryName(context, calendarBean.catId) : calendarBean.title;
                    calendarBean.isRing = cursor.getInt(9);
                    calendarBean.isNormal = cursor.getInt(11);
                    calendarBean.syear = cursor.getInt(12);
                    calendarBean.smonth = cursor.getInt(13);
                    calendarBean.sdate = cursor.getInt(14);
                    calendarBean.shour = cursor.getInt(15);
                    calendarBean.sminute = cursor.getInt(16);
                    calendarBean.cycle = cursor.getInt(23);
                    calendarBean.cycleWeek = cursor.getInt(24);
                    calendarBean.data = cursor.getString(25);
                    // lineType 4 rows get displayMode 0 and all others get 1.
                    if (calendarBean.lineType == 4) {
                        calendarBean.displayMode = 0;
                    } else {
                        calendarBean.displayMode = 1;
                    }

                    // Only factory types 1 and 8 are cast to CalendarEventBean for title
                    // preparation.
                    if (type == 1 || type == 8) {
                        ((CalendarEventBean) calendarBean).prepareTitle();
                    }

                    calendarBean.parseJson(calendarBean.data);
                    calendarBean.itemType = 1;
                    localItems.add(calendarBean);

                } while (cursor.moveToNext());
            }
            // currentPage advances only when the cursor is non-null; a null cursor leaves the page
            // unchanged and ends paging.
            this.currentPage = page;
            // A page of 20 or more rows suggests another page exists. For example, 20 rows sets
            // hasMore and 13 rows clears it.
            this.hasMore = count >= 20;
            cursor.close();

        } else {
            this.hasMore = false;
        }
        // Cleared before the results are posted, so the next scroll request can start while
        // message 4 is still queued.
        loading = false;
        Message msg = this.handler.obtainMessage();
        msg.what = 4;
        msg.obj = localItems;
        msg.arg1 = page;
        this.handler.sendMessage(msg);
    }

    /**
     * Each call starts a fresh thread; ordering between calls comes only from queryData being
     * synchronized.
     */
    private void loadPage(final int lineType, final int lineTypeTemp, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryData(ShowNotSyncDataActivity.this, lineType, lineTypeTemp, page);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean pendingReload;

    /**
     * Every launch from this page, including those made by the item handler, records the current
     * size and schedules a reload on return.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        pendingReload = true;
        countBeforeLaunch = items.size();
        countAfterLoad = 0;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        pendingReload = true;
        countBeforeLaunch = items.size();
        countAfterLoad = 0;
    }

}
