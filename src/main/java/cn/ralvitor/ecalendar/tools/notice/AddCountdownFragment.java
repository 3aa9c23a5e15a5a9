/*
 * Android fragment form that creates or edits one countdown entry, held in a FestivalItemBean,
 * with a DataFestivalBean carrying the reminder advances and the leap-month flag. onCreateView
 * inflates the layout once, reads the arguments, binds views and then calls loadData. loadData
 * fills the form by one of three paths: guide preload data from GlobalState, a new entry dated
 * from the arguments or today, or an existing record loaded by id. The date, reminder and repeat
 * dialogs write their picks into the beans and post a message code to the handler, which redraws
 * the matching row. The host calls saveCountdown to compute the event and notice times and insert
 * or update through DBManager, and calls getDiscardWarning to ask whether unsaved edits would be
 * lost.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestivalBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.NoticeSelectedDialog;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

import java.util.Calendar;

public class AddCountdownFragment extends Fragment implements View.OnClickListener {
	private View rootView = null;
	private EditText titleEdit, remarkEdit;
	private TextView timeText, noticeText, replyText, calendarTypeText;
	private ViewGroup timeLayout, noticeLayout, replyLayout;
	/**
	 * countdownBean is the record that gets saved; festivalBean holds the advances list and
	 * isLeapMonth and is attached to it as festivalData at save time.
	 */
	private FestivalItemBean countdownBean;
	private DataFestivalBean festivalBean;
	private DBManager countdownManager;
	private RecordGuideNetBean.PreloadData preloadData;
	private Activity activity = null;
	private boolean isGuideAdd = false;
	/**
	 * A value of -1 means a new entry; any other value is the record id to load and update. It
	 * also selects flag 5 or 6 at save and how discard warnings are judged.
	 */
	private int dataId = -1;

	/**
	 * Set only on the edit path, after the form is filled. New and guide entries leave it empty
	 * and are judged by title alone.
	 */
	private String initialContent = "";

	/**
	 * Each code redraws one row from the current bean state: 2003 the date and calendar type, 2008
	 * the reminder, 2009 the repeat. Listeners change the beans first and then send the code.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 2003: // date/time changed
					// The date is formatted as solar when isNormal is 1 and as lunar otherwise,
					// using festivalBean's leap-month flag, then joined to the hour and minute.
					timeText.setText(AdvanceFormatter.formatDate(countdownBean.year, countdownBean.month, countdownBean.date, countdownBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " +
							CommonUtils.formatTime(countdownBean.shour, countdownBean.sminute));
					if (countdownBean.isNormal == 1)
						calendarTypeText.setText(R.string.gongli);
					else
						calendarTypeText.setText(R.string.nongli);
					break;
				case 2008: // notice changed
					if (countdownBean.isRing == 0) {
						noticeText.setText(R.string.noNotice);
					} else {
						noticeText.setText(AdvanceFormatter.formatAdvances(festivalBean.advances));
					}
					break;
				case 2009: // repeat changed
					replyText.setText(CommonUtils.getCycleText(countdownBean.cycle, countdownBean.cycleWeek));
					break;
				default:
					break;
			}
		}
	};

	private NoticeSelectedDialog.OnNoticeSelectListener reminderListener = new NoticeSelectedDialog.OnNoticeSelectListener() {
		@Override
		public void onFlagsSelected(long[] flags) {
			// An empty pick turns the reminder off but keeps a single one-day default (86400
			// seconds). advance is always reset to one day here, so saveCountdown places the
			// notice one day before the event whichever flags were chosen.
			if (flags.length <= 0) {
				festivalBean.advances = new long[]{60 * 60 * 24};
				countdownBean.isRing = 0;
			} else {
				festivalBean.advances = flags;
				countdownBean.isRing = 2;
			}
			countdownBean.advance = 60 * 60 * 24;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onDelaySelected(long delay) {
			// A negative delay turns the reminder off and any other delay turns it on with isRing
			// 2. Either way the advances collapse to the single one-day entry.
			if (delay < 0) {
				countdownBean.isRing = 0;
			} else {
				countdownBean.isRing = 2;
			}
			festivalBean.advances = new long[]{60 * 60 * 24};
			countdownBean.advance = 60 * 60 * 24;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onCancel() {

		}
	};

	private NoticeThreadPool.RepeatListener repeatListener = new NoticeThreadPool.RepeatListener() {
		@Override
		public void onRepeatSelected(int cycleType, int cycleWeek) {
			countdownBean.cycle = cycleType;
			countdownBean.cycleWeek = cycleWeek;
			handler.sendEmptyMessage(2009);
		}

		@Override
		public void onCancel() {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once. On later calls it is detached from its old parent, because
		// a View that already has a parent cannot be added to another one.
		if (rootView == null) {
			activity = getActivity();
			rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_countdown, null);
			// Order matters: readArguments sets dataId, isGuideAdd and the manager; bindViews
			// needs rootView; loadData writes into the bound views.
			readArguments();
			bindViews();
			loadData();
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

	private void readArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			isGuideAdd = bundle.getBoolean("isGuideAdd", false);
			dataId = bundle.getInt("data_id", -1);
		}
		countdownManager = DBManager.getInstance(activity);
	}

	private void bindViews() {
		titleEdit = (EditText) rootView.findViewById(R.id.et_countdown_title);
		focusTitle();
		timeLayout = (LinearLayout) rootView.findViewById(R.id.ll_select_time_countdown);
		timeLayout.setOnClickListener(this);
		noticeLayout = (ViewGroup) rootView.findViewById(R.id.ll_select_notice_countdown);
		noticeLayout.setOnClickListener(this);
		replyLayout = (ViewGroup) rootView.findViewById(R.id.ll_select_reply_countdown);
		replyLayout.setOnClickListener(this);
		timeText = (TextView) rootView.findViewById(R.id.text_time_countdown);
		noticeText = (TextView) rootView.findViewById(R.id.text_notice_countdown);
		replyText = (TextView) rootView.findViewById(R.id.text_reply_countdown);
		remarkEdit = (EditText) rootView.findViewById(R.id.et_remark);
		calendarTypeText = (TextView) rootView.findViewById(R.id.tv_gongli_nongli);
	}

	private void loadData() {
		// The beans are created only once. On the edit path loadBean may replace countdownBean and
		// fillFromBean replaces festivalBean.
		if (countdownBean == null) {
			countdownBean = new FestivalItemBean();
			festivalBean = new DataFestivalBean();
		}
		// The guide path wins over dataId whenever isGuideAdd is set and preload data exists. Only
		// the edit path takes a snapshot.
		if (isGuideAdd && GlobalState.preloadData != null) {
			preloadData = GlobalState.preloadData;
			fillFromPreload();
		} else if (dataId == -1) {
			fillNewData();
		} else {
			loadBean();
			fillFromBean();
			initialContent = buildContentSnapshot();
		}
	}

	/**
	 * Changes are detected by comparing the displayed text of the five fields, so a change that
	 * formats to the same text counts as no change.
	 */
	private String buildContentSnapshot() {
		return String.valueOf(titleEdit.getText()) + timeText.getText() + noticeText.getText()
				+ replyText.getText() + remarkEdit.getText();
	}

	private void fillFromPreload() {
		// The calendar starts at now. If start_time is absent or not a number, the date and time
		// fields take the current moment; otherwise start_time is read as epoch milliseconds.
		Calendar calendar = Calendar.getInstance();
		titleEdit.setText(preloadData.title);
		titleEdit.setSelection(preloadData.title.length());
		if (!TextUtils.isEmpty(preloadData.start_time)) {
			try {
				calendar.setTimeInMillis(Long.parseLong(preloadData.start_time));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		countdownBean.year = calendar.get(Calendar.YEAR);
		countdownBean.month = calendar.get(Calendar.MONTH) + 1;
		countdownBean.date = calendar.get(Calendar.DAY_OF_MONTH);
		countdownBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
		countdownBean.sminute = calendar.get(Calendar.MINUTE);
		if (!TextUtils.isEmpty(preloadData.is_normal)) {
			try {
				// A value that fails to parse is logged and leaves the bean's existing value in
				// place, as do the other parse blocks below.
				countdownBean.isNormal = Integer.parseInt(preloadData.is_normal);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(preloadData.advance)) {
			try {
				// advance is in seconds, matching the times-1000 in saveCountdown. A negative
				// value sets isRing to 0 but is still stored as the only advance.
				countdownBean.advance = Integer.parseInt(preloadData.advance);
				if (countdownBean.advance < 0) {
					countdownBean.isRing = 0;
				}
				festivalBean.advances = new long[]{countdownBean.advance};
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			countdownBean.advance = (60 * 60 * 24);
			festivalBean.advances = new long[]{countdownBean.advance};
		}
		noticeText.setText(AdvanceFormatter.formatAdvances(festivalBean.advances));
		if (!TextUtils.isEmpty(preloadData.cycle_type)) {
			try {
				int cycleType = Integer.parseInt(preloadData.cycle_type);
				// cycleWeek defaults to 0 when absent. If cycle_week fails to parse, the exception
				// skips both assignments, so cycle stays unchanged as well.
				int cycleWeek = 0;
				if (!TextUtils.isEmpty(preloadData.cycle_week)) {
					cycleWeek = Integer.parseInt(preloadData.cycle_week);
				}
				countdownBean.cycle = cycleType;
				countdownBean.cycleWeek = cycleWeek;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		replyText.setText(CommonUtils.getCycleText(countdownBean.cycle, countdownBean.cycleWeek));
		// The date row and calendar type are drawn through the handler, so they update on a later
		// pass of the message loop rather than immediately.
		handler.sendEmptyMessage(2003);
	}

	private void fillNewData() {
		Calendar calendar = Calendar.getInstance();
		// year, month and date come from the arguments, with month 1-based. All three must be
		// nonzero; otherwise today's date is used.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		int year = args.getInt("year", 0);
		int month = args.getInt("month", 0);
		int date = args.getInt("date", 0);
		if (year != 0 && month != 0 && date != 0) {
			countdownBean.year = year;
			countdownBean.month = month;
			countdownBean.date = date;
		} else {
			countdownBean.year = calendar.get(Calendar.YEAR);
			countdownBean.month = calendar.get(Calendar.MONTH) + 1;
			countdownBean.date = calendar.get(Calendar.DAY_OF_MONTH);
		}
		// The hour is the current one and the minute is zero, so opening the form at 14:37
		// proposes 14:00.
		countdownBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
		countdownBean.sminute = 0;
		countdownBean.advance = 60 * 60 * 24;
		festivalBean.advances = new long[]{countdownBean.advance};
		noticeText.setText(AdvanceFormatter.formatAdvances(festivalBean.advances));
		timeText.setText(AdvanceFormatter.formatDate(countdownBean.year, countdownBean.month, countdownBean.date, countdownBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " +
				CommonUtils.formatTime(countdownBean.shour, countdownBean.sminute));
		if (countdownBean.isNormal == 1) {
			calendarTypeText.setText(R.string.gongli);
		} else {
			calendarTypeText.setText(R.string.nongli);
		}
		replyText.setText(CommonUtils.getCycleText(countdownBean.cycle, countdownBean.cycleWeek));
	}

	private void fillFromBean() {
		// Reusing the stored festivalData keeps the saved advances and leap-month flag for
		// editing.
		if (countdownBean.festivalData != null) {
			festivalBean = countdownBean.festivalData;
		} else {
			festivalBean = new DataFestivalBean();
		}

		titleEdit.setText(countdownBean.title);
		titleEdit.setSelection(countdownBean.title.length());
		// With the reminder off, the advances reset to one day. With it on, an empty list is
		// replaced by the one-day default so the formatter always gets at least one entry.
		if (countdownBean.isRing == 0) {
			countdownBean.advance = 60 * 60 * 24;
			festivalBean.advances = new long[]{countdownBean.advance};
			noticeText.setText(R.string.noNotice);
		} else {
			if (festivalBean.advances.length <= 0) {
				festivalBean.advances = new long[]{60 * 60 * 24};
			}
			noticeText.setText(AdvanceFormatter.formatAdvances(festivalBean.advances));
		}
		replyText.setText(CommonUtils.getCycleText(countdownBean.cycle, countdownBean.cycleWeek));
		timeText.setText(AdvanceFormatter.formatDate(countdownBean.year, countdownBean.month, countdownBean.date, countdownBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " +
				CommonUtils.formatTime(countdownBean.shour, countdownBean.sminute));
		if (countdownBean.isNormal == 1) {
			calendarTypeText.setText(R.string.gongli);
		} else {
			calendarTypeText.setText(R.string.nongli);
		}
		if (!TextUtils.isEmpty(countdownBean.remark)) {
			remarkEdit.setText(countdownBean.remark);
		}
	}

	/**
	 * Returns the DBManager result: the new row id on insert, or whatever updateSchedule returns
	 * on update.
	 */
	public long saveCountdown() {
		long ret;
		countdownBean.updateTime = System.currentTimeMillis();
		countdownBean.isSyn = 0;
		countdownBean.lineType = 2;
		if (dataId == -1) {
			// Flag 5 is used for an insert and flag 6 for an update, and RefreshManager is given
			// the same flag.
			countdownBean.flag = 5;
		} else {
			countdownBean.flag = 6;
		}
		// Title and remark are read from the edit fields only at save time, trimmed.
		countdownBean.title = titleEdit.getText().toString().trim();
		countdownBean.remark = remarkEdit.getText().toString().trim();

		Calendar cal = Calendar.getInstance();
		// The month is reduced by one because Calendar months are 0-based. Seconds and
		// milliseconds are left at the current clock values.
		cal.set(countdownBean.year, countdownBean.month - 1, countdownBean.date, countdownBean.shour, countdownBean.sminute);
		countdownBean.time = cal.getTimeInMillis();

		// notice moment = event time minus the advance (in seconds)
		cal.setTimeInMillis(cal.getTimeInMillis() - countdownBean.advance * 1000);
		// The notice time is the event time minus advance seconds, with Calendar rolling across
		// boundaries. For example, an event at 09:30 on the 1st of a month with an 86400 advance
		// gives a notice at 09:30 on the last day of the previous month.
		countdownBean.nyear = cal.get(Calendar.YEAR);
		countdownBean.nmonth = cal.get(Calendar.MONTH) + 1;
		countdownBean.ndate = cal.get(Calendar.DATE);
		countdownBean.nhour = cal.get(Calendar.HOUR_OF_DAY);
		countdownBean.nminute = cal.get(Calendar.MINUTE);
		countdownBean.subCatId = 1005;
		// festivalBean is attached before getDataStr runs, so the serialized data string includes
		// the advances and the leap-month flag.
		countdownBean.festivalData = festivalBean;
		countdownBean.data = countdownBean.getDataStr();
		if (dataId == -1) {
			ret = countdownManager.insertSchedule(countdownBean);
			// The insert result is narrowed to int for the bean id. The saved bean is then passed
			// to ItemActionHandler.onItemClick, and the activity transition animation is
			// suppressed.
			countdownBean.id = (int) ret;
			new ItemActionHandler(activity).onItemClick(countdownBean);
			getActivity().overridePendingTransition(0, 0);
		} else {
			ret = countdownManager.updateSchedule(countdownBean);
			// An update only notifies RefreshManager with the id, flag, lineType and subCatId.
			RefreshManager.getInstance(activity).notifyChange(countdownBean.id, countdownBean.flag, countdownBean.lineType, countdownBean.subCatId);
		}
		return ret;
	}

	private void loadBean() {
		// If no bean is found, the empty bean created in loadData stays in use.
		FestivalItemBean bean = UgcBeanLoader.getBeanById(activity, dataId);
		if (bean != null) {
			countdownBean = bean;
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view's identity with the three layouts registered
		// in bindViews.
		if (v == timeLayout) {
			CommonUtils.hideKeyboard(titleEdit);
			showDatePicker();
		} else if (v == noticeLayout) {
			showNoticeDialog();
		} else if (v == replyLayout) {
			showReplyDialog();
		}
	}

	private void showNoticeDialog() {
		hideKeyboard();
		NoticeSelectedDialog dialog = new NoticeSelectedDialog(activity);
		dialog.setOnNoticeSelectListener(reminderListener);
		// With the reminder on, the dialog gets the current advance and list; with it off, it gets
		// -1 and a single -1 entry.
		if (countdownBean.isRing != 0) {
			dialog.setNoticeData(false, countdownBean.advance, festivalBean.advances, 1);
		} else {
			dialog.setNoticeData(false, -1, new long[]{-1}, 1);
		}
		dialog.show();
	}

	private void showReplyDialog() {
		hideKeyboard();
		NoticeThreadPool dialog = new NoticeThreadPool(activity);
		dialog.setRepeatListener(repeatListener);
		dialog.setData(countdownBean);
		dialog.show();
	}

	private void showDatePicker() {
		hideKeyboard();
		FestivalDateTimeDialog dialog = new FestivalDateTimeDialog(activity, true);
		dialog.setData(countdownBean, true, false, true, festivalBean.isLeapMonth);
		dialog.setOnDateTimeSelectedListener(new FestivalDateTimeDialog.OnDateTimeSelectedListener() {

			@Override
			public void onDateTimeSelected(boolean isSolar, boolean cannotUndo, int year, int month, int day, int hour, int minutes, int isLeapMonth) {
				countdownBean.year = year;
				countdownBean.month = month;
				countdownBean.date = day;
				countdownBean.shour = hour;
				countdownBean.sminute = minutes;
				festivalBean.isLeapMonth = isLeapMonth;

				// Only a change of calendar type enters this block. Moving to lunar with cycle 3
				// resets the repeat to 0 and redraws that row, so cycle 3 is never kept for a
				// lunar date.
				if (countdownBean.isNormal != (isSolar ? 1 : 0)) {
					countdownBean.isNormal = isSolar ? 1 : 0;
					if (countdownBean.isNormal != 1 && countdownBean.cycle == 3) {
						countdownBean.cycle = 0;
						countdownBean.cycleWeek = 0;
						handler.sendEmptyMessage(2009);
					}
				}

				// Sent after every bean field is written, so the redraw sees the new date and
				// type.
				handler.sendEmptyMessage(2003);
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.selectTab(1);
		dialog.show();
	}

	public void hideKeyboard() {
		CommonUtils.hideKeyboard(titleEdit);
	}

	public boolean isTitleEmpty() {
		return TextUtils.isEmpty(titleEdit.getText().toString().trim());
	}

	/**
	 * Returns an empty string when nothing would be lost and the warning text otherwise. New
	 * entries are judged only by a non-empty title, and edits by comparing against the snapshot
	 * taken at load.
	 */
	public String getDiscardWarning() {
		CommonUtils.hideKeyboard(titleEdit);
		if (dataId == -1) {
			return TextUtils.isEmpty(titleEdit.getText().toString().trim()) ? "" : activity.getString(R.string.lose_your_modify);
		} else {
			String currentContent = buildContentSnapshot();
			return currentContent.equals(initialContent) ? "" : activity.getString(R.string.lose_your_modify);
		}
	}

	public void focusTitle() {
		// titleEdit is null until bindViews runs, so calls made before the view exists do nothing.
		if (titleEdit != null) {
			titleEdit.requestFocus();
			titleEdit.setSelection(titleEdit.getText().toString().trim().length());
			// The keyboard is shown after a 100 ms delay posted on the fragment's handler.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CommonUtils.showKeyboard(titleEdit);
				}
			}, 100);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
