/*
 * Shows calendar records month by month in a paged list, with headers, footers, an empty-state
 * view and a login prompt. RecordLoader fetches events for a year, month and category. Its
 * onEventLoaded results are posted through the shared handler so that setData updates the adapter
 * on the handler's thread. RecordLoader2 (loadState) holds the loading flag and the month last
 * loaded; it labels the footer and stops overlapping loads. Scrolling to the end or tapping the
 * footer loads the next month, while reloadData restarts from the current month and replaces the
 * records. Handler messages 1, 2 and 3 carry delayed paging and reload requests.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.todo.TodoActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.ArrayList;
import java.util.List;

public class RecordListView implements View.OnClickListener {
	private MyListView listView;
	private RecordListAdapter adapter;
	/**
	 * When true, handler message 2 does a full reload instead of trying to page.
	 */
	private boolean paused = false;
	private LoadingViewBottom loadingView;
	private View loadingContainer;
	private TextView footerLine;
	private int year;
	private int month;
	private RecordLoader dataLoader;
	private RecordLoader2 loadState;
	/**
	 * True from the moment reloadData starts a load until setData takes its result. While it is
	 * set, further reloadData calls are ignored, and setData clears the old records before adding
	 * the new ones.
	 */
	private boolean needRefresh = false;
	/**
	 * Captured once when the object is built; every reload restarts from this year and month.
	 */
	private int[] currentYearMonth = CommonUtils.getCurrentYearMonth();
	private Activity activity = null;
	protected ApplicationManager appManager = null;
	private View emptyView;
	private LinearLayout pastTaskLayout;
	private LinearLayout loginLayout;
	private boolean shown = false;
	private View rootView;
	/**
	 * Updated by onScroll and -1 before the first scroll. Scroll-idle paging is skipped while it
	 * is 0, that is, with the list at its top.
	 */
	private int firstVisibleItem = -1;
	/**
	 * Starts at -2 and is passed to every load; setSelectedCatId reloads only when the value
	 * actually changes.
	 */
	private int selectedCatId = -2;
	private ItemActionHandler itemActionManager;
	private LinearLayout emptyNoteLayout;
	public MainActivity.MainTabCallback callback;
	/**
	 * When not shown, initView waits 800 ms. Until it runs, dataLoader is null, so reloadData does
	 * nothing and does not set needRefresh.
	 */
	public RecordListView(Activity activity, boolean isShown) {
		this.activity = activity;
		loadState = new RecordLoader2(this.activity);
		appManager = ApplicationManager.getInstance();

		rootView = this.activity.getLayoutInflater().inflate(
				R.layout.view_mainlist, null);
		itemActionManager = new ItemActionHandler(this.activity);
		if (isShown) {
			shown = true;
			initView();
		} else {
			// The handler field is already set here, because field initializers run before the
			// constructor body.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initView();
				}
			}, 800);
		}
	}

	public View getView() {
		return rootView;
	}

	public void setSelectedCatId(int catid) {
		if (catid != selectedCatId) {
			selectedCatId = catid;
			reloadData("changedSelectCat");
		}
	}

	private void initView() {
		dataLoader = new RecordLoader(this.activity.getApplicationContext(),
				new RecordLoader.LoadListener() {

					@Override
					public void onLoaded(ArrayList<CalendarEvent> results) {
					}

					@Override
					public void onEventLoaded(
							final ArrayList<CalendarEvent> results) {
						// UI work is posted to the handler rather than done in the listener, so
						// setData and the footer label run on the handler's thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (loadState != null) {
									// year and month are copied back from loadState so the next
									// loadNextMonth continues from where this load ended.
									year = loadState.getYear();
									month = loadState.getMonth();
									int[] yearMonth = CommonUtils.getNextMonth(year,
											month);
									loadingView.setText(activity
											.getString(R.string.load)
											+ yearMonth[0]
											+ activity
													.getString(R.string.str_year)
											+ CommonUtils.formatNumber(yearMonth[1])
											+ activity
													.getString(R.string.str_month)
											+ activity
													.getString(R.string.data));
									// The spinner is hidden here; loadNextMonth shows it again.
									loadingView.setProgressVisibility(View.GONE);
								}
								setData(results);
							}
						});

					}

					@Override
					public void onRefreshed(ArrayList<CalendarEvent> results) {
					}
				});

		// Footers go in this order: footerLine, then loadingView, then emptyView, which setData
		// adds later. There are two headers: a zero-height TextView and the past-task view.
		listView = (MyListView) rootView.findViewById(R.id.lv_main);
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setVerticalScrollBarEnabled(false);

		loadingView = new LoadingViewBottom(activity);
		loadingView.setBackgroundColor(activity.getResources().getColor(
				R.color.white));
		loadingView.setOnClickListener(this);

		footerLine = new TextView(activity);
		footerLine.setHeight(1);
		footerLine.setBackgroundColor(activity.getResources().getColor(
				R.color.color_efefef));
		listView.addFooterView(footerLine);
		footerLine.setOnClickListener(this);
		loadingContainer = loadingView.getControlVisiableVG();
		loadingContainer.setVisibility(View.GONE);
		listView.addFooterView(loadingView);
		TextView textView = new TextView(activity);
		textView.setHeight(0);
		listView.addHeaderView(textView);
		View headView = activity.getLayoutInflater().inflate(
				R.layout.headview_task, null);
		pastTaskLayout = (LinearLayout) headView
				.findViewById(R.id.ll_footview_past);
		pastTaskLayout.setOnClickListener(this);
		listView.addHeaderView(headView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Converts a list position to a record index by subtracting the headers. With two
				// headers, position 2 maps to record 0. Footer positions fall outside the records
				// and are ignored.
				int footPosition = arg2 - listView.getHeaderViewsCount();
				if (footPosition >= 0
						&& footPosition < adapter.records.size()) {
					CalendarEvent event = (CalendarEvent) adapter
							.getItem(footPosition);
					if (event.itemType == 3) {
						return;
					}
					if (event.itemType == 4) {// todo
						Intent intent = new Intent(activity, TodoActivity.class);
						activity.startActivity(intent);
						return;
					}
					if (itemActionManager == null) {
						itemActionManager = new ItemActionHandler(activity);
					}
					if (event.lineType == 4) {
					}
					itemActionManager.onItemClick(event);
				}
			}
		});

		// Returns true, consuming the long press, only for rows other than types 3 and 4, which
		// get the options menu.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg2) {
				boolean isConsumed = false;
				final int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < adapter.records.size()) {
					final CalendarEvent event = adapter.records.get(index);
					if (event.itemType == 4) {// 代办
						isConsumed = false;
					} else if (event.itemType == 3) {
						isConsumed = false;
					} else {
						isConsumed = true;
						if (itemActionManager == null) {
							itemActionManager = new ItemActionHandler(activity);
						}
						itemActionManager.showOptions(event,
								new ItemActionHandler.ItemCallback() {
									@Override
									public void accept(CalendarEvent t) {
										// lineType 4 needs a full reload. Other items are removed
										// locally: first the separator left empty, using the index
										// from before removal, then the item itself, removed by
										// object.
										if (t.lineType == 4) {
											reloadData("itemLongClick");
										} else {
											// Example: with records [H, A, H, B], long-pressing A
											// (index 1) finds separator H before it and separator
											// H after it. H at 0 is removed, then A, leaving [H,
											// B].
											removeEmptyHeader(index,
													adapter.records);
											adapter.records.remove(t);
											adapter.notifyDataSetChanged();
											// Shows the empty note once the last record is gone,
											// and hides it otherwise if it was visible.
											if (emptyNoteLayout != null && adapter != null
													&& adapter.records.size() == 0) {
												emptyNoteLayout
														.setVisibility(View.VISIBLE);
											} else if (emptyNoteLayout != null && emptyNoteLayout
													.getVisibility() == View.VISIBLE) {
												emptyNoteLayout
														.setVisibility(View.GONE);
											}
											if (adapter != null && adapter.records.size() > 0 && TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid()))
												loginLayout.setVisibility(View.VISIBLE);
											else
												loginLayout.setVisibility(View.GONE);
										}
									}
								}, SyncManager.class.getName());
					}
				}
				return isConsumed;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Paging is scheduled only when scrolling stops and no load is running. It also
				// needs the list to be off its top, footerLine to be visible (the last batch was
				// non-empty) and the last row to be in view.
				if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& loadState != null && !loadState.isLoading()) {
					if (adapter != null && firstVisibleItem != 0
							&& footerLine.getVisibility() == View.VISIBLE
							&& arg0.getLastVisiblePosition() == arg0.getCount() - 1
							&& !loadState.isLoading()) {
						// The 100 ms delay lets the following else branch cancel the request if
						// scrolling starts again.
						handler.sendEmptyMessageDelayed(1, 100);
					}
				} else {
					handler.removeMessages(1);
				}
			}

			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				firstVisibleItem = arg1;
			}
		});
		// The adapter starts with a null list; setData later appends into adapter.records.
		if(adapter == null){
			adapter = new RecordListAdapter(listView, null, activity);
		}
		listView.setAdapter(adapter);
		year = currentYearMonth[0];
		month = currentYearMonth[1];
		// The theme colour is split into channels so it can be reused with other alpha values: 128
		// for the bottom line and 26 for the login background.
		int r = Color.red(AppConfig.themeColor);
		int b = Color.blue(AppConfig.themeColor);
		int g = Color.green(AppConfig.themeColor);
		loginLayout = (LinearLayout) rootView.findViewById(R.id.ll_login);
		LinearLayout rl_login = (LinearLayout) rootView.findViewById(R.id.rl_login);
		ImageView iv_bottom_line = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
		TextView tv_login = (TextView) rootView.findViewById(R.id.tv_login);
		iv_bottom_line.setBackgroundColor(Color.argb(128, r, g, b));
		rl_login.setBackgroundColor(Color.argb(26, r, g, b));
		CommonUtils.setRoundedBackground(tv_login, 25);
		tv_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, RegistAndLoginActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Removes the type 3 row just before index when that row would be left with nothing under it.
	 * This happens when the row after index is also type 3, or when index is the last record.
	 * Returns true if something was removed. Index 0 never removes anything, and index must be
	 * below records.size().
	 */
	private boolean removeEmptyHeader(int index,
			ArrayList<CalendarEvent> records) {
		if (index - 1 >= 0) {
			CalendarEvent lastEvent = records.get(index - 1);
			if (lastEvent.itemType == 3) {
				if (index + 1 < records.size()) {
					CalendarEvent nextEvent = records.get(index + 1);
					if (nextEvent.itemType == 3) {
						records.remove(lastEvent);
						return true;
					}
				} else {
					records.remove(lastEvent);
					return true;
				}
			}
		}
		return false;
	}

	public void setShown(boolean isShown) {
		this.shown = isShown;
	}

	@Override
	public void onClick(View v) {
		// Three sources are handled: the loading footer pages, the past-task header opens the
		// future-records screen for the current category, and the empty view adds a record.
		if (loadingView == v)
			loadNextMonth();
		else if (pastTaskLayout == v) {
			Intent intent = new Intent(activity, RecordFutureActivity.class);
			intent.putExtra("catid", selectedCatId);
			activity.startActivity(intent);
			StatisticsUtils.onEvent("click", -3002, 22, 0,
					"", "");
		} else if (emptyView == v) {
			// A tab callback, when one is set, takes over the add action instead of opening the
			// add screen directly.
			if(callback != null){
				callback.onAddClick();
			}else{
				Intent intent = new Intent(activity, UGCDataAddActivity.class);
				intent.putExtra("only_one_str", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("page_id", -3);
				intent.putExtra("selectType", 0);
				activity.startActivity(intent);
				StatisticsUtils.onEvent("click", -1103, 22, 0,
						"-3", "");
			}
		}
	}

	/**
	 * Does nothing while loadState reports a load in progress. Only setData clears that flag
	 * again.
	 */
	private void loadNextMonth() {
		if (!loadState.isLoading()) {
			loadingView.setProgressVisibility(View.VISIBLE);
			dataLoader.loadData(year, month, selectedCatId, 1,
					"calAndAddPreMonth", loadState);
		}
	}

	/**
	 * Appends or replaces rows, then updates the footer, empty view and login prompt. When the
	 * first result arrives it may also trigger more loads.
	 */
	private void setData(List<CalendarEvent> list) {
		if (list != null && list.size() > 0) {
			CalendarEvent c = list.get(0);
			// The first result always has isRing cleared before it is shown.
			c.isRing = 0;
		}
		if (adapter == null) {
			adapter = new RecordListAdapter(listView, list, activity);
			listView.setAdapter(adapter);
		} else {
			if(listView.getAdapter() == null)
				listView.setAdapter(adapter);
			// An empty batch leaves the records untouched unless a refresh is pending, in which
			// case they are cleared.
			if (list != null && (list.size() != 0 || needRefresh)) {
				if (needRefresh)
					adapter.records.clear();
				adapter.records.addAll(list);
				adapter.notifyDataSetChanged();
			}
		}
		needRefresh = false;
		// footerLine marks that the last batch had data; the scroll and handler paging checks both
		// require it to be visible.
		footerLine.setVisibility(list != null && list.size() != 0 ? View.VISIBLE
				: View.GONE);
		// With fewer than 10 rows the list may not fill the screen, so the next month is requested
		// right away. If the view is shown, message 2 is also queued after 300 ms to check again.
		// Any earlier message 2 is dropped first, so only one is pending.
		if(list != null && adapter.getCount() < 10 && list.size()> 0){
			if(footerLine.getVisibility() == View.VISIBLE)
				loadNextMonth();
			if (handler.hasMessages(2)) {
				handler.removeMessages(2);
			}
			if (shown) {// 当真正显示出来时，主动请求一遍数据
				handler.sendEmptyMessageDelayed(2, 300);
			}
		}else{
			loadingContainer.setVisibility(list != null && list.size() != 0 ? View.VISIBLE
					: View.GONE);
		}
		if (adapter != null && adapter.records.size() == 0) {
			// The empty view is inflated and added as a footer only once; later calls just toggle
			// emptyNoteLayout.
			if (emptyView == null) {
				emptyView = this.activity.getLayoutInflater().inflate(
						R.layout.notebook_nodata_view, null);
				ImageView iv = (ImageView) emptyView
						.findViewById(R.id.imageView);
				iv.setImageResource(R.drawable.tips_task_empty);
				TextView tv = (TextView) emptyView
						.findViewById(R.id.addnotebutton);
				tv.setText(R.string.notice_task_empty);
				emptyView.setOnClickListener(this);
				DisplayMetrics displayMetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay()
						.getMetrics(displayMetrics);
				// Its minimum height is the screen height minus the status bar and 99 dp, so the
				// empty note fills the space below the headers.
				int emptyHeight = AppConfig.screenHeight
						- CommonUtils
								.getStatusBarHeight(activity)
						- CommonUtils.dip2px(activity, 99F);
				emptyNoteLayout = (LinearLayout) emptyView
						.findViewById(R.id.addnoteTextView);
				emptyNoteLayout.setMinimumHeight(emptyHeight);
				listView.addFooterView(emptyView);
				
			}
			emptyNoteLayout.setVisibility(View.VISIBLE);
		} else {
			if (emptyNoteLayout != null)
				emptyNoteLayout.setVisibility(View.GONE);
		}
		// The loading flag is cleared only after the UI is updated; until then loadNextMonth calls
		// are ignored.
		loadState.setLoading(false);
		// The login prompt appears only when records exist and no user id is stored.
		if (adapter != null && adapter.records.size() > 0 && TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid()))
			loginLayout.setVisibility(View.VISIBLE);
		else
			loginLayout.setVisibility(View.GONE);
	}

	/**
	 * Ignored while an earlier reload is still waiting for its result. It resets loadState and
	 * restarts from the month captured at construction.
	 */
	public void reloadData(String tag) {
		if (!needRefresh) {
			loadState.reset();
			paused = false;
			if (dataLoader != null) {
				needRefresh = true;
				year = currentYearMonth[0];
				month = currentYearMonth[1];
				dataLoader.loadData(year, month, selectedCatId, 1,
						"reloadData:" + tag, loadState);
			}
		}
	}

	/**
	 * Message 1 pages after scrolling stops. Message 2 either reloads (if paused) or pages when
	 * the list end is in view. Message 3 reloads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadNextMonth();
				break;
			case 2:
				if (paused) {
					reloadData("handler--2");
				} else {
					// Paging happens only when the empty note is not showing, the final row is
					// visible and footerLine shows that more months may follow.
					if ((emptyNoteLayout == null || emptyNoteLayout.getVisibility() != View.VISIBLE) && adapter != null
							&& listView.getLastVisiblePosition() == listView
									.getCount() - 1
							&& footerLine.getVisibility() == View.VISIBLE) {
						// 当前视野，已经是最后一个了
						loadNextMonth();
					}
				}
				break;
			case 3:
				reloadData("handler--3");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public ListView getListView() {
		return listView;
	}

	/**
	 * Resumes the loader and marks the view shown. It hides the login prompt if a user id now
	 * exists, but does not show it otherwise.
	 */
	public void onResume() {
		if (dataLoader != null) {
			dataLoader.resume();
		}
		setShown(true);
		if(loginLayout != null && !TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid()))
			loginLayout.setVisibility(View.GONE);
	}

	public void onPause() {
		if (dataLoader != null) {
			dataLoader.pause();
		}
		setShown(false);
	}

	public void onMainPageChanged(MainActivity.MainTabCallback callback) { setCallback(callback); }

	public void setPageCallback(MainActivity.MainTabCallback callback) { setCallback(callback); }

	public View getContentView() { return getView(); }

	public void loadData(String tag) { reloadData(tag); }

	/**
	 * Drops all pending messages and runnables, including a delayed initView, then cancels any
	 * load in progress.
	 */
	public void onDestroy() { handler.removeCallbacksAndMessages(null); cancelLoading(); }

	public void setCategoryId(int catid) { setSelectedCatId(catid); }

	public int getCategoryId() { return getSelectedCatId(); }

	public void cancelLoading() {
		loadState.cancel();
	}

	public void setCallback(MainActivity.MainTabCallback callback) {
		this.callback = callback;
	}

	public int getSelectedCatId() {
		return selectedCatId;
	}
}
