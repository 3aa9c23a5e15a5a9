/*
 * Shows one category of stored messages (showType 0 or 1) in a paged list and lets the user reply
 * to, open, mark read and delete them. loadMessages reads pages from the local database on a
 * worker thread, and syncMessages pulls new messages from the server on a single-thread executor,
 * stores them, then triggers a reload of page 1. Worker threads never touch views; they post
 * numbered messages that handlerMessage applies to the shared messages list, the adapter and the
 * visible widgets. The page, offset, hasMore, editMode and selectedCount fields are shared by the
 * scroll listener, click handlers and handler cases, so each change of the list goes through the
 * same handler path.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.event.busEvent.MessageEvent;
import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.StatsHelper;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.KeyboardListenRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.night.NightPlayActivity;
import cn.ralvitor.ecalendar.settings.UserInfoCenterActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.LifeApiManager;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.notebook.CommunityApi;
import cn.ralvitor.ecalendar.tools.pubnotice.detail.PublicNoticeDetailActivity;
import cn.ralvitor.ecalendar.push.PushClickHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeMessageSecondActivity extends EFragmentActivity
  implements View.OnClickListener, HandlerHelper.MessageCallback
{
  /**
   * Local message store; each read, insert, delete and mark-read call in this activity goes
   * through it.
   */
  private DBManager messageDao;
  private Button readButton;
  private Button deleteButton;
  private Button editButton;
  private RelativeLayout editContentLayout;
  private Button selectAllButton;
  private ListView listView;
  private TextView titleText;
  private ETIconButtonTextView backButton;
  private PullToRefreshRelativeLayout refreshLayout;
  private LoadingView loadingView;
  private LoadingViewBottom footerLoading;
  private TextView emptyText;
  private LinearLayout emptyLayout;
  private EditText replyEditText;
  private Button sendButton;
  private KeyboardListenRelativeLayout replyLayout;
  private Context context;
  private MessageAdapter adapter;
  private CommunityApi communityApi;
  private ExecutorService executor;
  /**
   * One past the index of the last visible list row, set on every scroll event and read when
   * scrolling stops to decide whether to fetch the next page.
   */
  private int lastVisibleItem = 0;
  /**
   * Backs the adapter; the list shows it between a one-row header and two footer rows, so message
   * i sits at list position i + 1.
   */
  private ArrayList<MessageBean> messages = new ArrayList<>();
  /**
   * Set by showEmptyState; when true, a tap on the empty layout retries loadMessages.
   */
  private boolean loading = false;
  /**
   * Message being answered, set by case 2 from the tapped row; its threadId, ownerId and parentId
   * build the reply request.
   */
  private MessageBean replyTarget = new MessageBean();
  /**
   * True from the start of a send until case 6, 3001 or 3002 reports back; blocks a second send
   * and long-press deletes meanwhile.
   */
  private boolean replying = false;
  /**
   * One-based page for the database queries; reset to 1 for any full reload and raised by one for
   * each further page.
   */
  private int page = 1;
  /**
   * True while the last page loaded held 20 or more rows, meaning another page may exist.
   */
  private boolean hasMore = true;
  private boolean firstLoad = true;
  private boolean editMode = false;
  private boolean allSelected = false;
  /**
   * Count of selected rows, kept in step with the selected flags by ItemClickListener and
   * selectAll.
   */
  private int selectedCount = 0;
  /**
   * Rows deleted since page 1 was last loaded; passed to the queries with page and reset to 0
   * whenever page 1 loads.
   */
  private int offset = 0;
  /**
   * A come_from value of 1 turns off the automatic server sync at start and on broadcasts;
   * pull-to-refresh still syncs.
   */
  private int comeFrom = 0;
  /**
   * Cleared when page 1 finds no local rows, which makes the next sync show the full loading view
   * (case 10).
   */
  private boolean localLoaded = true;
  /**
   * 0 selects reply messages and 1 follow messages, for both the query used and the title shown.
   */
  private int showType;
  /**
   * Server messages gathered over chained sync runs; written to the database together once a run
   * returns fewer than 30.
   */
  private ArrayList<MessageBean> pendingMessages = new ArrayList<>();
  /**
   * Names for the what codes handlerMessage switches on; the senders and case labels use the same
   * numbers as literals.
   */
  private final int msgHideReply = 1;
  private final int msgShowReply = 2;
  private final int msgLoadDone = 3;
  private final int msgLoadEmpty = 4;
  private final int msgDelete = 5;
  private final int msgReplySuccess = 6;
  private final int msgRefreshDone = 7;
  private final int msgNoMore = 8;
  private final int msgNetError = 9;
  private final int msgShowLoading = 10;
  private final int msgSignTask = 11;
  private final int msgMarkRead = 13;
  private final int msgMarkAllReadDone = 14;
  private final int msgDeleteDone = 15;
  private final int msgUpdateSelection = 16;
  private final int msgLoadEmptyShown = 17;
  /**
   * Gets the messages posted from worker threads and listeners and hands them to handlerMessage.
   */
  private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
  private ConfirmDialog2 dialog;
  private TextView footerSpacer;
  /**
   * Per message id, the time of its last exposure report, read and updated by
   * shouldReportExposure.
   */
  private Hashtable<Integer, Long> lastClickTimes = new Hashtable<>();

  /**
   * Built on first use and reused, each bound to the view passed in on that first call.
   */
  private Animation showAnimation, hideAnimation;

  /**
   * Re-syncs with the server when the feedback broadcast arrives, unless the screen was opened
   * with come_from 1.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (LifeMessageSecondActivity.this.comeFrom != 1)
        LifeMessageSecondActivity.this.syncMessages();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both extras default to 0, giving the reply list with syncing on.
    this.showType = getIntent().getIntExtra("showType", 0);
    this.comeFrom = getIntent().getIntExtra("come_from", 0);
    init();

    // The receiver and EventBus registration made here are undone in onDestroy.
    IntentFilter filter = new IntentFilter();
    filter.addAction("cn.ralvitor.ecalendar_ACTION_RECEIVE_SYS_FEEDBACK_MSG");
    registerReceiver(this.refreshReceiver, filter);
    EventBus.getDefault().register(this);
  }

  /**
   * Must run before anything else touches views: it sets the layout, binds widgets, and starts the
   * first local load before the optional server sync.
   */
  private void init() {
    setContentView(R.layout.activity_life_message_second);

    this.context = this;
    this.messageDao = DBManager.getInstance(this.context.getApplicationContext());

    // A single thread runs sync tasks one after another, so a chained syncMessages call waits for
    // the current one to finish.
    this.executor = Executors.newSingleThreadExecutor();
    bindViews();
    // The database load runs first so stored messages can appear while the network sync is still
    // going.
    loadMessages();
    if (this.comeFrom != 1)
      syncMessages();
  }

  protected void onResume()
  {
    super.onResume();
    StatisticsUtils.logEvent("page_view", -101, 15, 0, "", "");
  }

  /**
   * Finds and wires every widget; the header and footer rows added here shift message positions,
   * which the scroll and delete checks below count on.
   */
  private void bindViews() {
    setTheme((RelativeLayout)findViewById(R.id.ll_root));

    this.refreshLayout = ((PullToRefreshRelativeLayout)findViewById(R.id.rl_refresh_layout));

    this.titleText = ((TextView)findViewById(R.id.tv_title));
    updateTitle();

    this.backButton = ((ETIconButtonTextView)findViewById(R.id.tv_back));
    this.backButton.setOnClickListener(this);

    this.footerLoading = new LoadingViewBottom(this.context);
    this.footerLoading.setBackground(R.drawable.blank);
    this.footerLoading.setDialogVisibility(View.GONE);

    // Footer holding the bottom loading spinner; the spinner shows only while hasMore is true.
    View footView = LayoutInflater.from(this.context).inflate(R.layout.footview_life, null);
    ((LinearLayout)footView.findViewById(R.id.ll_footview_life)).addView(this.footerLoading);
    footView.setOnClickListener(this);
    this.listView = ((ListView)findViewById(R.id.list_life_msg));
    this.listView.addFooterView(footView);
    // Zero-height spacer that toggleEditMode grows to 44dp while edit mode is on.
    this.footerSpacer = new TextView(this.context);
    this.footerSpacer.setHeight(0);
    this.listView.addFooterView(this.footerSpacer);
    // One-pixel header row, which makes message i appear at list position i + 1.
    TextView header = new TextView(this.context);
    header.setHeight(1);
    this.listView.addHeaderView(header);

    this.refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener()
    {
      // Pull-to-refresh always syncs, even when come_from is 1.
      public void onRefresh() {
        LifeMessageSecondActivity.this.syncMessages();
      }

      public void onPullReset()
      {
      }
    });
    this.refreshLayout.setListView(this.listView);
    this.refreshLayout.setTextColorType(0);

    this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      // When scrolling stops, fetches the next page once the footer row is in view, then re-checks
      // which rows are visible for exposure reports.
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // Example: 20 messages put the footer at position 21; with first 15 and 7 visible,
          // lastVisibleItem is 22, and 22 - 2 = 20 >= 20 loads page 2.
          if ((LifeMessageSecondActivity.this.lastVisibleItem - 2 >= LifeMessageSecondActivity.this.messages.size()) && (LifeMessageSecondActivity.this.hasMore)) {
            LifeMessageSecondActivity.this.page++;
            LifeMessageSecondActivity.this.loadMessages();
          }
          LifeMessageSecondActivity.this.adjustListLayout();
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LifeMessageSecondActivity.this.lastVisibleItem = (firstVisibleItem + visibleItemCount);
      }
    });
    this.emptyLayout = ((LinearLayout)findViewById(R.id.ll_nodata));
    this.emptyLayout.setOnClickListener(this);
    this.emptyText = ((TextView)findViewById(R.id.text_nodata));

    this.replyLayout = ((KeyboardListenRelativeLayout)findViewById(R.id.rl_reply));
    this.replyLayout.setVisibility(View.GONE);
    this.replyLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener()
    {
      @Override
      public void onKeyboardStateChanged(int state) {
        // State -2 hides the reply bar through case 1; other states leave it as it is.
        switch (state) {
        case -2:
          LifeMessageSecondActivity.this.handler.sendEmptyMessage(1);
        }
      }
    });
    this.sendButton = ((Button)findViewById(R.id.btn_send));
    this.sendButton.setOnClickListener(this);
    this.replyEditText = ((EditText)findViewById(R.id.editText_reply));
    this.loadingView = ((LoadingView)findViewById(R.id.loadingView));
    this.editButton = ((Button)findViewById(R.id.btn_edit));
    this.editButton.setOnClickListener(this);

    this.editContentLayout = ((RelativeLayout)findViewById(R.id.rl_edit_content));
    this.readButton = ((Button)findViewById(R.id.btn_read));
    this.readButton.setOnClickListener(this);
    this.deleteButton = ((Button)findViewById(R.id.btn_delete));
    this.deleteButton.setOnClickListener(this);
    this.selectAllButton = ((Button)findViewById(R.id.btn_all_check));
    this.selectAllButton.setOnClickListener(this);

    CommonUtils.setTouchEffect(this.backButton, this);
    CommonUtils.setTouchEffect(this.titleText, this);
    CommonUtils.setTouchEffect(this.editButton, this);
  }

  /**
   * Dispatches every button in the screen; back and the edit button both leave edit mode first
   * when it is on.
   */
  public void onClick(View v) {
    if (v == this.backButton)
    {
      if (!this.editMode) {
        // Opens the main screen first unless the screen came from a push or the activity count
        // from userInfo is above zero.
        if ((!this.isIntentFromPush) && (this.userInfo.getActivityCount() <= 0)) {
          startActivity(new Intent(this, MainActivity.class));
        }
        close();
      } else {
        toggleEditMode();
      }
    }
    else if ((v == this.emptyLayout) && 
      (this.loading)) {
      loadMessages();
    }
    else if (v == this.sendButton) {
      if (!this.replying) {
        if (TextUtils.isEmpty(this.replyEditText.getText().toString().trim())) {
          CommonUtils.showToast(this.context, getResources().getString(R.string.life_msg_reply_temp));
        } else {
          // parentId is sent only when positive; otherwise the parent id goes as an empty string.
          String pid = "";
          if (this.replyTarget.parentId > 0L) {
            pid = pid + this.replyTarget.parentId;
          }
          sendReply(this.replyEditText.getText().toString().trim(), this.replyTarget.threadId + "", this.replyTarget.ownerId + "", pid);
        }
      }
    }
    else if (v == this.editButton) {
      toggleEditMode();
    }
    else if (v == this.readButton) {
      // Mark-read and delete do nothing while no row is selected, matching the greyed buttons set
      // by case 16.
      if (this.selectedCount == 0) {
        return;
      }
      showOperationDialog(0);
    }
    else if (v == this.deleteButton) {
      if (this.selectedCount == 0) {
        return;
      }
      showOperationDialog(1);
    }
    else if (v == this.selectAllButton) {
      // Flips between select all and select none; case 16 later sets allSelected again from the
      // real count.
      this.allSelected = (!this.allSelected);
      if (this.allSelected)
        selectAll(true);
      else
        selectAll(false);
    }
  }

  /**
   * 0 asks to mark the selection read, 1 asks to delete it; the dialog is shared with the
   * long-press delete, so each call sets its title, message and positive action again.
   */
  private void showOperationDialog(int paramInt)
  {
    if (this.dialog == null) {
      this.dialog = new ConfirmDialog2(this.context);
      this.dialog.setNegativeButton(getString(R.string.btn_cancel), null);
    }
    if (paramInt == 0) {
      this.dialog.setTitle(getString(R.string.msg_mark_2read2));
      this.dialog.setMessage(getString(R.string.msg_2read_selected));
      this.dialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener()
      {
        public void onClick(View v) {
          LifeMessageSecondActivity.this.markSelectedRead();
        }
      });
    }
    else if (paramInt == 1) {
      this.dialog.setTitle(getString(R.string.btn_delete));
      this.dialog.setMessage(getString(R.string.msg_2delete_selected));
      this.dialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener()
      {
        public void onClick(View v) {
          LifeMessageSecondActivity.this.deleteSelected();
        }
      });
    }
    this.dialog.show();
  }

  /**
   * Marks selected unread rows (readStatus 1) as read (2) in memory and in the database, clears
   * every selected flag, then posts 14 so the main thread leaves edit mode.
   */
  private void markSelectedRead()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < LifeMessageSecondActivity.this.messages.size(); i++) {
          MessageBean message = LifeMessageSecondActivity.this.messages.get(i);
          if ((message.selected) && (message.readStatus == 1)) {
            LifeMessageSecondActivity.this.messageDao.markAsRead(message.id);
            message.readStatus = 2;
            LifeMessageSecondActivity.this.trackMessageAction(message, "markAsRead");
          }
          // Clears the flag on every row, read or not, so no selection remains when edit mode
          // ends.
          message.selected = false;
        }
        LifeMessageSecondActivity.this.handler.sendEmptyMessage(14);
      }
    }).start();
  }

  private void deleteSelected() {
    // Runs on the main thread, as case 5 does, because messages backs the list's adapter and
    // offset is read by the page loads; the adapter is told before the list can lay out again.
    this.handler.post(new Runnable()
    {
      public void run()
      {
        // Loops over a copy because matching rows are removed from messages inside the loop;
        // removing from the list being walked would skip the row after each removal.
        ArrayList messagesTmp = (ArrayList)LifeMessageSecondActivity.this.messages.clone();
        for (int i = 0; i < messagesTmp.size(); i++) {
          MessageBean message = (MessageBean)messagesTmp.get(i);
          if (message.selected) {
            // Each deleted row raises offset by one for the next page query.
            LifeMessageSecondActivity.this.offset += 1;
            LifeMessageSecondActivity.this.messageDao.deleteMessage(message.id);
            LifeMessageSecondActivity.this.messages.remove(LifeMessageSecondActivity.this.messages.indexOf(message));
            LifeMessageSecondActivity.this.trackMessageAction(message, "delete");
          }
        }
        LifeMessageSecondActivity.this.adapter.notifyDataSetChanged();
        LifeMessageSecondActivity.this.handler.sendEmptyMessage(15);
      }
    });
  }

  /**
   * Sets every row's selected flag and makes selectedCount match: the full size or 0.
   */
  private void selectAll(boolean selectAll) {
    for (int i = 0; i < this.messages.size(); i++) {
      this.messages.get(i).selected = selectAll;
    }

    if (selectAll) {
      this.selectedCount = this.messages.size();
    } else {
      this.selectedCount = 0;
    }
    // Case 16 refreshes the title count and button colours to match the new count.
    this.handler.sendEmptyMessage(16);

    if (this.adapter != null)
      this.adapter.notifyDataSetChanged();
  }

  /**
   * Sends the reply on a new thread and reports back through the handler: 6 on status 1000, 11
   * when the reply also earned credits, 3001 with the status for other codes, 3002 for an empty
   * response.
   */
  private void sendReply(String content, String tid, String oid, String pid)
  {
    new Thread() {
      public void run() {
        try {
          LifeMessageSecondActivity.this.replying = true;
          String result = LifeApiManager.getInstance().sendReply(LifeMessageSecondActivity.this.context, content, tid, oid, pid);
          if (!TextUtils.isEmpty(result)) {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("status");
            if (code == 1000) {
              LifeMessageSecondActivity.this.handler.sendEmptyMessage(6);
              JSONObject data = json.optJSONObject("data");
              if (data != null) {
                String taskName = data.optString("task_name");
                int credits = data.optInt("credits");
                if (credits > 0) {
                  // arg1 carries the credits and obj the task name, which case 11 turns into a
                  // toast.
                  LifeMessageSecondActivity.this.handler.obtainMessage(11, credits, credits, taskName).sendToTarget();
                }
              }
            } else {
              LifeMessageSecondActivity.this.handler.obtainMessage(3001, Integer.valueOf(json.optInt("status"))).sendToTarget();
            }
          } else {
            LifeMessageSecondActivity.this.handler.sendEmptyMessage(3002);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          LifeMessageSecondActivity.this.handler.sendEmptyMessage(3001);
        }
      }
    }.start();
  }

  /**
   * Runs the UI side of every background result and listener action, keyed by msg.what.
   */
  public void handlerMessage(Message msg) {
    switch (msg.what) {
    case 1:
      this.replyLayout.setVisibility(View.GONE);
      break;
    case 2:
      // Shows the reply bar aimed at the tapped message and marks that message read if it was
      // unread.
      this.replyTarget = ((MessageBean)msg.obj);
      this.replyEditText.setHint(getResources().getString(R.string.life_msg_reply) + this.replyTarget.nickName);
      this.replyLayout.setVisibility(View.VISIBLE);
      CommonUtils.showKeyboard(this.replyEditText);
      if (this.replyTarget.readStatus == 1) {
        this.messageDao.markAsRead(this.replyTarget.id);
        this.replyTarget.readStatus = 2;
        this.adapter.setItems(this.messages);
        this.adapter.notifyDataSetChanged();
      }
      break;
    case 6:
      this.replying = false;
      CommonUtils.showToast(this.context, getResources().getString(R.string.life_msg_reply_success));
      CommonUtils.hideKeyboard(this.replyEditText);
      this.replyEditText.setText("");
      break;
    // Maps known failure statuses to their own text; any other status, including 0, shows the
    // generic reply failure.
    case 3001:
      String errorMsg = "";
      this.replying = false;
      // a malformed response is posted without a status code
      int status = msg.obj instanceof Integer ? ((Integer)msg.obj).intValue() : 0;
      switch (status) {
      case 4000:
        errorMsg = this.context.getString(R.string.life_publish_error_5);
        break;
      case 4001:
        errorMsg = this.context.getString(R.string.life_publish_error_2);
        break;
      case 4002:
        errorMsg = this.context.getString(R.string.life_publish_error_3);
        break;
      case 4010:
        errorMsg = this.context.getString(R.string.life_publish_error_6);
        break;
      case 4011:
        errorMsg = this.context.getString(R.string.life_publish_error_7);
        break;
      default:
        errorMsg = getResources().getString(R.string.life_msg_reply_fail);
      }

      CommonUtils.showToast(this, errorMsg);
      break;
    case 3002:
      this.replying = false;
      CommonUtils.showToast(this.context, getResources().getString(R.string.net_error));
      break;
    // Long-press delete of one row: obj is the row index in messages at the time the row was
    // bound.
    case 5:
      int deletePosition = ((Integer)msg.obj).intValue();
      int deleteId = this.messages.get(deletePosition).id;
      trackMessageAction(this.messages.get(deletePosition), "delete");
      // Counts the deletion so the next page query accounts for the removed row.
      this.offset += 1;
      this.messageDao.deleteMessage(deleteId);
      this.messages.remove(deletePosition);
      if (this.adapter == null) {
        this.adapter = new MessageAdapter();
        this.adapter.setItems(this.messages);
        this.listView.setAdapter(this.adapter);
      }
      else
      {
        this.adapter.setItems(this.messages);
        this.adapter.notifyDataSetChanged();
      }
      CommonUtils.showToast(this.context, getString(R.string.delete_my_thread_success));
      // Reloads page 1 when the list becomes empty; otherwise fetches the next page if the footer,
      // at position size + 1, is now visible.
      if (this.messages.size() == 0) {
        this.page = 1;
        loadMessages();
      } else if ((this.listView.getLastVisiblePosition() - 1 >= this.messages.size()) && 
        (this.hasMore)) {
        this.page += 1;
        loadMessages();
      }
      break;
    // A page of rows from loadMessages; page 1 replaces the list, later pages are appended.
    case 3:
      this.editButton.setVisibility(View.VISIBLE);
      this.emptyLayout.setVisibility(View.GONE);
      ArrayList list = (ArrayList)msg.obj;
      if (this.page == 1) {
        this.messages.clear();
        // Re-runs the exposure check after the new rows have had half a second to lay out.
        this.handler.sendEmptyMessageDelayed(18, 500L);
        if (this.refreshLayout.isRefreshing()) {
          this.refreshLayout.resetHeader();
        }
        if (this.showType == 0) {
          // Stores the first row's time as the last seen time for this category; page 1 always has
          // a row here because empty results are posted as 4 or 8.
          this.settingsPrefs.setLastReplyMsgTime(((MessageBean)list.get(0)).time);
        } else if (this.showType == 1) {
          this.settingsPrefs.setLastFollowMsgTime(((MessageBean)list.get(0)).time);
        }
      }

      if (this.firstLoad) {
        this.firstLoad = false;
      }
      // A page of 20 or more rows is taken as full, so the footer spinner stays and scrolling may
      // load more.
      if (list.size() >= 20)
        this.hasMore = true;
      else {
        this.hasMore = false;
      }
      if (this.hasMore)
        this.footerLoading.setDialogVisibility(View.VISIBLE);
      else {
        this.footerLoading.setDialogVisibility(View.GONE);
      }
      this.messages.addAll(list);
      if (this.adapter == null) {
        this.adapter = new MessageAdapter();
        this.adapter.setItems(this.messages);
        this.listView.setAdapter(this.adapter);
      } else {
        this.adapter.setItems(this.messages);
        this.adapter.notifyDataSetChanged();
      }

      // Refreshes the selection count and buttons when new rows arrive during edit mode.
      if (this.editMode) {
        this.handler.sendEmptyMessage(16);
      }

      break;
    // Sync stored new messages: reload page 1 from the database and leave edit mode.
    case 7:
      this.loading = false;
      this.loadingView.setVisibility(View.GONE);
      this.emptyLayout.setVisibility(View.GONE);
      if (this.refreshLayout != null)
        this.refreshLayout.resetHeader();
      this.page = 1;
      loadMessages();
      if (this.editMode) {
        toggleEditMode();
      }

      break;
    // Sync found nothing new; the empty view, if shown, stays tappable to retry.
    case 17:
      this.loadingView.setVisibility(View.GONE);
      if (this.refreshLayout != null)
        this.refreshLayout.resetHeader();
      showEmptyState(true, getResources().getString(R.string.life_msgget_nodata));
      break;
    case 18:
      adjustListLayout();
      break;
    // Page 1 of the database was empty: leave edit mode, hide the edit button and spinner, and
    // show the empty view without retry on tap.
    case 4:
      if (this.editMode) {
        toggleEditMode();
      }
      this.editButton.setVisibility(View.GONE);
      this.footerLoading.setDialogVisibility(View.GONE);
      showEmptyState(false, getResources().getString(R.string.life_msgget_nodata));
      if (this.refreshLayout.isRefreshing())
        this.refreshLayout.resetHeader();
      break;
    // A later page was empty: stop the spinner, keep the rows shown.
    case 8:
      this.footerLoading.setDialogVisibility(View.GONE);
      showEmptyState(true, getResources().getString(R.string.life_msgget_nodata));
      break;
    // No network at sync time; the message is shown in the empty view only when the list has no
    // rows, the toast always.
    case 9:
      if (this.refreshLayout != null)
        this.refreshLayout.resetHeader();
      showEmptyState(true, getResources().getString(R.string.net_error));
      CommonUtils.showToast(this.context, getResources().getString(R.string.net_error));
      break;
    // The server sync returned no list at all.
    case 1003:
      this.loadingView.setVisibility(View.GONE);
      if (this.refreshLayout != null)
        this.refreshLayout.resetHeader();
      showEmptyState(true, getResources().getString(R.string.life_msgget_fail));
      CommonUtils.showToast(this.context, getResources().getString(R.string.life_msgget_fail));
      break;
    case 10:
      this.loadingView.setVisibility(View.VISIBLE);
      break;
    case 11:
      int credits = msg.arg1;
      String name = (String)msg.obj;
      CommonUtils.showToast(this.context, name + getString(R.string.sign_task_complete) + credits + getString(R.string.sign_coins));
      break;
    // Marks a tapped unread row as read in memory and in the database, then redraws the list.
    case 13:
      MessageBean markItem = (MessageBean)msg.obj;
      markItem.readStatus = 2;
      this.messageDao.markAsRead(markItem.id);

      if (this.adapter == null) {
        this.adapter = new MessageAdapter();
        this.adapter.setItems(this.messages);
        this.listView.setAdapter(this.adapter);
      } else {
        this.adapter.setItems(this.messages);
        this.adapter.notifyDataSetChanged();
      }

      break;
    // After a multi-row delete: leave edit mode, then reload or page forward as in case 5, here
    // needing the spacer row at position size + 2 to be visible.
    case 15:
      toggleEditMode();
      CommonUtils.showToast(this.context, getString(R.string.delete_my_thread_success));
      if (this.messages.size() == 0) {
        this.page = 1;
        loadMessages();
      } else if ((this.listView.getLastVisiblePosition() - 2 >= this.messages.size()) && 
        (this.hasMore)) {
        this.page += 1;
        loadMessages();
      }

      break;
    case 14:
      toggleEditMode();
      CommonUtils.showToast(this.context, getString(R.string.msg_update_2read_success));
      break;
    // Only in edit mode: shows the selected count in the title, greys both action buttons at 0
    // selected, and switches the select-all label.
    case 16:
      if (this.editMode) {
        this.titleText.setText(getString(R.string.msg_had_chosen, new Object[] { Integer.valueOf(this.selectedCount) }));

        if (this.selectedCount == 0) {
          this.readButton.setTextColor(getResources().getColor(R.color.gray4_40));
          this.deleteButton.setTextColor(getResources().getColor(R.color.gray4_40));
        } else {
          this.readButton.setTextColor(getResources().getColor(R.color.gray2));
          this.deleteButton.setTextColor(getResources().getColor(R.color.color_ff3322));
        }

        // With 0 rows and 0 selected the counts match, so the button reads select none.
        if (this.selectedCount == this.messages.size()) {
          this.allSelected = true;
          this.selectAllButton.setText(R.string.msg_select_none);
        } else {
          this.allSelected = false;
          this.selectAllButton.setText(R.string.msg_select_all);
        }
      }
      break;
    }
  }

  /**
   * Shows the empty view with the given text only when no rows are loaded, and records whether
   * tapping it should retry.
   */
  private void showEmptyState(boolean loading, String text)
  {
    this.loading = loading;

    if (this.messages.size() <= 0) {
      this.emptyLayout.setVisibility(View.VISIBLE);
      this.emptyText.setText(text);
      this.editButton.setVisibility(View.GONE);
    } else {
      this.emptyLayout.setVisibility(View.GONE);
    }

    // Creates the adapter on first use; later calls point it at messages and redraw.
    if (this.adapter == null) {
      this.adapter = new MessageAdapter();
      this.adapter.setItems(this.messages);
      this.listView.setAdapter(this.adapter);
    } else {
      this.adapter.setItems(this.messages);
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Reads one page for showType from the database on a new thread and posts 3 with the rows, or 4
   * or 8 when the page is empty.
   */
  private void loadMessages() {
    new Thread(new Runnable()
    {
      public void run() {
        // Page 1 starts a fresh listing, so earlier deletions no longer shift the query.
        if (LifeMessageSecondActivity.this.page == 1) {
          LifeMessageSecondActivity.this.offset = 0;
        }
        Cursor cursor = null;
        if (LifeMessageSecondActivity.this.showType == 0)
          cursor = LifeMessageSecondActivity.this.messageDao.queryReplyMessages(LifeMessageSecondActivity.this.page, LifeMessageSecondActivity.this.offset);
        else if (LifeMessageSecondActivity.this.showType == 1) {
          cursor = LifeMessageSecondActivity.this.messageDao.queryFollowMessages(LifeMessageSecondActivity.this.page, LifeMessageSecondActivity.this.offset);
        }
        try
        {
          ArrayList list = new ArrayList();
          MessageBean item;
          // Cursor columns in order: local id, server id as text, type, time, read status, raw
          // content, content type, action type; parseContent fills the remaining fields from the
          // raw content.
          if ((cursor != null) && (cursor.moveToFirst())) {
            LifeMessageSecondActivity.this.localLoaded = true;
            do
            {
              item = new MessageBean();
              item.id = cursor.getInt(0);
              item.serverId = Long.parseLong(cursor.getString(1));
              item.msgType = cursor.getInt(2);
              item.time = cursor.getLong(3);
              item.readStatus = cursor.getInt(4);
              String msg = cursor.getString(5);
              item.contentType = cursor.getInt(6);
              item.actionType = cursor.getString(7);
              item.parseContent(msg);
              item.timeText = CommonUtils.formatTime(item.time);
              list.add(item);
            }while (cursor.moveToNext());
            LifeMessageSecondActivity.this.handler.obtainMessage(3, list).sendToTarget();
          } else {
            // No rows ends paging; page 1 also marks the store empty so the next sync shows the
            // loading view.
            LifeMessageSecondActivity.this.hasMore = false;
            if (LifeMessageSecondActivity.this.page == 1) {
              LifeMessageSecondActivity.this.localLoaded = false;
              LifeMessageSecondActivity.this.handler.sendEmptyMessage(4);
            } else {
              LifeMessageSecondActivity.this.handler.sendEmptyMessage(8);
            }
          }
        } finally {
          if (cursor != null)
            cursor.close();
        }
      }
    }).start();
  }

  /**
   * Fetches messages newer than the stored sync time, saves the newest time seen, and chains
   * further runs until a short page arrives; the gathered messages are then stored and 7 reloads
   * the list.
   */
  private void syncMessages() {
    this.executor.execute(new Runnable()
    {
      public void run() {
        if (!CommonUtils.isNetworkAvailable(LifeMessageSecondActivity.this.context)) {
          LifeMessageSecondActivity.this.handler.sendEmptyMessage(9);
        } else {
          if (!LifeMessageSecondActivity.this.localLoaded) {
            LifeMessageSecondActivity.this.handler.sendEmptyMessage(10);
          }
          if (LifeMessageSecondActivity.this.communityApi == null) {
            LifeMessageSecondActivity.this.communityApi = CommunityApi.getInstance();
          }
          // The sync mark is read on each run, so a chained run starts from the mark the previous
          // run just saved.
          String timestamp = LifeMessageSecondActivity.this.settingsPrefs.getMessageSyncTime();
          ArrayList<MessageBean> messages = LifeMessageSecondActivity.this.communityApi.getMessages(LifeMessageSecondActivity.this.context, timestamp);
          if (messages != null) {
            if (messages.size() > 0) {
              // Keeps the largest time in the batch; times 100, 250 and 180 store "250" as the
              // next sync mark.
              long timestamp2 = 0L;
              for (int i = 0; i < messages.size(); i++) {
                if (timestamp2 < messages.get(i).time) {
                  timestamp2 = messages.get(i).time;
                }
              }
              LifeMessageSecondActivity.this.settingsPrefs.setMessageSyncTime(String.valueOf(timestamp2));
            }
            LifeMessageSecondActivity.this.pendingMessages.addAll(messages);
            // a full page means the server may have more; fetch again before storing
            if (messages.size() >= 30) {
              // Queued on the same single-thread executor, so it starts only after this run ends.
              // Example: 30 messages then 12 gives 42 pending, all inserted by the second run.
              LifeMessageSecondActivity.this.syncMessages();
            } else if (LifeMessageSecondActivity.this.pendingMessages.size() > 0) {
              int pendingSize = LifeMessageSecondActivity.this.pendingMessages.size();
              for (int i = 0; i < pendingSize; i++) {
                MessageBean message = LifeMessageSecondActivity.this.pendingMessages.get(i);
                String timeExtra = "";
                if (message.msgType == 8)
                {
                  // Only type 8 carries an extra value: extraId 42 is stored as "42", and 0 as an
                  // empty string.
                  timeExtra = message.extraId == 0L ? "" : timeExtra + message.extraId;
                }
                LifeMessageSecondActivity.this.messageDao.insertMessage(message.serverId + "", message.msgType, message.time, message.readStatus, message.getContent(), message.contentType, message.actionType, timeExtra);
              }

              LifeMessageSecondActivity.this.pendingMessages.clear();
              LifeMessageSecondActivity.this.handler.sendEmptyMessage(7);
            } else {
              // The server returned an empty list and nothing was pending.
              LifeMessageSecondActivity.this.handler.sendEmptyMessage(17);
            }
          } else {
            LifeMessageSecondActivity.this.handler.sendEmptyMessage(1003);
          }
        }
      }
    });
  }

  /**
   * Back leaves edit mode when it is on; otherwise it closes the screen, opening the main screen
   * first under the same rule as the back button. The key is always consumed.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (this.editMode) {
        toggleEditMode();
      } else {
        if ((!this.isIntentFromPush) && (this.userInfo.getActivityCount() <= 0)) {
          startActivity(new Intent(this, MainActivity.class));
        }
        close();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Undoes the registrations made in onCreate.
   */
  protected void onDestroy() {
    CommonUtils.hideKeyboard(this.replyEditText);
    EventBus.getDefault().unregister(this);
    unregisterReceiver(this.refreshReceiver);
    super.onDestroy();
  }

  /**
   * Grows the edit bar from 0 to 44dp plus one pixel over 300ms; at time 0.5 with a 133px target
   * the height is 66px.
   */
  private void expandView(final View v)
  {
    int targetHeight = CommonUtils.dip2px(this.context, 44.0F) + 1;
    if (showAnimation==null) {
      showAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          // The first frame sets the height to 0 and makes the view visible, so the bar grows from
          // nothing even after an earlier collapse left it at a different height.
          if (interpolatedTime == 0.0F) {
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            v.requestLayout();
          } else {
            v.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
            v.requestLayout();
          }
        }

        public boolean willChangeBounds()
        {
          return true;
        }
      };
      showAnimation.setDuration(300L);
    }
    v.startAnimation(showAnimation);
  }

  /**
   * 收缩View
   */
  private void collapseView(final View v) {
    // Shrinks from 44dp plus one pixel toward 0 over 300ms; at time 0.25 with 133px the height is
    // 99px.
    final int targetHeight = CommonUtils.dip2px(this.context, 44.0F) + 1;
    if (hideAnimation==null) {
      hideAnimation = new Animation() {

        protected void applyTransformation(float interpolatedTime,
            Transformation t) {
          // The last frame hides the view instead of setting a zero height.
          if (interpolatedTime == 1) {
            v.setVisibility(View.GONE);
          } else {
            v.getLayoutParams().height = (int) (targetHeight - targetHeight
                * interpolatedTime);
            v.requestLayout();
          }
        }

        public boolean willChangeBounds() {
          return true;
        }
      };

      hideAnimation.setDuration(300);
    }
    v.startAnimation(hideAnimation);
  }

  /**
   * Switches edit mode and keeps the edit bar, footer spacer, button label, selection and title in
   * step with it.
   */
  private void toggleEditMode()
  {
    this.editMode = (!this.editMode);
    if (this.editMode) {
      CommonUtils.hideKeyboard(this.replyEditText);
      expandView(this.editContentLayout);
      this.footerSpacer.setHeight(CommonUtils.dip2px(this.context, 44.0F));
      this.editButton.setText(R.string.finish);
    } else {
      // Leaving edit mode drops every selection before the count is reset.
      selectAll(false);
      collapseView(this.editContentLayout);
      this.footerSpacer.setHeight(0);
      this.editButton.setText(R.string.btn_edit);
      this.selectedCount = 0;
      updateTitle();
    }
    if (this.adapter != null) {
      this.adapter.setItems(this.messages);
      this.adapter.notifyDataSetChanged();
    }
    // In edit mode this shows the count in the title; out of it case 16 does nothing, since
    // updateTitle already restored the title.
    this.handler.sendEmptyMessage(16);
  }

  /**
   * showType 0 shows the replies title and 1 the follows title; any other value leaves the title
   * as it was.
   */
  private void updateTitle()
  {
    if (this.showType == 0) {
      this.titleText.setText("评论回复");
    } else if (this.showType == 1) {
      this.titleText.setText("关注点赞");
    }
  }

  /**
   * The visible band runs from the status bar plus 48dp down to the screen bottom, or 44dp above
   * it while the edit bar is open.
   */
  private void adjustListLayout()
  {
    try {
      int headH = CommonUtils.getStatusBarHeight(this.context) + CommonUtils.dip2px(this.context, 48.0F);
      int tabsH;
      if (this.editMode)
        tabsH = AppConfig.screenHeight - CommonUtils.dip2px(this.context, 44.0F);
      else {
        tabsH = AppConfig.screenHeight;
      }

      ExposureTracker.trackExposure(this.listView, headH, tabsH);
      trackVisibleItems(this.listView, headH, tabsH);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks the report category: replies are lifeCircle; system messages (sourceType 2) of type 3
   * report login or unsync by whether a user id is set, type 4 reports weather, and other system
   * types report nothing; contentType 8 is promote, the rest lifeCircle.
   */
  private void trackMessageAction(MessageBean bean, String action)
  {
    if (bean == null) {
      return;
    }
    if (TextUtils.equals(action, "reply")) {
      StatsHelper.reportMessageAction(this.context, "lifeCircle", action);
    } else if (bean.sourceType == 2) {
      if (bean.msgType == 3) {
        if (TextUtils.isEmpty(AccountManager2.getInstance(this.context).getUid()))
        {
          StatsHelper.reportMessageAction(this.context, "login", action);
        }
        else
          StatsHelper.reportMessageAction(this.context, "unsync", action);
      }
      else if (bean.msgType == 4)
        StatsHelper.reportMessageAction(this.context, "weather", action);
    }
    else if (bean.contentType != 8)
      StatsHelper.reportMessageAction(this.context, "lifeCircle", action);
    else
      StatsHelper.reportMessageAction(this.context, "promote", action);
  }

  /**
   * Reports a view for each visible row whose holder is a MessageItemHolder, whose view is an
   * ETADLayout inside the band, and that shouldReportExposure allows.
   */
  private void trackVisibleItems(ViewGroup viewGroup, int top, int bottom)
  {
    if (viewGroup == null) {
      return;
    }
    try
    {
      int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        View child = viewGroup.getChildAt(i);
        if ((child.getVisibility() == 0) && ((child instanceof ViewGroup)) && (child.getTag() != null) && ((child.getTag() instanceof MessageItemHolder))) {
          MessageItemHolder holder = (MessageItemHolder)child.getTag();
          MessageBean message = holder.getMessage();
          if (((child instanceof ETADLayout)) && 
            (((ETADLayout)child).isViewInRange(top, bottom)) && 
            (shouldReportExposure(message.id)))
          {
            trackMessageAction(message, "view");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // reports a message at most once every 10 seconds
  private boolean shouldReportExposure(int messageId) {
    // The first check for a message always reports; later checks report only after more than 10000
    // ms since the last report.
    long currentTimeMillis = System.currentTimeMillis();
    if (this.lastClickTimes.containsKey(Integer.valueOf(messageId))) {
      long lastClickTime = this.lastClickTimes.get(Integer.valueOf(messageId)).longValue();
      if (currentTimeMillis - lastClickTime > 10000L) {
        this.lastClickTimes.put(Integer.valueOf(messageId), Long.valueOf(System.currentTimeMillis()));
        return true;
      }
      return false;
    }

    this.lastClickTimes.put(Integer.valueOf(messageId), Long.valueOf(System.currentTimeMillis()));
    return true;
  }

  @Override
  protected void onPageHide()
  {
    // Hides the keyboard when the page is hidden.
    super.onPageHide();
    if (this.replyEditText != null)
      CommonUtils.hideKeyboard(this.replyEditText);
  }

  /**
   * Reloads page 1 from the database on events for this screen's category, and on refresh events
   * whatever the category.
   */
  public void onEvent(MessageEvent mEvent)
  {
    if ((this.showType == 0) && (mEvent.type == MessageEvent.TYPE_REPLY)) {
      this.page = 1;
      loadMessages();
    } else if ((this.showType == 1) && (mEvent.type == MessageEvent.TYPE_FOLLOW)) {
      this.page = 1;
      loadMessages();
    } else if (mEvent.type == MessageEvent.TYPE_REFRESH) {
      this.page = 1;
      loadMessages();
    }
  }

  /**
   * Opens the target of a tapped row, or toggles its selection in edit mode.
   */
  public class ItemClickListener implements View.OnClickListener {
    private MessageBean item;

    public ItemClickListener(MessageBean item) {
      this.item = item;
    }

    public void onClick(View v) {
      if (!LifeMessageSecondActivity.this.editMode) {
        // Unread rows are marked read through case 13 before the target opens.
        if (this.item.readStatus == 1) {
          LifeMessageSecondActivity.this.handler.obtainMessage(13, this.item).sendToTarget();
        }
        Intent intent = new Intent();
        // System messages of type 3 open login when no user id is set, else the user info page;
        // type 4 opens the main screen.
        if (this.item.sourceType == 2) {
          if (this.item.msgType == 3) {
            if (TextUtils.isEmpty(AccountManager2.getInstance(LifeMessageSecondActivity.this.context).getUid()))
            {
              intent.setClass(LifeMessageSecondActivity.this.context, RegistAndLoginActivity.class);
              intent.putExtra("isFromSignNotice", true);
            } else {
              intent = new Intent(LifeMessageSecondActivity.this.context, UserInfoCenterActivity.class);
            }
            LifeMessageSecondActivity.this.startActivity(intent);
          } else if (this.item.msgType == 4) {
            intent.putExtra("isFromHome", true);
            intent.putExtra("isFromMsgCenterOrNotification", true);
            CommonUtils.openMainActivity(LifeMessageSecondActivity.this.context, intent);
          }
        } else if (this.item.contentType != 8) {
          // A radio id opens the player, a notice id above 0 opens that notice, and any other row
          // opens the thread by threadId.
          if (this.item.radioId != 0L) {
            intent.setClass(LifeMessageSecondActivity.this.context, NightPlayActivity.class);
            intent.putExtra("night_radio_id", this.item.radioId);
            LifeMessageSecondActivity.this.startActivity(intent);
          } else if (this.item.noticeId <= 0L) {
            intent.setClass(LifeMessageSecondActivity.this.context, LifeDetailsActivity.class);
            intent.putExtra("md", 8);
            intent.putExtra("tid", this.item.threadId + "");
            LifeMessageSecondActivity.this.startActivity(intent);
          } else {
            intent.setClass(LifeMessageSecondActivity.this.context, PublicNoticeDetailActivity.class);
            intent.putExtra("id", this.item.noticeId);
            LifeMessageSecondActivity.this.startActivity(intent);
          }
        }
        else if (TextUtils.isEmpty(this.item.actionType)) {
          PushClickHelper.handleClick(LifeMessageSecondActivity.this.context, this.item.pushData);
        }
        else if ((TextUtils.equals(this.item.actionType, "post")) && (!TextUtils.isEmpty(this.item.actionValue))) {
          intent.setClass(LifeMessageSecondActivity.this.context, LifeDetailsActivity.class);
          intent.putExtra("tid", this.item.actionValue);
          intent.putExtra("md", 8);
          intent.putExtra("ad_item_id", (int)this.item.serverId);
          LifeMessageSecondActivity.this.startActivity(intent);
        }
        else if ((TextUtils.equals(this.item.actionType, "webview")) && (!CommonUtils.handleUrlScheme(LifeMessageSecondActivity.this.context, this.item.actionValue))) {
          intent.setClass(LifeMessageSecondActivity.this.context, WebViewActivity.class);
          intent.putExtra("webUrl", this.item.actionValue);
          intent.putExtra("webTitle", this.item.title);
          intent.putExtra("md", 8);
          intent.putExtra("ad_item_id", (int)this.item.serverId);
          LifeMessageSecondActivity.this.startActivity(intent);
        }

        LifeMessageSecondActivity.this.trackMessageAction(this.item, "click");
      } else {
        // Keeps selectedCount in step with the flag, then refreshes the count display and the row.
        this.item.selected = (!this.item.selected);
        if (this.item.selected)
          LifeMessageSecondActivity.this.selectedCount++;
        else {
          LifeMessageSecondActivity.this.selectedCount--;
        }

        LifeMessageSecondActivity.this.handler.sendEmptyMessage(16);
        LifeMessageSecondActivity.this.adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Offers to delete one row; ignored and not consumed while a reply is being sent or edit mode is
   * on.
   */
  public class ItemLongClickListener implements View.OnLongClickListener
  {
    private int position;

    public ItemLongClickListener(int position)
    {
      this.position = position; }

    public boolean onLongClick(View v) {
      if ((LifeMessageSecondActivity.this.replying) || (LifeMessageSecondActivity.this.editMode)) {
        return false;
      }

      if (LifeMessageSecondActivity.this.dialog == null) {
        LifeMessageSecondActivity.this.dialog = new ConfirmDialog2(LifeMessageSecondActivity.this.context);
        LifeMessageSecondActivity.this.dialog.setNegativeButton(LifeMessageSecondActivity.this.getResources().getString(R.string.btn_cancel), null);
      }
      LifeMessageSecondActivity.this.dialog.setTitle(LifeMessageSecondActivity.this.getResources().getString(R.string.btn_delete));
      LifeMessageSecondActivity.this.dialog.setMessage(LifeMessageSecondActivity.this.getResources().getString(R.string.life_msgdel_dialog1));
      LifeMessageSecondActivity.this.dialog.setPositiveButton(LifeMessageSecondActivity.this.getResources().getString(R.string.btn_ok), new View.OnClickListener()
      {
        public void onClick(View v) {
          // Sends the row index from bind time; case 5 deletes the row at that index in messages.
          LifeMessageSecondActivity.this.handler.obtainMessage(5, Integer.valueOf(LifeMessageSecondActivity.ItemLongClickListener.this.position)).sendToTarget();
        }
      });
      LifeMessageSecondActivity.this.dialog.show();
      return true;
    }
  }

  /**
   * Opens the reply bar for its message through case 2 and reports a reply action.
   */
  public class ReplyClickListener
    implements View.OnClickListener
  {
    private int position;
    private MessageBean message;

    ReplyClickListener(int position, MessageBean message)
    {
      this.position = position;
      this.message = message;
    }

    public void onClick(View v) {
      Message msg = new Message();
      msg.arg1 = this.position;
      msg.obj = this.message;
      msg.what = 2;
      LifeMessageSecondActivity.this.handler.sendMessage(msg);
      LifeMessageSecondActivity.this.trackMessageAction(this.message, "reply");
    }
  }

  /**
   * Renders messages with two row kinds; items points at the activity's messages list.
   */
  public class MessageAdapter extends BaseAdapter
  {
    private ArrayList<MessageBean> items;

    public void setItems(ArrayList<MessageBean> items) {
      this.items = items;
    }

    public int getCount()
    {
      return this.items == null ? 0 : this.items.size();
    }

    public Object getItem(int position) {
      return this.items.get(position);
    }

    /**
     * The id is the position, not a message id.
     */
    public long getItemId(int position) {
      return position;
    }

    public int getViewTypeCount() {
      return 2;
    }

    /**
     * contentType 8 or 10 uses LifeMessageOtherView (type 0), other rows MessageItemView (type 1);
     * a position past the end gets -1.
     */
    public int getItemViewType(int position) {
      if (this.items.size() <= position) {
        return -1;
      }
      MessageBean message = this.items.get(position);
      return (message.contentType == 8) || (message.contentType == 10) ? 0 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // A position past the end returns convertView unchanged.
      if (this.items.size() > position) {
        MessageBean message = this.items.get(position);
        if (getItemViewType(position) == 1) {
          MessageItemView view = null;
          if (convertView == null) {
            view = new MessageItemView(LifeMessageSecondActivity.this.context);
            convertView = view.getContentView();
            convertView.setTag(view);
          } else {
            view = (MessageItemView)convertView.getTag();
          }
          // New listeners are set on each bind because recycled views are reused for other
          // positions and messages.
          view.bind(message, LifeMessageSecondActivity.this.editMode);
          view.setReplyListener(new LifeMessageSecondActivity.ReplyClickListener(position, message));
          view.setItemListeners(new LifeMessageSecondActivity.ItemClickListener(message), new LifeMessageSecondActivity.ItemLongClickListener(position));
        }
        else if (getItemViewType(position) == 0) {
          LifeMessageOtherView view = null;
          if (convertView == null) {
            view = new LifeMessageOtherView(LifeMessageSecondActivity.this.context);
            convertView = view.getContentView();
            convertView.setTag(view);
          } else {
            view = (LifeMessageOtherView)convertView.getTag();
          }
          // These rows get no reply listener; tap and long press work as for type 1.
          view.bind(message, LifeMessageSecondActivity.this.editMode);
          view.setItemListeners(new LifeMessageSecondActivity.ItemClickListener(message), new LifeMessageSecondActivity.ItemLongClickListener(position));
        }
      }

      return convertView;
    }
  }
}
