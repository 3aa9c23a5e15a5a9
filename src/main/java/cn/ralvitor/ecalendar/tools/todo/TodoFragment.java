package cn.ralvitor.ecalendar.tools.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.UGCDataListActivity;
import cn.ralvitor.ecalendar.tools.record.RecordListHost;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class TodoFragment extends BaseFragment implements View.OnClickListener ,HandlerHelper.MessageCallback{
	private Activity activity;
	AppSettings configManager;
	private View rootView;
	private LinearLayout noDataView;
	private LinearLayout loginLayout;
	public EditText inputEdit;
	private MyListView listView;
	private TodoAdapter adapter;
	private LayoutInflater layoutInflater;
	private ArrayList<TodoItemBean> todoList = new ArrayList<>();
	private ArrayList<TodoItemBean> doneList = new ArrayList<>();
	private RecordListHost recordHost;
	private boolean selectMode = false;
	private List<CalendarEvent> selectedItems = new LinkedList<CalendarEvent>();
	/**
	 * Remembers whether the login prompt should show. Select mode can then hide the prompt and
	 * exitSelectMode can bring it back; handlerMessage and onResume update the value.
	 */
	private int loginVisibility=View.GONE;
	/**
	 * Stores the isSelect flag in the fragment arguments under the key "isSelect".
	 */
	public static TodoFragment newInstance(boolean isSelect) {
		TodoFragment fragment = new TodoFragment();
		Bundle b = new Bundle();
		b.putBoolean("isSelect", isSelect);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast sits in a try block. If the host activity is not a RecordListHost, the
		// ClassCastException is swallowed and recordHost stays null, and every later use checks
		// for that.
		try {
			recordHost = (RecordListHost) getActivity();
		} catch (Exception e) {
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setVisibleToUser(boolean isVisibleToUser) {
		// The check runs before the super call. The keyboard is hidden only when the fragment
		// changes from visible to hidden, not on repeated calls with the same value.
		if (visibleToUser != isVisibleToUser && ! isVisibleToUser) {
			if (inputEdit != null) {
				CommonUtils.hideKeyboard(inputEdit);
			}
		}
		super.setVisibleToUser(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// A View that still has a parent cannot be added to another ViewGroup, so the reused
		// rootView is detached from its old parent before it is returned.
		if (rootView != null) {
			if ((ViewGroup) rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void initView() {
		// The whole view tree is built here. onCreateView only returns whatever rootView holds, so
		// it depends on this method having run first.
		activity = getActivity();
		layoutInflater = activity.getLayoutInflater();
		configManager = AppSettings.getInstance(activity);
		rootView = layoutInflater.inflate(R.layout.view_todo_main, null);
		inputEdit = (EditText) rootView.findViewById(R.id.et_add);
		// The IME Done action and an Enter key release both call addTodo. The key listener
		// consumes only the Enter release and lets every other key through.
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean action = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addTodo();
					action = true;
				}
				return action;
			}
		});
		inputEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean action = true;
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					addTodo();
				} else {
					action = false;
				}
				return action;
			}
		});
		noDataView = (LinearLayout) rootView.findViewById(R.id.iv_nodata);
		noDataView.setOnClickListener(this);
		listView = (MyListView) rootView.findViewById(R.id.listView);
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(false);
		// A one-pixel invisible header, added as not selectable, shifts list positions by one. The
		// click listeners subtract getHeaderViewsCount before mapping a position to an item.
		TextView headerView = new TextView(ApplicationManager.sContext);
		headerView.setHeight(1);
		headerView.setVisibility(View.INVISIBLE);
		listView.addHeaderView(headerView, null, false);
		// The one-pixel footer draws a separator line in color_efefef below the last row.
		TextView footerView = new TextView(ApplicationManager.sContext);
		footerView.setHeight(1);
		footerView.setBackgroundColor(ApplicationManager.sContext.getResources().getColor(R.color.color_efefef));
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Example: with 3 open and 2 done items, positions 0 to 2 are open items and 3 is
				// the divider, which is view type 1 and is ignored here. Positions 4 and 5 map to
				// doneList indexes 0 and 1 through pos - 3 - 1.
				int pos = position - listView.getHeaderViewsCount();
				int type = adapter.getItemViewType(pos);
				if (type != 1) {
					TodoItemBean todo;
					if (pos >= todoList.size()) {
						int index = pos - todoList.size() - 1;
						todo = doneList.get(index);
					} else {
						todo = todoList.get(pos);
					}
					// In select mode a tap toggles the item's membership and sets the row's check
					// box directly, without reloading the adapter. It then refreshes the host's
					// title count, the delete text color and the select-all state.
					if (selectMode) {
						boolean isSelected = selectedItems.contains(todo);
						if (isSelected) {
							selectedItems.remove(todo);
						} else {
							selectedItems.add(todo);
						}

						final CheckBox deleteMarkBox = (CheckBox) view.findViewById(R.id.deleteMarkView);
						deleteMarkBox.setChecked(!isSelected);

						UGCDataListActivity ugcDataListActivity = (UGCDataListActivity) TodoFragment.this.getActivity();
						if (ugcDataListActivity != null) {
							TextView titleText = ugcDataListActivity.getTitleTextView();
							if (titleText != null) {
								int count = selectedItems.size();
								if (count != 0) {
									titleText.setText(getResources().getString(R.string.selected_item_count, count));
								} else {
									titleText.setText(getResources().getString(R.string.please_select_item));
								}
							}
							TextView deleteAllText = ugcDataListActivity.getDeleteTextView();
							if (deleteAllText != null) {
								if (TodoFragment.this.selectedItems.size() != 0) {
									deleteAllText.setTextColor(getResources().getColor(R.color.color_ff3322));
								} else {
									deleteAllText.setTextColor(getResources().getColor(R.color.color_AEAEAE));
								}
							}

							TextView selectAllText = ugcDataListActivity.getSelectAllTextView();
							CheckBox selectAllBox = ugcDataListActivity.getSelectAllCheckBox();
							// Select-all shows as checked, with its label switched to select-none,
							// only when every item in both lists is selected.
							int totalCount = getTotalCount();
							if (selectAllText != null) {
								if (selectedItems.size() == totalCount) {
									selectAllText.setText(R.string.msg_select_none);
								} else {
									selectAllText.setText(R.string.msg_select_all);
								}
							}

							if (selectAllBox != null) {
								selectAllBox.setChecked(selectedItems.size()==totalCount);
							}
						}

					} else {
						// Outside select mode a tap opens the editor for the stored row id,
						// passing selectType 2 and request code 3.
						Intent it = new Intent(TodoFragment.this.activity, UGCDataAddActivity.class);
						it.putExtra("selectType", 2);
						it.putExtra("data_id", todo.id);
						activity.startActivityForResult(it, 3);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on an item row enters select mode with that item already selected.
				// A long press on the divider is consumed and does nothing. A long press while
				// already in select mode returns false, so the event is not consumed.
				int pos = position - listView.getHeaderViewsCount();
				int type = adapter.getItemViewType(pos);
				if (type != 1) {
					if(!selectMode) {
						selectMode = true;
						// The login prompt's current visibility is saved before the prompt is
						// hidden. The input box and pull-to-refresh are turned off while
						// selecting.
						loginVisibility=loginLayout.getVisibility();
						if(loginVisibility==View.VISIBLE) {
							loginLayout.setVisibility(View.GONE);
						}
						inputEdit.setEnabled(false);
						adapter.notifyDataSetChanged();
						if(recordHost != null){
							recordHost.getPullToRefreshView().setIsCanPullToRefresh(false);;
						}
						TodoItemBean todoItemBean;
						if(pos>=todoList.size()){
							todoItemBean=doneList.get(pos-todoList.size()-1);
						}
						else{
							todoItemBean=todoList.get(pos);
						}
						selectedItems.add(todoItemBean);

						UGCDataListActivity ugcDataListActivity=(UGCDataListActivity) TodoFragment.this.getActivity();
						if(ugcDataListActivity!=null){
							ugcDataListActivity.onEnterSelectMode();
							TextView titleText = ugcDataListActivity.getTitleTextView();
							if(titleText!=null){
								titleText.setText(getResources().getString(R.string.selected_item_count, 1));
							}
							TextView deleteAllText = ugcDataListActivity.getDeleteTextView();
							if(deleteAllText != null ) {
								deleteAllText.setTextColor(getResources().getColor(R.color.color_ff3322));
							}
							// The title shows a count of 1 because this press selects a single
							// item. Select-all is marked only when that one item is the whole
							// list.
							if(selectedItems.size()==getTotalCount()) {
								TextView selectAllText = ugcDataListActivity.getSelectAllTextView();
								if(selectAllText != null ) {
									selectAllText.setText(R.string.msg_select_none);
								}
								CheckBox selectAllBox = ugcDataListActivity.getSelectAllCheckBox();
								if(selectAllBox != null ) {
									selectAllBox.setChecked(true);
								}
							}
						}

						final CheckBox deleteMarkBox=(CheckBox) view.findViewById(R.id.deleteMarkView);
						deleteMarkBox.setChecked(true);

						return true;
					}
				} else {
					return true;
				}
				return false;
			}
		});
		// The theme color's channels tint two backgrounds, the bottom line at alpha 128 and the
		// login bar at alpha 26 out of 255. The values a, c and b are passed as red, green and
		// blue.
		int a = Color.red(AppConfig.themeColor);
		int b = Color.blue(AppConfig.themeColor);
		int c = Color.green(AppConfig.themeColor);

		loginLayout = (LinearLayout) rootView.findViewById(R.id.ll_login);
		LinearLayout rl_login = (LinearLayout) rootView.findViewById(R.id.rl_login);
		ImageView iv_button_line = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
		TextView tv_login = (TextView) rootView.findViewById(R.id.tv_login);
		iv_button_line.setBackgroundColor(Color.argb(128, a, c, b));
		rl_login.setBackgroundColor(Color.argb(26, a, c, b));

		CommonUtils.setThemeBackground(tv_login, 25);
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().startActivity(new Intent(getActivity(), RegistAndLoginActivity.class));
			}
		});

		// Hands the list view to the host activity when the host is a RecordListHost.
		if (recordHost != null) {
			recordHost.setListView(listView);
		}
	}

	@Override
	public void loadData() {
		refresh();
	}

	@Override
	public void onSyncEvent(SyncStatusEvent event) {
		// Reloads for sync types 1, 3 and 9, and for type 0 only when the event's lineType is 4,
		// the line type saveTodo gives every to-do. shouldHandleSyncEvent accepts exactly these
		// cases, so change the two switches together.
		switch (event.type) {
			case 0:
				if (event.lineType == 4) {
					loadData();
				}
				break;
			case 1:
			case 3:
			case 9:
				loadData();
				break;
		}
	}

	@Override
	public boolean shouldHandleSyncEvent(SyncStatusEvent event) {
		// Returns true for the same cases that onSyncEvent reloads on; every other type yields
		// false.
		boolean b = false;
		switch (event.type) {
			case 0:
				if (event.lineType == 4) {
					b = true;
				}
				break;
			case 1:
			case 3:
			case 9:
				b = true;
				break;
			default:
				b = false;
				break;
		}
		return b;
	}

	private void refresh() {
		// ThreadPoolHelper.init is called on each refresh before its executor is used. loadTodos
		// then runs on that executor, not on the UI thread.
		ThreadPoolHelper.init();
		ThreadPoolHelper.executor.execute(new Runnable() {
			@Override
			public void run() {
				loadTodos();
			}
		});
	}

	/**
	 * Synchronized so two overlapping reloads cannot run at the same time. The shared lists are
	 * replaced on the UI thread. Message 0 is sent even when the cursor is null, so the UI still
	 * refreshes.
	 */
	private synchronized void loadTodos() {
		// Sub-category 4001 matches the id that saveTodo stamps on every to-do it writes.
		Cursor cursor = DBManager.getInstance(activity).queryBySubCatId(4001);
		if (cursor != null) {
			final ArrayList<TodoItemBean> newTodoList = new ArrayList<>();
			final ArrayList<TodoItemBean> newDoneList = new ArrayList<>();
			// Column indexes are looked up once before the loop, not once per row.
			int id_num = cursor.getColumnIndex("id");
			int sid_num = cursor.getColumnIndex("sid");
			int flag_num = cursor.getColumnIndex("flag");
			int isSyn_num = cursor.getColumnIndex("isSyn");
			int isRing_num = cursor.getColumnIndex("isRing");
			int title_num = cursor.getColumnIndex("title");
			int catId_num = cursor.getColumnIndex("catId");
			int data_num = cursor.getColumnIndex("data");
			int time_num = cursor.getColumnIndex("time");
			int syear_num = cursor.getColumnIndex("syear");
			int smonth_num = cursor.getColumnIndex("smonth");
			int sdate_num = cursor.getColumnIndex("sdate");
			int shour_num = cursor.getColumnIndex("shour");
			int sminute_num = cursor.getColumnIndex("sminute");
			int nyear_num = cursor.getColumnIndex("nyear");
			int nmonth_num = cursor.getColumnIndex("nmonth");
			int ndate_num = cursor.getColumnIndex("ndate");
			int nhour_num = cursor.getColumnIndex("nhour");
			int nminute_num = cursor.getColumnIndex("nminute");
			int isNormal_num = cursor.getColumnIndex("isNormal");
			int subCatId_num = cursor.getColumnIndex("sub_catid");
			while (cursor.moveToNext()) {
				TodoItemBean todoItemBean = new TodoItemBean();
				todoItemBean.id = cursor.getInt(id_num);
				todoItemBean.sid = cursor.getString(sid_num);
				todoItemBean.catId = cursor.getInt(catId_num);
				todoItemBean.flag = cursor.getInt(flag_num);
				todoItemBean.isSyn = cursor.getInt(isSyn_num);
				todoItemBean.isRing = cursor.getInt(isRing_num);
				todoItemBean.title = cursor.getString(title_num);
				todoItemBean.data = cursor.getString(data_num);
				todoItemBean.time = cursor.getLong(time_num);
				todoItemBean.syear = cursor.getInt(syear_num);
				todoItemBean.smonth = cursor.getInt(smonth_num);
				todoItemBean.sdate = cursor.getInt(sdate_num);
				todoItemBean.shour = cursor.getInt(shour_num);
				todoItemBean.sminute = cursor.getInt(sminute_num);
				todoItemBean.nyear = cursor.getInt(nyear_num);
				todoItemBean.nmonth = cursor.getInt(nmonth_num);
				todoItemBean.ndate = cursor.getInt(ndate_num);
				todoItemBean.nhour = cursor.getInt(nhour_num);
				todoItemBean.nminute = cursor.getInt(nminute_num);
				todoItemBean.isNormal = cursor.getInt(isNormal_num);
				todoItemBean.subCatId=cursor.getInt(subCatId_num);
				todoItemBean.parseJson(todoItemBean.data);
				if (todoItemBean.todoData.isDone == 0) {
					newTodoList.add(todoItemBean);
				} else {
					newDoneList.add(todoItemBean);
				}
			}
			// Both lists are sorted here, off the UI thread, and the cursor is closed before the
			// UI-thread swap is posted.
			Collections.sort(newTodoList, todoComparator);
			Collections.sort(newDoneList, todoComparator);
			cursor.close();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing and refilling keeps the same list objects that the listeners read.
					// Message 0 then makes the adapter copy the new contents.
					todoList.clear();
					doneList.clear();
					todoList.addAll(newTodoList);
					doneList.addAll(newDoneList);
					uiHandler.sendEmptyMessage(0);
				}
			});
		} else {
			uiHandler.sendEmptyMessage(0);
		}
	}


	/**
	 * Created with this fragment as its callback. handlerMessage treats code 0 as a redraw, code 1
	 * as a request to focus the input, and code 2 as the result of a saveTodo call.
	 */
	private HandlerHelper.MessageHandler uiHandler=new HandlerHelper.MessageHandler(this);
	@Override
	public void handlerMessage(Message msg) {
		switch(msg.what){
			case 0:
				// The rootView check skips the redraw when no view has been built yet.
				if(rootView!=null){
					if(todoList.size()==0&&doneList.size()==0){
						listView.setVisibility(View.GONE);
						noDataView.setVisibility(View.VISIBLE);
					}else{
						listView.setVisibility(View.VISIBLE);
						noDataView.setVisibility(View.GONE);
					}

					// The adapter is created on the first redraw and only refilled afterwards,
					// because it keeps its own copies of the two lists.
					if(adapter==null){
						adapter = new TodoAdapter(todoList,doneList);
						listView.setAdapter(adapter);
					}else{
						adapter.setItems(todoList,doneList);
						adapter.notifyDataSetChanged();
					}

					// The login prompt is wanted when there is at least one item and the account
					// has no uid. In select mode the choice is only stored, and exitSelectMode
					// applies it later.
					if((todoList.size()>0||doneList.size()>0)&&TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())){
						loginVisibility=View.VISIBLE;
					}
					else{
						loginVisibility=View.GONE;
					}

					if(!selectMode){
						loginLayout.setVisibility(loginVisibility);
					}
				}
				break;
			case 1:
				if(rootView!=null){
					inputEdit.requestFocus();
				}
				break;
			case 2:
				// msg.obj is the saved item, arg1 is saveTodo's action code, and arg2 is the new
				// done or star value.
				TodoItemBean item = (TodoItemBean) msg.obj;
				int action = msg.arg1;
				int done = msg.arg2;
				// Action 0 puts the new item at the top of the adapter's copy, clears the input,
				// redraws, refocuses the field and sets the host activity's result to RESULT_OK.
				if (action == 0) {
					adapter.addFirst(item);
					inputEdit.setText("");
					uiHandler.sendEmptyMessage(0);
					uiHandler.sendEmptyMessage(1);
					activity.setResult(Activity.RESULT_OK);
				} else if (action == 1) {
					item.todoData.isDone = done;
					uiHandler.sendEmptyMessage(0);
					activity.setResult(Activity.RESULT_OK);
				} else if (action == 2) {
					// Action 2 re-sorts only the list that holds the item, since a star change can
					// move the item to or from the top.
					item.todoData.star = done;
					if (item.todoData.isDone!=0) {
						Collections.sort(doneList, todoComparator);
					} else {
						Collections.sort(todoList, todoComparator);
					}
					uiHandler.sendEmptyMessage(0);
					activity.setResult(Activity.RESULT_OK);
				} else if (action == 3) {
					// Action 3 removes the item from the list that its done state places it in.
					if (item.todoData.isDone == 0) {
						todoList.remove(item);
					} else {
						doneList.remove(item);
					}
					uiHandler.sendEmptyMessage(0);
					activity.setResult(Activity.RESULT_OK);
				}
				break;
		}
	}
	/**
	 * Returns true when a non-blank title was saved; whitespace-only input is just cleared. The
	 * new item carries id -1 so that saveTodo takes its insert branch, and loadData then reloads
	 * everything from the database.
	 */
	private boolean addTodo() {
		boolean ret = false;
		String value = this.inputEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(value)) {
			TodoItemBean item = new TodoItemBean();
			item.id = -1;
			item.title = value;
			saveTodo(item, 0,0);
			loadData();
			ret = true;

			// 统计待办页面New事件点击数
			UmengStats.onEvent(ApplicationManager.sContext, "todo", "inputClick");

		} else {
			this.inputEdit.setText("");
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// Back hides the keyboard before finishing the activity.
				hideSoftInput();
				activity.finish();
				break;
			case R.id.btn_add:
				addTodo();
				break;
			// Tapping the empty-state view opens the editor in a new task with page_id -6,
			// selectType 2 and only_one_str set, then logs a click event.
			case R.id.iv_nodata:
				Intent it = new Intent(activity, UGCDataAddActivity.class);
				it.putExtra("only_one_str", true);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("page_id", -6);
				it.putExtra("selectType", 2);
				activity.startActivity(it);
				StatisticsUtils.logEvent("click", -1105, 22, 0, "-6", "");
				break;
		}
	}

	// action: 0 add, 1 change done state, 2 change star, 3 delete
	private void saveTodo(TodoItemBean item, int action, int done) {
		DBManager dbManager = DBManager.getInstance(activity);
		// Every save marks the row as unsynced. In the insert branch, id -1 selects the branch,
		// and the start and notify fields both get the current local date and minute.
		item.isSyn=0;
		if (item.id == -1) {
			item.data = item.getTodoDataStr();
			item.lineType = 4;
			item.subCatId = 4001;
			item.isRing = 0;
			item.updateTime = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar months start at 0, so month index 2 is stored as 3 and passed back to
			// cal.set as 2. Seconds and milliseconds keep their current values, because this set
			// call leaves them unchanged.
			int month = cal.get(Calendar.MONTH) + 1;
			int date = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			item.syear = year;
			item.smonth = month;
			item.sdate = date;
			item.shour = hour;
			item.sminute = minute;
			item.nyear = year;
			item.nmonth = month;
			item.ndate = date;
			item.nhour = hour;
			item.nminute = minute;
			cal.set(year, month - 1, date, hour, minute);
			item.time = cal.getTimeInMillis();
			item.flag = 5;
			// The row id returned by the insert replaces -1, narrowed to int.
			item.id = (int) dbManager.insert(item);
		} else {
			// Updates and deletes rebuild time from the stored start fields. The time therefore
			// follows syear through sminute, not the moment of the edit.
			item.flag = 6;
			item.lineType = 4;
			item.subCatId = 4001;
			item.updateTime = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.set(item.syear, item.smonth - 1, item.sdate, item.shour, item.sminute);
			item.time = cal.getTimeInMillis();
			// A done-state change sets every sub-item to the same state. It also moves the item
			// between the two lists here, on the calling thread, and keeps the target list sorted.
			// Finishing an item also turns its ring off.
			if (action == 1) {
				item.todoData.isDone = done;
				if (item.todoData.isDone == 0) {
					for (DataTodoBean.DataSubToDoBean subToDoBean : item.todoData.list) {
						subToDoBean.done = 0;
					}
					doneList.remove(item);
					todoList.add(item);
					Collections.sort(todoList, todoComparator);
				} else {
					for (DataTodoBean.DataSubToDoBean subToDoBean : item.todoData.list) {
						subToDoBean.done = 1;
					}
					item.isRing = 0;
					todoList.remove(item);
					doneList.add(item);
					Collections.sort(doneList, todoComparator);
				}
			} else if (action == 2) {
				item.todoData.star = done;
			}else if(action == 3){
				item.flag = 7;
			}
			if(action == 3){
				if (!TextUtils.isEmpty(item.sid)) {
					dbManager.updateFlag(item.id, 7, 0);
				} else {
					dbManager.deleteById(item.id);
				}
			}else{
				item.isSyn=0;
				item.data = item.getTodoDataStr();
				dbManager.update(item);
			}
		}
		// Message 2 carries the result to handlerMessage. RefreshManager is told about the change
		// with this class name as the source.
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = item;
		msg.arg1 = action;
		msg.arg2 = done;
		uiHandler.sendMessage(msg);
		RefreshManager.getInstance(activity).notifyDataChanged(item.id,item.flag,item.lineType,item.subCatId,false,TodoFragment.class.getName());
	}

	/**
	 * Hides the keyboard through the list view's window token. Nothing happens when the input
	 * method manager reports no active input.
	 */
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
		}
	}

	/**
	 * Reverses what the long press set up: clears the selection, re-enables the input and
	 * pull-to-refresh, and shows the login prompt again only if it was wanted.
	 */
	public void exitSelectMode(){
		selectMode=false;
		inputEdit.setEnabled(true);
		selectedItems.clear();
		adapter.notifyDataSetChanged();
		if(recordHost != null){
			recordHost.getPullToRefreshView().setIsCanPullToRefresh(true);
		}
		if(loginVisibility==View.VISIBLE) {
			loginLayout.setVisibility(loginVisibility);
		}
	}

	/**
	 * Gives the same result as isSelectMode.
	 */
	public boolean isInSelectMode() { return isSelectMode(); }

	public boolean isSelectMode() {
		return selectMode;
	}

	public void toggleSelectAll(){
		TextView selectAllText = null, deleteAllText = null, deleteModeTitle = null;
		CheckBox selectAllBox =null;

		// The host controls stay null when getActivity returns null, and each update below skips a
		// null control.
		UGCDataListActivity ugcDataListActivity = (UGCDataListActivity) getActivity();
		if(ugcDataListActivity!=null){
			selectAllText = ugcDataListActivity.getSelectAllTextView();
			deleteAllText = ugcDataListActivity.getDeleteTextView();
			deleteModeTitle = ugcDataListActivity.getTitleTextView();
			selectAllBox = ugcDataListActivity.getSelectAllCheckBox();
		}

		// When every item is already selected, the selection is emptied; otherwise it is replaced
		// by all items of both lists. Example: with 2 open items, 1 done item and 1 selected, all
		// 3 become selected and the title shows a count of 3.
		if(selectedItems.size()==todoList.size()+doneList.size()){
			selectedItems.clear();
			if(selectAllText != null ) {
				selectAllText.setText(R.string.msg_select_all);
			}
			if(deleteAllText != null ) {
				deleteAllText.setTextColor(getResources().getColor(R.color.color_AEAEAE));
			}
			if(deleteModeTitle != null ) {
				deleteModeTitle.setText(R.string.please_select_item);
			}
			if(selectAllBox != null ) {
				selectAllBox.setChecked(false);
			}
		}else{
			selectedItems.clear();
			selectedItems.addAll(todoList);
			selectedItems.addAll(doneList);

			if(selectAllText != null ) {
				selectAllText.setText(R.string.msg_select_none);
			}
			if(deleteAllText != null ) {
				deleteAllText.setTextColor(getResources().getColor(R.color.color_ff3322));
			}
			if(deleteModeTitle != null ) {
				deleteModeTitle.setText(activity.getString(R.string.selected_item_count, selectedItems.size()));
			}
			if(selectAllBox != null ) {
				selectAllBox.setChecked(true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void deleteSelected(){
		// Does nothing when nothing is selected; otherwise it asks for confirmation before
		// deleting.
		if(selectedItems.size()!=0){
			final ConfirmDialog2 dialog=new ConfirmDialog2(activity);
			dialog.setMessage(R.string.isDel).setNegativeButton(R.string.cancel,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.btn_ok, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((UGCDataListActivity)activity).onDeleteStarted();
					// Database deletes run off the UI thread on a copy of the selection. The lists
					// are updated on the UI thread afterwards.
					final List<CalendarEvent> toDelete = new ArrayList<CalendarEvent>(selectedItems);
					ApplicationManager.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							// Each selected row goes through deleteEvent on the background thread,
							// with one database call per item.
							for(final CalendarEvent event:toDelete){
								deleteEvent(event, "");
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Runs before exitSelectMode, which clears selectedItems.
									for( CalendarEvent event:toDelete){
										if(todoList.contains(event)){
											todoList.remove(event);
										}
										else if(doneList.contains(event)){
											doneList.remove(event);
										}
										// RefreshManager is told about each deletion with flag 7
										// and an empty source name.
										RefreshManager.getInstance(activity).notifyDataChanged(event.id,7,event.lineType,event.subCatId,false,"");
									}

									adapter.setItems(todoList,doneList);
									adapter.notifyDataSetChanged();
									if(todoList.size()==0&&doneList.size()==0){
										noDataView.setVisibility(View.VISIBLE);
										listView.setVisibility(View.GONE);
									}

									exitSelectMode();
								}
							});
						}
					});
				}
			}).show();
		}
	}

	private void deleteEvent(CalendarEvent event, String uuid) {
		DBManager dbManager = DBManager.getInstance(activity);
		if (!TextUtils.isEmpty(event.sid)||!TextUtils.isEmpty(dbManager.querySid(event.id))) {
			event.flag = 7;
			event.isSyn = 0;
			dbManager.updateFlagAndSync(event.id, event.flag, event.isSyn, true);
		} else {
			dbManager.deleteById(event.id);
		}
	}

	/**
	 * Counts items only; the divider row that the adapter adds is not included.
	 */
	private int getTotalCount(){
		return todoList.size() + doneList.size();
	}

	@Override
	public void onPause() {
		super.onPause();
		com.d.a.b_2.b("main.recordView.todo");
	}

	@Override
	public void onResume() {
		super.onResume();
		com.d.a.b_2.a("main.recordView.todo");
		// A signed-in account hides the login prompt and records GONE, so exitSelectMode will not
		// bring the prompt back.
		if(!TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())){
			loginLayout.setVisibility(View.GONE);
			loginVisibility=View.GONE;
		}
	}

	/**
	 * Keeps its own copies of the open and done lists, filled by the constructor and setItems.
	 * Changes to the fragment's lists reach the rows only after setItems runs.
	 */
	private class TodoAdapter extends BaseAdapter {
		private ArrayList<TodoItemBean> undoneItems = new ArrayList<>();
		private ArrayList<TodoItemBean> doneItems = new ArrayList<>();

		public TodoAdapter(ArrayList<TodoItemBean> undone, ArrayList<TodoItemBean> done) {
			undoneItems.clear();
			doneItems.clear();
			undoneItems.addAll(undone);
			doneItems.addAll(done);
		}

		/**
		 * Changes only the adapter's copy, and the next setItems call replaces that copy.
		 */
		public void addFirst(TodoItemBean item) {
			undoneItems.add(0, item);
			adapter.notifyDataSetChanged();
		}

		public void setItems(ArrayList<TodoItemBean> undone, ArrayList<TodoItemBean> done) {
			undoneItems.clear();
			doneItems.clear();
			undoneItems.addAll(undone);
			doneItems.addAll(done);
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int count;
			// The divider row is counted only when there is at least one done item. For 3 open and
			// 2 done items getCount returns 6; for 3 open and 0 done it returns 3.
			if (doneItems.size() == 0) {
				count = undoneItems.size();
			}else {
				count = undoneItems.size() + doneItems.size() + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Positions are not looked up through getItem or getItemId; the listeners map
			// positions to the lists themselves.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Type 1 is the divider, at the position right after the last open item; every other
		 * position is type 0.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = 0;
			if (position == undoneItems.size()) {
				type = 1;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int un_count = undoneItems.size();
			if (position == un_count) {
				// The divider view carries no tag and item rows carry a ViewHolder tag. The tag
				// therefore tells which kind a recycled view is, and a view of the wrong kind is
				// inflated again.
				if (convertView == null || convertView.getTag() != null) {
					convertView = layoutInflater.inflate(R.layout.adapter_todo_list_done, null);
				}
			} else {
				TodoItemBean todo;
				if (position > un_count) {
					todo = doneItems.get(position - un_count - 1);
				} else {
					todo = undoneItems.get(position);
				}
				ViewHolder h;
				if (convertView == null || convertView.getTag() == null) {
					convertView = TodoFragment.this.layoutInflater.inflate(R.layout.adapter_todo_list, null);
					h = new ViewHolder();
					h.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
					h.selectedIcon.setOnClickListener(checkClickListener);
					h.importantIcon = (ImageView) convertView.findViewById(R.id.iv_important);
					h.titleView = (TextView) convertView.findViewById(R.id.tv_title);
					h.timeView = (TextView) convertView.findViewById(R.id.tv_time);
					h.doneCountView = (TextView) convertView.findViewById(R.id.tv_doneCount);
					h.importantLayout = (LinearLayout) convertView.findViewById(R.id.ll_important);
					h.deleteMarkBox=(CheckBox) convertView.findViewById(R.id.deleteMarkView);
					h.importantLayout.setOnClickListener(starClickListener);
					convertView.setTag(h);
				} else {
					h = (ViewHolder) convertView.getTag();
				}

				// Select mode shows the delete check box and disables the tick and star controls,
				// so taps only change the selection.
				h.deleteMarkBox.setVisibility(selectMode?View.VISIBLE:View.GONE);
				h.deleteMarkBox.setChecked(selectedItems.contains(todo));

				h.selectedIcon.setEnabled(!selectMode);
				h.importantLayout.setEnabled(!selectMode);

				// The row position is stored as the tag so that the shared click listeners can
				// find the item.
				h.selectedIcon.setTag(position);
				h.importantLayout.setTag(position);
				h.titleView.setText(todo.title);
				if (todo.todoData.isDone == 0) {
					h.selectedIcon.setImageResource(R.drawable.check_box_bg);
					// setFlags(0) also clears anti-aliasing, so it is turned back on. Resetting
					// the flags removes any strikethrough left on a recycled row.
					h.titleView.getPaint().setFlags(0);
					h.titleView.getPaint().setAntiAlias(true);
				} else {
					h.selectedIcon.setImageResource(R.drawable.check_box_sel);
					h.titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					h.titleView.getPaint().setAntiAlias(true);
				}
				if (todo.todoData.star == 0) {
					h.importantIcon.setImageResource(R.drawable.todo_star_off);
				} else {
					h.importantIcon.setImageResource(R.drawable.todo_star_on);
				}
				// The date and time show only for items whose ring is on.
				if (todo.isRing == 0) {
					h.timeView.setVisibility(View.GONE);
				} else {
					h.timeView.setVisibility(View.VISIBLE);
					h.timeView.setText(CommonUtils.formatDate(todo.syear, todo.smonth, todo.sdate, todo.isNormal) + " " + CommonUtils.formatTime(todo.shour, todo.sminute));
				}
				// Sub-items show as a done count over the total, for example 2/5 when two of five
				// have done above 0.
				if (todo.todoData.list.size() == 0) {
					h.doneCountView.setVisibility(View.GONE);
				} else {
					h.doneCountView.setVisibility(View.VISIBLE);
					int doneCount = 0;
					for (DataTodoBean.DataSubToDoBean subToDoBean : todo.todoData.list) {
						if (subToDoBean.done > 0) {
							doneCount++;
						}
					}
					h.doneCountView.setText(doneCount + "/" + todo.todoData.list.size());
				}
			}
			return convertView;
		}

		private View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tick box flips isDone through saveTodo action 1. A position that
				// maps outside doneItems is ignored.
				int pos = (Integer) v.getTag();
				TodoItemBean todo = null;
				if (pos >= undoneItems.size()) {
					int index = pos - undoneItems.size() - 1;
					if (index >= 0 && index < doneItems.size()) {
						todo = doneItems.get(index);
					}
				} else {
					todo = undoneItems.get(pos);
				}
				if (todo != null) {
					saveTodo(todo, 1, todo.todoData.isDone == 0 ? 1 : 0);
				}
			}
		};

		private View.OnClickListener starClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the star area flips star between 0 and 1 through saveTodo action 2.
				int pos = (Integer) v.getTag();
				TodoItemBean todo;
				if (pos >= undoneItems.size()) {
					todo = doneItems.get(pos - undoneItems.size() - 1);
				} else {
					todo = undoneItems.get(pos);
				}
				saveTodo(todo, 2, todo.todoData.star == 0 ? 1 : 0);
			}
		};
	}

	/**
	 * Caches a row's child views, so getView looks them up once per inflated row.
	 */
	class ViewHolder{
		ImageView selectedIcon;
		ImageView importantIcon;
		LinearLayout importantLayout;
		TextView titleView;
		TextView timeView;
		TextView doneCountView;
		CheckBox deleteMarkBox;
	}

	// Starred items first, then newer items first
	Comparator<TodoItemBean> todoComparator = new Comparator() {
		@Override
		public int compare(Object o, Object o2) {
			return compareItems((TodoItemBean) o, (TodoItemBean) o2);
		}

		public int compareItems(TodoItemBean item1, TodoItemBean item2) {
			int res = -1;
			if (item1.todoData != null && item2.todoData != null) {
				if (item1.todoData.star < item2.todoData.star) {
					return 1;
				} else if (item1.todoData.star > item2.todoData.star) {
					return -1;
				}
			}
			long tempTime = item1.time - item2.time;
			if (tempTime < 0) {
				res = 1;
			} else if (tempTime == 0) {
				res = 0;
			}
			return res;
		}
	};
}
