/*
 * Edit screen for one memorial entry, which is either created new, prefilled from guide data or
 * loaded for editing. onCreateView inflates the view once, reads the arguments, binds the views
 * and takes one of three fill paths. Each path populates memorialBean and its festivalBean and
 * mirrors them into the time, notice, repeat and calendar-type labels. Picker dialogs write back
 * into the two beans and post handler messages 2003, 2008 and 2009 to refresh the time, notice and
 * repeat labels. The host calls saveMemorial to compute times and insert or update the entry
 * through DBManager, and calls getExitTip or isTitleEmpty before leaving.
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

public class MemorialEditFragment extends Fragment implements View.OnClickListener {
	private View rootView = null;
	private EditText titleEdit;
	private EditText remarkEdit;
	private ViewGroup selectTimeLayout;
	private ViewGroup noticeLayout;
	private ViewGroup replyLayout;
	private TextView timeText;
	private TextView noticeText;
	private TextView replyText;
	private TextView lunarText;
	private Activity activity = null;
	private DBManager memorialManager ;
	private boolean isGuideAdd = false;
	/**
	 * -1 means a new entry. Any other value is the id loaded for editing, and it switches
	 * saveMemorial from insert to update.
	 */
	private int dataId = -1;
	private RecordGuideNetBean.PreloadData preloadData;
	/**
	 * Text of the title, time, repeat and remark fields taken just after an existing entry is
	 * filled. getExitTip compares against it, and it stays empty for new entries.
	 */
	private String originalContent = "";
	private FestivalItemBean memorialBean;
	/**
	 * Holds the reminder offsets and isLeapMonth. saveMemorial attaches it to memorialBean as
	 * festivalData.
	 */
	private DataFestivalBean festivalBean;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built only on the first call. Later calls return the same view after detaching it from
		// any previous parent. activity has to be set before readArguments, which passes it to
		// DBManager, and the views have to exist before initData fills them.
		if (rootView == null) {
			activity = getActivity();
			rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_memorial, null);
			readArguments();
			initViews();
			initData();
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
	
	private void initViews() {
		titleEdit = (EditText) rootView.findViewById(R.id.et_memorial_title);
		// Focus is requested before any text is filled in. Each fill path that sets a title moves
		// the selection again afterwards.
		focusTitle();
		selectTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_select_time_memorial);
		selectTimeLayout.setOnClickListener(this);
		noticeLayout = (ViewGroup) rootView.findViewById(R.id.ll_select_notice_memorial);
		noticeLayout.setOnClickListener(this);
		replyLayout = (ViewGroup) rootView.findViewById(R.id.ll_select_reply_memorial);
		replyLayout.setOnClickListener(this);
		timeText = (TextView) rootView.findViewById(R.id.text_time_memorial);
		noticeText = (TextView) rootView.findViewById(R.id.text_notice_memorial);
		replyText = (TextView) rootView.findViewById(R.id.text_reply_memorial);
		remarkEdit = (EditText) rootView.findViewById(R.id.et_remark);
		lunarText = (TextView) rootView.findViewById(R.id.tv_gongli_nongli);
	}
	
	private void readArguments() {
		Bundle bundle = getArguments();
		if(bundle != null) {
			isGuideAdd = bundle.getBoolean("isGuideAdd", false);
			dataId = bundle.getInt("data_id", -1);
		}
		memorialManager = DBManager.getInstance(activity);
	}
	
	private void initData() {
		// Blank beans are created only if none exist yet. In the edit path, loadMemorialBean may
		// then replace memorialBean with the stored one.
		if(memorialBean == null) {
			memorialBean = new FestivalItemBean();
			festivalBean = new DataFestivalBean();
		}
		// Guide data is used only when the isGuideAdd flag is set and GlobalState holds preload
		// data. Otherwise data_id chooses between a new entry and editing.
		if (isGuideAdd && GlobalState.preloadData != null) {
			preloadData = GlobalState.preloadData;
			fillPreloadData();
		} else if (dataId == -1) {
			fillDefaultData();
		} else {
			loadMemorialBean();
			fillEditData();
			// Taken after the fill, so the snapshot reflects the loaded values rather than blank
			// fields.
			originalContent = buildContentSnapshot();
		}
	}
	
	private String buildContentSnapshot() {
		// Joins the field text with no separator. The notice label is not included, so a reminder
		// change on its own does not alter the snapshot.
		StringBuilder builder = new StringBuilder();
		builder.append(titleEdit.getText());
		builder.append(timeText.getText());
		builder.append(replyText.getText());
		builder.append(remarkEdit.getText());
		return builder.toString();
	}
	
	private void fillPreloadData() {
		// Defaults to now. start_time is read as epoch milliseconds, and if it is missing or fails
		// to parse, the current time is kept.
		Calendar c = Calendar.getInstance();
		titleEdit.setText(preloadData.title);
		titleEdit.setSelection(preloadData.title.length());
		if (TextUtils.isEmpty(preloadData.start_time) == false) {
			try {
				c.setTimeInMillis(Long.parseLong(preloadData.start_time));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		memorialBean.year = c.get(Calendar.YEAR);
		memorialBean.month = c.get(Calendar.MONTH) + 1;
		memorialBean.date = c.get(Calendar.DAY_OF_MONTH);
		memorialBean.shour = c.get(Calendar.HOUR_OF_DAY);
		memorialBean.sminute = c.get(Calendar.MINUTE);
		// If is_normal is missing or does not parse, isNormal keeps its existing value.
		if (TextUtils.isEmpty(preloadData.is_normal) == false) {
			try {
				memorialBean.isNormal = Integer.parseInt(preloadData.is_normal);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// A negative advance turns ringing off. The value also becomes the single entry in
		// advances. With no advance, the default is 86400 seconds, which saveMemorial turns into
		// one day before the event.
		if (TextUtils.isEmpty(preloadData.advance) == false) {
			try {
				memorialBean.advance = Integer.parseInt(preloadData.advance);
				if (memorialBean.advance < 0) {
					memorialBean.isRing = 0;
				}
				festivalBean.advances = new long[]{memorialBean.advance};
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			memorialBean.advance = 86400L;
			festivalBean.advances = new long[]{memorialBean.advance};
		}
		noticeText.setText(AdvanceFormatter.format(festivalBean.advances));
		// cycle_week is read only when cycle_type is present. With no cycle_type, repeat falls
		// back to cycle 1 and week 0.
		if (TextUtils.isEmpty(preloadData.cycle_type) == false) {
			try {
				int cycle_type = Integer.parseInt(preloadData.cycle_type);
				int cycle_week = 0;
				if (TextUtils.isEmpty(preloadData.cycle_week) == false) {
					cycle_week = Integer.parseInt(preloadData.cycle_week);
				}
				memorialBean.cycle = cycle_type;
				memorialBean.cycleWeek = cycle_week;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			memorialBean.cycle = 1;
			memorialBean.cycleWeek = 0;
		}
		replyText.setText(CommonUtils.formatRepeat(memorialBean.cycle, memorialBean.cycleWeek));
		timeText.setText(AdvanceFormatter.formatDate(memorialBean.year, memorialBean.month, memorialBean.date, memorialBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " + CommonUtils.formatTime(memorialBean.shour, memorialBean.sminute));
		if (memorialBean.isNormal == 1) {
			lunarText.setText(R.string.gongli);
		} else {
			lunarText.setText(R.string.nongli);
		}
	}
	
	private void fillDefaultData() {
		Calendar c = Calendar.getInstance();
		// Year, month and date from the arguments are used only if all three are nonzero;
		// otherwise today's date applies. The time is the current hour at minute 0, so opening at
		// 14:37 gives 14:00.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		int setYear = args.getInt("year", 0);
		int setMonth = args.getInt("month", 0);
		int setDate = args.getInt("date", 0);
		if(setYear != 0 && setMonth != 0 && setDate != 0) {
			memorialBean.year = setYear;
			memorialBean.month= setMonth;
			memorialBean.date = setDate;
		}else{
			memorialBean.year = c.get(Calendar.YEAR);
			memorialBean.month = c.get(Calendar.MONTH) + 1;
			memorialBean.date = c.get(Calendar.DAY_OF_MONTH);
		}
		memorialBean.shour = c.get(Calendar.HOUR_OF_DAY);
		memorialBean.sminute = 0;
		memorialBean.advance = 86400L;
		festivalBean.advances = new long[] {memorialBean.advance};
		noticeText.setText(AdvanceFormatter.format(festivalBean.advances));
		timeText.setText(AdvanceFormatter.formatDate(memorialBean.year, memorialBean.month, memorialBean.date, memorialBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " + CommonUtils.formatTime(memorialBean.shour, memorialBean.sminute));
		
		if (memorialBean.isNormal == 1) {
			lunarText.setText(R.string.gongli);
		} else {
			lunarText.setText(R.string.nongli);
		}
		memorialBean.cycle = 1;
		memorialBean.cycleWeek = 0;
		replyText.setText(CommonUtils.formatRepeat(memorialBean.cycle, memorialBean.cycleWeek));
	}
	
	private void fillEditData() {
		// Reuses the stored DataFestivalBean when one exists, so the saved advances and
		// isLeapMonth carry over.
		if(memorialBean.festivalData != null) {
			festivalBean = memorialBean.festivalData;
		}else {
			festivalBean = new DataFestivalBean();
		}
		titleEdit.setText(memorialBean.title);
		titleEdit.setSelection(memorialBean.title.length());
		// When ringing is off, the label reads no notice, but advance and advances are still reset
		// to a single one-day entry. An empty advances list is likewise replaced with one day.
		if (memorialBean.isRing == 0) {
			memorialBean.advance = 86400L;
			festivalBean.advances = new long[] {memorialBean.advance};
			noticeText.setText(R.string.noNotice);
		} else {
			if (festivalBean.advances.length <= 0) {
				festivalBean.advances = new long[] {86400L};
			}
			noticeText.setText(AdvanceFormatter.format(festivalBean.advances));
		}
		replyText.setText(CommonUtils.formatRepeat(memorialBean.cycle, memorialBean.cycleWeek));
		timeText.setText(AdvanceFormatter.formatDate(memorialBean.year, memorialBean.month, memorialBean.date, memorialBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " + CommonUtils.formatTime(memorialBean.shour, memorialBean.sminute));
		if (memorialBean.isNormal == 1) {
			lunarText.setText(R.string.gongli);
		} else {
			lunarText.setText(R.string.nongli);
		}
		// The remark box is filled only when a note exists.
		if (TextUtils.isEmpty(memorialBean.note) == false) {
			remarkEdit.setText(memorialBean.note);
		}
	}
	
	public long saveMemorial() {
		// isSyn 0 is set on every save. flag is 5 for an insert and 6 for an update. Title and
		// remark are trimmed from the edit boxes before the times are computed.
		memorialBean.updateTime = System.currentTimeMillis();
		memorialBean.isSyn = 0;
		memorialBean.lineType = 2;
		if(dataId == -1){
			memorialBean.flag = 5;
		}else {
			memorialBean.flag = 6;
		}
		memorialBean.title = titleEdit.getText().toString().trim();
		memorialBean.note = remarkEdit.getText().toString().trim();
		Calendar calendar = Calendar.getInstance();
		// A year of 0, which the date dialog stores when the year is unset, falls back to the
		// current year. The month goes back to Calendar's zero-based form. set() keeps the current
		// seconds and milliseconds.
		calendar.set(memorialBean.year == 0 ? 
				calendar.get(Calendar.YEAR) : memorialBean.year,
				memorialBean.month - 1,
				memorialBean.date, 
				memorialBean.shour, 
				memorialBean.sminute);
		memorialBean.time = calendar.getTimeInMillis();
		// advance is in seconds, hence the factor of 1000. For example, an event at 09:00 with an
		// advance of 86400 gives n-fields of 09:00 on the previous day.
		calendar.setTimeInMillis(calendar.getTimeInMillis() - memorialBean.advance * 1000);
		memorialBean.nyear = calendar.get(Calendar.YEAR);
		memorialBean.nmonth = calendar.get(Calendar.MONTH) + 1;
		memorialBean.ndate = calendar.get(Calendar.DAY_OF_MONTH);
		memorialBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
		memorialBean.nminute = calendar.get(Calendar.MINUTE);
		memorialBean.subCatId = 1004;
		memorialBean.festivalData = festivalBean;
		
		// Serialized only after festivalData has been attached just above.
		memorialBean.data = memorialBean.getDataStr();
		long id = 0;
		if(dataId == -1){
			// The new row id is written into the bean before handleNewItem receives it.
			// overridePendingTransition(0, 0) turns off the activity transition animation.
			id = memorialManager.insertItem(memorialBean);
			memorialBean.id = (int) id;
			ItemActionHandler itemActionHandler = new ItemActionHandler(activity);
			itemActionHandler.handleNewItem(memorialBean);
			getActivity().overridePendingTransition(0, 0);
		} else {
			id = memorialManager.updateItem(memorialBean);
			// Updates send a change notification carrying the id, flag, lineType and subCatId.
			RefreshManager.getInstance(activity).notifyChanged(memorialBean.id, memorialBean.flag, memorialBean.lineType, memorialBean.subCatId);
		}
		return id;
	}
	
	private void loadMemorialBean() {
		// A null result leaves the blank bean from initData in place.
		FestivalItemBean bean = UgcBeanLoader.loadBean(activity, dataId);
		if(bean != null) {
			memorialBean = bean;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == selectTimeLayout) {
			CommonUtils.hideKeyboard(titleEdit);
			showDateDialog();
		} else if (v == noticeLayout) {
			showAdvanceDialog();
		} else if(v == replyLayout){
			showReplyDialog();
		}
	}
	
	private NoticeSelectedDialog.OnNoticeSelectListener advanceListener = new NoticeSelectedDialog.OnNoticeSelectListener() {
		@Override
		public void onDelaySelected(long advance) {
			// A negative choice turns ringing off. In both cases advances is reset to a single
			// 86400 entry and advance to 86400.
			if(advance < 0) {
				memorialBean.isRing = 0;
			} else {
				memorialBean.isRing = 2;
			}
			festivalBean.advances = new long[] {86400};
			memorialBean.advance = 86400;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onFlagsSelected(long[] advances) {
			// An empty selection turns ringing off and keeps a one-day placeholder. Otherwise the
			// chosen offsets are stored and isRing becomes 2.
			if(advances.length <= 0) {
				festivalBean.advances = new long[] {86400L};
				memorialBean.isRing = 0;
			} else {
				festivalBean.advances = advances;
				memorialBean.isRing = 2;
			}
			memorialBean.advance = 86400;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onCancel() {

		}
	};
	
	/**
	 * This Handler, created without arguments, is bound to the Looper of the thread that
	 * constructs the fragment. Dialog callbacks post codes to it: 2003 redraws the time and
	 * calendar-type labels, 2008 the notice label and 2009 the repeat label.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2003:	
				timeText.setText(AdvanceFormatter.formatDate(memorialBean.year, memorialBean.month, memorialBean.date, memorialBean.isNormal == 1, true, festivalBean.isLeapMonth) + " " + CommonUtils.formatTime(memorialBean.shour, memorialBean.sminute));
				if (memorialBean.isNormal == 1) {
					lunarText.setText(R.string.gongli);
				} else {
					lunarText.setText(R.string.nongli);
				}
				break;
			case 2008:
				if(memorialBean.isRing == 0) {
					noticeText.setText(R.string.noNotice);
				}else {
					noticeText.setText(AdvanceFormatter.format(festivalBean.advances));
				}
				break;
			case 2009:
				replyText.setText(CommonUtils.formatRepeat(memorialBean.cycle, memorialBean.cycleWeek));
				break;
			}
		}
	};
	
	private void showAdvanceDialog() {
		hideKeyboard();
		NoticeSelectedDialog noticeDialog = new NoticeSelectedDialog(activity);
		noticeDialog.setListener(advanceListener);
		// When ringing is off, the dialog is given -1 for both values. onDelaySelected treats a
		// negative choice as no reminder.
		if (memorialBean.isRing != 0) {
			noticeDialog.setData(false, memorialBean.advance, festivalBean.advances, 1);
		} else {
			noticeDialog.setData(false, -1L, new long[] {-1L}, 1);
		}
		noticeDialog.show();
	}
	
	private void showDateDialog() {
		hideKeyboard();
		FestivalDateTimeDialog dateTimeDialog = new FestivalDateTimeDialog(
				activity, true);
		dateTimeDialog.bindMemorial(memorialBean, true, true, true, festivalBean.isLeapMonth);
		dateTimeDialog
				.setListener(new FestivalDateTimeDialog.OnDateTimeSelectedListener() {
					@Override
					public void onSubmit(boolean isSolar, boolean yearUnset, int year,
							int monthOfYear, int dayOfMonth, int hours, int mins, int isLeapMonth) {
						// An unset year is stored as 0, and saveMemorial later replaces 0 with the
						// current year.
						memorialBean.year = (yearUnset ? 0 : year);
						memorialBean.month = monthOfYear;
						memorialBean.date = dayOfMonth;
						memorialBean.shour = hours;
						memorialBean.sminute = mins;
						festivalBean.isLeapMonth = isLeapMonth;
						/**
						 * 切换农历和公历
						 */
						int calendarType = isSolar ? 1 : 0;
						if(memorialBean.isNormal != calendarType) {
							memorialBean.isNormal = calendarType;
							// Moving to an isNormal other than 1 while cycle is 3 resets repeat to
							// 0 and week 0. It then posts 2009 to redraw the repeat label, before
							// the 2003 time refresh.
							if(memorialBean.isNormal != 1 && memorialBean.cycle == 3) {
								memorialBean.cycle = 0;
								memorialBean.cycleWeek = 0;
								handler.sendEmptyMessage(2009);
							}
						}
						handler.sendEmptyMessage(2003);
					}

					@Override
					public void onCancel() {

					}
				});
		dateTimeDialog.selectTab(1);
		dateTimeDialog.show();
	}
	
	private void showReplyDialog() {
		hideKeyboard();
		// The dialog is given the bean, and the user's choice comes back through replyListener.
		NoticeThreadPool replayDialog = new NoticeThreadPool(activity);
		replayDialog.setListener(replyListener);
		replayDialog.setData(memorialBean);
		replayDialog.show();
	}
	
	private NoticeThreadPool.RepeatListener replyListener = new NoticeThreadPool.RepeatListener() {
		
		@Override
		public void onRepeatSelected(int repeat, int week) {
			// Stores the chosen repeat and week, then posts 2009 to redraw the label.
			memorialBean.cycle = repeat;
			memorialBean.cycleWeek = week;
			handler.sendEmptyMessage(2009);
		}

		@Override
		public void onCancel() {
			
		}
	};
	
	public void hideKeyboard() {
		CommonUtils.hideKeyboard(titleEdit);
	}
	
	public boolean isTitleEmpty() {
		return TextUtils.isEmpty(titleEdit.getText().toString().trim());
	}
	
	public String getExitTip() {
		// The keyboard is hidden first. An empty string means leave without a prompt. A new entry
		// prompts only if a nonblank title was typed. An edited entry prompts when the current
		// snapshot differs from originalContent.
		String title = "";
		CommonUtils.hideKeyboard(titleEdit);
		if(dataId == -1) {
			boolean isEdit = !TextUtils.isEmpty(titleEdit.getText().toString().trim());
			title = isEdit ? activity.getString(R.string.lose_your_modify) : "";
		}else {
			boolean isChange = !buildContentSnapshot().equals(originalContent);
			title = isChange ? activity.getString(R.string.lose_your_modify) : "";
		}
		return title;
	}
	
	/**
	 * 将焦点放到文本框内，并打开键盘
	 */
	public void focusTitle(){
		if(titleEdit != null){
			titleEdit.requestFocus();
			// The cursor goes to the trimmed length, so for "abc  " it lands at index 3. The
			// keyboard opens 100 ms later through the handler.
			titleEdit.setSelection(titleEdit.getText().toString().trim().length());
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
