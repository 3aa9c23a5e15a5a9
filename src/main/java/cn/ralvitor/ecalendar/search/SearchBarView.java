/*
 * Searches the user's schedules, system calendar events and holidays in the next twelve months by
 * keyword, and shows the matches in a paged list under an expandable search bar. Text edits go
 * through the main-thread handler with a 300 ms delay, and that handler starts loadResults on a
 * worker thread. The worker builds a new list and posts it back as message 4, which merges it into
 * allitems and then creates or refreshes the adapter. When the list is scrolled to its footer, the
 * next page loads using the keyword behind the shown results. initSearchBar must run before any
 * other method because it inflates the layout, wires the listeners and registers with EventBus,
 * and unregisterEvents releases that registration.
 */
package cn.ralvitor.ecalendar.search;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBarView extends LinearLayout implements
        android.view.View.OnClickListener {

    /**
     * Set in initSearchBar and null before it runs; used for system services, stats calls and
     * every load.
     */
    private Activity mContext = null;
    private LinearLayout ll_search_tab;
    public EditText searchEditText;
    private ETIconButtonTextView tv_back, iv_sb_search;;
    private ETIconButtonTextView tv_add;

    /**
     * Rewritten with the full text on every edit; the searches themselves take their text from
     * message objects.
     */
    StringBuffer searchStr = new StringBuffer();// 输入框关键字
    /**
     * True from the start of a load until message 4 merges its results; it blocks a second
     * scroll-triggered load and makes message 1 wait.
     */
    private boolean isLoading = false;
    /**
     * True when the last page query returned at least 20 cursor rows, so another page may exist.
     */
    private boolean isHasData = false;
    /**
     * Page number of the last completed load; a scroll load asks for page + 1.
     */
    private int page = 1;
    /**
     * Keyword of the last completed load, so a scroll load continues those results even if the
     * text has changed since.
     */
    private String pageKeyword = "";
    private MyListView lv_result;

    /**
     * Public flag that exitSearch resets to false.
     */
    public boolean searchActive = false;

    /**
     * Where the bar is used; decides which buttons are shown initially.
     */
    private int SearchEntrance = 0;
    /**
     * Stays -1 until setPOS_TYPE is called; passed to the schedule query and read by entrance 3 in
     * initSearchBar and in loadResults.
     */
    private int POS_TYPE = -1;

    private SearchBarCallback callback;

    /**
     * Message codes: 1 runs a search after a delay, 2 shows a first page, 3 refreshes after a page
     * is appended, 4 merges results posted by a worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // While a load is running, the request is posted again 300 ms later instead of
                    // being dropped, so the newest keyword still runs once loading ends.
                    if (isLoading) {
                        Message delayMsg = handler.obtainMessage(1);
                        delayMsg.obj = msg.obj;
                        handler.sendMessageDelayed(delayMsg, 300);
                        return;
                    }
                    // obj is either the live Editable from the text watcher or the trimmed String
                    // from triggerSearch; toString reads the text as it is when the message runs.
                    searchKeyword(msg.obj.toString());
                    break;
                case 2:
                    // sReady is true while results are on screen, and onEvent re-runs the search
                    // only when it is set.
                    ApplicationManager.sReady = true;
                    lv_result.setVisibility(View.VISIBLE);
                    // The adapter is created with the first result set and reused after that.
                    if (result_adapter == null) {
                        result_adapter = new RecordListAdapter(lv_result, allitems, mContext);
                        lv_result.setAdapter(result_adapter);
                    } else {
                        result_adapter.updateRecords(allitems);
                    }
                    // An empty result hides the list and clears sReady, so sync events stop
                    // triggering a new search.
                    if (allitems.size() == 0) {
                        lv_result.setVisibility(View.GONE);
                        ApplicationManager.sReady = false;
                    }
                    break;
                case 3:
                    // An appended page only needs the existing adapter refreshed with the grown
                    // allitems.
                    if (result_adapter != null) {
                        result_adapter.updateRecords(allitems);
                    }
                    break;
                case 4:
                    int pageIndex = msg.arg1;
                    // Page 1 or lower replaces the shown results and later pages append.
                    // The loaded list is emptied after the merge.
                    @SuppressWarnings("unchecked")
                    ArrayList<CalendarEvent> loaded = (ArrayList<CalendarEvent>) msg.obj;
                    if (loaded != null) {
                        if (pageIndex <= 1) {
                            allitems.clear();
                        }
                        allitems.addAll(loaded);
                        loaded.clear();
                    }
                    // isLoading is set when a load starts and cleared only here, after the
                    // merge.
                    isLoading = false;
                    // Page 1 goes through message 2, which can create the adapter or hide an empty
                    // list; later pages only refresh.
                    if (pageIndex <= 1) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                    break;
            }
        }

    };
    /**
     * Replaced by a new list on each load, so a list already posted in message 4 is never filled
     * again by a later load.
     */
    private ArrayList<CalendarEvent> temp_allitems = new ArrayList<>();
    /**
     * Holiday events for twelve months, rebuilt on each first-page load that includes holidays.
     */
    private ArrayList<CalendarEvent> calendarItems = new ArrayList<>();
    /**
     * The displayed results; list positions match indexes here, and the footer sits at index
     * size().
     */
    private ArrayList<CalendarEvent> allitems = new ArrayList<>();
    private RecordListAdapter result_adapter = null;
    private PeacockManager mPeacockManager;
    /**
     * Handles item clicks and the long-press options menu for result items.
     */
    private ItemActionHandler hisStore;

    @TargetApi(11)
    public SearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For entrance 3 this must be called before initSearchBar so the button layout can depend on
     * it; a later call still changes which schedules loadResults queries.
     */
    public void setPOS_TYPE(int POS_TYPE) {
        this.POS_TYPE = POS_TYPE;
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBarView(Context context) {
        super(context);
    }

    /**
     * i is the entrance code that sets the initial button visibility. The method inflates
     * view_searchbar, wires every listener, and adds the inflated view to fill this layout.
     */
    public void initSearchBar(Activity context, int i) {
        // Paired with EventBus.getDefault().unregister(this) in unregisterEvents.
        EventBus.getDefault().register(this);
        hisStore = new ItemActionHandler(context);
        mPeacockManager = PeacockManager.getInstance(context, AppConfig.PEACOCK_KEY);
        this.mContext = context;
        SearchEntrance = i;
        View contentView = context.getLayoutInflater().inflate(R.layout.view_searchbar, null);
        ll_search_tab = contentView.findViewById(R.id.ll_search_tab);
        tv_back = contentView.findViewById(R.id.tv_back);
        iv_sb_search = contentView.findViewById(R.id.iv_sb_search);
        searchEditText = contentView.findViewById(R.id.editText_search);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        tv_add = contentView.findViewById(R.id.tv_add);
        searchEditText.setOnClickListener(this);
        lv_result = contentView.findViewById(R.id.lv_searchAllData);
        lv_result.setDividerHeight(0);
        lv_result.setFastScrollEnabled(false);
        // The blank footer gives onScroll a position past the last result that it can use to
        // detect the end of the list.
        addFooterPlaceholder(ApplicationManager.sContext, lv_result, this);
        lv_result.setVisibility(View.GONE);

        tv_back.setOnClickListener(this);
        iv_sb_search.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        searchEditText.setOnClickListener(this);

        // bind search button
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an empty search submission is handled here, and it closes search; for other
                // text it returns false so default IME handling runs, because the text watcher has
                // already scheduled the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEditText.getText().toString();
                    key = key.trim();
                    if (TextUtils.isEmpty(key)) {
                        exitSearch();
                        return true;
                    }
                }
                return false;
            }

        });

        bindResultListeners();
        // Entrance 1 starts collapsed with the search icon; 2 starts expanded with no back, search
        // or add buttons; 3 hides both buttons when POS_TYPE is 3 and otherwise shows the search
        // icon; any other value hides the tab and the search icon.
        switch (SearchEntrance) {
            case 1:
                ll_search_tab.setVisibility(View.GONE);
                iv_sb_search.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_back.setVisibility(View.GONE);
                ll_search_tab.setVisibility(View.VISIBLE);
                iv_sb_search.setVisibility(View.GONE);
                tv_add.setVisibility(View.GONE);
                break;
            case 3:
                ll_search_tab.setVisibility(View.GONE);
                if (POS_TYPE == 3) {
                    iv_sb_search.setVisibility(View.GONE);
                    tv_add.setVisibility(View.GONE);
                    break;
                } else {
                    ((RelativeLayout.LayoutParams) iv_sb_search.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.tv_add);
                    iv_sb_search.setVisibility(View.VISIBLE);
                }
                break;
            default:
                ll_search_tab.setVisibility(View.GONE);
                iv_sb_search.setVisibility(View.GONE);
                break;
        }
        // Adding the inflated content as a child is what makes it appear inside this view.
        this.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyIconFonts();
    }

    //search function initialization
    private void bindResultListeners() {
        // A tap hides the keyboard, logs stats, passes the item to hisStore and reports the typed
        // text as a search event.
        lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position,
                                    long arg3) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                        0); // Force close the keyboard
                // The footer is at position allitems.size(), so this check turns footer taps into
                // no-ops; with 5 results, position 5 is the footer.
                if (position < 0 || position >= allitems.size())
                    return;
                // Entrance 1 logs under the events stats and every other entrance logs under home.
                if (SearchEntrance == 1)
                    UmengStats.logEventsStart(mContext, "search", "resultClick");
                else
                    UmengStats.logHomeStart(mContext, "search", "resultClick");
                CalendarEvent item = allitems.get(position);
                hisStore.onItemClick(item);
                JSONObject jsonObject = new JSONObject();
                try {
                    // Records the current text, which can differ from the keyword that produced
                    // the list.
                    jsonObject.put("s_content", "" + searchEditText.getText().toString());
                    jsonObject.put("type", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPeacockManager != null) {
                    mPeacockManager.onEvent(mContext, "remind-search", jsonObject);
                }

            }
        });
        lv_result.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                           int position, long arg3) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                        0); // 强制隐藏键盘
                // Returns true even for the footer, so a long press there is consumed without
                // doing anything.
                if (position < 0 || position >= allitems.size())
                    return true;
                CalendarEvent o = allitems.get(position);
                // The callback removes the item from the adapter's own records and redraws;
                // allitems is left as it is.
                hisStore.showOptions(o, new ItemActionHandler.ItemCallback() {
                    @Override
                    public void accept(CalendarEvent o) {
                        result_adapter.records.remove(o);
                        result_adapter.notifyDataSetChanged();
                    }
                }, "");
                return true;
            }

        });
        lv_result.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // Both touch scrolling and flinging hide the keyboard, and the idle state does
                // nothing.
                switch (arg1) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                                0); // Force close the keyboard
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        InputMethodManager imm2 = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                                0); // Force close the keyboard
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With the footer appended, the last visible position equals the adapter count
                // only while the footer is on screen; for example, 20 results fill positions 0 to
                // 19 and the footer is 20. A new page then loads if the last page was full and no
                // load is running.
                int l = result_adapter == null ? 0 : result_adapter.getCount();
                if (l == lv_result.getLastVisiblePosition() && isHasData && !isLoading) {
                    // Set before the thread starts because onScroll fires many times during one
                    // scroll, and only the first of those calls should start a load.
                    isLoading = true;
                    final String keyword = pageKeyword;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Uses the keyword that produced the pages already shown.
                            loadResults(mContext, keyword, page + 1);
                        }

                    }).start();
                }
            }

        });
    }

    /**
     * Queues message 1 with the trimmed text after 300 ms; unlike the text watcher it does not
     * remove a message 1 that is already pending.
     */
    public void triggerSearch() {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = searchEditText.getText().toString().trim();
        handler.sendMessageDelayed(msg, 300);
    }

    @Override
    public void onClick(View view) {
        // The footer layout has no id set here, so its clicks match no case.
        switch (view.getId()) {
            case R.id.tv_back:
                exitSearch();
                break;
            case R.id.iv_sb_search:
                // Expands the tab and hides the collapsed buttons, then notifies the callback and
                // opens the keyboard.
                ll_search_tab.setVisibility(View.VISIBLE);
                iv_sb_search.setVisibility(View.GONE);
                tv_add.setVisibility(View.GONE);
                if (callback != null)
                    callback.onSearchClicked();
                CommonUtils.showKeyboard(searchEditText);
                break;
            case R.id.tv_add:
                if (callback != null)
                    callback.onAddClicked();
                break;
            case R.id.editText_search:
                CommonUtils.showKeyboard(searchEditText);
                break;
        }
    }

    public boolean getIsNeedQuitSearch() {
        // True while the expanded search tab is visible; exitSearch is what hides it again.
        return ll_search_tab.getVisibility() == View.VISIBLE;
    }

    public void exitSearch() {
        // close keyboard
        CommonUtils.hideKeyboard(this.searchEditText);
        // The reset runs 20 ms later through the handler, after the keyboard hide request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.sReady = false;
                if (lv_result != null) {
                    // ACTION_CANCEL ends any touch the list is tracking, such as a pressed row.
                    lv_result.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                }
                // This fires the text watcher, which queues an empty search; that search clears
                // allitems and hides the list through message 2.
                searchEditText.setText("");
                searchActive = false;

                if (callback != null)
                    callback.onSearchClosed();
                ll_search_tab.setVisibility(View.GONE);
                iv_sb_search.setVisibility(View.VISIBLE);
                tv_add.setVisibility(View.VISIBLE);
            }
        }, 20);
    }

    /**
     * Called from handler message 1 on the main thread. An empty keyword clears results and paging
     * on the spot, and any other keyword starts page 1 on a new thread.
     */
    public void searchKeyword(final String keyword) {
        if (keyword.trim().equals("")) {
            allitems.clear();
            isHasData = false;
            page = 1;
            handler.sendEmptyMessage(2);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadResults(mContext, keyword, 1);
                }

            }).start();
        }
    }

    /**
     * Runs on worker threads. synchronized makes overlapping loads run one after another, and each
     * one fills a new temp_allitems list.
     */
    private synchronized void loadResults(Context mContext, String keyword, int currentPage) {
        // Set again here, under the lock, for loads started by searchKeyword, which does not set
        // it.
        isLoading = true;
        DBManager dbManager = DBManager.getInstance(mContext);
        temp_allitems = new ArrayList<>();
        // Only page 1 adds system calendar events and holidays, so they appear once, ahead of the
        // database rows.
        if (currentPage == 1) {
            // System calendar events are left out only for entrance 3 when POS_TYPE is not 1.
            if (SearchEntrance != 3 || POS_TYPE == 1) {
                List<SystemCalendarEvent> ses = MonthDataLoader.getInstance(mContext).queryEvents(keyword.trim());
                for (SystemCalendarEvent se : ses) {
                    CalendarEventBean ec = CommonUtils.toCalendarEventBean(se, mContext);
                    ec.itemType = 1;
                    temp_allitems.add(ec);
                }
            }
            if (SearchEntrance != 3) {
                calendarItems.clear();
                ArrayList<ExtraEvent> mList;
                Calendar currentCalendar = Calendar.getInstance();
                // Using day 1 makes each add move exactly one month; MONTH is zero-based, hence
                // the +1, so November gives 11 and two steps later January is 1 with YEAR
                // increased.
                currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
                mList = HolidayManager.getHolidayEvents(ApplicationManager.sContext, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH) + 1);
                if (mList != null) {
                    calendarItems.addAll(mList);
                }
                // The current month plus 11 more covers twelve months of holidays.
                for (int i = 0; i < 11; i++) {
                    currentCalendar.add(Calendar.MONTH, 1);
                    mList = HolidayManager.getHolidayEvents(ApplicationManager.sContext, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH) + 1);
                    if (mList != null) {
                        calendarItems.addAll(mList);
                    }
                }
                // 遍历
                for (CalendarEvent item : calendarItems) {
                    // Holidays match with a case-sensitive contains on the keyword as passed,
                    // without trimming, while the database query uses the trimmed keyword.
                    if (item.title.contains(keyword)) {
                        item.showYear = item.syear;
                        item.showMonth = item.smonth;
                        item.showDate = item.sdate;
                        item.iconFlag = 1;
                        item.isSearchResult = true;
                        item.itemType = 1;
                        temp_allitems.add(item);
                    }
                }
            }
        }
        // Queries one page of schedules for the trimmed keyword, filtered by POS_TYPE.
        Cursor cursor = dbManager.searchSchedules(keyword.trim(), currentPage, POS_TYPE);
        ApplicationManager appManager = ApplicationManager.getInstance();
        boolean isLockOn = ApplicationManager.getInstance().getLockManager().isLockEnabled();
        // Equivalent to isLockOn && mAutoSyncEnabled, so rows are filtered only when the lock is
        // on and auto sync is enabled.
        boolean syncFilter = isLockOn ? appManager.mAutoSyncEnabled : isLockOn;
        int size = 0;
        if (cursor != null) {
            // size counts raw cursor rows before filtering, so the 20-row test below also counts
            // skipped rows; 20 rows with 3 skipped show 17 items but still report a next page.
            size = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    int syncStatus = cursor.getInt(5);
                    int state = cursor.getInt(28);
                    // With the filter on, rows with state 8002 or sync status 1 are skipped.
                    if (syncFilter && (8002 == state || 1 == syncStatus))
                        continue;

                    // The factory chooses the bean type from the sync status and state.
                    CalendarEvent item = CalendarBeanFactory.createBean(syncStatus, state);
                    item.lineType = state;
                    item.id = cursor.getInt(0);
                    item.sid = cursor.getString(1);
                    item.flag = cursor.getInt(2);
                    item.isSyn = cursor.getInt(3);
                    item.lineType = cursor.getInt(5);
                    item.title = cursor.getString(6);
                    // Column 5 is read as both syncStatus and lineType; a blank title is replaced
                    // by that category's name.
                    item.title = TextUtils.isEmpty(item.title.trim()) ? CommonUtils.getCategoryName(mContext, item.lineType) : item.title;
                    item.rawTitle = cursor.getString(6);
                    item.note = cursor.getString(7);

                    // A row is kept if its title contains the keyword, or if its note does and
                    // state is neither 998 nor 999; any other row falls into the empty branch and
                    // is dropped.
                    if (!item.title.contains(keyword)
                            && (state == 998 || state == 999 || !item.note.contains(keyword))) {
                    } else {
                        item.isRing = cursor.getInt(8);
                        item.isRing = cursor.getInt(9);
                        item.isNormal = cursor.getInt(11);
                        item.syear = cursor.getInt(12);
                        item.smonth = cursor.getInt(13);
                        item.sdate = cursor.getInt(14);
                        item.shour = cursor.getInt(15);
                        item.sminute = cursor.getInt(16);
                        item.cycle = cursor.getInt(23);
                        item.cycleWeek = cursor.getInt(24);
                        item.data = cursor.getString(25);
                        item.otherData = cursor.getString(26);

                        if (item.lineType == 4) {
                            // lineType 4 gets icon flag 0 and every other type gets 1.
                            item.iconFlag = 0;
                        } else {
                            item.iconFlag = 1;
                        }

                        // This cast depends on CalendarBeanFactory returning a CalendarEventBean
                        // for sync status 1 or 8.
                        if (syncStatus == 1 || syncStatus == 8)
                            ((CalendarEventBean) item).prepareTitle();

                        // Fills the remaining fields from the JSON in the data column.
                        item.parseJson(item.data);
                        item.itemType = 1;
                        item.isSearchResult = true;
                        temp_allitems.add(item);
                    }
                } while (cursor.moveToNext());
            }
            // Paging state changes only when the query returned a cursor.
            this.page = currentPage;
            this.pageKeyword = keyword;
            this.isHasData = size >= 20;// Fewer than 20 rows means there is no next page
            cursor.close();
        } else {
            // A null cursor stops further page loads, but page and pageKeyword keep their earlier
            // values.
            this.isHasData = false;
        }

        Message msg = handler.obtainMessage();
        msg.what = 4;
        // The page number lets message 4 choose between replacing the shown results (page 1) and
        // appending to them.
        msg.arg1 = currentPage;// page num.
        msg.obj = temp_allitems;
        handler.sendMessage(msg);
    }

    /**
     * Waits 300 ms after edits before searching, so fast typing runs a single search for the final
     * text.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            searchStr.delete(0, searchStr.length());
            searchStr.append(s.toString());
            // Cancels the pending search, including one being re-posted because a load is running,
            // so typing "abc" quickly runs one search 300 ms after the last key.
            handler.removeMessages(1);
            Message msg = new Message();
            msg.what = 1;
            // The Editable itself is sent, so the text is read when the message is handled rather
            // than now.
            msg.obj = s;
            handler.sendMessageDelayed(msg, 300);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }

    }

    /**
     * Lets the host react to closing, expanding and the add button.
     */
    public interface SearchBarCallback {
        void onSearchClosed();

        void onSearchClicked();

        void onAddClicked();
    }

    public void setSearchBarCallBack(SearchBarCallback callBack) {
        this.callback = callBack;
    }

    public void setAddVisible(int visible) {
        // Guarded because tv_add is null until initSearchBar runs.
        if (tv_add != null)
            tv_add.setVisibility(visible);
    }

    /**
     * EventBus handler for sync changes. It re-runs the search only while results are shown and
     * the tab is expanded, and triggerSearch only queues a handler message, so the search runs
     * through the main-thread handler.
     */
    public void onEvent(SyncStatusEvent event) {
        if (ApplicationManager.sReady) {
            if (ll_search_tab != null && ll_search_tab.getVisibility() == View.VISIBLE) {
                triggerSearch();
            }
        }
    }

    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Appends a blank footer 49 dp high inside a LinearLayout with the listener attached; its
     * position is index count in the list.
     */
    private void addFooterPlaceholder(Context context, ListView listView, OnClickListener listener) {
        LinearLayout layout = new LinearLayout(ApplicationManager.sContext);
        TextView tv = new TextView(context);
        int tabHeight = CommonUtils.dip2px(context, 49.0f);
        tv.setHeight(tabHeight);
        layout.addView(tv);
        listView.addFooterView(layout);
        layout.setOnClickListener(listener);
    }

    /**
     * Must run after initSearchBar, since it styles views that method looks up.
     */
    public void applyIconFonts() {
        CommonUtils.applyIconFont(tv_add, mContext);
        CommonUtils.applyIconFont(iv_sb_search, mContext);
        CommonUtils.applyIconFont(tv_back, mContext);
    }

    /**
     * Unlike setAddVisible, this has no null check, so initSearchBar must have run first.
     */
    public void setAddSearchVisibility(int visibility) {
        tv_add.setVisibility(visibility);
        iv_sb_search.setVisibility(visibility);
    }
}
