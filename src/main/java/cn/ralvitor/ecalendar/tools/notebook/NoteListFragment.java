/*
 * Shows one category's notes as a paged list that supports multi-select, with an optional password
 * or gesture lock laid over it. A request goes from loadPage to NoteDataLoader, which posts
 * results back to the handler field. A what=4 message merges the page into records, drops a
 * repeated date header, sets the login tip and then rebuilds or refreshes the RecordListAdapter.
 * The adapter shares records and selectedList with this fragment by reference, so changes to those
 * lists show after notifyDataSetChanged. A long press enters select mode, and deleteSelected
 * deletes the chosen rows on a background thread before swapping the survivors back in on the UI
 * thread. init must run before onCreateView and onResume, because they read the views, settings
 * and loader that init creates.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarDataUtil;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.PwdLockView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.locked.GestureLockView;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.record.RecordListHost;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.tools.record.UGCDataListActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Several methods cast getActivity() to UGCDataListActivity to reach the delete-mode title,
 * select-all and delete views, so the fragment assumes that host; RecordListHost is optional.
 */
public class NoteListFragment extends BaseFragment implements View.OnClickListener {
    private Context context;
    private AppSettings settings;
    private View rootView;
    private MyListView listView;
    private LinearLayout addNoteView;
    private LinearLayout loginLayout;
    private LinearLayout passwordContainer;
    /**
     * Holds the host activity as a RecordListHost, or null when the cast in onCreate fails. Every
     * use below checks for null first.
     */
    private RecordListHost recordCallback;
    /**
     * Created in init and again lazily in loadPage if it is missing. It is started in onResume and
     * stopped in onPause, and it reports back only through the handler.
     */
    private NoteDataLoader noteLoader;
    private UGCDataListActivity.TitleListener titleListener;
    private UGCDataListActivity.GestureEnableListener menuListener;

    /**
     * 分页相关变量
     */
    private LoadingViewBottom loadingFooter = null;

    private RecordListAdapter adapter = null;
    /**
     * The category whose notes are listed; -2 is the starting value and the fallback used by
     * onEvent and onActivityResult. Changing it through setCatId reloads from page 1.
     */
    private int catId = -2;
    /**
     * Holds both note rows and itemType 3 rows. The item-click code, the date-header merge and
     * countNotes all treat itemType 3 rows as date headers, not as notes.
     */
    private ArrayList<CalendarEvent> records = new ArrayList<CalendarEvent>();
    /**
     * The page number of the last data message (msg.arg1). The scroll listener asks for page + 1.
     */
    private int page = 1;
    /**
     * Taken from the "isHasNextPage" bundle entry. It gates scroll-triggered paging and whether
     * the loading footer is shown.
     */
    private boolean hasNextPage = false;
    private int firstVisibleItem = 0;
    /**
     * An exclusive end position in list-view terms, so it counts the placeholder header. With 20
     * records, a first visible position of 12 and 10 visible rows, it becomes 22, which is at
     * least records.size(), so the next page is due.
     */
    private int lastVisibleItem = 0;
    /**
     * Set when a fling starts a load, so the IDLE state that follows does not ask for the same
     * page again. Every IDLE callback clears it.
     */
    private boolean autoLoading = false;
    /**
     * Mirrors the footer spinner's visibility, so setDialogVisibility is called only when the
     * state actually changes.
     */
    private boolean footerShown = false;
    /**
     * Blocks a second load while one is pending. Only a what=4 message in the handler clears it.
     */
    private boolean requesting = false;
    /**
     * 密码锁
     */
    private PwdLockView pwdView = null;
    /**
     * True while pwdView is attached to passwordContainer. onCreateView and onResume read it to
     * avoid adding the view twice or removing it twice.
     */
    private boolean pwdShown = false;
    private GestureLockView gesturePwdView;
    /**
     * True while gesturePwdView is meant to cover the list. It is cleared whenever that view is
     * taken out of its parent.
     */
    private boolean gesturePwdShown = false;
    /**
     * action栏
     */
    private boolean selectMode = false;
    /**
     * Read only by shouldHandleEvent. While it is true, type 0 sync events are not handled,
     * whatever their lineType or code.
     */
    private boolean ignoreInsertRefresh = false;
    /**
     * The same list object is passed to each new RecordListAdapter, so the adapter sees adds and
     * removes made here. contains and remove compare rows with CalendarEvent.equals.
     */
    private List<CalendarEvent> selectedList = new LinkedList<CalendarEvent>();
    /**
     * The login tip's visibility from outside select mode. It is saved when select mode starts and
     * restored by exitSelectMode, because the tip is kept hidden while selecting.
     */
    private int noteVisibility = View.GONE;

    /**
     * Bound to the looper of the thread that builds the fragment. NoteDataLoader sends it what 2
     * (rebuild the adapter), 3 (refresh the adapter) or 4 (deliver a page).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = null;
            // Messages can arrive after the activity is gone; they are dropped because every
            // branch touches views.
            if (NoteListFragment.this.getActivity() == null
                    || NoteListFragment.this.getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 2:
                    setupAdapter();
                    break;
                case 3:
                    updateAdapter();
                    break;
                case 4:
                    // Cleared first so that scrolling can request another page even if this
                    // message carries no list.
                    requesting = false;

                    // Page 1 or lower replaces records; higher pages append. The choice between
                    // setupAdapter and updateAdapter below uses the same test.
                    int msgPage = msg.arg1;
                    page = msgPage;
                    bundle = msg.getData();
                    hasNextPage = bundle.getBoolean("isHasNextPage");

                    // A null list leaves records as they were, but the header merge, login tip and
                    // adapter update still run.
                    ArrayList<CalendarEvent> list = (ArrayList<CalendarEvent>) msg.obj;
                    if (list != null) {
                        if (msgPage <= 1)
                            records.clear();
                        records.addAll(list);
                    }

                    // 与第一个日期头重复的日期头会被移除
                    CalendarEvent dateHeader = null;
                    boolean shouldContinue = true;
                    // dateHeader is set only from the first itemType 3 row, and every later header
                    // is compared with that first one. On a match, the row just before it gets
                    // isLastInGroup and the loop stops, so each message drops at most one header.
                    // Example: [H(Mar 5), n1, n2, H(Mar 5), n3] flags n2, and the second H is
                    // passed to records.remove.
                    for (int i = 0, len = records
                            .size(); i < len && shouldContinue; i++) {
                        CalendarEvent event = records.get(i);
                        if (event.itemType == 3) {
                            if (dateHeader != null) {
                                if (dateHeader.syear == event.syear && dateHeader.smonth == event.smonth
                                        && dateHeader.sdate == event.sdate) {
                                    records.get(i - 1).isLastInGroup = true;
                                    dateHeader = event;
                                    shouldContinue = false;
                                }
                            } else {
                                dateHeader = event;
                            }
                        }
                    }
                    if (!shouldContinue) {
                        records.remove(dateHeader);
                    }
                    // 有数据且未登录时显示登录提示
                    if (records.size() > 0 && TextUtils.isEmpty(AccountManager2.getInstance(context).getUid())) {
                        noteVisibility = View.VISIBLE;
                    } else {
                        noteVisibility = View.GONE;
                    }
                    // In select mode only noteVisibility is updated, so exitSelectMode can show
                    // the tip later.
                    if (!selectMode)
                        loginLayout.setVisibility(noteVisibility);
                    // The first page builds a new adapter, which also sets the empty-state view
                    // and the footer. Later pages only push the grown list into the existing
                    // adapter.
                    if (msgPage <= 1) {
                        setupAdapter();
                    } else {
                        updateAdapter();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stores the flag under "isSelect" in the argument bundle so it survives fragment re-creation.
     */
    public static NoteListFragment newInstance(boolean isSelect) {
        NoteListFragment frag = new NoteListFragment();

        Bundle args = new Bundle();

        args.putBoolean("isSelect", isSelect);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the host does not implement RecordListHost, the ClassCastException is swallowed and
        // recordCallback stays null.
        try {
            recordCallback = (RecordListHost) getActivity();
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated once in init and reused. It is detached from any earlier parent
        // first, because a View that already has a parent cannot be added to another one.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // A non-empty password selects the password lock. pwdShown stops a second lock view from
        // being added when the view is recreated.
        if (!TextUtils.isEmpty(settings.getPassword()) && !pwdShown) {
            // 如果设置过密码且还没有显示密码界面
            pwdView = new PwdLockView(getActivity(), null);
            // On a correct password, needGestureLock is cleared so the gesture lock does not
            // follow. The list comes back, the lock view is dropped, SyncStatusEvent(2) is posted,
            // and pull-to-refresh is switched off again.
            pwdView.setPwdRightCallBack(new PwdLockView.RightCallback() {
                @Override
                public void onPasswordRight() {
                    if (pwdView != null) {
                        appState.needGestureLock = false;
                        ViewGroup parent = (ViewGroup) pwdView.getParent();
                        setListVisibility(View.VISIBLE);
                        parent.removeView(pwdView);
                        pwdView = null;
                        pwdShown = false;
                        EventBus.getDefault().post(new SyncStatusEvent(2));
                        if (recordCallback != null)
                            recordCallback.setPullToRefreshEnabled(false);
                    }
                }
            });
            pwdShown = true;
            setListVisibility(View.INVISIBLE);
            // The lock covers the container while
            // the list is hidden.
            passwordContainer.addView(pwdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Pull-to-refresh is switched on while a lock covers the list and switched off in each
            // unlock path.
            if (recordCallback != null)
                recordCallback.setPullToRefreshEnabled(true);
        } else {
            // 显示手势密码锁
            if (appState.needGestureLock && ApplicationManager.getInstance().getLockManager().isLocked() && !gesturePwdShown) {
                gesturePwdShown = true;
                gesturePwdView = new GestureLockView(getActivity(), null);
                gesturePwdView.tipView.setText(R.string.gesture_password_lock_tips);
                gesturePwdView.setPwdRightCallBack(new GestureLockView.RightCallback() {

                    @Override
                    public void onPasswordRight() {
                        // 手势密码验证正确
                        appState.needGestureLock = false;
                        // The callback can run after onResume has already detached the view, so
                        // removal and the sync event happen only when a parent still exists.
                        if (null != gesturePwdView) {
                            ViewGroup parent = (ViewGroup) gesturePwdView.getParent();
                            if (null != parent) {
                                setListVisibility(View.VISIBLE);
                                parent.removeView(gesturePwdView);
                                EventBus.getDefault().post(new SyncStatusEvent(2));
                            }

                            if (recordCallback != null) {
                                recordCallback.setPullToRefreshEnabled(false);
                            }
                        }
                        gesturePwdShown = false;
                    }
                });
                setListVisibility(View.INVISIBLE);
                passwordContainer.addView(gesturePwdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (recordCallback != null)
                    recordCallback.setPullToRefreshEnabled(true);

            } else if (gesturePwdView != null && gesturePwdShown && !ApplicationManager.getInstance().getLockManager().isLocked()) {
                appState.needGestureLock = false;
                ViewGroup parent = (ViewGroup) gesturePwdView.getParent();
                setListVisibility(View.VISIBLE);
                parent.removeView(gesturePwdView);
                gesturePwdShown = false;
                if (recordCallback != null) {
                    recordCallback.setPullToRefreshEnabled(false);
                }
            }
        }

        return rootView;
    }

    /**
     * Besides the list itself, this tells menuListener whether gestures should be enabled. Only
     * VISIBLE counts as enabled, so INVISIBLE while a lock is shown disables them.
     */
    public void setListVisibility(int visibility) {
        listView.setVisibility(visibility);
        if (null != menuListener) {
            menuListener.onGestureEnableChanged(visibility == View.VISIBLE);
        }
    }

    @Override
    public void init() {
        // Creates the shared state: context, settings, loader and rootView. onCreateView, onResume
        // and loadPage dereference these, so this has to run before them.
        context = getActivity().getApplicationContext();
        itemActionHelper = new ItemActionHandler(getActivity());
        settings = AppSettings.getInstance(getActivity().getApplicationContext());

        // The loader is given the handler, so every result comes back as a Message on the
        // handler's thread.
        noteLoader = new NoteDataLoader(getActivity().getApplicationContext(), handler);
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_notebook, null);
        addNoteView = (LinearLayout) rootView.findViewById(R.id.addnoteTextView);
        addNoteView.setOnClickListener(this);
        loadingFooter = new LoadingViewBottom(getActivity());
        loadingFooter.setBackgroundColor(getResources().getColor(R.color.white));
        loadingFooter.setTextColor(getResources()
                .getColor(R.color.gray2));
        loadingFooter.setDialogVisibility(View.GONE);
        passwordContainer = (LinearLayout) rootView.findViewById(R.id.ll_record_password);
        // The theme color is split into channels and put back together with alpha 128 (about half
        // opacity) for the bottom line and 26 (about a tenth) for the tip background.
        int r = Color.red(AppConfig.themeColor);
        int blue = Color.blue(AppConfig.themeColor);
        int green = Color.green(AppConfig.themeColor);

        loginLayout = (LinearLayout) rootView.findViewById(R.id.ll_login);
        LinearLayout rl_login = (LinearLayout) rootView.findViewById(R.id.rl_login);
        ImageView iv_bottom_line = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
        TextView tv_login = (TextView) rootView.findViewById(R.id.tv_login);
        iv_bottom_line.setBackgroundColor(Color.argb(128, r, green, blue));
        rl_login.setBackgroundColor(Color.argb(26, r, green, blue));
        CommonUtils.applyTextStyle(tv_login, 25);
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), RegistAndLoginActivity.class));
            }
        });
        // The list view must exist before updateTitle and before any loadPage result reaches
        // setupAdapter.
        initListView();
        updateTitle();
    }

    /**
     * Clears the selection in place, since the adapter holds the same list. It turns
     * pull-to-refresh back on and restores the login tip only if it was visible before select mode
     * started.
     */
    public void exitSelectMode() {
        selectMode = false;
        selectedList.clear();
        adapter.setSelectMode(selectMode);
        if (recordCallback != null) {
            recordCallback.getRefreshLayout().setIsCanPullToRefresh(true);
        }
        if (noteVisibility == View.VISIBLE)
            loginLayout.setVisibility(noteVisibility);
    }

    /**
     * Does nothing when no row is selected. Otherwise it asks for confirmation in a ConfirmDialog2
     * and needs the host to be a UGCDataListActivity.
     */
    public void deleteSelected() {
        // 执行删除操作
        if (selectedList.size() == 0) {
            return;
        }
        final UGCDataListActivity activity = (UGCDataListActivity) getActivity();
        if (activity != null) {
            final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setTitle(R.string.isDel);
            dialog.setMessage(R.string.wenxintishi);
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.btn_ok, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    // The host leaves delete mode as soon as the deletion is confirmed, before the
                    // background work starts.
                    activity.exitDeleteMode();
                    // Snapshots of the selection and of records are taken here. The background
                    // thread therefore works on private copies, while the live lists are touched
                    // only on the UI thread.
                    final List<CalendarEvent> toDelete = new ArrayList<CalendarEvent>(selectedList);
                    final ArrayList<CalendarEvent> remaining = new ArrayList<CalendarEvent>(records);
                    ApplicationManager.getInstance().executeInBackground(new Runnable() {

                        @Override
                        public void run() {
                            // Runs off the UI thread. Each selected row is deleted in storage and
                            // removed from a copy of records, then orphaned viewType 3 rows are pruned.
                            for (CalendarEvent item : toDelete) {
                                // Each selected note is removed in storage through deleteNote and
                                // dropped from the copy.
                                deleteNote(item, "");
                                remaining.remove(item);
                            }

                            // Removing notes can leave date headers with nothing under them; those
                            // are pruned and deleted too.
                            removeDateHeaders(remaining);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    RefreshManager.getInstance(context).notifyChange(-1, 7, 1, 8002, false,
                                            "");
                                    // records is refilled in place rather than replaced, so the
                                    // adapter and the click handlers keep the same list object.
                                    records.clear();
                                    records.addAll(remaining);
                                    // The fragment may have been detached while the background
                                    // work ran, so views are touched only while it is still added.
                                    if (isAdded()) {
                                        adapter.updateRecords(records);
                                        adapter.notifyDataSetChanged();
                                        // When no notes remain, the add-note prompt comes back
                                        // even though the adapter still exists.
                                        if (countNotes() == 0) {
                                            addNoteView.setVisibility(View.VISIBLE);
                                        }
                                        exitSelectMode();
                                    }
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Walks backward so that removing a row does not shift the indexes still to be visited. A
     * header is dropped and deleted when it is the last row or is followed by another header.
     * Example: [H1, H2, n, H3] removes H3, keeps H2 (n follows it), removes H1, and leaves [H2,
     * n].
     */
    public void removeDateHeaders(ArrayList<CalendarEvent> evts) {
        for (int i = evts.size() - 1; i >= 0; i--) {
            CalendarEvent evt = evts.get(i);
            if (evt.itemType == 3) {
                if ((i == evts.size() - 1)
                        || (evts.get(i + 1).itemType == 3)) {
                    deleteNote(evt, "");
                    evts.remove(evt);
                }
            }
        }
    }

    /**
     * Decides by comparing the selection size with countNotes. With zero notes and an empty
     * selection, 0 == 0 takes the clear-all branch.
     */
    public void toggleSelectAll() {
        UGCDataListActivity activity = (UGCDataListActivity) getActivity();
        TextView selectAllTxt = null;
        TextView titleView = null;
        CheckBox selectAllBox = null;
        TextView deletetv = null;
        if (activity != null) {
            selectAllTxt = activity.getSelectAllText();
            titleView = activity.getDeleteModeTitleView();
            selectAllBox = activity.getSelectAllCheckBox();
            deletetv = activity.getDeleteAllText();
        }
        int count = countNotes();
        if (selectedList.size() == count) {
            // 取消全选
            selectedList.clear();
            if (selectAllTxt != null) {
                selectAllTxt.setText(R.string.msg_select_all);
            }
            if (null != deletetv) {
                deletetv.setTextColor(getResources().getColor(R.color.color_AEAEAE));
            }
            if (titleView != null) {
                titleView.setText(R.string.please_select_item);
            }
            if (selectAllBox != null) {
                selectAllBox.setChecked(false);
            }
        } else {
            // Select-all rebuilds the selection from scratch with every row that is not itemType
            // 3, so earlier partial picks are not duplicated.
            selectedList.clear();
            for (CalendarEvent item : records) {
                if (item.itemType != 3) {
                    selectedList.add(item);
                }
            }

            if (selectAllTxt != null) {
                selectAllTxt.setText(R.string.msg_select_none);
            }
            if (null != deletetv) {
                deletetv.setTextColor(getResources().getColor(R.color.color_ff3322));
            }
            if (titleView != null) {
                // countNotes equals the selection size at this point, so the title shows how many
                // were just selected.
                titleView.setText(context.getString(R.string.selected_item_count, countNotes()));
            }
            if (selectAllBox != null) {
                selectAllBox.setChecked(true);
            }
        }
        // The adapter reads selectedList to draw its check boxes, so this redraw is what updates
        // them.
        adapter.notifyDataSetChanged();
    }

    public boolean isInSelectMode() { return isSelectMode(); }

    public boolean isSelectMode() {
        return selectMode;
    }

    private void initListView() {
        listView = (MyListView) rootView.findViewById(R.id.lv_list);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setFastScrollEnabled(true);
        listView.setDivider(null);
        // Adds a one-pixel, invisible, non-selectable header. Every adapter position is therefore
        // one above its index in records, which is why the click handlers subtract
        // getHeaderViewsCount().
        TextView placeHolderTV = new TextView(ApplicationManager.sContext);
        placeHolderTV.setHeight(1);
        placeHolderTV.setVisibility(View.INVISIBLE);
        listView.addHeaderView(placeHolderTV, null, false);
        /**
         * 监听ListView滚动事件
         */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is suppressed in select mode, and the footer spinner is hidden.
                if (selectMode) {
                    loadingFooter.setDialogVisibility(View.GONE);
                } else {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        /**
                         * 滚动停止并且达到底部
                         */
                        if (hasNextPage && lastVisibleItem >= records.size() && !autoLoading) {
                            loadPage(page + 1);
                        }
                        autoLoading = false;
                    } else if (scrollState == SCROLL_STATE_FLING) {
                        /**
                         * 滚动中，有可能在达到底部以后，继续滚动
                         */
                        if (hasNextPage && lastVisibleItem >= records.size()) {
                            loadPage(page + 1);
                            autoLoading = true;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                NoteListFragment.this.firstVisibleItem = firstVisibleItem;
                NoteListFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
            }
        });

        /**
         * 监听ListView项点击事件
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Converts the position to an index in records. The header gives -1, and the
                // footer gives records.size(); the bounds check rejects both. Example: position 1
                // maps to index 0.
                final int realPosition = position - listView.getHeaderViewsCount();
                if ((realPosition < 0) || (records.size() == 0) || (realPosition >= records.size())) {
                    return;
                }
                CalendarEvent e = records.get(realPosition);
                if (selectMode) {
                    // Header rows cannot be selected. A note is toggled, and its check box is
                    // flipped directly instead of redrawing the whole list.
                    if (e.itemType != 3) {
                        boolean contains = selectedList.contains(e);
                        if (contains) {
                            selectedList.remove(e);
                        } else {
                            selectedList.add(e);
                        }

                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.deleteMarkView);
                        checkBox.setChecked(!contains);

                        final UGCDataListActivity activity = (UGCDataListActivity) getActivity();
                        if (activity != null) {
                            TextView titleView = activity.getDeleteModeTitleView();
                            if (titleView != null) {
                                int count = selectedList.size();
                                // A selection of zero shows the "please select" prompt; otherwise
                                // the title shows the count.
                                String text = (count == 0) ? getResources().getString(
                                        R.string.please_select_item)
                                        : getResources().getString(R.string.selected_item_count, count);
                                titleView.setText(text);
                            }

                            TextView selectAllTxt = activity.getSelectAllText();
                            if (selectAllTxt != null) {
                                int count = countNotes();
                                // The select-all text and check box show "all selected" only when
                                // the selection size equals the number of notes.
                                if (selectedList.size() == count) {
                                    selectAllTxt.setText(R.string.msg_select_none);
                                } else {
                                    selectAllTxt.setText(R.string.msg_select_all);
                                }
                            }

                            TextView deleteTxt = activity.getDeleteAllText();
                            if (deleteTxt != null) {
                                if (selectedList.size() != 0) {
                                    deleteTxt.setTextColor(getResources()
                                            .getColor(R.color.color_ff3322));
                                } else {
                                    deleteTxt.setTextColor(getResources()
                                            .getColor(R.color.color_AEAEAE));
                                }
                            }

                            CheckBox selectAllBox = activity.getSelectAllCheckBox();
                            if (selectAllBox != null) {
                                int count = countNotes();
                                selectAllBox.setChecked(selectedList.size() == count);
                            }
                        }
                    }
                } else {
                    // Outside select mode, opening and handling the note is left to
                    // ItemActionHandler.
                    itemActionHelper.onItemClick(e);
                }
            }
        });
        /**
         * 监听ListView长按事件
         */
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Headers and out-of-range positions are consumed. In select mode the press is
                // left unconsumed, and outside it the options menu decides what happens.
                boolean consumed = true;
                position = position - listView.getHeaderViewsCount();
                if ((position < 0) || (records.size() == 0) || (position >= records.size())) {
                    return consumed;
                }
                CalendarEvent e = records.get(position);
                if (e.itemType == 3) {
                    consumed = true;
                } else {
                    if (selectMode) {
                        consumed = false;
                    } else {
                        final CalendarEvent item = e;
                        // If the user confirms in the options menu, select mode starts with this
                        // note already selected.
                        itemActionHelper.showOptions(e, null, NoteListFragment.class.getName(), new ItemActionHandler.ActionCallback() {

                            @Override
                            public void onConfirm() {
                                selectMode = true;
                                // The tip's current visibility is saved before it is hidden, so
                                // exitSelectMode can restore it.
                                noteVisibility = loginLayout.getVisibility();
                                if (noteVisibility == View.VISIBLE)
                                    loginLayout.setVisibility(View.GONE);
                                adapter.setSelectMode(selectMode);
                                if (recordCallback != null) {
                                    recordCallback.getRefreshLayout().setIsCanPullToRefresh(false);
                                }
                                selectedList.add(item);
                                CheckBox checkBox = (CheckBox) view.findViewById(R.id.deleteMarkView);
                                checkBox.setChecked(true);
                                // check select all
                                final UGCDataListActivity activity = (UGCDataListActivity) getActivity();
                                if (activity != null) {
                                    activity.enterDeleteMode();
                                    TextView titleView = activity.getDeleteModeTitleView();
                                    if (titleView != null) {
                                        // The count is fixed at 1 because the selection was empty
                                        // and only this note has just been added.
                                        titleView.setText(getResources().getString(R.string.selected_item_count, 1));
                                    }
                                    TextView deletetv = activity.getDeleteAllText();
                                    if (null != deletetv) {
                                        deletetv.setTextColor(getResources().getColor(R.color.color_ff3322));
                                    }
                                    // When the list holds a single note, this one selection
                                    // already selects all of them, so the select-all controls are
                                    // set to match.
                                    if (selectedList.size() == countNotes()) {
                                        TextView selectAllTxt = activity.getSelectAllText();
                                        if (selectAllTxt != null) {
                                            selectAllTxt.setText(R.string.msg_select_none);
                                        }
                                        CheckBox selectAllBox = activity.getSelectAllCheckBox();
                                        if (selectAllBox != null) {
                                            selectAllBox.setChecked(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                return consumed;
            }
        });
        // The footer is added after the adapter-less setup and is shown or hidden later by
        // setupAdapter and updateAdapter.
        listView.addFooterView(loadingFooter);
        if (recordCallback != null) {
            // Hands the list to the host, for example so its refresh layout can follow the list's
            // scrolling.
            recordCallback.setListView(listView);
        }
    }

    @Override
    public void onResume() {
        // If the password was cleared while the fragment was paused, the password lock still on
        // screen is removed.
        if (TextUtils.isEmpty(settings.getPassword())) {
            if (pwdView != null) {
                if (pwdShown) {
                    appState.needGestureLock = false;
                    ViewGroup parent = (ViewGroup) pwdView.getParent();
                    setListVisibility(View.VISIBLE);
                    parent.removeView(pwdView);
                    pwdView = null;
                    pwdShown = false;
                }
            }
        }

        boolean isAppLocked = ApplicationManager.getInstance().getLockManager().isLocked();
        // A showing gesture lock is removed when the app is no longer locked or no longer needs
        // the gesture check.
        if (gesturePwdShown && (!isAppLocked || !appState.needGestureLock)) {
            // 当前显示手势密码设置且没有开启
            if (gesturePwdView != null) {
                ViewGroup parent = (ViewGroup) gesturePwdView.getParent();
                if (null != parent) {
                    setListVisibility(View.VISIBLE);
                    parent.removeView(gesturePwdView); // 隐藏密码锁
                }
            }
            gesturePwdShown = false;
        }

        // Shows the gesture lock again only when a gesture view already exists from onCreateView;
        // no new view is made here. Its tip text is hidden on this path.
        if (isAppLocked && !gesturePwdShown) {
            if (appState.needGestureLock) { // 如果设置了手势密码
                if (gesturePwdView != null) {
                    gesturePwdShown = true;
                    gesturePwdView.tipView.setVisibility(View.INVISIBLE);
                    passwordContainer.addView(gesturePwdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 显示手势密码锁
                    setListVisibility(View.INVISIBLE);
                }
            }
        }

        // Starting the loader here and stopping it in onPause keeps loading tied to the time the
        // fragment is resumed.
        noteLoader.start();
        com.d.a.b_2.a("main.recordView.record.note");

        // A logged-in account hides the tip and resets noteVisibility, so select mode will not
        // bring it back.
        if (!TextUtils.isEmpty(AccountManager2.getInstance(context).getUid())) {
            loginLayout.setVisibility(View.GONE);
            noteVisibility = View.GONE;
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        noteLoader.stop();
        com.d.a.b_2.b("main.recordView.record.note");
        super.onPause();
    }

    @Override
    public void loadData() {
        refresh();
    }

    public void refresh() {
        // Resets to page 1, which also resets the loader in loadPage. If a request is still
        // pending, loadPage ignores the call, although page is already 1.
        page = 1;
        loadPage(page);
    }

    @Override
    public void handleEvent(SyncStatusEvent event) {
        // Event types 1, 3, 9 and 11 always reload. Type 0 reloads only for lineType 1 or code
        // 8002, the same test shouldHandleEvent applies.
        switch (event.type) {
            case 1:
            case 3:
            case 9:
            case 11:
                refresh();
                break;
            case 0:
                if (event.lineType == 1 || event.code == 8002) {
                    refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldHandleEvent(SyncStatusEvent event) {
        boolean handled = false;
        // For type 0, ignoreInsertRefresh overrides the lineType and code test; any type not
        // listed is not handled.
        if (event.type == 0) {
            handled = ignoreInsertRefresh ? false
                    : (event.lineType == 1) || (event.code == 8002);
        } else if (event.type == 1
                || event.type == 3
                || event.type == 9
                || event.type == 11) {
            handled = true;
        }

        return handled;
    }

    /**
     * Setting a category reloads straight away, with no check that the id actually changed.
     */
    public void setCatId(int id) {
        this.catId = id;
        refresh();
    }

    public int getCatId() {
        return catId;
    }

    /**
     * 取某一页的数据
     */
    private void loadPage(int page) {
        // Only one request can be pending; extra calls before the what=4 reply are dropped.
        if (!requesting) {
            requesting = true;
            NoteDataLoader.LoadRequest r = new NoteDataLoader.LoadRequest();
            r.catId = catId;
            r.page = page;
            r.isSearch = false;
            r.searchKey = "";

            // Guards against a null loader by building one with the same handler.
            if (null == noteLoader) {
                noteLoader = new NoteDataLoader(getActivity().getApplicationContext(), handler);
            }
            // Page 1 resets the loader, so the paging of a new request starts from scratch.
            if (page == 1) {
                noteLoader.reset();
            }
            noteLoader.requestLoad(r);
        }
    }

    /**
     * 创建ListView主适配器
     */
    @SuppressLint("NewApi")
    private void setupAdapter() {
        // The add-note prompt shows only when the list is empty.
        if (records.size() > 0) {
            addNoteView.setVisibility(View.GONE);
        } else {
            addNoteView.setVisibility(View.VISIBLE);
        }
        // The footer spinner appears when more pages exist and hides when none are left;
        // footerShown prevents repeated calls.
        if (hasNextPage && !footerShown) {
            loadingFooter.setDialogVisibility(View.VISIBLE);
            footerShown = true;
        } else if (!hasNextPage && footerShown) {
            footerShown = false;
            loadingFooter.setDialogVisibility(View.GONE);
        }
        // A new adapter is built each time, sharing records and selectedList, so select state
        // survives the rebuild.
        adapter = new RecordListAdapter(listView, records, selectedList, getActivity());
        adapter.setEditable(false);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    /**
     * 更新ListView主适配器
     */
    private void updateAdapter() {
        // Without an adapter the data push is skipped, but hiding the footer still applies. This
        // method only ever hides the footer; showing it is left to setupAdapter.
        if (adapter != null) {
            adapter.setEditable(false);
            adapter.updateRecords(records);
            adapter.notifyDataSetChanged();
        }
        if (!hasNextPage && footerShown) {
            loadingFooter.setDialogVisibility(View.GONE);
            footerShown = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    /**
     * event bus方法
     */
    public void onEvent(RecordTag eventRecordTag) {
        if (eventRecordTag != null) {
            if (eventRecordTag.id == getCatId()
                    && eventRecordTag.position == 2) {
                this.setCatId(-2);
            }
            updateTitle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on. Each request code leads to a separate action.
        if (resultCode == Activity.RESULT_OK) {
            // The gesture lock is cleared only when the returned uid is non-empty and equals the
            // logged-in uid; then SyncStatusEvent(2) is posted.
            if (10000 == requestCode) {
                String uid = data.getStringExtra("uid");

                String currentUID = AccountManager2.getInstance(ApplicationManager.sContext).getUid();

                if (!TextUtils.isEmpty(uid) && uid.equals(currentUID)) {
                    // 解除原始设备手势密码
                    ApplicationManager.getInstance().getLockManager().clearLock();
                    EventBus.getDefault().post(new SyncStatusEvent(2));
                }
            } else if (10010 == requestCode) {
                // 启动创建手势密码界面
                Intent it = new Intent(getActivity(), CreateGesturePasswordActivity.class);
                // Chains into the gesture-creation screen; its result returns as request code
                // 10020.
                getActivity().startActivityForResult(it, 10020);
            } else if (10020 == requestCode) {
                // 禁用手势密码
                settings.setPassword("");
                appState.needGestureLock = false;
            } else if (requestCode == 100) {
                if (data != null) {
                    // Reads the chosen category, defaulting to -2. An unchanged id returns before
                    // super.onActivityResult is reached.
                    int cid = data.getIntExtra("catid", -2);
                    int currentCID = getCatId();
                    if (currentCID == cid) {
                        return;
                    }
                    this.setCatId(cid);
                    updateTitle();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateTitle() {
        if (null != titleListener) {
            // Does nothing until a TitleListener is set. The title text comes from
            // CalendarDataUtil for the current catId.
            titleListener.onTitleChanged(CalendarDataUtil.getNoteListTitle(context, getCatId(), true));
        }
    }

    public void setTitleListener(UGCDataListActivity.TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    public void setMenuListener(UGCDataListActivity.GestureEnableListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Created in init and used for item clicks and long-press options.
     */
    ItemActionHandler itemActionHelper;

    /**
     * A row with a sid, or with an upload-image record, keeps its storage entry and gets flag 7
     * and isSyn 0. Any other row goes to findScheduleIdByOtherData instead.
     */
    private void deleteNote(CalendarEvent item, String extra) {
        DBManager dbManager = DBManager.getInstance(context);
        if (!TextUtils.isEmpty(item.sid) || !TextUtils.isEmpty(dbManager.queryUploadImage(item.id))) {
            item.flag = 7;
            item.isSyn = 0;
            dbManager.updateScheduleFlagBySid(item.id, item.flag, item.isSyn, true);
        } else {
            dbManager.findScheduleIdByOtherData(item.id);
        }
    }

    /**
     * Counts only notes: for example, 10 rows of which 3 are headers gives 7. Select-all and the
     * titles compare the selection against this number.
     */
    private int countNotes() {
        int count = records.size();

        for (CalendarEvent item : records) {
            if (item.itemType == 3) {
                count--;
            }
        }

        return count;
    }

    @Override
    public void onClick(View v) {
        if (v == addNoteView) {
            Intent intent = new Intent(context, UGCDataAddActivity.class);
            intent.putExtra("only_one_str", true);
            // The activity is started from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("page_id", -2);
            intent.putExtra("selectType", 1);
            context.startActivity(intent);
            StatisticsUtils.logEvent("click", -1104, 22, 0, "-2", "");
        }
    }
}
