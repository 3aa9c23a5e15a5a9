/*
 * Runs a one-to-one private message chat screen: it loads history pages through
 * PrivateMessageLoader, shows them in a list with time dividers and tips, sends text and picture
 * messages, and merges pushed messages that arrive by broadcast. Each outgoing message is appended
 * locally with status 100 and kept in pendingMessages under its local id until a send result comes
 * back. Result 1 saves a summary through DBManager and removes the entry, while a failure sets
 * status 101 so the user can resend. A picture is compressed on netExecutor, handed to the UI
 * thread through chatHandler, then uploaded and sent on the single upload thread. Background
 * results come back to the UI thread through chatHandler or runOnUiThread, and the more menu
 * shields, unshields or reports the other user.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageInfoBean;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageItemBean;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageResponseBean;
import cn.ralvitor.ecalendar.common.ActionPopupMenu;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.event.busEvent.MessageEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.push.PushNotifier;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.tools.life.message.views.ChatItemCallbacks;
import cn.ralvitor.ecalendar.tools.life.message.views.HeadLoadingView;
import cn.ralvitor.ecalendar.tools.life.network.IllegalContentReporter;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;

import com.google.gson.Gson;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * chatHandler delivers its messages to handlerMessage because this class implements
 * MessageCallback. messageItems backs the list, and later changes to it are shown by calling
 * refreshChatList.
 */
public class LifePrivateMessageChatActivity extends EFragmentActivity
		implements View.OnClickListener, HandlerHelper.MessageCallback {
	/**
	 * Page counter starting at 1. It grows by one on each scroll-to-top load and is reset to 1
	 * when onNewIntent switches to another user.
	 */
	private int pageIndex = 1;
	private HeadLoadingView headerLoadingView;
	private LoadingView loadingView;
	private TextView titleView;
	private ImageView expertBadge;
	private GifImageView vipBadge;
	private ETIconButtonTextView backButton;
	private ETIconButtonTextView moreButton;
	private ListView chatListView;
	private EditText inputEdit;
	private TextView sendButton;
	private ImageView cameraButton;
	/**
	 * Shared with the loader, which fills it. The loader callbacks read data.list, shield,
	 * hasMore, nextCursor, otherInfo and page from it.
	 */
	private PrivateMessageInfoBean messageInfo = new PrivateMessageInfoBean();
	/**
	 * Oldest row first: older pages are inserted at index 0, while sent and received messages and
	 * tips are appended at the end.
	 */
	private ArrayList<ChatItem> messageItems = new ArrayList<>();
	/**
	 * Keyed by localMsgId. An entry lives from the moment it is added until a send result of 1
	 * removes it, so confirmResend only offers items still in here.
	 */
	private HashMap<String, ChatItem> pendingMessages = new HashMap<>();
	private MessageListAdapter chatAdapter;
	private ActionPopupMenu actionMenu;
	private Activity activity;
	/**
	 * lastMessageTime is the time of the newest chat row and is used for dividers. A value of 0
	 * makes appendItem rescan messageItems for it.
	 */
	private long targetUid, lastMessageTime;
	private String targetName;
	private String userKey;
	private String targetAvatar;
	private AccountManager accountManager;
	/**
	 * netExecutor is a cached pool used for compression and reporting. scheduledExecutor holds the
	 * single-thread upload executor built in onCreate, so uploads run one at a time in order.
	 */
	private Executor netExecutor, scheduledExecutor;
	private boolean receiverRegistered, shielded, hasMoreMessages, loadingMessages, shieldPending;
	private boolean canSend = true;
	/**
	 * listReady stays false until 400 ms after the first page is shown. This keeps the initial
	 * jump to the bottom from triggering a page load.
	 */
	private boolean isExpert, isVip, listReady = false;
	/**
	 * These are ListView positions, so they include the header view at position 0. lastVisibleItem
	 * is one past the last visible position.
	 */
	private int firstVisibleItem, lastVisibleItem;
	private PrivateMessageSender sendPresenter;
	private PrivateMessageShieldLoader shieldPresenter;
	private PrivateMessageLoader messagePresenter;
	private final int requestCodePickImage = 100;
	/**
	 * Row types used here: 0 is a time divider, 1 is a tip, 2 is a message sent from this account,
	 * and typeRemote (3) is a message from the other user.
	 */
	private final int typeRemote = 3;
	/**
	 * The literal what value 3 is used separately for a compressed picture that is ready.
	 */
	private final int msgWhatSendFailed = 4, msgWhatScroll = 5;
	private final int msgWhatReport = 6, msgWhatNewMessage = 7, msgWhatRefresh = 8;
	private HandlerHelper.MessageHandler chatHandler = new HandlerHelper.MessageHandler(this);
	/**
	 * Parses the "privateMessage" JSON extra into a bean and passes it to handlerMessage as
	 * msgWhatNewMessage.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String json = intent.getStringExtra("privateMessage");
			try {
				Gson gson = new Gson();
				PrivateMessageItemBean bean = gson.fromJson(json, PrivateMessageItemBean.class);
				// Checks at most the last 10 rows for the same messageId. For example, with 25
				// rows it checks indices 24 down to 15; with 0 rows the loop does not run.
				int count = Math.min(10, messageItems.size());
				for (int index = messageItems.size() - 1; index >= messageItems.size() - count; index--) {
					if (messageItems.get(index).type == typeRemote && messageItems.get(index).bean != null
							&& messageItems.get(index).bean.messageId == bean.messageId) {
						return;
					}
				}
				// Status 1 is the same value a sent message gets after a result of 1, so
				// onChatItemClick does not offer to resend it.
				bean.status = 1;
				ChatItem item = new ChatItem();
				item.bean = bean;
				item.type = typeRemote;
				item.time = bean.sendTime;
				chatHandler.obtainMessage(msgWhatNewMessage, item).sendToTarget();
			} catch (Exception ex) {
				// Ignore bad payloads
			}
		}
	};
	private ChatItemCallbacks.ChatItemListener itemClickListener = new ChatItemCallbacks.ChatItemListener() {
		@Override
		public void onChatItemClick(View contentView, int position, PrivateMessageItemBean bean) {
			// A click at position 0 on a bean whose status is neither 100 (sending) nor 1 asks to
			// resend. Any other click on a TextView copies its text.
			if (position == 0 && bean != null && bean.status != 100 && bean.status != 1) {
				confirmResend(bean);
			} else if (contentView instanceof TextView) {
				// From Honeycomb on, the android.content ClipboardManager is used; older systems
				// get the android.text one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard =
							(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(((TextView) contentView).getText());
				} else {
					android.text.ClipboardManager clipboard =
							(android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(((TextView) contentView).getText());
				}
				CommonUtils.showToast(activity, getString(R.string.copy_succuss));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_message_chat);
		activity = this;
		readIntentExtras();
		accountManager = AccountManager.getInstance(activity);
		netExecutor = Executors.newCachedThreadPool();
		// One upload thread, ending after a minute idle, so a closed screen leaves none behind;
		// uploads still queued or handed over by a running compression go on after close.
		ThreadPoolExecutor uploadExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Lets the single core thread end after 60 idle seconds as well.
		uploadExecutor.allowCoreThreadTimeOut(true);
		scheduledExecutor = uploadExecutor;
		initViews();
		initPresenters();
		// The first page is requested with cursor -1; later pages pass the cursor returned by the
		// previous page.
		loadMessages(pageIndex, -1);
		IntentFilter filter = new IntentFilter("cn.ralvitor.ecalendar_ACTION_RECEIVE_PRIVATE_MESSAGE_PUSH");
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(newMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(newMessageReceiver, filter);
		}
		receiverRegistered = true;
		// Clears this user's notifications after 200 ms rather than immediately.
		chatHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PushNotifier.cancelNotificationsAt(activity, targetUid);
			}
		}, 200);
		onInitFinished();
	}

	private void initViews() {
		setTheme((LinearLayout) findViewById(R.id.ll_root));
		backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(targetName);
		moreButton = (ETIconButtonTextView) findViewById(R.id.tv_more);
		moreButton.setOnClickListener(this);
		CommonUtils.applyTheme(backButton, this);
		CommonUtils.applyTheme(moreButton, this);
		expertBadge = (ImageView) findViewById(R.id.iv_daren);
		vipBadge = (GifImageView) findViewById(R.id.iv_vip);
		chatListView = (ListView) findViewById(R.id.lv_chat);
		headerLoadingView = new HeadLoadingView(activity);
		// The header is added before any adapter is set. It takes ListView position 0, which is
		// why the scroll code adds getHeaderViewsCount.
		chatListView.addHeaderView(headerLoadingView);
		headerLoadingView.setVisibility(View.GONE);
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads an older page only once the list is idle and ready, more pages exist, no
				// load is running, and position 2 or less is visible. Position 2 means the header
				// plus the first two rows.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listReady) {
					if (hasMoreMessages && !loadingMessages && firstVisibleItem <= 2) {
						headerLoadingView.setVisibility(View.VISIBLE);
						pageIndex++;
						loadMessages(pageIndex, messageInfo.data.nextCursor);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				LifePrivateMessageChatActivity.this.firstVisibleItem = firstVisibleItem;
				// Example: with first position 5 and 8 visible rows, lastVisibleItem is 13.
				LifePrivateMessageChatActivity.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
			}
		});
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		inputEdit = (EditText) findViewById(R.id.edt_input);
		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is enabled exactly when the input is non-empty, and it is
				// restyled only when that state changes.
				if (TextUtils.isEmpty(s.toString())) {
					updateSendButton(false);
				} else {
					updateSendButton(true);
				}
			}
		});
		inputEdit.setOnClickListener(this);
		cameraButton = (ImageView) findViewById(R.id.iv_camera);
		cameraButton.setOnClickListener(this);
		sendButton = (TextView) findViewById(R.id.tv_send);
		sendButton.setOnClickListener(this);
		// canSend starts as true, so this call passes the enable != canSend check in
		// updateSendButton and applies the disabled style.
		updateSendButton(false);
		chatListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (inputEdit != null) {
					CommonUtils.hideKeyboard(inputEdit);
				}
				// Returning false leaves scrolling and item clicks to the ListView, which only
				// hides the keyboard first.
				return false;
			}
		});
	}

	private void initPresenters() {
		messagePresenter = new PrivateMessageLoader(activity, messageInfo);
		// The loader writes its results into messageInfo, so each callback reads the page from
		// there instead of from its argument.
		messagePresenter.setListener(new BaseApi.ProgressCallback() {
			@Override
			public void onProgress(Object result) {
				// This callback does not merge data.list. It updates the flags and, for page 1,
				// prepends a tip row and refreshes the title badges.
				shielded = messageInfo.data.shield == 2 ? true : false;
				hasMoreMessages = messageInfo.data.hasMore == 1 ? true : false;
				if (messageInfo.page == 1) {
					ChatItem sysTip = new ChatItem();
					sysTip.type = 1;
					sysTip.bean = null;
					sysTip.time = System.currentTimeMillis();
					sysTip.text = "可以开始发送消息了";
					messageItems.add(0, sysTip);
					refreshChatList();
					if (messageInfo.data.otherInfo != null) {
						isExpert = messageInfo.data.otherInfo.expert == 1 ? true : false;
						isVip = messageInfo.data.otherInfo.vip == 1 ? true : false;
						updateTitleLayout();
					}
				}
			}

			@Override
			public void onStart() {
				// Clearing loadingMessages here is what lets loadMessages start the next page. The
				// header spinner and the full-screen loading view are hidden as well.
				loadingMessages = false;
				headerLoadingView.setVisibility(View.GONE);
				loadingView.hideLoading();
			}

			@Override
			public void onSuccess(Object result) {
			}

			@Override
			public void onFailure(Object result) {
				// This is where a loaded page is merged into the list.
				shielded = messageInfo.data.shield == 2 ? true : false;
				hasMoreMessages = messageInfo.data.hasMore == 1 ? true : false;
				ArrayList<ChatItem> newItems = new ArrayList<>();
				ChatItem timeItem;
				ChatItem item;
				long preTime = 0;
				// Walks data.list from its last element to its first, so the last element ends up
				// as the top row. A divider is always added before the first walked item. A later
				// item gets one when its sendTime minus the previous walked time exceeds 1800000
				// ms. For example, walked times 1000000, 2200000 and 4300000 get dividers before
				// the first (always) and third (2100000 > 1800000).
				for (int i = messageInfo.data.list.size() - 1; i >= 0; i--) {
					if (i == messageInfo.data.list.size() - 1) {
						timeItem = createTimeItem(messageInfo.data.list.get(i).sendTime);
						newItems.add(timeItem);
					} else if (preTime != 0
							&& messageInfo.data.list.get(i).sendTime - preTime > 1800000) {
						timeItem = createTimeItem(messageInfo.data.list.get(i).sendTime);
						newItems.add(timeItem);
					}
					item = new ChatItem();
					item.bean = messageInfo.data.list.get(i);
					// A message counts as remote only when its sender equals targetUid; every
					// other sender shows as type 2.
					item.type = item.bean.userInfo.sender == targetUid ? typeRemote : 2;
					item.time = item.bean.sendTime;
					preTime = item.time;
					newItems.add(item);
				}
				// Older pages go in front of the existing rows.
				messageItems.addAll(0, newItems);
				refreshChatList();
				if (messageInfo.page == 1) {
					if (messageInfo.data.otherInfo != null) {
						isExpert = messageInfo.data.otherInfo.expert == 1 ? true : false;
						isVip = messageInfo.data.otherInfo.vip == 1 ? true : false;
						if (!TextUtils.isEmpty(messageInfo.data.otherInfo.userKey))
							userKey = messageInfo.data.otherInfo.userKey;
						updateTitleLayout();
					}
					// The first page jumps to list position messageItems.size() - 1, near the
					// newest row.
					chatListView.setSelection(messageItems.size() - 1);
					chatHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listReady = true;
						}
					}, 400);
				} else {
					// The header is at position 0 and the new rows at 1 to n, so selecting n puts
					// the last inserted row at the top. With 12 new rows, position 12 keeps the
					// earlier first row just below the top.
					chatListView.setSelection(newItems.size());
				}
			}

			@Override
			public void onFinish(Object result) {
			}

			@Override
			public void onCancel(Object result) {
				MLog.e("加载私信消息列表失败");
			}
		});
		sendPresenter = new PrivateMessageSender(activity);
		shieldPresenter = new PrivateMessageShieldLoader(activity);
	}

	/**
	 * Sends one message through the asynchronous presenter. Result handling happens in onFailure,
	 * which receives a PrivateMessageResponseBean, and in onCancel, which receives the local id.
	 */
	private void sendMessage(long targetUid, int type, String msg, String height, String width, String localMsgId) {
		sendPresenter.sendMessage(targetUid, type, msg, height, width, localMsgId,
				new BaseApi.ProgressCallback() {
					@Override
					public void onProgress(Object result) {
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(Object result) {
					}

					@Override
					public void onFailure(Object data) {
						PrivateMessageResponseBean result = (PrivateMessageResponseBean) data;
						ChatItem item = pendingMessages.get(result.data.localMsgId);
						if (item != null) {
							// The server result becomes the bean status. Result 1 saves the
							// message and drops it from pendingMessages. Results 2, 3 and 4 add a
							// tip with the server text and scroll to it, and any other result
							// leaves only the status changed.
							item.bean.status = result.data.result;
							if (result.data.result == 1) {
								item.bean.status = 1;
								// persistMessage reads the map entry, so it must run before the
								// remove below.
								persistMessage(pendingMessages.get(result.data.localMsgId));
								synchronized (pendingMessages) {
									pendingMessages.remove(result.data.localMsgId);
								}
								refreshChatList();
							} else if (result.data.result == 4 || result.data.result == 3
									|| result.data.result == 2) {
								ChatItem tip = createTipItem(result.data.message);
								messageItems.add(tip);
								refreshChatList();
								chatHandler.sendEmptyMessage(msgWhatScroll);
							}
						}
					}

					@Override
					public void onFinish(Object result) {
					}

					@Override
					public void onCancel(Object failedMsgId) {
						// onCancel receives the failed local id as a String; a matching item gets
						// status 101 and becomes resendable.
						ChatItem item = pendingMessages.get((String) failedMsgId);
						if (item != null) {
							item.bean.status = 101;
							refreshChatList();
						}
					}
				});
	}

	private void loadMessages(int pageIndex, long nextCursor) {
		// Skips the request while a load is running; the loader's onStart clears the flag again.
		if (loadingMessages == false) {
			loadingMessages = true;
			messagePresenter.loadMessages(pageIndex, targetUid, nextCursor);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				close();
				break;
			case R.id.tv_more:
				// Menu position 0 is always the shield toggle, labelled by the current shielded
				// flag, and position 1 is always report.
				String[] data = shielded ?
						new String[]{getString(R.string.cancel_shield), getString(R.string.jubao)} :
						new String[]{getString(R.string.shield_private_message),
								getString(R.string.jubao)};
				actionMenu = new ActionPopupMenu(activity, data, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position == 0) {
							shieldPrivateMessage();
						} else if (position == 1) {
							reportUser();
						}
					}
				});
				actionMenu.show(moreButton);
				break;
			case R.id.edt_input:
				// Waits 200 ms after the click, then jumps to the last row.
				chatHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						chatListView.setSelection(messageItems.size() - 1);
					}
				}, 200);
				break;
			case R.id.iv_camera:
				// Open photo picker for private message
				Intent intent = new Intent(activity, DealImageActivity.class);
				// Opens the picker with actionType 2 and canselectPicNums 9. The chosen pictures
				// come back in onActivityResult under requestCodePickImage.
				intent.putExtra("actionType", 2);
				intent.putExtra("canselectPicNums", 9);
				startActivityForResult(intent, requestCodePickImage);
				CommonUtils.hideKeyboard(inputEdit);
				break;
			case R.id.tv_send:
				if (canSend) {
					PrivateMessageItemBean msg = new PrivateMessageItemBean();
					// The local id is targetUid's digits followed by the current milliseconds. For
					// example, uid 42 at time 1700000000000 gives "421700000000000".
					msg.localMsgId = targetUid + "" + System.currentTimeMillis();
					msg.type = 1;
					msg.status = 100;
					msg.sendTime = System.currentTimeMillis();
					PrivateMessageItemBean.UserInfo userInfo = new PrivateMessageItemBean.UserInfo();
					userInfo.avatar = accountManager.getAvatar();
					userInfo.name = accountManager.getNickName();
					try {
						// If the account uid does not parse, sender keeps its default value.
						userInfo.sender = Long.parseLong(accountManager.getUid());
					} catch (Exception e) {
					}
					msg.userInfo = userInfo;
					PrivateMessageItemBean.Message message = new PrivateMessageItemBean.Message();
					message.content = inputEdit.getText().toString();
					msg.message = message;
					ChatItem item = new ChatItem();
					item.type = 2;
					item.bean = msg;
					item.time = msg.sendTime;
					// appendItem may add a time divider before this row and updates
					// lastMessageTime.
					appendItem(item);
					synchronized (pendingMessages) {
						pendingMessages.put(msg.localMsgId, item);
					}
					refreshChatList();
					chatHandler.sendEmptyMessageDelayed(msgWhatScroll, 200);
					// Text messages send "0" for both height and width.
					sendMessage(targetUid, 1, message.content, "0", "0", msg.localMsgId);
					// Clearing the input fires afterTextChanged, which disables the send button
					// until the user types again.
					inputEdit.setText("");
				}
				break;
		}
	}

	private void updateSendButton(boolean enable) {
		if (enable != canSend) {
			canSend = enable;
			if (canSend) {
				CommonUtils.setButtonStyle(sendButton, 0, getResources().getColor(R.color.trans),
						getResources().getColor(R.color.trans), getResources().getColor(R.color.color_55a4fc),
						getResources().getColor(R.color.blue), CommonUtils.dip2px(this, 2));
			} else {
				CommonUtils.setButtonStyle(sendButton, 0, getResources().getColor(R.color.trans),
						getResources().getColor(R.color.trans), getResources().getColor(R.color.color_e6e6e6),
						getResources().getColor(R.color.color_e6e6e6), CommonUtils.dip2px(this, 2));
			}
		}
	}

	/**
	 * The adapter is created on the first call with the userKey current at that moment. After
	 * that, each call only notifies it of changes.
	 */
	private void refreshChatList() {
		if (chatAdapter == null) {
			chatAdapter = new MessageListAdapter(activity);
			chatAdapter.setKeyword(userKey);
			chatAdapter.setListener(itemClickListener);
			chatAdapter.setItems(messageItems);
			chatListView.setAdapter(chatAdapter);
		} else {
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void hideSoftInput() {
		if (inputEdit != null) {
			CommonUtils.hideKeyboard(inputEdit);
		}
	}


	/**
	 * 屏蔽或取消屏蔽当前用户的私信
	 */
	private void shieldPrivateMessage() {
		// shieldPending keeps a second shield request from starting while one is in flight.
		// onFailure or onFinish clears it again.
		if (shieldPending == false) {
			shieldPending = true;
			// Asks for the opposite of the current shielded flag. The flag itself changes only in
			// onFailure.
			shieldPresenter.setShieldStatus(targetUid + "", !shielded,
					new BaseApi.BasicCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(Object result) {
						}

						@Override
						public void onFailure(Object result) {
							// Flips the local flag, then shows a toast and a tip row that match
							// the new state.
							shielded = !shielded;
							CommonUtils.showToast(activity, shielded ? "屏蔽成功" : "取消屏蔽成功");
							ChatItem item =
									createTipItem(shielded ? "已屏蔽对方私信,终止对话" : "已取消屏蔽对方私信,可以开始对话了");
							messageItems.add(item);
							refreshChatList();
							chatHandler.sendEmptyMessageDelayed(msgWhatScroll, 200);
							shieldPending = false;
						}

						@Override
						public void onFinish(Object result) {
							// The toast wording depends on shielded, which is unchanged on this
							// path.
							CommonUtils.showToast(activity, shielded ? "取消屏蔽失败,请重试" : "屏蔽失败,请重试");
							shieldPending = false;
						}
					});
		}
	}

	/**
	 * 举报当前用户
	 */
	private void reportUser() {
		// The report call runs on netExecutor. Its response string goes back to the UI thread as
		// msgWhatReport for parsing.
		netExecutor.execute(new Runnable() {
			@Override
			public void run() {
				IllegalContentReporter reporter = new IllegalContentReporter();
				String res = reporter.reportIllegal(activity, targetUid + "");
				chatHandler.obtainMessage(msgWhatReport, res).sendToTarget();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == requestCodePickImage && data != null) {
			final ArrayList<String> pictures = data.getStringArrayListExtra("pictures");
			final ArrayList<Integer> orientations = data.getIntegerArrayListExtra("orientation");
			final int actionType = data.getIntExtra("actionType", 0);
			if (pictures != null && pictures.size() > 0) {
				netExecutor.execute(new Runnable() {
					@Override
					public void run() {
						BitmapLoader imageLoader = new BitmapLoader();
						// orientation carries over between pictures. With 3 pictures and
						// orientations [90], all three are compressed with 90.
						int orientation = 0;
						String picturePath;
						for (int i = 0; i < pictures.size(); i++) {
							if (orientations != null && i < orientations.size()) {
								orientation = orientations.get(i);
							}
							picturePath = pictures.get(i);
							long startTime = System.currentTimeMillis();
							// The last argument is true only for actionType 3.
							String compressedPath = imageLoader.compressImage(picturePath, orientation, actionType == 3);
							// Pads each compression to at least 150 ms. For example, a 40 ms
							// compression is followed by a 110 ms sleep.
							long delaySleepTime = 150;
							long endTime = System.currentTimeMillis();
							if (endTime - startTime < delaySleepTime) {
								SystemClock.sleep(delaySleepTime - (endTime - startTime));
							}
							// A picture whose compression returns an empty path is skipped without
							// any row or error.
							if (!TextUtils.isEmpty(compressedPath)) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// inJustDecodeBounds reads only the width and height, without
								// decoding the pixels.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(compressedPath, options);
								int width = options.outWidth;
								int height = options.outHeight;
								Message msg = chatHandler.obtainMessage();
								msg.arg1 = width;
								msg.arg2 = height;
								// The picture is sent to handlerMessage as what 3, with arg1 =
								// width, arg2 = height and obj = the compressed path.
								msg.what = 3;
								msg.obj = compressedPath;
								chatHandler.sendMessage(msg);
							}
							// For actionType 1 or 4 the original picture file is deleted after
							// compression.
							if (actionType == 1 || actionType == 4) {
								File file = new File(picturePath);
								if (file.isFile() && file.exists()) {
									file.delete();
								}
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
			case 3:
				// A compressed picture is ready: show it and upload it
				String path = (String) msg.obj;
				// The image row starts out showing the local compressed path. The same path is
				// what gets uploaded.
				String localMsgId = createImageMessage(path, msg.arg1, msg.arg2);
				uploadImage(path, localMsgId);
				break;
			case msgWhatSendFailed:
				String msgId = (String) msg.obj;
				ChatItem item = pendingMessages.get(msgId);
				if (item != null) {
					item.bean.status = 101;
				}
				refreshChatList();
				break;
			case msgWhatScroll:
				// Scrolls to the last row; the header count is added because adapter rows start
				// after the header.
				chatListView.smoothScrollToPosition(chatListView.getHeaderViewsCount() + messageItems.size() - 1);
				break;
			case msgWhatReport:
				String response = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(response);
					int status = json.optInt("status");
					// Status 1000 shows jubao_success and 1005 shows jubao_exist. Any other
					// status, or a response that fails to parse (including null), shows
					// jubao_failed.
					if (status == 1000) {
						CommonUtils.showToast(activity, getString(R.string.jubao_success));
					} else if (status == 1005) {
						CommonUtils.showToast(activity, getString(R.string.jubao_exist));
					} else {
						CommonUtils.showToast(activity, getString(R.string.jubao_failed));
					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(activity, getString(R.string.jubao_failed));
				}
				break;
			case msgWhatNewMessage:
				boolean scroll;
				// Auto-scroll only if the last row was visible before adding. For example, with 1
				// header and 20 rows the last row is at position 20, so lastVisibleItem 21
				// scrolls.
				if (lastVisibleItem >= messageItems.size() - 1 + chatListView.getHeaderViewsCount()) {
					scroll = true;
				} else {
					scroll = false;
				}
				ChatItem received = (ChatItem) msg.obj;
				// A divider is added here only when the list is empty. Otherwise the message is
				// appended without a divider, and lastMessageTime is not updated.
				if (messageItems.size() == 0) {
					messageItems.add(createTimeItem(received.time));
				}
				messageItems.add(received);
				refreshChatList();
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern waits 200 ms, vibrates 200 ms, waits 200 ms and vibrates 200 ms. The
				// -1 means it does not repeat.
				vibrator.vibrate(new long[]{200, 200, 200, 200}, -1);
				if (scroll) {
					chatHandler.sendEmptyMessageDelayed(msgWhatScroll, 100);
				}
				break;
			case msgWhatRefresh:
				refreshChatList();
				break;
		}
	}

	/**
	 * Builds and shows a type 2 row whose content is the local path, with the size stored as
	 * strings. The returned local id links the later upload result back to this row.
	 */
	private String createImageMessage(String photoPath, int width, int height) {
		PrivateMessageItemBean msg = new PrivateMessageItemBean();
		msg.localMsgId = targetUid + "" + System.currentTimeMillis();
		msg.type = 2;
		msg.status = 100;
		msg.sendTime = System.currentTimeMillis();
		PrivateMessageItemBean.UserInfo userInfo = new PrivateMessageItemBean.UserInfo();
		userInfo.avatar = accountManager.getAvatar();
		userInfo.name = accountManager.getNickName();
		try {
			userInfo.sender = Long.parseLong(accountManager.getUid());
		} catch (Exception e) {
		}
		msg.userInfo = userInfo;
		PrivateMessageItemBean.Message message = new PrivateMessageItemBean.Message();
		message.content = photoPath;
		message.width = width + "";
		message.height = height + "";
		msg.message = message;
		ChatItem item = new ChatItem();
		item.type = 2;
		item.bean = msg;
		item.time = msg.sendTime;
		appendItem(item);
		synchronized (pendingMessages) {
			pendingMessages.put(msg.localMsgId, item);
		}
		refreshChatList();
		chatHandler.sendEmptyMessageDelayed(msgWhatScroll, 200);
		return msg.localMsgId;
	}


	private void appendItem(ChatItem item) {
		if (lastMessageTime == 0) {
			// When lastMessageTime is unknown, it is taken from the newest type 2 or typeRemote
			// row; dividers and tips are skipped.
			for (int i = messageItems.size() - 1; i >= 0; i--) {
				if (messageItems.get(i).type == 2 || messageItems.get(i).type == typeRemote) {
					lastMessageTime = messageItems.get(i).time;
					break;
				}
			}
		}
		// Insert a time divider when more than 30 minutes passed since the last message
		if (lastMessageTime == 0 || item.time - lastMessageTime > 1800000) {
			ChatItem timeItem = createTimeItem(item.time);
			messageItems.add(timeItem);
		}
		messageItems.add(item);
		lastMessageTime = item.time;
	}

	private void uploadImage(final String path, final String localMsgId) {
		scheduledExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean uploaded = false;
				try {
					ImageUploader uploader = new ImageUploader(activity);
					// Runs on the upload thread. Any exception, a null result, a status other than
					// "1000" or an empty url leaves uploaded false, and the finally block then
					// marks the row failed.
					JSONObject uploadResult = uploader.upload(path);
					if (uploadResult != null) {
						if (uploadResult.has("status") && TextUtils
								.equals(uploadResult.optString("status"), "1000")) {
							String imageUrl = uploadResult.optString("url");
							if (!TextUtils.isEmpty(imageUrl)) {
								// sendImage blocks this thread until the send request returns, so
								// queued uploads wait behind it.
								sendImage(imageUrl, localMsgId);
								uploaded = true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (uploaded == false) {
						chatHandler.obtainMessage(msgWhatSendFailed, localMsgId).sendToTarget();
					}
				}
			}
		});
	}

	/**
	 * Runs on the upload thread and reads pendingMessages under its lock. If the entry or its
	 * message is gone, nothing is sent and no failure is reported.
	 */
	private void sendImage(String imageUrl, final String localMsgId) {
		ChatItem pending;
		synchronized (pendingMessages) {
			pending = pendingMessages.get(localMsgId);
		}
		if (pending != null && pending.bean != null && pending.bean.message != null) {
			// The synchronous send returns the response here. Its handling is moved to the UI
			// thread below.
			final PrivateMessageResponseBean sendResult = sendPresenter.sendMessageSync(targetUid, 2,
					imageUrl, pending.bean.message.height, pending.bean.message.width, localMsgId);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ChatItem item = pendingMessages.get(localMsgId);
					if (item != null) {
						if (sendResult.status != 1000) {
							// Status is changed on the UI thread, and the redraw is posted to the
							// handler.
							item.bean.status = 101;
							chatHandler.sendEmptyMessage(msgWhatRefresh);
						} else {
							// The same result rules as in sendMessage: 1 saves and removes the
							// entry, while 2, 3 and 4 add a tip with the server message.
							item.bean.status = sendResult.data.result;
							if (sendResult.data.result == 1) {
								item.bean.status = 1;
								persistMessage(pendingMessages.get(sendResult.data.localMsgId));
								synchronized (pendingMessages) {
									pendingMessages.remove(sendResult.data.localMsgId);
								}
								chatHandler.sendEmptyMessage(msgWhatRefresh);
							} else if (sendResult.data.result == 4 || sendResult.data.result == 3
									|| sendResult.data.result == 2) {
								ChatItem tip = createTipItem(sendResult.data.message);
								messageItems.add(tip);
								refreshChatList();
								chatHandler.sendEmptyMessage(msgWhatScroll);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * A divider row carries only its time, with no bean or text.
	 */
	private ChatItem createTimeItem(long time) {
		ChatItem timeItem = new ChatItem();
		timeItem.type = 0;
		timeItem.time = time;
		return timeItem;
	}

	/**
	 * A tip row is stamped with the current time, not the time of any message.
	 */
	private ChatItem createTipItem(String message) {
		ChatItem tip = new ChatItem();
		tip.type = 1;
		tip.text = message;
		tip.time = System.currentTimeMillis();
		return tip;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the MessageState.lastMessageId that readIntentExtras set to targetUid.
		MessageState.lastMessageId = 0;
		if (receiverRegistered) {
			unregisterReceiver(newMessageReceiver);
		}
	}

	/**
	 * Saves a summary of the conversation through DBManager. Text rows store their content and
	 * picture rows store "[图片]"; other types, a null item and a null bean save nothing.
	 */
	private void persistMessage(ChatItem item) {
		DBManager dbManager = DBManager.getInstance(activity);
		if (item == null || item.bean == null) {
			return;
		}
		String message;
		if (item.bean.type == 1) {
			message = item.bean.message.content;
		} else if (item.bean.type == 2) {
			message = "[图片]";
		} else {
			return;
		}
		if (dbManager.saveAdMessage(
				targetUid,
				targetAvatar,
				targetName,
				message,
				item.time, userKey)) {
			// PRIVATE_MESSAGE_CHANGED is posted only when saveAdMessage reports true.
			EventBus.getDefault().post(new MessageEvent(MessageEvent.PRIVATE_MESSAGE_CHANGED));
		}
	}

	private void updateTitleLayout() {
		// The title's width budget is the screen width minus 88 dp, minus 66 dp with the expert
		// badge and 46 dp with the VIP badge. For example, at density 3 on a 1080 px screen: 1080
		// − 264 = 816, then 618, then 480.
		int maxWidth = AppConfig.screenWidth - CommonUtils.dip2px(activity, 88);
		if (isExpert) {
			expertBadge.setVisibility(View.VISIBLE);
			maxWidth -= CommonUtils.dip2px(activity, 66);
		} else {
			expertBadge.setVisibility(View.GONE);
		}
		if (isVip) {
			vipBadge.setVisibility(View.VISIBLE);
			maxWidth -= CommonUtils.dip2px(activity, 46);
		} else {
			vipBadge.setVisibility(View.GONE);
		}
		titleView.setText(targetName);
		titleView.setMaxWidth(maxWidth);
	}

	private void confirmResend(final PrivateMessageItemBean bean) {
		// Only messages still in pendingMessages can be resent; the dialog is not shown for any
		// other bean.
		ChatItem item = pendingMessages.get(bean.localMsgId);
		if (item != null) {
			ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
			confirmDialog.setTitle(getString(R.string.wenxintishi));
			confirmDialog.setMessage(getString(R.string.need_resend_this_msg));
			confirmDialog.setNegativeButton(getString(R.string.btn_cancel), null);
			confirmDialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets status 100 again so the row shows as sending during the retry.
					bean.status = 100;
					refreshChatList();
					if (bean.type == 1) {
						sendMessage(targetUid, bean.type, bean.message.content, bean.message.height,
								bean.message.width, bean.localMsgId);
					} else if (bean.type == 2) {
						// An image retries the whole upload from the local path kept in content.
						uploadImage(bean.message.content, bean.localMsgId);
					}
				}
			});
			confirmDialog.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		long uid;
		try {
			// A missing or unparsable uid becomes 0.
			uid = Long.parseLong(getIntent().getStringExtra("uid"));
		} catch (Exception e) {
			uid = 0;
		}
		// State is reset only when the intent points at a different user. The same uid leaves the
		// open chat untouched.
		if (targetUid != uid) {
			readIntentExtras();
			isExpert = false;
			isVip = false;
			updateTitleLayout();
			// Clearing the rows and lastMessageTime makes the new conversation start with fresh
			// dividers.
			messageItems.clear();
			lastMessageTime = 0;
			refreshChatList();
			loadingView.showLoading();
			inputEdit.setText("");
			pageIndex = 1;
			loadMessages(pageIndex, -1);
			chatHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					PushNotifier.cancelNotificationsAt(activity, targetUid);
				}
			}, 200);
		}
	}

	private void readIntentExtras() {
		String uid = getIntent().getStringExtra("uid");
		targetName = getIntent().getStringExtra("name");
		targetAvatar = getIntent().getStringExtra("avatar");
		userKey = getIntent().getStringExtra("userKey");
		try {
			// If the uid fails to parse, targetUid keeps its previous value.
			targetUid = Long.parseLong(uid);
		} catch (Exception e) {
		}
		// A targetUid of 0 closes the screen. Any other value is recorded in
		// MessageState.lastMessageId, which onDestroy resets.
		if (targetUid == 0) {
			close();
		} else {
			MessageState.lastMessageId = targetUid;
		}
	}
}
