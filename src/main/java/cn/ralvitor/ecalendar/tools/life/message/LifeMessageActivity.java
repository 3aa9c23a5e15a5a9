/*
 * Shows the signed-in user's message list. Rows are read from the local database one page at a
 * time into a ListView, while a single-thread executor pulls new messages from the server in
 * batches, stores them, and then triggers a reload of page 1. Background threads do not change
 * views; they post numbered messages to a handler whose callback, handlerMessage, updates the
 * list, the empty view, the footer spinner and the toasts. checkVisibleAds is the list every path
 * shares: the adapter reads it, loads append to it, and deletion, edit-mode selection and
 * mark-as-read change its entries. An edit mode opens a bottom bar for marking selected rows read
 * or deleting them, a reply bar answers a single row, and visible ad rows are logged at most once
 * every ten seconds each.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.event.busEvent.MessageEvent;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.KeyboardListenRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.settings.UserInfoCenterActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.AccountManager;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and as the MessageCallback given to its
 * handler, so every message code below ends up in handlerMessage.
 */
public class LifeMessageActivity extends EFragmentActivity
        implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Context context;
    private ETIconButtonTextView backButton;
    private TextView titleText;
    private ListView listView;
    private LoadingView loadingView;
    private LoadingViewBottom bottomLoadingView;
    private TextView bottomSpacer;
    private LinearLayout noDataLayout;
    private TextView noDataText;
    private KeyboardListenRelativeLayout replyLayout;
    private EditText replyEditText;
    private Button sendButton;
    private Button editButton;
    private LinearLayout commentLayout;
    private ImageView commentPoint;
    private LinearLayout focusLayout;
    private ImageView focusPoint;

    private DBManager dataManager;
    /**
     * Updated on every scroll to firstVisibleItem + visibleItemCount, an exclusive end position
     * that includes the two header rows. The idle-scroll check therefore subtracts 2 before
     * comparing it with the number of loaded messages.
     */
    private int lastVisibleIndex = 0;// 列表中最后显示项的索引

    /**
     * The loaded messages in display order. The adapter is handed this same list, so changes made
     * here appear after notifyDataSetChanged.
     */
    private ArrayList<MessageBean> checkVisibleAds = new ArrayList<>();// 消息列表
    /**
     * Set by showListOrEmpty. A tap on the empty view starts a sync only while this is true.
     */
    private boolean canRetry = false;// 数据为空时，显示的文字是否可以重试
    /**
     * The row the reply bar answers. msgShowReply replaces it, and the send button reads its tid,
     * sourceId and commentId.
     */
    private MessageBean replyTarget = new MessageBean();// 回复
    /**
     * Set to true on the reply thread and cleared only by msgReplySuccess, 3001 or 3002. While it
     * is true, send taps and long-press deletes are ignored.
     */
    private boolean isSending = false;// 正在发送回复
    /**
     * The 1-based database page to read next. It is set to 1 for a full reload and raised by one
     * for each further page. When it is 1, msgLoadData replaces the list instead of appending to
     * it.
     */
    private int pageIndex = 1;// 页码
    /**
     * True when the last page held at least 20 rows. It controls whether scrolling or deleting
     * fetches another page.
     */
    private boolean hasMore = true;
    /**
     * While true, an empty first database page shows nothing, so the first sync decides between
     * rows, a loading view or an empty view.
     */
    private boolean isFirstLoad = true;
    /**
     * Becomes false when page 1 comes back empty. The next sync then shows the full-screen loading
     * view while it fetches.
     */
    private boolean hasLocalData = true;
    /**
     * Collects server batches across chained sync runs until a short batch ends the chain. It is
     * only read or written inside jobs on the executor.
     */
    private ArrayList<MessageBean> pendingMessages = new ArrayList<>();// 待存入数据库的列表
    private MessageAdapter adapter;

    /**
     * Handler message codes handled in handlerMessage. The codes 18, 1003, 3001 and 3002 are
     * written as literals by their senders and by the matching cases.
     */
    private final int msgHideReply = 1;
    private final int msgShowReply = 2;
    private final int msgLoadData = 3;// 加载数据到列表
    private final int msgShowNoData = 4;// 未加载到数据提示
    private final int msgDeleteItem = 5;// 删除数据
    private final int msgReplySuccess = 6;
    private final int msgRefreshDone = 7;
    private final int msgLoadMoreNoData = 8;
    private final int msgNetError = 9;
    private final int msgShowLoading = 10;
    private final int msgSignTask = 11;
    private final int msgMarkRead = 13;
    private final int msgReadAllSuccess = 14;// 所选标为已读
    private final int msgDeleteAllSuccess = 15;// 删除所选
    private final int msgRefreshEditBar = 16;// 更新编辑条

    /**
     * Built with this activity as its MessageCallback, so posted codes arrive in handlerMessage.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    /**
     * Runs syncMessages and updateRedDots jobs one at a time, in the order they were submitted.
     */
    private ExecutorService executor;

    private Button readButton;
    private Button deleteButton;
    private Button selectAllButton;
    private RelativeLayout editContentLayout;

    /**
     * A single dialog shared by the mark-read, bulk-delete and long-press delete prompts. Each use
     * sets the title, message and positive action again before calling show.
     */
    private ConfirmDialog2 dialog;
    private PullToRefreshRelativeLayout refreshLayout;

    /**
     * Fetched on the first sync and reused after that.
     */
    private CommunityApi notebookManager;

    private boolean isEditMode = false;// 是否是编辑模式
    private boolean isAllSelected = false;// 是否全选
    /**
     * The number of rows whose selected flag is true. ItemClickListener adds or removes one per
     * tap, and setAllSelected sets it to 0 or to the list size.
     */
    private int selectedCount = 0;// 已选择数量
    /**
     * The number of rows deleted since page 1 was last read. It is passed to queryMessages
     * together with the page number and reset to 0 whenever page 1 is loaded.
     */
    private int deletedCount = 0;// 已删除数量

    /**
     * Both animations are built on first use and reused on later toggles.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Skips the delayed ad check on the first onResume, because the page-1 load started from
     * onCreate schedules its own check.
     */
    private boolean isFirstResume = true;
    private final int msgEmptyData = 17;
    /**
     * Set by a TYPE_REFRESH MessageEvent. The next onResume then reloads page 1 from the database.
     */
    private boolean needsRefresh = false;
    /**
     * Receives the feedback broadcast registered in onCreate and starts a sync with isFromPush set
     * to true, the only path that lets a sync post new-message events.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncMessages(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before the receiver and EventBus registration, because both lead to
        // syncMessages, which needs the executor created in init.
        init();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.ralvitor.ecalendar_ACTION_RECEIVE_SYS_FEEDBACK_MSG");
        registerReceiver(refreshReceiver, filter);
        EventBus.getDefault().register(this);
    }

    private void init() {
        setContentView(R.layout.activity_life_message);
        context = this;
        dataManager = DBManager.getInstance(context.getApplicationContext());
        // One thread runs syncs and red-dot queries in order. pendingMessages depends on this.
        // The thread ends after a minute idle, so a closed screen leaves none behind, while a
        // sync chain still running goes on to store its rows.
        ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        syncExecutor.allowCoreThreadTimeOut(true);
        executor = syncExecutor;
        initViews();
        // Cached rows appear straight from the database. The sync that follows fetches from the
        // server and, once rows are stored, reloads page 1 through msgRefreshDone.
        loadMessages();
        syncMessages(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.logEvent("page_view", -111, 15, 0, "", "");
        // A refresh event that arrived while another screen was on top is handled here by
        // re-reading the list from page 1.
        if (needsRefresh) {
            needsRefresh = false;
            pageIndex = 1;
            loadMessages();
        }
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            // On later resumes, exposure is checked again after 500 ms through case 18. Rows still
            // on screen are logged again only if isClickAllowed's ten-second window has passed.
            handler.sendEmptyMessageDelayed(18, 500);
        }
    }

    private void initViews() {
        setTheme((RelativeLayout) findViewById(R.id.ll_root));
        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.rl_refresh_layout);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);

        // The footer spinner stays hidden until msgLoadData receives a full page of 20 rows.
        bottomLoadingView = new LoadingViewBottom(context);
        bottomLoadingView.setBackground(R.drawable.blank);
        bottomLoadingView.setDialogVisibility(View.GONE);
        View footerView = LayoutInflater.from(context).inflate(R.layout.footview_life, null);
        ((LinearLayout) footerView.findViewById(R.id.ll_footview_life)).addView(bottomLoadingView);
        footerView.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list_life_msg);
        listView.addFooterView(footerView);

        // Has zero height normally. toggleEditMode sets it to 44dp while editing, matching the
        // 44dp edit bar that expandView opens.
        bottomSpacer = new TextView(context);
        bottomSpacer.setHeight(0);
        listView.addFooterView(bottomSpacer);

        // A 1px spacer placed before the header makes two header rows. Example: with 20 messages,
        // positions 0 and 1 are headers, 2 to 21 are messages, 22 is the loading footer and 23 is
        // bottomSpacer.
        TextView topSpacer = new TextView(context);
        topSpacer.setHeight(1);
        listView.addHeaderView(topSpacer);

        View header = LayoutInflater.from(context).inflate(R.layout.view_life_message_head, null);
        commentLayout = (LinearLayout) header.findViewById(R.id.ll_comment_and_reply);
        commentLayout.setOnClickListener(this);
        commentPoint = (ImageView) header.findViewById(R.id.iv_comment_point);
        focusLayout = (LinearLayout) header.findViewById(R.id.ll_focus_and_praise);
        focusLayout.setOnClickListener(this);
        focusPoint = (ImageView) header.findViewById(R.id.iv_focus_point);
        listView.addHeaderView(header);

        // Pull-to-refresh syncs with isFromPush false, so it stores rows but posts no
        // MessageEvent.
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                syncMessages(false);
            }

            @Override
            public void onPullReset() {

            }
        });
        refreshLayout.setListView(listView);
        refreshLayout.setTextColorType(0);

        // 滑动结束后加载下一页，并检测广告的展现
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example with 20 loaded rows and hasMore true: once the last message at
                    // position 21 is on screen, lastVisibleIndex is at least 22, and 22 - 2 >= 20
                    // loads page 2.
                    if ((lastVisibleIndex - 2 >= checkVisibleAds.size()) && hasMore) {
                        pageIndex++;
                        loadMessages();
                    }

                    // Every time scrolling stops, rows now inside the visible band are checked for
                    // ad exposure.
                    reportVisibleAds();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible row 18 with 5 rows visible gives 23, meaning positions 18
                // to 22 are shown.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });

        noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) findViewById(R.id.text_nodata);

        replyLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rl_reply);
        replyLayout.setVisibility(View.GONE);
        replyLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    // State -2 from the layout hides the reply bar through msgHideReply. Any other
                    // keyboard state leaves it as it is.
                    case -2:// 键盘关闭
                        handler.sendEmptyMessage(msgHideReply);
                        break;
                    default:
                        break;
                }
            }
        });
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        replyEditText = (EditText) findViewById(R.id.editText_reply);

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        editButton = (Button) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        editContentLayout = (RelativeLayout) findViewById(R.id.rl_edit_content);
        readButton = (Button) findViewById(R.id.btn_read);
        readButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btn_all_check);
        selectAllButton.setOnClickListener(this);

        CommonUtils.bindClick(backButton, this);
        CommonUtils.bindClick(titleText, this);
        CommonUtils.bindClick(editButton, this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {// 返回
            // In edit mode, back only leaves edit mode. Otherwise, when the screen was not opened
            // from a push and the unread count is 0 or less, MainActivity is started before this
            // screen closes.
            if (!isEditMode) {
                if (!isIntentFromPush && appSettings.getUnreadCount() <= 0) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                close();
            } else {
                toggleEditMode();
            }
        } else if (v == noDataLayout) {// 数据为空，点击重试
            // Retry works only when the last showListOrEmpty call allowed it. msgShowNoData passes
            // false, so an empty database page is not tappable.
            if (canRetry) {
                syncMessages(false);
            }
        } else if (v == sendButton) {// 发送回复
            if (!isSending) {
                // Text that is empty after trimming shows a toast and sends nothing.
                if (TextUtils.isEmpty(replyEditText.getText().toString().trim())) {
                    CommonUtils.showToast(context,
                            getResources().getString(R.string.life_msg_reply_temp));
                } else {
                    // A commentId of 0 or less is sent as an empty string. tid and sourceId are
                    // always sent as decimal text.
                    String commentId = (replyTarget.commentId > 0) ? ("" + replyTarget.commentId) : "";
                    sendReply(replyEditText.getText().toString().trim(), replyTarget.tid + "", replyTarget.sourceId + "", commentId);
                }
            }
        } else if (v == editButton) {
            toggleEditMode();
        } else if (v == readButton) {
            // With nothing selected, read and delete do nothing, which matches the grey text
            // colour that msgRefreshEditBar sets when the count is 0.
            if (selectedCount != 0) {
                showOperationDialog(0);
            }
        } else if (v == deleteButton) {
            if (selectedCount != 0) {
                showOperationDialog(1);
            }
        } else if (v == selectAllButton) {
            // The flag is flipped before selecting, and msgRefreshEditBar then recomputes
            // isAllSelected from selectedCount against the list size.
            isAllSelected = !isAllSelected;
            if (isAllSelected) {
                setAllSelected(true);
            } else {
                setAllSelected(false);
            }
        } else if (v == commentLayout) {
            // The two header rows open the second-level list only outside edit mode, and the row's
            // dot is hidden at once. updateRedDots recomputes both dots on the next page-1 load.
            if (!isEditMode) {
                Intent intent = new Intent(context, LifeMessageSecondActivity.class);
                intent.putExtra("showType", 0);//回复
                intent.putExtra("come_from", 1);
                startActivity(intent);
                commentPoint.setVisibility(View.GONE);
            }
        } else if (v == focusLayout) {
            if (!isEditMode) {
                Intent intent = new Intent(context, LifeMessageSecondActivity.class);
                intent.putExtra("showType", 1);//关注
                intent.putExtra("come_from", 1);
                startActivity(intent);
                focusPoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Type 0 prompts mark-as-read and type 1 prompts delete. Any other value shows the dialog with
     * whatever title and action were set last.
     */
    private void showOperationDialog(int type) {
        if (dialog == null) {
            dialog = new ConfirmDialog2(context);
            dialog.setNegativeButton(getString(R.string.btn_cancel), null);
        }
        if (type == 0) {
            dialog.setTitle(getString(R.string.msg_mark_2read2));
            dialog.setMessage(getString(R.string.msg_2read_selected));
            dialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markSelectedAsRead();
                }
            });
        } else if (type == 1) {
            dialog.setTitle(getString(R.string.btn_delete));
            dialog.setMessage(getString(R.string.msg_2delete_selected));
            dialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelectedMessages();
                }
            });
        }
        dialog.show();
    }

    /**
     * Runs on a new thread. Only rows that are selected and unread (readStatus 1) are written to
     * the database and set to 2, while the selection is cleared on every row. msgReadAllSuccess
     * then leaves edit mode, which also resets selectedCount.
     */
    private void markSelectedAsRead() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < checkVisibleAds.size(); i++) {
                    MessageBean message = checkVisibleAds.get(i);
                    if (message.selected && message.readStatus == 1) {
                        dataManager.markMessageRead(message.id);
                        message.readStatus = 2;
                        logClick(message, "markAsRead");
                    }

                    message.selected = false;
                }

                handler.sendEmptyMessage(msgReadAllSuccess);
            }
        }).start();
    }

    /**
     * Iterates a clone taken on the UI thread. The selected rows are removed from checkVisibleAds
     * by the msgDeleteAllSuccess handler. deletedCount grows by one per removed
     * row.
     */
    private void deleteSelectedMessages() {
        final ArrayList<MessageBean> temp = (ArrayList<MessageBean>) checkVisibleAds.clone();
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<MessageBean> removed = new ArrayList<>();
                for (int i = 0; i < temp.size(); i++) {
                    MessageBean message = temp.get(i);
                    if (message.selected) {
                        deletedCount++;
                        dataManager.deleteMessage(message.id);
                        removed.add(message);
                        logClick(message, "delete");
                    }
                }

                // The handler removes these same row objects from checkVisibleAds on the handler
                // side, leaves edit mode and fills the list up again if needed.
                handler.obtainMessage(msgDeleteAllSuccess, removed).sendToTarget();
            }
        }).start();
    }

    /**
     * Example: with 23 rows loaded, selecting all sets every flag and makes selectedCount 23.
     * Clearing sets it to 0.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < checkVisibleAds.size(); i++) {
            checkVisibleAds.get(i).selected = selected;
        }

        if (selected) {
            selectedCount = checkVisibleAds.size();
        } else {
            selectedCount = 0;
        }

        handler.sendEmptyMessage(msgRefreshEditBar);

        // The adapter is null until the first page or empty state has been shown, so this can run
        // before any list exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the reply on a new thread and reports the result only through handler codes: 6 for
     * success, 11 for earned credits, 3001 for a rejected or unreadable response, and 3002 for no
     * response.
     */
    private void sendReply(final String comment, final String topicID, final String noteID, final String commentId) {
        new Thread() {
            public void run() {
                try {
                    isSending = true;

                    String json = LifeApiManager.getInstance().postReply(context, comment, topicID, noteID, commentId);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        // Status 1000 counts as success. The optional data object can then carry a
                        // task name and a credit count.
                        if (jsonObject.optInt("status") == 1000) {
                            handler.sendEmptyMessage(msgReplySuccess);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                String taskName = data.optString("task_name");
                                int coins = data.optInt("credits");
                                if (coins > 0) {
                                    // Both arg1 and arg2 hold the credits, and msgSignTask reads
                                    // arg1. Example: credits 5 produce a toast with the task name,
                                    // the completion text, 5 and the coins text.
                                    handler.obtainMessage(msgSignTask, coins, coins, taskName).sendToTarget();
                                }
                            }
                        } else {
                            // Any other status is passed as an Integer to case 3001, which maps it
                            // to a message string.
                            handler.obtainMessage(3001, jsonObject.optInt("status"))
                                    .sendToTarget();
                        }
                    } else {
                        // An empty or null response is reported as a network error.
                        handler.sendEmptyMessage(3002);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure sends 3001 without obj, so the status reads as 0 there and
                    // the generic reply-failure text is shown.
                    handler.sendEmptyMessage(3001);
                }
            }
        }.start();
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case msgHideReply:// rootview监测到输入法消失后，隐藏回复界面
                replyLayout.setVisibility(View.GONE);
                break;
            case msgShowReply:
                // The hint becomes the reply prefix followed by the target's user name. The
                // keyboard is then opened on the edit text.
                replyTarget = (MessageBean) msg.obj;
                replyEditText.setHint(getResources().getString(R.string.life_msg_reply) + replyTarget.userName);
                replyLayout.setVisibility(View.VISIBLE);
                CommonUtils.showKeyboard(replyEditText);

                // Opening a reply to an unread row marks it read both in the database and on the
                // row object, then redraws the list.
                if (replyTarget.readStatus == 1) {
                    dataManager.markMessageRead(replyTarget.id);
                    replyTarget.readStatus = 2;
                    adapter.setData(checkVisibleAds);
                    adapter.notifyDataSetChanged();
                }
                break;
            case msgLoadData:// 加载数据到列表
                editButton.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                ArrayList<MessageBean> list = (ArrayList<MessageBean>) msg.obj;
                // A first page replaces the list, schedules an exposure check 500 ms later and
                // refreshes the header dots.
                if (pageIndex == 1) {
                    checkVisibleAds.clear();
                    handler.sendEmptyMessageDelayed(18, 500);
                    updateRedDots();
                }

                if (isFirstLoad) {
                    isFirstLoad = false;
                }

                // 20 rows is a full page. Example: 20 rows keep paging on and show the footer
                // spinner, while 7 rows stop paging and hide it.
                if (list.size() >= 20) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }

                if (hasMore) {
                    bottomLoadingView.setDialogVisibility(View.VISIBLE);
                } else {
                    bottomLoadingView.setDialogVisibility(View.GONE);
                }

                checkVisibleAds.addAll(list);

                if (adapter == null) {
                    adapter = new MessageAdapter();
                    adapter.setData(checkVisibleAds);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setData(checkVisibleAds);
                    adapter.notifyDataSetChanged();
                }

                // Redraws the edit bar so the count and the select-all text match the longer list.
                // Example: 20 of 20 selected, then 20 more loaded, turns select-all off because 20
                // is not 40.
                if (isEditMode) {// 刷新编辑框
                    handler.sendEmptyMessage(msgRefreshEditBar);
                }
                break;
            // Sent when a sync found no new messages and had none pending. The loading view and
            // pull header are reset, and the empty view, if shown, allows retry.
            case msgEmptyData:
                loadingView.setVisibility(View.GONE);
                if (refreshLayout != null) {
                    refreshLayout.resetHeader();
                }
                showListOrEmpty(true, getResources().getString(R.string.life_msgget_nodata));
                break;
            case msgShowNoData:// 加载数据为空
                // The database page 1 is empty after the first load. Edit mode is left, and the
                // edit button and footer spinner are hidden, with no retry.
                if (isEditMode) {
                    toggleEditMode();
                }
                editButton.setVisibility(View.GONE);
                bottomLoadingView.setDialogVisibility(View.GONE);
                showListOrEmpty(false, getResources().getString(R.string.life_msgget_nodata));
                break;
            case msgDeleteItem:// 删除数据
                // position is a data index, because ListView removes the header count before
                // calling the adapter, so it indexes checkVisibleAds directly.
                int position = (Integer) msg.obj;
                int notebookId = checkVisibleAds.get(position).id;
                logClick(checkVisibleAds.get(position), "delete");
                deletedCount++;
                dataManager.deleteMessage(notebookId);
                checkVisibleAds.remove(position);

                if (adapter == null) {
                    adapter = new MessageAdapter();
                    adapter.setData(checkVisibleAds);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setData(checkVisibleAds);
                    adapter.notifyDataSetChanged();
                }

                CommonUtils.showToast(context,
                        getString(R.string.delete_my_thread_success));

                // Refill rule after one delete: an empty list reloads page 1. Example: otherwise,
                // with 19 rows left, messages sit at positions 2 to 20, and a last visible
                // position of 20 gives 19 >= 19, which loads the next page.
                if (checkVisibleAds.size() == 0) {
                    pageIndex = 1;
                    loadMessages();
                } else if (((listView.getLastVisiblePosition() - 1) >= checkVisibleAds.size()) && hasMore) {
                    pageIndex++;
                    loadMessages();
                }

                break;
            case msgReplySuccess:// 发送回复成功
                isSending = false;
                CommonUtils.showToast(context,
                        getResources().getString(R.string.life_msg_reply_success));
                CommonUtils.hideKeyboard(replyEditText);
                replyEditText.setText("");
                break;
            case msgRefreshDone:
                // A finished sync stored new rows, so the list is rebuilt from page 1. The reload
                // makes new row objects, so edit mode is left instead of keeping selections.
                canRetry = false;
                loadingView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                if (refreshLayout != null) {
                    refreshLayout.resetHeader();
                }

                pageIndex = 1;
                loadMessages();

                if (isEditMode) {
                    toggleEditMode();
                }
                break;
            // A later page came back empty. The spinner is hidden, and the empty view appears only
            // if nothing at all is stored.
            case msgLoadMoreNoData:
                bottomLoadingView.setDialogVisibility(View.GONE);
                showListOrEmpty(true, getResources().getString(R.string.life_msgget_nodata));
                break;
            case msgNetError:
                if (refreshLayout != null) {
                    refreshLayout.resetHeader();
                }
                showListOrEmpty(true, getResources().getString(R.string.net_error));
                CommonUtils.showToast(context, getResources().getString(R.string.net_error));
                break;
            case msgShowLoading:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case msgSignTask:
                CommonUtils.showToast(context, msg.obj + getString(R.string.sign_task_complete) + msg.arg1
                        + getString(R.string.sign_coins));
                break;
            case msgMarkRead:
                // The row object is changed in place, so the redraw shows it as read. The database
                // write runs on the handler's thread.
                MessageBean messageBean = (MessageBean) msg.obj;
                messageBean.readStatus = 2;
                dataManager.markMessageRead(messageBean.id);
                if (adapter == null) {
                    adapter = new MessageAdapter();
                    adapter.setData(checkVisibleAds);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setData(checkVisibleAds);
                    adapter.notifyDataSetChanged();
                }
                break;
            case msgReadAllSuccess:// 所选已标为已读
                toggleEditMode();
                CommonUtils.showToast(context, getString(R.string.msg_update_2read_success));
                break;
            case msgDeleteAllSuccess:
                // Example of the refill check here: 40 rows minus 5 deleted leaves 35 at positions
                // 2 to 36 with the footer at 37. The next page loads only when the last visible
                // position is at least 37, meaning the footer is on screen.
                checkVisibleAds.removeAll((ArrayList<MessageBean>) msg.obj);
                toggleEditMode();
                CommonUtils.showToast(context, getString(R.string.delete_my_thread_success));

                if (checkVisibleAds.size() == 0) {
                    pageIndex = 1;
                    loadMessages();
                } else if (((listView.getLastVisiblePosition() - 2) >= checkVisibleAds.size()) && hasMore) {
                    pageIndex++;
                    loadMessages();
                }
                break;
            case msgRefreshEditBar:
                // Updates only while editing. The title shows the selected count, and read and
                // delete are greyed out at 0.
                if (isEditMode) {
                    titleText.setText(getString(R.string.msg_had_chosen, selectedCount));
                    if (selectedCount == 0) {
                        readButton.setTextColor(getResources().getColor(R.color.gray4_40));
                        deleteButton.setTextColor(getResources().getColor(R.color.gray4_40));
                    } else {
                        readButton.setTextColor(getResources().getColor(R.color.gray2));
                        deleteButton.setTextColor(getResources().getColor(R.color.color_ff3322));
                    }
                    // Example: with an empty list, 0 equals 0, so the button offers select-none.
                    if (selectedCount == checkVisibleAds.size()) {
                        isAllSelected = true;
                        selectAllButton.setText(R.string.msg_select_none);
                    } else {
                        isAllSelected = false;
                        selectAllButton.setText(R.string.msg_select_all);
                    }
                }
                break;
            case 3001:// 回复失败
                isSending = false;

                String replyErrorMsg;
                // A non-Integer or missing obj counts as status 0, which falls to the generic
                // failure text.
                int status = (msg.obj instanceof Integer) ? (Integer) msg.obj : 0;
                switch (status) {
                    case 4000:
                        replyErrorMsg = context.getString(R.string.life_publish_error_5);
                        break;
                    case 4001:
                        replyErrorMsg = context.getString(R.string.life_publish_error_2);
                        break;
                    case 4002:
                        replyErrorMsg = context.getString(R.string.life_publish_error_3);
                        break;
                    case 4010:
                        replyErrorMsg = context.getString(R.string.life_publish_error_6);
                        break;
                    case 4011:
                        replyErrorMsg = context.getString(R.string.life_publish_error_7);
                        break;
                    default:
                        replyErrorMsg = getResources().getString(R.string.life_msg_reply_fail);
                        break;
                }

                CommonUtils.showToast(this, replyErrorMsg);
                break;
            case 3002:// 回复时网络错误
                isSending = false;
                CommonUtils.showToast(context, getResources().getString(R.string.net_error));
                break;
            // Delayed exposure check, sent after page-1 loads and on later resumes.
            case 18:
                reportVisibleAds();// 重新检测广告展现
                break;
            // Sent when fetchMessages returned null, as opposed to an empty list.
            case 1003:// 同步消息失败
                loadingView.setVisibility(View.GONE);
                if (refreshLayout != null) {
                    refreshLayout.resetHeader();
                }
                showListOrEmpty(true, getResources().getString(R.string.life_msgget_fail));
                CommonUtils.showToast(context,
                        getResources().getString(R.string.life_msgget_fail));
                break;
            default:
                break;
        }
    }

    /**
     * The empty view appears only when both the in-memory list and the whole message table are
     * empty. Example: 0 rows loaded but 5 stored keeps the list visible. The adapter is created
     * here if no load has created it yet.
     */
    private void showListOrEmpty(boolean shouldRetry, String text) {
        canRetry = shouldRetry;

        if (checkVisibleAds.size() <= 0 && (dataManager.countAllMessages() <= 0)) {
            noDataLayout.setVisibility(View.VISIBLE);
            noDataText.setText(text);
            editButton.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }

        if (adapter == null) {
            adapter = new MessageAdapter();
            adapter.setData(checkVisibleAds);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(checkVisibleAds);
            adapter.notifyDataSetChanged();
        }
    }

    // 从本地数据库装载消息列表
    private void loadMessages() {
        // Each call starts its own thread. A logged-in user first gets a rewrite pass over every
        // stored row, and then the requested page is read and posted.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (userSettings.isLoggedIn()) {
                    userSettings.setNeedSync(false);
                    ArrayList<MessageBean> allMessages = new ArrayList<MessageBean>();
                    Cursor cAll = dataManager.queryAllMessages();
                    if (cAll != null) {
                        // Columns 0 to 5 are read as id, item id (text parsed to long), type,
                        // timestamp, read status and content, the same layout the page query below
                        // uses.
                        while (cAll.moveToNext()) {
                            MessageBean message = new MessageBean();
                            message.id = cAll.getInt(0);
                            message.itemId = Long.parseLong(cAll.getString(1));
                            message.type = cAll.getInt(2);
                            message.timeStamp = cAll.getLong(3);
                            message.readStatus = cAll.getInt(4);
                            message.setContent(cAll.getString(5));
                            allMessages.add(message);
                        }

                        cAll.close();
                        // Every stored row is written back. Type 8 rows go through
                        // updateMessageDirect with the uid as text, and all others through
                        // updateMessageById with an empty last argument.
                        for (MessageBean msg : allMessages) {
                            if (msg.type == 8) {
                                dataManager.updateMessageDirect(msg.id, msg.type, msg.timeStamp, msg.readStatus,
                                        msg.getContent(), msg.subType, msg.pushType, msg.uid + "");
                            } else {
                                dataManager.updateMessageById(msg.id, msg.type, msg.timeStamp, msg.readStatus,
                                        msg.getContent(), msg.subType, msg.pushType, "");
                            }
                        }
                    }
                }

                // Reading page 1 starts a fresh list, so the deletion count used for paging starts
                // over.
                if (pageIndex == 1) {
                    deletedCount = 0;
                }

                Cursor c = dataManager.queryMessages(pageIndex, deletedCount);
                try {
                    ArrayList<MessageBean> messages = new ArrayList<>();
                    if (c != null && c.moveToFirst()) {
                        hasLocalData = true;

                        do {
                            MessageBean messageBean = new MessageBean();
                            messageBean.id = c.getInt(0);
                            messageBean.itemId = Long.parseLong(c.getString(1));
                            messageBean.type = c.getInt(2);
                            messageBean.timeStamp = c.getLong(3);
                            messageBean.readStatus = c.getInt(4);
                            messageBean.setContent(c.getString(5));
                            messageBean.showDate = CommonUtils.isToday(messageBean.timeStamp);
                            messages.add(messageBean);
                        } while (c.moveToNext());

                        // Rows go to msgLoadData. hasMore is decided there from the page size, not
                        // here.
                        handler.obtainMessage(msgLoadData, messages).sendToTarget();
                    } else {
                        // An empty page ends paging. On page 1 it marks the database empty and
                        // stays silent during the first load. Later empty page-1 reads show the
                        // no-data view, and empty later pages go to msgLoadMoreNoData.
                        hasMore = false;
                        if (pageIndex == 1) {
                            hasLocalData = false;
                            if (isFirstLoad) {
                                isFirstLoad = false;
                            } else {
                                handler.sendEmptyMessage(msgShowNoData);
                            }
                        } else {
                            handler.sendEmptyMessage(msgLoadMoreNoData);
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    }

    // 同步服务器消息到本地数据库
    private void syncMessages(final boolean isFromPush) {
        // Runs on the single-thread executor, so a sync never overlaps another sync or a red-dot
        // query, and chained runs stay in order.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Without a network nothing is fetched or stored, and pending batches from a
                // running chain stay in pendingMessages.
                if (!CommonUtils.isNetworkAvailable(LifeMessageActivity.this)) {
                    handler.sendEmptyMessage(msgNetError);
                    return;
                }

                // The loading view appears only when page 1 of the database was empty.
                if (!hasLocalData) {
                    handler.sendEmptyMessage(msgShowLoading);
                }
                if (notebookManager == null) {
                    notebookManager = CommunityApi.getInstance();
                }

                String sid = userSettings.getUserSid();
                ArrayList<MessageBean> messages = notebookManager.fetchMessages(LifeMessageActivity.this, sid);
                if (messages != null) {
                    if (messages.size() > 0) {// 有数据
                        // The newest timestamp of the batch is kept. Example: timestamps 100, 300
                        // and 200 store "300" with setLastMessageTime before the next request.
                        long lastTime = 0;
                        for (int i = 0; i < messages.size(); i++) {
                            if (lastTime < messages.get(i).timeStamp) {
                                lastTime = messages.get(i).timeStamp;
                            }
                        }
                        userSettings.setLastMessageTime(String.valueOf(lastTime));
                    }

                    pendingMessages.addAll(messages);

                    // 30 rows counts as a full batch. Another job is queued to fetch again, and it
                    // runs after this one returns. Example: batches of 30, 30 and 12 take three
                    // runs, and the 72 pending rows are saved on the third.
                    if (messages.size() >= 30) {
                        syncMessages(isFromPush);
                    } else if (pendingMessages.size() > 0) {// 收集完毕，存入数据库
                        int pendingCount = pendingMessages.size();
                        boolean hasReply = false;
                        boolean hasPersonalChat = false;
                        for (int i = 0; i < pendingCount; i++) {
                            MessageBean messageBean = pendingMessages.get(i);
                            String uid = "";
                            // Only type 8 rows store a uid, and a uid of 0 is stored as an empty
                            // string.
                            if (messageBean.type == 8) {
                                uid = messageBean.uid == 0 ? "" : (messageBean.uid + "");
                            }
                            dataManager.saveMessage(messageBean.itemId + "", messageBean.type, messageBean.timeStamp,
                                    messageBean.readStatus, messageBean.getContent(), messageBean.subType,
                                    messageBean.pushType, uid);

                            // Only push-triggered syncs scan for replies (subType 1 or 6) and
                            // personal messages (subType 2, or subType 8 with pushType
                            // "personal").
                            if (isFromPush) {
                                if (!hasReply) {
                                    if (messageBean.subType == 1 || messageBean.subType == 6) {
                                        hasReply = true;
                                    }
                                }

                                if (!hasPersonalChat) {
                                    if (messageBean.subType == 2 || (messageBean.subType == 8
                                            && TextUtils.equals(messageBean.pushType, "personal"))) {
                                        hasPersonalChat = true;
                                    }
                                }
                            }
                        }

                        // Cleared before signalling, so the next chain starts with an empty
                        // buffer.
                        pendingMessages.clear();

                        handler.sendEmptyMessage(msgRefreshDone);

                        // Both kinds found posts TYPE_NEW_MSG_AND_REPLY, replies alone post
                        // TYPE_NEW_MSG, and personal messages alone post TYPE_NEW_REPLY. When
                        // neither is found, no event is posted.
                        if (hasReply) {
                            if (hasPersonalChat) {
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_NEW_MSG_AND_REPLY));
                            } else {
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_NEW_MSG));
                            }
                        } else {
                            if (hasPersonalChat) {
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_NEW_REPLY));
                            }
                        }
                    } else {
                        // The server returned no rows and nothing was pending from earlier runs.
                        handler.sendEmptyMessage(msgEmptyData);
                    }
                } else {
                    handler.sendEmptyMessage(1003);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isEditMode) {
                toggleEditMode();
            } else {
                if (!isIntentFromPush && appSettings.getUnreadCount() <= 0) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                close();
            }

            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onDestroy() {
        CommonUtils.hideKeyboard(replyEditText);
        // Posts a RefreshEvent for other subscribers, then unregisters the receiver and this
        // EventBus subscriber registered in onCreate.
        EventBus.getDefault().post(new RefreshEvent());
        unregisterReceiver(refreshReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only TYPE_REFRESH is acted on, and only by flagging a reload for the next onResume.
     */
    public void onEvent(MessageEvent event) {
        if (event.type == MessageEvent.TYPE_REFRESH) {
            needsRefresh = true;
        }
    }

    /**
     * Grows the view from 0 to 44dp plus 1px over 300 ms. Example: at density 2 the target is
     * 89px, and halfway through the height is 44px. The animation is built once around the first
     * view passed, and only editContentLayout is ever passed.
     */
    private void expandView(final View view) {
        final int duration = 300;
        final int targetHeight = CommonUtils.dip2px(context, 44.0F) + 1;
        if (showAnimation == null) {
            showAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The first frame resets the height to 0 and makes the view visible, so a bar
                    // left GONE at a small height by collapseView grows from nothing.
                    if (interpolatedTime == 0) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = 0;
                        view.setVisibility(View.VISIBLE);
                        view.requestLayout();
                    } else {
                        // int truncation rounds down each frame's height, and the last frame at
                        // time 1 reaches the full target.
                        int height = (int) (targetHeight * interpolatedTime);
                        view.getLayoutParams().height = height;
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            showAnimation.setDuration(duration);
        }

        view.startAnimation(showAnimation);
    }

    /**
     * Shrinks the view from 44dp plus 1px to 0 over 300 ms, hiding it on the final frame without
     * resetting its height. expandView handles that on its first frame.
     */
    private void collapseView(final View view) {
        final int duration = 300;
        final int initialHeight = CommonUtils.dip2px(context, 44.0F) + 1;
        if (hideAnimation == null) {
            hideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        int height = (int) (initialHeight - initialHeight * interpolatedTime);
                        view.getLayoutParams().height = height;
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            hideAnimation.setDuration(duration);
        }

        view.startAnimation(hideAnimation);
    }

    /**
     * 切换进入/退出编辑状态
     */
    private void toggleEditMode() {
        // Entering edit mode hides the keyboard, opens the bar, makes room at the list's end and
        // relabels the button. Leaving clears every selection, closes the bar and restores the
        // title and label. Rows are redrawn either way, because each row binds with isEditMode.
        isEditMode = !isEditMode;

        if (isEditMode) {
            CommonUtils.hideKeyboard(replyEditText);
            expandView(editContentLayout);
            bottomSpacer.setHeight(CommonUtils.dip2px(context, 44.0F));
            editButton.setText(R.string.finish);
        } else {
            setAllSelected(false);
            collapseView(editContentLayout);
            bottomSpacer.setHeight(0);
            editButton.setText(R.string.btn_edit);
            selectedCount = 0;
            titleText.setText(R.string.life_msg_title);
        }

        if (adapter != null) {
            adapter.setData(checkVisibleAds);
            adapter.notifyDataSetChanged();
        }

        handler.sendEmptyMessage(msgRefreshEditBar);
    }

    private void reportVisibleAds() {
        try {
            int statusHeight = CommonUtils.getStatusBarHeight(context);
            // The visible band starts below 48dp plus the status bar and ends at the screen
            // bottom, or 44dp above it while editing. Example: at density 3 with a 72px status bar
            // and a 1920px screen, editing gives 216 to 1788.
            int topOffset = CommonUtils.dip2px(context, 48.0F) + statusHeight;
            int bottomOffset = 0;
            if (isEditMode) {
                bottomOffset = AppConfig.screenHeight - CommonUtils.dip2px(context, 44.0F);
            } else {
                bottomOffset = AppConfig.screenHeight;
            }

            ExposureTracker.trackExposure(listView, topOffset, bottomOffset);
            reportExposure(listView, topOffset, bottomOffset);
        } catch (Exception e) {
            // Errors during the exposure check are printed and ignored, so a scroll or resume
            // never fails because of it.
            e.printStackTrace();
        }
    }

    /**
     * Maps a row to a statistics category. A "reply" action always logs lifeCircle. groupType 2
     * logs login or unsync for type 3, depending on whether a token exists, logs weather for type
     * 4, and logs nothing for other types. Otherwise subType 8 logs promote and everything else
     * logs lifeCircle.
     */
    private void logClick(MessageBean message, String action) {
        if (message != null) {
            if (TextUtils.equals(action, "reply")) {
                UmengStats.logMessage(context, "lifeCircle", action);
            } else {
                if (message.groupType == 2) {
                    if (message.type == 3) {
                        String token = AccountManager.getInstance(context).getToken();
                        if (TextUtils.isEmpty(token)) {
                            UmengStats.logMessage(context, "login", action);
                        } else {
                            UmengStats.logMessage(context, "unsync", action);
                        }
                    } else if (message.type == 4) {
                        UmengStats.logMessage(context, "weather", action);
                    }
                } else {
                    if (message.subType == 8) {
                        UmengStats.logMessage(context, "promote", action);
                    } else {
                        UmengStats.logMessage(context, "lifeCircle", action);
                    }
                }
            }
        }
    }

    /**
     * The last time each message id was logged as viewed. Entries are replaced, never removed.
     */
    private Hashtable<Integer, Long> lastClickTimes = new Hashtable<>();

    /**
     * Only looks at direct children of the list that are visible ViewGroups, tagged with a
     * MessageItemHolder, and ETADLayout instances lying inside the band. Each of those logs "view"
     * when isClickAllowed lets it through.
     */
    private void reportExposure(ViewGroup container, int topOffset, int bottomOffset) {
        try {
            if (container == null) {
                return;
            }

            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = container.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child instanceof ViewGroup) {
                    if (child.getTag() != null && (child.getTag() instanceof MessageItemHolder)) {
                        MessageBean message = ((MessageItemHolder) child.getTag()).getMessage();
                        if (child instanceof ETADLayout) {
                            ETADLayout adLayout = (ETADLayout) child;
                            if (adLayout.isViewInRange(topOffset, bottomOffset)) {
                                if (isClickAllowed(message.id)) {
                                    logClick(message, "view");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 同一条消息10秒内只统计一次
    private boolean isClickAllowed(int id) {
        if (lastClickTimes.containsKey(id)) {
            long lastTime = lastClickTimes.get(id);
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastTime) > 10000) {
                lastClickTimes.put(id, System.currentTimeMillis());
                return true;
            }
        } else {
            lastClickTimes.put(id, System.currentTimeMillis());
            return true;
        }

        return false;
    }

    @Override
    protected void hideKeyboardOnPause() {
        super.hideKeyboardOnPause();
        if (replyEditText != null) {
            CommonUtils.hideKeyboard(replyEditText);
        }
    }

    /**
     * Reads column 3 of the first row of the comment query and of the personal query, then shows
     * each dot only when that value is non-zero and later than the matching time stored in
     * userSettings. Example: 1500 against a stored 1200 shows the dot, and 0 hides it.
     */
    private void updateRedDots() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long commentTime = 0L;
                long focusTime = 0L;
                Cursor cursor = dataManager.queryMessagesByType(1, 0);
                if (null != cursor && cursor.moveToFirst()) {
                    commentTime = cursor.getLong(3);
                }
                if (null != cursor) {
                    cursor.close();
                }
                Cursor focusCursor = dataManager.queryPersonalMessages(1, 0);
                if (null != focusCursor && focusCursor.moveToFirst()) {
                    focusTime = focusCursor.getLong(3);
                }
                if (null != focusCursor) {
                    focusCursor.close();
                }
                // The times are handed to the UI runnable through fields, and the runnable reads
                // them when it runs.
                LifeMessageActivity.this.commentTime = commentTime;
                LifeMessageActivity.this.focusTime = focusTime;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (LifeMessageActivity.this.commentTime != 0) {
                            if (userSettings.getLastCommentTime() < LifeMessageActivity.this.commentTime) {
                                commentPoint.setVisibility(View.VISIBLE);
                            } else {
                                commentPoint.setVisibility(View.GONE);
                            }
                        } else {
                            commentPoint.setVisibility(View.GONE);
                        }
                        if (LifeMessageActivity.this.focusTime != 0) {
                            if (userSettings.getLastFocusTime() < LifeMessageActivity.this.focusTime) {
                                focusPoint.setVisibility(View.VISIBLE);
                            } else {
                                focusPoint.setVisibility(View.GONE);
                            }
                        } else {
                            focusPoint.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private long commentTime = 0;//回复的时间
    private long focusTime = 0;//关注的时间

    /**
     * position is the data index from getView when the row was bound, and it is used as-is when
     * the delete is confirmed.
     */
    public class ItemLongClickListener implements View.OnLongClickListener {
        private int position;

        public ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false while sending or editing leaves the long press unconsumed and shows
            // no dialog.
            if (isSending || isEditMode) {
                return false;
            } else {
                if (dialog == null) {
                    dialog = new ConfirmDialog2(context);
                    dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                }
                dialog.setTitle(getResources().getString(R.string.btn_delete));
                dialog.setMessage(getResources().getString(R.string.life_msgdel_dialog1));
                dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The delete itself runs in msgDeleteItem, which removes the row, deletes
                        // it from the database and refills the list if needed.
                        handler.obtainMessage(msgDeleteItem, position).sendToTarget();
                    }
                });

                dialog.show();
                return true;
            }
        }
    }

    /**
     * Outside edit mode it marks the row read through the handler, opens a screen chosen from the
     * row's fields and logs the click. In edit mode it only toggles the row's selection.
     */
    public class ItemClickListener implements View.OnClickListener {
        private MessageBean message;

        public ItemClickListener(MessageBean message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            if (!isEditMode) {
                if (message.readStatus == 1) {
                    handler.obtainMessage(msgMarkRead, message).sendToTarget();
                }

                Intent intent = new Intent();
                if (message.groupType == 2) {
                    // For groupType 2, type 3 opens the login screen when no token is stored and
                    // the user info screen otherwise. Type 4 launches with home and notification
                    // extras, and other types open nothing.
                    if (message.type == 3) {// 签到提醒
                        String token = AccountManager.getInstance(context).getToken();
                        if (TextUtils.isEmpty(token)) {
                            intent.setClass(context, RegistAndLoginActivity.class);
                            intent.putExtra("isFromSignNotice", true);
                        } else {
                            intent = new Intent(context, UserInfoCenterActivity.class);
                        }
                        startActivity(intent);
                    } else if (message.type == 4) {// 天气
                        intent.putExtra("isFromHome", true);
                        intent.putExtra("isFromMsgCenterOrNotification", true);
                        CommonUtils.launchWithIntent(context, intent);
                    }
                } else {
                    // For subType 8, an empty pushType is routed by jumpType. "post" opens details
                    // only when target is not empty, and "webview" opens the web view unless
                    // isSpecialUrl says otherwise. Any other pushType opens nothing.
                    if (message.subType == 8) {// 推送消息
                        if (TextUtils.isEmpty(message.pushType)) {
                            PushClickHelper.jumpByType(context, message.jumpType);
                        } else {
                            if (TextUtils.equals(message.pushType, "post")) {
                                if (!TextUtils.isEmpty(message.target)) {
                                    intent.setClass(context, LifeDetailsActivity.class);
                                    intent.putExtra("tid", message.target);
                                    intent.putExtra("md", 8);
                                    // The cast keeps only the low 32 bits of the long item id.
                                    intent.putExtra("ad_item_id", (int) message.itemId);
                                    startActivity(intent);
                                }
                            } else if (TextUtils.equals(message.pushType, "webview")) {
                                if (!CommonUtils.isSpecialUrl(context, message.target)) {
                                    intent.setClass(context, WebViewActivity.class);
                                    intent.putExtra("webUrl", message.target);
                                    intent.putExtra("webTitle", message.webTitle);
                                    intent.putExtra("md", 8);
                                    intent.putExtra("ad_item_id", (int) message.itemId);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else if (message.type == 8) {// 私信
                        intent.setClass(context, LifePrivateMessageChatActivity.class);
                        intent.putExtra("uid", message.uid + "");
                        intent.putExtra("name", message.userName);
                        intent.putExtra("avatar", message.avatar);
                        intent.putExtra("userKey", message.userKey);
                        startActivity(intent);
                    } else {
                        // A noticeId of 0 or less opens the topic details by tid, and a positive
                        // one opens the notice detail screen.
                        if (message.noticeId <= 0) {// 其他整条消息点击
                            intent.setClass(context, LifeDetailsActivity.class);
                            intent.putExtra("md", 8);
                            intent.putExtra("tid", message.tid + "");
                            startActivity(intent);
                        } else {
                            intent.setClass(context, PublicNoticeDetailActivity.class);
                            intent.putExtra("id", message.noticeId);
                            startActivity(intent);
                        }
                    }
                }
                logClick(message, "click");
            } else {
                // Each tap flips the flag and adjusts the count by one, so selectedCount stays
                // equal to the number of selected rows.
                message.selected = !message.selected;
                if (message.selected) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                handler.sendEmptyMessage(msgRefreshEditBar);

                adapter.notifyDataSetChanged();
            }
        }

    }

    public class ReplyClickListener implements View.OnClickListener {
        private int position;
        private MessageBean message;

        public ReplyClickListener(int position, MessageBean message) {
            this.position = position;
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            // The handler's msgShowReply case takes obj as the new reply target, opens the reply
            // bar and marks the row read.
            Message msg = new Message();
            msg.arg1 = position;
            msg.obj = message;
            msg.what = msgShowReply;
            handler.sendMessage(msg);
            logClick(message, "reply");
        }

    }

    /**
     * Holds the list by reference with no copy, so the activity's changes to checkVisibleAds show
     * after notifyDataSetChanged.
     */
    public class MessageAdapter extends BaseAdapter {
        private ArrayList<MessageBean> messages;

        public void setData(ArrayList<MessageBean> data) {
            messages = data;
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when rows above are deleted.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end return -1, and getView then hands back convertView unchanged.
            if (messages.size() <= position) {
                return -1;
            } else {
                MessageBean message = messages.get(position);
                // subType 8 or 10 uses the LifeMessageOtherView layout, and every other row uses
                // MessageItemView, giving the two types declared above.
                if (message.subType == 8 || message.subType == 10) {
                    return 0;
                }

                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (messages.size() > position) {
                MessageBean message = messages.get(position);
                if (getItemViewType(position) == 1) {
                    MessageItemView messageItemView;
                    // Recycled rows keep their holder in the view tag, so a view of the same type
                    // is rebound instead of rebuilt.
                    if (convertView == null) {
                        messageItemView = new MessageItemView(context);
                        convertView = messageItemView.getView();
                        convertView.setTag(messageItemView);
                    } else {
                        messageItemView = (MessageItemView) convertView.getTag();
                    }

                    messageItemView.bind(message, isEditMode);
                    // Listeners are created again on every bind, because a recycled row now shows
                    // a different message and position.
                    messageItemView.setReplyListener(new ReplyClickListener(position, message));
                    messageItemView.setListeners(new ItemClickListener(message),
                            new ItemLongClickListener(position));
                } else if (getItemViewType(position) == 0) {
                    LifeMessageOtherView otherView;
                    if (convertView == null) {
                        otherView = new LifeMessageOtherView(context);
                        convertView = otherView.getView();
                        convertView.setTag(otherView);
                    } else {
                        otherView = (LifeMessageOtherView) convertView.getTag();
                    }

                    otherView.bind(message, isEditMode);
                    otherView.setListeners(new ItemClickListener(message), new ItemLongClickListener(position));
                }
            }

            return convertView;
        }
    }
}
