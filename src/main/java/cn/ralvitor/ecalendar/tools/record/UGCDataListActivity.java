/*
 * Hosts one of six record pages chosen by the "intent_pos" extra (0 to 5, default 1): it sets the
 * title, swaps the matching fragment into ll_content, and routes the toolbar, search bar, add
 * button and delete-mode bar to that fragment. Pull-to-refresh asks SynService to sync by sending
 * message -1 over a Messenger, the service being bound in onStart and unbound in onStop; replies
 * reach handlerMessage, where 1002 resets the pull header. When the user is not logged in, a pull
 * shows a login dialog instead. Public host hooks let fragments switch the delete-mode bars, hand
 * over their list view for pull detection, and hide the title while pull is locked. onResume and
 * onPause mark the current fragment visible or not, and onResume also logs a page view.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.search.SearchBarView;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.alarm.AlarmListFragment;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoteListFragment;
import cn.ralvitor.ecalendar.tools.notice.BirthdayGuideDialog;
import cn.ralvitor.ecalendar.tools.notice.BirthdayListFragment;
import cn.ralvitor.ecalendar.tools.notice.BirthdayQuickAddActivity;
import cn.ralvitor.ecalendar.tools.notice.FestivalTabFragment;
import cn.ralvitor.ecalendar.tools.notice.GestureStateListener;
import cn.ralvitor.ecalendar.tools.pubnotice.LoginNoticeDialog;
import cn.ralvitor.ecalendar.tools.todo.TodoFragment;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

public class UGCDataListActivity extends EFragmentActivity implements HandlerHelper.MessageCallback, RecordListHost {

    private LinearLayout titleArea;
    private PullToRefreshRelativeLayout refreshLayout;
    private LoginNoticeDialog loginDialog;
    private BirthdayListFragment birthdayFragment;
    private int pageType = 1;
    private Activity activity;
    private FestivalTabFragment festivalFragment;
    private NoteListFragment noteFragment;
    private TodoFragment todoFragment;
    private RecordListFragment recordFragment;
    private SearchBarView searchBar;
    private ETIconButtonTextView backButton;
    private ETIconButtonTextView arrowDownIcon;
    private AlarmListFragment alarmFragment;
    private TextView titleText;
    private View deleteFootView;
    private View normalNavView;
    private View deleteModeNavView;
    private View deleteModeCancelView;
    private TextView deleteModeTitleView;
    private CheckBox selectAllCheckBox;
    private TextView deleteAllText;
    private TextView selectAllText;
    /**
     * Holds what bindService returned and is also set when the connection arrives; onStop clears
     * it after unbinding.
     */
    private boolean serviceBound;
    /**
     * Null until onServiceConnected and again after a disconnect; a pull before connection makes
     * send throw, and the catch resets the header.
     */
    private Messenger serviceMessenger = null;
    /**
     * Wraps messengerHandler, which is built with this activity as its message callback, and goes
     * out as replyTo so service replies land in handlerMessage.
     */
    private Messenger replyMessenger = null;
    private Context appContext;

    /**
     * Drives sync from the pull gesture; every path that starts no sync resets the header itself,
     * otherwise the 1002 reply does it.
     */
    private PullToRefreshRelativeLayout.OnPullRefreshListener refreshListener = new PullToRefreshRelativeLayout.OnPullRefreshListener() {
        @Override
        public void onRefresh() {
            if (AccountUtils.isLoggedIn(appContext)) {
                // ask SynService to start a sync
                Message msg = Message.obtain(null, -1, 0, 0);
                // Without replyTo the service could not report completion, and the header would
                // only reset on error.
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.resetHeader();
                }
            } else {
                // The dialog and its listeners are created once and reused on later pulls.
                if (loginDialog == null) {
                    loginDialog = new LoginNoticeDialog(UGCDataListActivity.this);
                    loginDialog.setOnLoginClickListener(new LoginNoticeDialog.OnLoginClickListener() {
                        @Override
                        public void onLoginClick() {
                            UmengStats.logAccountStart(UGCDataListActivity.this, "login", "fromSyncLoginClick");
                            // The login screen opens only when no uid is stored; the click is
                            // logged either way.
                            if (TextUtils.isEmpty(AccountManager2.getInstance(getApplicationContext()).getUid())) {
                                startActivity(new Intent(getApplicationContext(), RegistAndLoginActivity.class));
                            }
                        }
                    });
                    loginDialog.setOnCancelClickListener(new LoginNoticeDialog.OnCancelClickListener() {
                        @Override
                        public void onCancelClick() {
                            UmengStats.logAccountStart(getApplicationContext(), "login", "fromSyncCancelClick");
                        }
                    });
                }
                loginDialog.setMode(0);
                loginDialog.show();
                // No sync starts here, so the pull header is released straight away.
                refreshLayout.resetHeader();
            }
        }

        @Override
        public void onPullReset() {
        }
    };

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        activity = this;
        appContext = getApplicationContext();
        setContentView(R.layout.activity_ugc_data_list);
        // Read before initViews because both the title setup and the fragment choice branch on it.
        pageType = getIntent().getIntExtra("intent_pos", 1);
        // initViews must run first: showCurrentFragment uses refreshLayout for page 3, and the
        // title listeners write to titleText.
        initViews();
        showCurrentFragment();
    }

    /**
     * Host hook: a fragment entering selection swaps the normal bar for the delete-mode bar.
     */
    public void onEnterSelectMode() { enterDeleteMode(); }

    /**
     * Host hook: once deletion starts, the screen leaves delete mode.
     */
    public void onDeleteStarted() { exitDeleteMode(); }

    public TextView getTitleTextView() { return getDeleteModeTitleView(); }

    public TextView getDeleteTextView() { return getDeleteAllText(); }

    public TextView getSelectAllTextView() { return getSelectAllText(); }

    /**
     * Hides the search bar and normal navigation while the delete footer and delete-mode title bar
     * show.
     */
    public void enterDeleteMode() {
        deleteFootView.setVisibility(View.VISIBLE);
        deleteModeNavView.setVisibility(View.VISIBLE);
        normalNavView.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
    }

    /**
     * Besides restoring the normal bars, resets the select-all box and text and greys the delete
     * text so the next selection starts clean.
     */
    public void exitDeleteMode() {
        deleteFootView.setVisibility(View.GONE);
        deleteModeNavView.setVisibility(View.GONE);
        normalNavView.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        selectAllCheckBox.setChecked(false);
        selectAllText.setText(R.string.msg_select_all);
        deleteAllText.setTextColor(getResources().getColor(R.color.color_AEAEAE));
    }

    private void initViews() {
        setTheme((RelativeLayout) findViewById(R.id.rl_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        deleteModeCancelView = findViewById(R.id.deletemodeCancelView);
        selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCb);
        deleteModeNavView = findViewById(R.id.deleteModeNavView);
        normalNavView = findViewById(R.id.navNormalContainer);
        deleteModeTitleView = (TextView) findViewById(R.id.deletemodeTitleView);
        deleteAllText = (TextView) findViewById(R.id.deleteAllView);
        selectAllText = (TextView) findViewById(R.id.selectAllView);

        backButton.setOnClickListener(toolbarClickListener);
        selectAllText.setOnClickListener(toolbarClickListener);
        deleteAllText.setOnClickListener(toolbarClickListener);
        deleteModeCancelView.setOnClickListener(toolbarClickListener);

        titleArea = (LinearLayout) findViewById(R.id.ll_title);

        arrowDownIcon = (ETIconButtonTextView) findViewById(R.id.tv_arrow_down);

        searchBar = (SearchBarView) findViewById(R.id.search_bar_view);

        deleteFootView = findViewById(R.id.deleteFootContainer);

        // The search bar gets the page type so its add button matches the page; onAddClicked
        // branches on the same value.
        searchBar.setPOS_TYPE(pageType);
        searchBar.initSearchBar(this, 3);
        searchBar.setSearchBarCallBack(searchCallback);

        titleText = (TextView) findViewById(R.id.text_title);
        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setLabels(getString(R.string.refresh_release_syn), getString(R.string.refresh_pull_syn), getString(R.string.refresh_syning));
        // The title array is indexed by pageType only for pages 0 and 4. Pages 1 and 2 take their
        // title from the fragment's TitleListener and make the title area open the category
        // picker; pages 3 and 5 use their own strings.
        String[] allTitles = getResources().getStringArray(R.array.record_manager_titles);
        switch (pageType) {
            case 0:
                titleText.setText(allTitles[pageType]);
                break;
            case 1:
                titleArea.setOnClickListener(toolbarClickListener);
                arrowDownIcon.setVisibility(View.VISIBLE);
                break;
            case 2:
                titleArea.setOnClickListener(toolbarClickListener);
                arrowDownIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                titleText.setText(R.string.festival_and_jieqi);
                break;
            case 4:
                titleText.setText(allTitles[pageType]);
                break;
            case 5:
                titleText.setText(R.string.birth);
                // Only the birthday page may offer the quick-add guide.
                showBirthdayTip();
                break;
            default:
                break;
        }
        CommonUtils.applyThemeColor(backButton, this);
        CommonUtils.applyThemeColor(titleText, this);
        CommonUtils.applyThemeColor(arrowDownIcon, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBound becomes true once bindService has accepted the binding.
        if (!serviceBound) {
            // A refused binding leaves serviceBound false, which makes onStop call stopService
            // instead of unbindService.
            serviceBound = bindService(new Intent(getApplicationContext(), SynService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceMessenger != null) {
            try {
                // Message -2 is sent before the binding is dropped; a failed send is only logged.
                Message msg = Message.obtain(null, -2, 0, 0);
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the binding was never accepted, the service is stopped instead of unbound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        } else {
            stopService(new Intent(getApplicationContext(), SynService.class));
        }
    }

    /**
     * Shows the guide at most once: the flag is cleared before the count check, so with 5 or more
     * stored schedules the guide is skipped for good. With fewer than 5, the positive button opens
     * the birthday quick-add screen and the negative one just closes.
     */
    private void showBirthdayTip() {
        final AppPreferences2 appPref = AppPreferences2.getInstance(activity);
        if (appPref.isShowGuideBirthday()) {
            appPref.setShowGuideBirthday(false);
            DBManager dbManager = DBManager.getInstance(activity);
            int count = dbManager.countFestivalSchedules();
            if (count < 5) {
                BirthdayGuideDialog dialog = new BirthdayGuideDialog(activity);
                dialog.setNegativeButton(R.string.btn_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.setPositiveButton(R.string.hao, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(activity, BirthdayQuickAddActivity.class));
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Each fragment is created on first use and kept in its field, then replaced into ll_content.
     * commitAllowingStateLoss lets the commit go through even if state was already saved. Page 3
     * also turns pull-to-refresh off.
     */
    private void showCurrentFragment() {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (pageType) {
            case 0:
                if (todoFragment == null) todoFragment = TodoFragment.newInstance(true);
                fragmentTransaction.replace(R.id.ll_content, todoFragment);
                break;
            case 1:
                if (recordFragment == null) {
                    recordFragment = RecordListFragment.newInstance(true);
                    // The record fragment reports its category title, which replaces the header
                    // text.
                    recordFragment.setListener(new TitleListener() {
                        @Override
                        public void onTitleChanged(String title) {
                            titleText.setText(title);
                        }
                    });
                }
                fragmentTransaction.replace(R.id.ll_content, recordFragment);
                break;
            case 2:
                if (noteFragment == null) {
                    noteFragment = NoteListFragment.newInstance(true);
                    // The note fragment switches the host's gesture view on or off.
                    noteFragment.setMenuListener(new GestureEnableListener() {
                        @Override
                        public void onGestureEnableChanged(boolean enabled) {
                            setIsGestureViewEnable(enabled);
                        }
                    });
                    noteFragment.setTitleListener(new TitleListener() {
                        @Override
                        public void onTitleChanged(String title) {
                            titleText.setText(title);
                        }
                    });
                }
                fragmentTransaction.replace(R.id.ll_content, noteFragment);
                break;
            case 3:
                if (festivalFragment == null) {
                    festivalFragment = FestivalTabFragment.newInstance();
                    festivalFragment.setPageListener(gestureListener);
                }
                fragmentTransaction.replace(R.id.ll_content, festivalFragment);
                refreshLayout.setIsCanPullToRefresh(false);
                break;
            case 4:
                if (alarmFragment == null) alarmFragment = AlarmListFragment.newInstance(true);
                fragmentTransaction.replace(R.id.ll_content, alarmFragment);
                break;
            case 5:
                if (birthdayFragment == null) {
                    birthdayFragment = BirthdayListFragment.newInstance(true);
                    birthdayFragment.setPageListener(gestureListener);
                }
                fragmentTransaction.replace(R.id.ll_content, birthdayFragment);
                break;
            default:
                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Results are passed to whichever of the note and record fragments exists, so picks made with
     * request codes 100 and 105 from the title area reach them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (noteFragment != null) {
            noteFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (recordFragment != null) {
            recordFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Festival and birthday pages enable the gesture view only while their pager reports state 0.
     */
    private GestureStateListener gestureListener = new GestureStateListener() {
        @Override
        public void onPageScrollStateChanged(int gestureStatus) {
            setIsGestureViewEnable(gestureStatus == 0);
        }
    };


    /**
     * Only pages 0, 1, 2 and 4 are told about visibility; festival and birthday fragments are left
     * alone.
     */
    private void setFragmentEditMode(boolean isEdit) {
        switch (pageType) {
            case 0:
                if (todoFragment != null) {
                    todoFragment.setUserVisible(isEdit);
                }
                break;
            case 1:
                if (recordFragment != null) recordFragment.setUserVisible(isEdit);
                break;
            case 2:
                if (noteFragment != null) {
                    noteFragment.setUserVisible(isEdit);
                }
                break;
            case 4:
                if (alarmFragment != null) {
                    alarmFragment.setUserVisible(isEdit);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPageRefresh() {
        super.onPageRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (noteFragment != null && noteFragment.isInSelectMode()) {
                noteFragment.exitSelectMode();
                exitDeleteMode();
                return true;
            }
            if (todoFragment != null && todoFragment.isInSelectMode()) {
                todoFragment.exitSelectMode();
                exitDeleteMode();
                return true;
            }
            if (searchBar != null && searchBar.getIsNeedQuitSearch()) {
                searchBar.exitSearch();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The fragment is marked visible before super.onResume, and each page logs its own page
        // id, from -2 for notes to -7 for festivals.
        setFragmentEditMode(true);
        if (pageType == 2) {
            StatisticsUtils.logEvent("page_view", -2, 22, 0, "", "");
        } else if (pageType == 1) {
            StatisticsUtils.logEvent("page_view", -3, 22, 0, "", "");
        } else if (pageType == 5) {
            StatisticsUtils.logEvent("page_view", -4, 22, 0, "", "");
        } else if (pageType == 4) {
            StatisticsUtils.logEvent("page_view", -5, 22, 0, "", "");
        } else if (pageType == 0) {
            StatisticsUtils.logEvent("page_view", -6, 22, 0, "", "");
        } else if (pageType == 3) {
            StatisticsUtils.logEvent("page_view", -7, 22, 0, "", "");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marked hidden before super.onPause, mirroring onResume.
        setFragmentEditMode(false);
        super.onPause();
    }

    @Override
    public boolean openActivityDurationTrack() {
        return false;
    }

    @Override
    public void setListView(AbsListView list) {
        if (refreshLayout != null) refreshLayout.setListView(list);
    }

    /**
     * The flag is inverted for the refresh layout: enabled true stops pull-to-refresh and hides
     * the title area and the search bar's add and search controls; false restores them.
     */
    @Override
    public void setPullToRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) refreshLayout.setIsCanPullToRefresh(!enabled);
        if (enabled) {
            titleArea.setVisibility(View.GONE);
            searchBar.setAddSearchVisibility(View.GONE);
        } else {
            titleArea.setVisibility(View.VISIBLE);
            searchBar.setAddSearchVisibility(View.VISIBLE);
        }
    }

    private SearchBarView.SearchBarCallback searchCallback = new SearchBarView.SearchBarCallback() {
        @Override
        public void onSearchClosed() {
            // Closing the search brings back the back button and title that onSearchClicked hid.
            backButton.setVisibility(View.VISIBLE);
            titleArea.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSearchClicked() {
            // INVISIBLE rather than GONE keeps the toolbar layout from shifting while searching.
            backButton.setVisibility(View.INVISIBLE);
            titleArea.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAddClicked() {

            if (pageType == 0) {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("only_one_str", true);
                intent.putExtra("selectType", 2);
                intent.putExtra("page_id", -6);
                activity.startActivity(intent);
                StatisticsUtils.logEvent("click", -1105, 22, 0, "-6", "");
            } else if (pageType == 1) {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("only_one_str", true);
                intent.putExtra("selectType", 0);
                intent.putExtra("page_id", -3);
                // Starts at -1 so no category is passed when the fragment is absent; -1, -2 and
                // -32 are also never passed. Example: a record fragment on category 7 sends catId
                // 7.
                int catId = -1;
                if (recordFragment != null) {
                    catId = recordFragment.getCategoryId();
                }
                if (!(catId == -1 || catId == -2 || catId == -32)) {
                    intent.putExtra("catId", catId);
                }
                activity.startActivity(intent);
                StatisticsUtils.logEvent("click", -1103, 22, 0, "-3", "");
            } else if (pageType == 2) {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("only_one_str", true);
                intent.putExtra("selectType", 1);
                intent.putExtra("page_id", -2);
                int catid = -1;
                if (noteFragment != null) {
                    catid = noteFragment.getCatId();
                }
                if (!(catid == -1 || catid == -2 || catid == -32)) {
                    intent.putExtra("catId", catid);
                }
                startActivity(intent);
                StatisticsUtils.logEvent("click", -1104, 22, 0, "-2", "");
            } else if (pageType == 5) {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("only_one_str", true);
                intent.putExtra("selectType", 3);
                intent.putExtra("page_id", -7);
                if (birthdayFragment != null) {
                    // Selected tabs 0 and 1 both map to sub-category 1003, 2 to 1004 and 3 to
                    // 1005; any other index adds no extra.
                    switch (birthdayFragment.getSelectedTypeIndex()) {
                        case 0:
                        case 1:
                            intent.putExtra("data_sub_catid", 1003);
                            break;
                        case 2:
                            intent.putExtra("data_sub_catid", 1004);
                            break;
                        case 3:
                            intent.putExtra("data_sub_catid", 1005);
                            break;
                        default:
                            break;
                    }
                }
                activity.startActivity(intent);
                StatisticsUtils.logEvent("click", -1106, 22, 0, "-7", "");
            } else if (pageType == 4) {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("only_one_str", true);
                intent.putExtra("selectType", 4);
                intent.putExtra("page_id", -5);
                activity.startActivity(intent);
                StatisticsUtils.logEvent("click", -1107, 22, 0, "-5", "");
            }
        }
    };

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 1002:
                refreshLayout.resetHeader();
                break;
            default:
                break;
        }
    }

    @Override
    public PullToRefreshRelativeLayout getRefreshLayout() {
        return refreshLayout;
    }

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles clicks for the back button, the title area and the three delete-mode
            // controls.
            switch (v.getId()) {
                case R.id.btn_back:
                    close();
                    break;
                case R.id.ll_title:
                    // Notes and records open the same picker, told the list type by "NOTE" or
                    // "TASK" with request codes 100 and 105; other pages never register this
                    // listener.
                    if (pageType == 2) {
                        Intent noteGroupIntent = new Intent(appContext, NoteBookGroupActivity.class);
                        noteGroupIntent.putExtra("type", "NOTE");
                        startActivityForResult(noteGroupIntent, 100);
                        StatisticsUtils.logEvent("click", -3002, 22, 0, "", "");
                    } else if (pageType == 1) {
                        Intent noteGroupIntent = new Intent(appContext, NoteBookGroupActivity.class);
                        noteGroupIntent.putExtra("type", "TASK");
                        startActivityForResult(noteGroupIntent, 105);
                        StatisticsUtils.logEvent("click", -3001, 22, 0, "", "");
                    }
                    break;
                case R.id.deletemodeCancelView:
                    exitDeleteMode();
                    if (noteFragment != null) noteFragment.exitSelectMode();
                    else if (todoFragment != null) todoFragment.exitSelectMode();
                    break;
                case R.id.selectAllView:
                    if (noteFragment != null) noteFragment.toggleSelectAll();
                    else if (todoFragment != null) todoFragment.toggleSelectAll();
                    break;
                case R.id.deleteAllView:
                    if (noteFragment != null) noteFragment.deleteSelected();
                    else if (todoFragment != null) todoFragment.deleteSelected();
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both messengers are created here, so a pull works only after the service has
            // connected.
            serviceMessenger = new Messenger(service);
            replyMessenger = new Messenger(messengerHandler);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true after a disconnect, so onStop still unbinds.
            serviceMessenger = null;
            replyMessenger = null;
        }
    };

    private HandlerHelper.MessageHandler messengerHandler = new HandlerHelper.MessageHandler(this);

    public TextView getDeleteModeTitleView() {
        return deleteModeTitleView;
    }

    public TextView getSelectAllText() {
        return selectAllText;
    }

    public CheckBox getSelectAllCheckBox() {
        return selectAllCheckBox;
    }

    public TextView getDeleteAllText() {
        return deleteAllText;
    }

    /**
     * Lets list fragments push a new header title to this screen.
     */
    public interface TitleListener {
        void onTitleChanged(String title);
    }

    /**
     * Lets a fragment tell the host whether its gesture view should stay enabled.
     */
    public interface GestureEnableListener {
        void onGestureEnableChanged(boolean isGesture);
    }

}
