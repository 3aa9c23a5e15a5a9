package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean.DataSubToDoBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notice.FestivalDateTimeDialog;
import cn.ralvitor.ecalendar.tools.todo.TodoItemDialog;

import java.util.Calendar;

/**
 * Receives handler messages on the main thread through handlerMessage, so UI refreshes run after
 * the click or dialog callback that queued them.
 */
public class AddTodoFragment extends Fragment implements View.OnClickListener, HandlerHelper.MessageCallback {

	private View rootView = null;
	private Activity activity = null;

	private TodoItemBean todoData = new TodoItemBean();

	private EditText titleEdit;

	private EditText footerEdit;

	private ListView listView;
	private TodoAdapter adapter;
	private ImageView isDoneView;
	private TextView addDateView;
	private TextView selectDateView;
	private TextView selectTimeView;
	private ImageView clearDateView;
	private LinearLayout dateTimeLayout;

	private int dataId = -1;

	/**
	 * Set by sub-item, done-state, date-picker and footer-entry changes. handleExit reads it to
	 * decide whether leaving needs validation.
	 */
	private boolean modified = false;

	public static AddTodoFragment newInstance() {
		return new AddTodoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and reused. When the fragment's view is recreated, the old
		// view must be detached from its previous parent, because a view with a parent cannot be
		// added to another one.
		if (null == rootView) {
			activity = getActivity();
			rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_todo, null);
			initData();
			initViews();
			initContent();

		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initData() {
		Intent i = activity.getIntent();
		dataId = i.getIntExtra("data_id", -1);

		todoData.lineType = 4;
		todoData.subCatId = 4001;
		todoData.isRing = 0;
		if (dataId == -1) {
			todoData.todoData = new DataTodoBean();

			int year = i.getIntExtra("year", 0);
			int month = i.getIntExtra("month", 0);
			int date = i.getIntExtra("date", 0);
			Calendar c = Calendar.getInstance();
			// A date extra of 0 falls back to today, and then the year and month extras are
			// ignored too. Calendar.MONTH is 0-based, so March (2) is stored as 3. Hour and minute
			// always come from the current time.
			if (date == 0) {
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH) + 1;
				date = c.get(Calendar.DATE);
			}
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			todoData.syear = year;
			todoData.smonth = month;
			todoData.sdate = date;
			todoData.shour = hour;
			todoData.sminute = minute;
			// The n* fields mirror the s* fields. Every path in this class that sets a date writes
			// both sets.
			todoData.nyear = year;
			todoData.nmonth = month;
			todoData.ndate = date;
			todoData.nhour = hour;
			todoData.nminute = minute;

			// isNormal 1 is the solar-date form, matching isSolar ? 1 : 0 in the picker callback.
			todoData.isNormal = 1;
		}
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.listView);
		View headerView = LayoutInflater.from(activity).inflate(R.layout.activity_edit_todo_header, null);
		// The header occupies list position 0, so a sub-item at list index i sits at position i +
		// 1.
		listView.addHeaderView(headerView);

		isDoneView = (ImageView) headerView.findViewById(R.id.iv_isDone);
		isDoneView.setOnClickListener(this);

		addDateView = (TextView) headerView.findViewById(R.id.tv_adddate);
		addDateView.setOnClickListener(this);

		selectDateView = (TextView) headerView.findViewById(R.id.tv_selectdate);
		selectDateView.setOnClickListener(this);

		selectTimeView = (TextView) headerView.findViewById(R.id.tv_selecttime);
		selectTimeView.setOnClickListener(this);

		clearDateView = (ImageView) headerView.findViewById(R.id.iv_clearDate);
		clearDateView.setOnClickListener(this);

		dateTimeLayout = (LinearLayout) headerView.findViewById(R.id.layout_datetime);

		titleEdit = (EditText) headerView.findViewById(R.id.et_title);
		titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the title scrolls toward the end of the list and moves input to
				// the footer box, so the user can start typing sub-items.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (adapter.getCount() > 0) {
						listView.setSelection(adapter.getCount() - 1);
					}
					titleEdit.clearFocus();
					footerEdit.requestFocus();
					return true;
				}
				return false;
			}
		});

		titleEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Handles a hardware Enter on key-up the same way as the IME Done action.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					if (adapter.getCount() > 0) {
						listView.setSelection(adapter.getCount() - 1);
					}
					titleEdit.clearFocus();
					footerEdit.requestFocus();
					return true;
				}

				return false;
			}
		});

		View footerView = LayoutInflater.from(activity).inflate(R.layout.activity_edit_todo_footer, null);
		listView.addFooterView(footerView);

		footerEdit = (EditText) footerView.findViewById(R.id.editText1);
		footerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Each Done turns the trimmed text into a sub-item and empties the box. Blank
					// text is rejected by addSubTodo, but the box is still cleared.
					addSubTodo(footerEdit.getText().toString().trim());
					footerEdit.setText("");
					return true;
				}

				return false;
			}
		});

		footerEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					addSubTodo(footerEdit.getText().toString().trim());
					footerEdit.setText("");
					return true;
				}

				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions outside the sub-items are ignored: 0 is the header and size + 1 is the
				// footer. With 3 items, positions 1..3 map to indexes 0..2.
				if (position < 1 || position > todoData.todoData.list.size()) {
					return;
				}
				final DataSubToDoBean data = todoData.todoData.list.get(position - 1);

				TodoItemDialog dialog = new TodoItemDialog(activity, data);
				dialog.setListener(new TodoItemDialog.TodoItemListener() {

					@Override
					public void onEdited(DataSubToDoBean data) {
						handler.sendEmptyMessage(0);
						modified = true;
					}

					@Override
					public void onDoneChanged(DataSubToDoBean data) {

						if (data.done == 0) {
							todoData.todoData.isDone = 0;
						} else {
							todoData.countDone();
							todoData.todoData.isDone = todoData.doneCount == todoData.totalCount ? 1 : 0;
						}
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(0);
						modified = true;
					}

					@Override
					public void onDeleted(DataSubToDoBean data) {

						todoData.todoData.list.remove(data);
						todoData.countDone();
						todoData.todoData.isDone = (todoData.totalCount > 0 && todoData.doneCount == todoData.totalCount) ? 1 : 0;

						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(0);
						modified = true;
					}
				});

				dialog.show();
			}
		});

	}

	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (adapter == null) {
				adapter = new TodoAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			break;

		case 2:

			String title = titleEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(title)) {
				todoData.title = title;
			}
			titleEdit.setText(todoData.title);
			titleEdit.setSelection(todoData.title.length());

			if (todoData.todoData.isDone == 1) {
				isDoneView.setImageResource(R.drawable.check_box_sel);
			} else {
				isDoneView.setImageResource(R.drawable.check_box_bg);
			}

			// Any non-zero isRing counts as having a date: the date/time row is shown and the "add
			// date" view is hidden.
			if (todoData.isRing != 0) {
				selectDateView.setText(AdvanceFormatter.formatDate(todoData.syear, todoData.smonth, todoData.sdate, todoData.isNormal == 1));
				selectTimeView.setText(CommonUtils.formatTime(todoData.shour, todoData.sminute));

				dateTimeLayout.setVisibility(View.VISIBLE);
				addDateView.setVisibility(View.GONE);
			} else {

				dateTimeLayout.setVisibility(View.GONE);
				addDateView.setVisibility(View.VISIBLE);
			}

			break;
		}

	}

	@Override
	public void onClick(View v) {
		if (v == isDoneView) {

			// (isDone + 1) % 2 toggles between 0 and 1. The new state is copied to every sub-item,
			// and doneCount is set to match without recounting.
			todoData.todoData.isDone = (todoData.todoData.isDone + 1) % 2;
			for (DataSubToDoBean data : todoData.todoData.list) {
				data.done = todoData.todoData.isDone;
			}
			todoData.doneCount = todoData.todoData.isDone == 1 ? todoData.totalCount : 0;

			isDoneView.setImageResource(todoData.todoData.isDone == 1 ? R.drawable.check_box_sel : R.drawable.check_box_bg);
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(0);

			modified = true;
		} else if (v == addDateView) {
			showDatePicker(1);
		} else if (v == selectDateView) {
			showDatePicker(1);
		} else if (v == selectTimeView) {
			showDatePicker(2);
		} else if (v == clearDateView) {
			// Clearing the date resets it to now and sets isRing to 0, so message 2 hides the date
			// row. The s* and n* values stay filled for saveTodo.
			todoData.isRing = 0;
			Calendar c = Calendar.getInstance();
			todoData.syear = c.get(Calendar.YEAR);
			todoData.smonth = c.get(Calendar.MONTH) + 1;
			todoData.sdate = c.get(Calendar.DATE);
			todoData.shour = c.get(Calendar.HOUR_OF_DAY);
			todoData.sminute = c.get(Calendar.MINUTE);
			todoData.isNormal = 1;

			todoData.nyear = todoData.syear;
			todoData.nmonth = todoData.smonth;
			todoData.ndate = todoData.sdate;
			todoData.nhour = todoData.shour;
			todoData.nminute = todoData.sminute;

			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * firstTab selects the dialog's opening tab. Date clicks pass 1 and the time click passes 2.
	 * The keyboard is hidden first so it does not cover the dialog.
	 */
	private void showDatePicker(int firstTab) {
		hideKeyboard();
		FestivalDateTimeDialog dialog = new FestivalDateTimeDialog(activity, true);
		dialog.bindData(todoData, true, false, false, 0);
		dialog.setListener(new FestivalDateTimeDialog.OnDateTimeSelectedListener() {

			@Override
			public void onSubmit(boolean isSolar, boolean isAlarm, int year, int month, int date, int hour, int minute, int alarmNum) {

				// Any submitted choice sets isRing to 2 and writes both the s* and n* date fields.
				todoData.isRing = 2;
				todoData.syear = year;
				todoData.smonth = month;
				todoData.sdate = date;
				todoData.shour = hour;
				todoData.sminute = minute;
				todoData.nyear = year;
				todoData.nmonth = month;
				todoData.ndate = date;
				todoData.nhour = hour;
				todoData.nminute = minute;
				todoData.isNormal = isSolar ? 1 : 0;

				handler.sendEmptyMessage(2);

				modified = true;
			}

			@Override
			public void onCancel() {

			}
		});

		dialog.selectTab(firstTab);
		dialog.show();
	}

	private boolean addSubTodo(String title) {
		boolean ret = false;
		if (!TextUtils.isEmpty(title)) {
			modified = true;

			DataSubToDoBean data = new DataTodoBean.DataSubToDoBean();
			data.text = title;
			todoData.todoData.list.add(data);

			todoData.todoData.isDone = 0;

			handler.sendEmptyMessage(2);

			handler.sendEmptyMessage(0);
			// The Runnable is queued behind messages 2 and 0, so the adapter already exists and
			// includes the new item when the list scrolls.
			handler.post(new Runnable() {

				@Override
				public void run() {
					listView.setSelection(adapter.getCount() - 1);

					titleEdit.clearFocus();
					footerEdit.requestFocus();
				}
			});

			ret = true;

		}
		return ret;
	}

	public void focusTitle() {
		if (titleEdit != null) {
			titleEdit.requestFocus();
			titleEdit.setSelection(titleEdit.getText().toString().trim().length());

			// The keyboard is shown 100 ms after the focus request rather than in the same call.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					CommonUtils.showKeyboard(titleEdit);
				}
			}, 100);
		}
	}

	private void initContent() {
		if (dataId == -1) {

			focusTitle();

			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(2);
		} else {
			loadTodo(dataId);
		}
	}

	private void loadTodo(int dataId) {
		Cursor c = DBManager.getInstance(activity).queryScheduleById(dataId);
		if (c != null && c.moveToFirst()) {
			if (todoData == null) {
				todoData = new TodoItemBean();
			}
			todoData.id = c.getInt(0);
			todoData.sid = c.getString(1);
			todoData.flag = c.getInt(2);
			todoData.isSyn = c.getInt(3);
			todoData.tx = c.getLong(4);
			todoData.lineType = c.getInt(5);
			todoData.title = c.getString(6);
			todoData.note = c.getString(7);
			todoData.catId = c.getInt(8);
			todoData.isRing = c.getInt(9);
			todoData.ring = c.getString(10);
			todoData.isNormal = c.getInt(11);
			todoData.syear = c.getInt(12);
			todoData.smonth = c.getInt(13);
			todoData.sdate = c.getInt(14);
			todoData.shour = c.getInt(15);
			todoData.sminute = c.getInt(16);
			todoData.nyear = c.getInt(17);
			todoData.nmonth = c.getInt(18);
			todoData.ndate = c.getInt(19);
			todoData.nhour = c.getInt(20);
			todoData.nminute = c.getInt(21);
			todoData.advance = c.getInt(22);
			todoData.cycle = c.getInt(23);
			todoData.cycleWeek = c.getInt(24);
			todoData.data = c.getString(25);
			todoData.otherData = c.getString(26);
			todoData.time = c.getLong(27);
			todoData.subCatId = c.getInt(28);
			todoData.formatVersionCode = c.getInt(29);
			todoData.updateTime = c.getLong(30);

			todoData.parseJson(todoData.data);
		}
		// The cursor is closed whether or not a row was found, and both refresh messages are sent
		// either way.
		if (c != null) {
			c.close();
		}
		handler.sendEmptyMessage(0);
		handler.sendEmptyMessage(2);

	}

	public void close2() { closeActivity2(); }

	public void closeActivity2() {
		((EFragmentActivity) activity).close();
	}

	/**
	 * Checks run in order: an empty trimmed title shows a toast, then a title longer than 100
	 * characters (counted before trimming) gets an inline error. Footer text not yet confirmed is
	 * added as a sub-item, so it is saved rather than lost.
	 */
	public void submit() {
		if (titleEdit != null) {
			if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
				CommonUtils.showToast(activity, "待办名称不能为空");
				titleEdit.requestFocus();
			} else {
				if (titleEdit.getText().toString().length() > 100) {
					titleEdit.setError(CommonUtils.buildErrorText(activity, "内容过长"));
					titleEdit.requestFocus();
				} else {
					String footerTitle = footerEdit.getText().toString().trim();
					if (!TextUtils.isEmpty(footerTitle)) {
						addSubTodo(footerTitle);
					}
					saveTodo();
				}
			}
		}
	}

	/**
	 * Marks the row unsynced and serialises the sub-items into data. time comes from the s*
	 * fields, with the month shifted back to 0-based, so smonth 3 becomes Calendar month 2.
	 * Seconds are left at their current values.
	 */
	private void saveTodo() {
		DBManager dbm = DBManager.getInstance(activity);
		todoData.isSyn = 0;
		todoData.title = titleEdit.getText().toString().trim();
		todoData.data = todoData.getTodoDataStr();
		todoData.updateTime = System.currentTimeMillis();

		Calendar c = Calendar.getInstance();
		c.set(todoData.syear, todoData.smonth - 1, todoData.sdate, todoData.shour, todoData.sminute);

		if (todoData.todoData.isDone == 1) {
			todoData.isRing = 0;
		}

		todoData.time = c.getTimeInMillis();
		// An id of -1 inserts the row with flag 5 and stores the returned row id, cast to int. Any
		// other id updates the row with flag 6.
		if (todoData.id == -1) { // 新增
			todoData.flag = 5;
			long id = dbm.insertTodoItem(todoData);
			todoData.id = (int) id;
		} else { // 编辑
			todoData.flag = 6;
			dbm.updateTodoItem(todoData);
		}
		// Listeners are told about the change before the activity is closed.
		RefreshManager.getInstance(activity).notifyChange(todoData.id, todoData.flag, todoData.lineType, todoData.subCatId);

		activity.setResult(Activity.RESULT_OK);
		((EFragmentActivity) activity).close();

	}

	// Returns false only when the edited todo is valid and may be saved.
	public boolean handleExit() {
		// When nothing was modified, or the title is empty and there are no sub-items, the screen
		// closes without saving and returns true. An invalid title returns true and leaves the
		// screen open. In the valid case pending footer text is added as a sub-item, and this
		// method itself does not save.
		boolean consumed = false;
		if (modified) {
			String title = titleEdit.getText().toString().trim();

			if (TextUtils.isEmpty(title) && todoData.todoData.list.size() < 1) {
				consumed = true;
				((EFragmentActivity) activity).close();
			} else {

				consumed = true;

				if (TextUtils.isEmpty(title)) {
					CommonUtils.showToast(activity, "待办名称不能为空");
					titleEdit.requestFocus();
				} else {
					if (title.length() > 100) {
						titleEdit.setError(CommonUtils.buildErrorText(activity, "内容过长"));
						titleEdit.requestFocus();
					} else {
						String footerTitle = footerEdit.getText().toString().trim();
						if (!TextUtils.isEmpty(footerTitle)) {
							addSubTodo(footerTitle);
						}
						consumed = false;
					}
				}
			}
		} else {
			((EFragmentActivity) activity).close();
			consumed = true;
		}

		return consumed;
	}

	public void hideKeyboard() {
		if (titleEdit != null) {
			CommonUtils.hideKeyboard(titleEdit);
		}

	}

	private class TodoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return todoData.todoData.list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final DataSubToDoBean data = todoData.todoData.list.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_todoedit_list, null);

				holder = new ViewHolder();
				holder.selectedView = (ImageView) convertView.findViewById(R.id.iv_selected);
				holder.selectedView.setOnClickListener(doneClickListener);

				holder.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
				holder.deleteView.setOnClickListener(deleteClickListener);

				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row views are recycled, so the current index is stored on each button at every bind.
			// The two shared listeners read it back from the tag.
			holder.selectedView.setTag(position);
			holder.deleteView.setTag(position);

			if (data.done == 1) {
				holder.selectedView.setImageResource(R.drawable.check_box_sel);
				holder.titleView.setTextColor(getResources().getColor(R.color.grey));

				// A done item is drawn grey with a strikethrough across its whole text.
				SpannableString ss = new SpannableString(data.text);
				ss.setSpan(new StrikethroughSpan(), 0, data.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.titleView.setText(ss);
			} else {
				holder.selectedView.setImageResource(R.drawable.check_box_bg);
				holder.titleView.setTextColor(getResources().getColor(R.color.black));
				holder.titleView.setText(data.text);
			}

			return convertView;
		}

		private View.OnClickListener doneClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				DataSubToDoBean data = todoData.todoData.list.get(pos);
				data.done = (data.done == 0 ? 1 : 0);

				if (data.done == 0) {
					todoData.todoData.isDone = 0;
				} else {
					todoData.countDone();

					todoData.todoData.isDone = todoData.doneCount == todoData.totalCount ? 1 : 0;
				}
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(0);

				modified = true;

			}
		};

		private View.OnClickListener deleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				// pos is an int, so remove(int) deletes by index, not by value.
				todoData.todoData.list.remove(pos);
				todoData.countDone();
				todoData.todoData.isDone = (todoData.totalCount > 0 && todoData.doneCount == todoData.totalCount) ? 1
						: 0;

				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(0);

				modified = true;
			}
		};
	}

	/**
	 * Cached in each row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView selectedView;
		ImageView deleteView;
		TextView titleView;
	}
}
