/*
 * Lets the user choose how a calendar event repeats and, optionally, the date on which the
 * repetition stops. loadRecord decodes the event's cycle into cycleType and cycleValue and keeps
 * the start date in its own calendar: solar when calendarType is 1, lunar otherwise. It also
 * stores the start's solar midnight in startTimeMillis and derives a stop date. The shared
 * repeatContainer shows either a RepeatModeView for the cycle or a DatePickerView for the stop
 * date; the picker is built through the handler. save turns the stop date back into solar
 * milliseconds, rejects a stop date earlier than the start, re-encodes the cycle and hands the
 * result to the RepeatListener.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.tools.datepicker.DatePickerView;
import cn.ralvitor.ecalendar.view.BaseDialog;

import java.util.Calendar;

/**
 * 重复提醒弹出对话框
 */
public class RepeatNoticeDialog extends BaseDialog implements View.OnClickListener {
	private LinearLayout skipLayout, alawsLayout, cancelRepeatLayout, submitRepeatLayout;
	private RelativeLayout repeatNoLayout;
	private TextView repeatText, stopText, backButton, submitButton;
	private CheckBox repeatNoCheckBox;
	private LinearLayout repeatContainer;
	private ImageView checkBackground;
	private RepeatModeView repeatSelector;
	private RepeatListener listener;
	private View rootView;
	private Context context;
	private CnNongLiManager lunarManager;
	private String[] cycleNames;
	/**
	 * Message id that the tv_stop click sends to handler; the stop-date picker is built only when
	 * the handler processes it.
	 */
	private final int pickerMessage = 1000;
	private DatePickerView calendarPicker;

	/**
	 * When false, save reports an endTime of 0 to the listener instead of a stop time.
	 */
	private boolean stopEnabled;
	private long startTimeMillis;
	/**
	 * calendarType 1 means solar and any other value lunar; the stop fields are read under it, and
	 * the date picker can change it. startCalendarType keeps the type the start fields were loaded
	 * in.
	 */
	private int cycleType, cycleValue, calendarType = 1, startCalendarType = 1, startYear, startMonth, startDay, stopYear, stopMonth, stopDay;
	/**
	 * Becomes true when the record already has a stop date or when the stop tab is opened.
	 */
	private boolean stopDateSet;

	public RepeatNoticeDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.startTimeMillis = 0;
		this.stopEnabled = false;
		this.stopDateSet = false;
		this.context = context;
		lunarManager = new CnNongLiManager();
		rootView = LayoutInflater.from(context).inflate(R.layout.repeat_notice_selected_dialog, null);
		initViews();
		setContentView(rootView);
	}

	private void initViews() {
		cycleNames = context.getResources().getStringArray(R.array.noticeCycles2);
		LinearLayout backgroundLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
		setRootLayout(backgroundLayout);
		skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
		skipLayout.setOnClickListener(this);
		cancelRepeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_repeat);
		backButton = (TextView) rootView.findViewById(R.id.btn_repeat_back);
		cancelRepeatLayout.setOnClickListener(this);
		submitRepeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_repeat);
		submitButton = (TextView) rootView.findViewById(R.id.btn_repeat_submit);
		submitRepeatLayout.setOnClickListener(this);
		backButton.setBackgroundColor(AppConfig.themeBackgroundColor);
		submitButton.setBackgroundColor(AppConfig.themeBackgroundColor);
		repeatText = (TextView) rootView.findViewById(R.id.tv_repeat);
		repeatText.setOnClickListener(this);
		repeatContainer = (LinearLayout) rootView.findViewById(R.id.ll_contains_repeat_selected);
		stopText = (TextView) rootView.findViewById(R.id.tv_stop);
		stopText.setOnClickListener(this);
		repeatNoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_repeat_no);
		repeatNoLayout.setOnClickListener(this);
		repeatNoCheckBox = (CheckBox) rootView.findViewById(R.id.ckb_repeat_no);
		checkBackground = (ImageView) rootView.findViewById(R.id.ckb_bg);
		checkBackground.setBackgroundColor(AppConfig.themeBackgroundColor);
		alawsLayout = (LinearLayout) rootView.findViewById(R.id.ll_alaws);
		alawsLayout.setOnClickListener(this);
	}

	/**
	 * Delegates to loadRecord.
	 */
	public void setData(CalendarEvent event, DataRecordBean recordBean) { loadRecord(event, recordBean); }

	public void loadRecord(CalendarEvent event, DataRecordBean recordBean) {
		// decode yields the cycle type at index 0 and its value at index 1. Type 0 is handled as
		// no repetition, so the stop tab is disabled and greyed.
		int[] types = AdvanceFormatter.decode(event.cycle, event.cycleWeek);
		this.cycleType = types[0];
		this.cycleValue = types[1];
		if (cycleType == 0) {
			stopText.setClickable(false);
			CommonUtils.setRoundedBackground(stopText, 1, AppConfig.themeColor, AppConfig.themeColor,
					context.getResources().getColor(R.color.white),
					context.getResources().getColor(R.color.white), 0, CommonUtils.dip2px(context, 2.0F),
					CommonUtils.dip2px(context, 2.0F), 0);
			stopText.setTextColor(context.getResources().getColor(R.color.color_cfcfcf));
		} else {
			stopText.setClickable(true);
			CommonUtils.setRoundedBackground(stopText, 1, AppConfig.themeColor, AppConfig.themeColor,
					context.getResources().getColor(R.color.white),
					context.getResources().getColor(R.color.white), 0, CommonUtils.dip2px(context, 2.0F),
					CommonUtils.dip2px(context, 2.0F), 0);
			stopText.setTextColor(AppConfig.themeColor);
		}
		this.calendarType = event.isNormal;
		this.startCalendarType = event.isNormal;
		// A positive stop_date is read as solar epoch milliseconds.
		stopEnabled = recordBean.stop_date > 0 ? true : false;
		stopDateSet = stopEnabled;
		this.startYear = event.syear;
		this.startMonth = event.smonth;
		this.startDay = event.sdate;
		Calendar calendar = Calendar.getInstance();
		// Clearing the milliseconds makes startTimeMillis an exact local midnight.
		calendar.set(Calendar.MILLISECOND, 0);
		if (this.calendarType == 1) {
			// Calendar months are zero-based, so stored month 3 is set as index 2.
			calendar.set(startYear, startMonth - 1, startDay, 0, 0, 0);
			startTimeMillis = calendar.getTimeInMillis();
			if (recordBean.stop_date == 0) {
				// 未设置结束日期时默认取开始日期的后一天
				calendar.setTimeInMillis(startTimeMillis + DateUtils.DAY_IN_MILLIS);
				// Calendar normalises the added day, so a start on the 31st of a 31-day month
				// gives a default stop on day 1 of the next month.
				stopYear = calendar.get(Calendar.YEAR);
				stopMonth = calendar.get(Calendar.MONTH) + 1;
				stopDay = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				calendar.setTimeInMillis(recordBean.stop_date);
				stopYear = calendar.get(Calendar.YEAR);
				stopMonth = calendar.get(Calendar.MONTH) + 1;
				stopDay = calendar.get(Calendar.DAY_OF_MONTH);
			}
		} else {
			// The lunar start is converted to solar. The returned array holds year, 1-based month
			// and day, hence the -1.
			long[] calLong = lunarManager.nongliToGongli(startYear, startMonth, startDay, false);
			calendar.set((int) calLong[0], (int) calLong[1] - 1, (int) calLong[2], 0, 0, 0);
			startTimeMillis = calendar.getTimeInMillis();
			if (recordBean.stop_date == 0) {
				// The default stop is the solar day after the start, converted back to lunar so
				// that the stop fields match calendarType.
				calendar.setTimeInMillis(startTimeMillis + DateUtils.DAY_IN_MILLIS);
				long[] nongli = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
				stopYear = (int) nongli[0];
				stopMonth = (int) nongli[1];
				stopDay = (int) nongli[2];

			} else {
				// The stored stop time is solar, so it is converted to lunar to keep the stop
				// fields in the event's calendar.
				calendar.setTimeInMillis(recordBean.stop_date);
				long[] nongli = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
				stopYear = (int) nongli[0];
				stopMonth = (int) nongli[1];
				stopDay = (int) nongli[2];
			}
		}

		// The cycle selector first appears here; nothing fills repeatContainer during
		// construction.
		refreshRepeatView();
	}

	@Override
	public void onClick(View v) {
		// ll_skip dismisses without notifying the listener, while ll_cancel_repeat goes through
		// close and calls onCancel.
		switch (v.getId()) {
		case R.id.ll_skip:
			dismiss();
			break;
		// Returns from the stop-date page to the cycle selector and hides the rows that belong to
		// the stop page.
		case R.id.tv_repeat:
			repeatNoLayout.setVisibility(View.GONE);
			alawsLayout.setVisibility(View.GONE);
			refreshRepeatView();
			break;
		case R.id.ll_cancel_repeat:
			close();
			break;
		case R.id.ll_submit_repeat:
			// On a too-early stop date, save shows a warning and returns, so the dialog stays
			// open.
			save(true);
			break;
		case R.id.tv_stop:
			if (!stopDateSet) {
				stopDateSet = true;
			}
			// A checked box means no end date, so stopEnabled stays false and the alaws row is
			// shown.
			if (repeatNoCheckBox.isChecked()) {
				stopEnabled = false;
				alawsLayout.setVisibility(View.VISIBLE);
			} else {
				stopEnabled = true;
				alawsLayout.setVisibility(View.GONE);
			}
			// The picker is built later, when the handler processes this message on its looper.
			handler.sendEmptyMessage(pickerMessage);
			break;
		case R.id.rl_repeat_no:
			// This toggle keeps stopEnabled the inverse of the checkbox state.
			if (repeatNoCheckBox.isChecked()) {
				stopEnabled = true;
				repeatNoCheckBox.setChecked(false);
				alawsLayout.setVisibility(View.GONE);
			} else {
				stopEnabled = false;
				repeatNoCheckBox.setChecked(true);
				alawsLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * 保存信息
	 */
	public void save(boolean flag) {

		// Stays 0 when no stop date is enabled, and the listener receives it as is.
		long endTime = 0;
		if (stopEnabled) {
			Calendar endDate = Calendar.getInstance();
			// A lunar stop date is converted to solar so that it can be compared with
			// startTimeMillis.
			if (calendarType == 1) {
				endDate.set(stopYear, stopMonth - 1, stopDay, 0, 0, 0);
			} else {
				long[] nongli = lunarManager.nongliToGongli(stopYear, stopMonth, stopDay, false);
				endDate.set((int) nongli[0], (int) nongli[1] - 1, (int) nongli[2], 0, 0, 0);
			}
			endTime = endDate.getTimeInMillis();
			// 结束日期早于开始日期时给出提示
			if (startTimeMillis > endTime) {
				// The start date is formatted in startCalendarType, because the start fields were
				// loaded under that type even if the picker has since switched calendarType.
				String startDate = AdvanceFormatter.formatDate(startYear, startMonth, startDay,
						startCalendarType == 1 ? true : false);
				showWarning(startDate);
				return;
			}
		}
		// encode packs cycleType, cycleValue and calendarType into the two ints passed to the
		// listener.
		int[] receiveType = AdvanceFormatter.encode(cycleType, cycleValue, calendarType);
		if (listener != null) {
			// onConfirm runs before close, so with flag true the listener gets onConfirm followed
			// by onCancel.
			listener.onConfirm(endTime, receiveType[0], receiveType[1]);
		}
		if (flag) {
			close();
		}
	}

	/**
	 * 关闭界面
	 */
	private void close() {
		// Called for both the cancel button and a successful submit.
		if (listener != null) {
			listener.onCancel();
		}
		dismiss();
	}

	/**
	 * 刷新内容视图
	 */
	private void refreshRepeatView() {
		// Clears the date picker, or an earlier selector view, before the selector is added again.
		repeatContainer.removeAllViews();
		// Fills the repeat tab and outlines the stop tab, marking the repeat page as active.
		CommonUtils.setRoundedBackground(repeatText, 1, AppConfig.themeColor, AppConfig.themeColor,
				AppConfig.themeColor, AppConfig.themeColor,
				CommonUtils.dip2px(context, 2.0F), 0, 0, CommonUtils.dip2px(context, 2.0F));
		repeatText.setTextColor(context.getResources().getColor(R.color.white));
		CommonUtils.setRoundedBackground(stopText, 1, AppConfig.themeColor, AppConfig.themeColor,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.white), 0, CommonUtils.dip2px(context, 2.0F),
				CommonUtils.dip2px(context, 2.0F), 0);
		// The stop text colour follows the clickability set by loadRecord or by the cycle
		// listeners.
		if (stopText.isClickable()) {
			stopText.setTextColor(AppConfig.themeColor);
		} else {
			stopText.setTextColor(context.getResources().getColor(R.color.color_cfcfcf));
		}
		// The selector is created once and reused on later refreshes.
		if (repeatSelector == null) {
			repeatSelector = new RepeatModeView(context);
		}
		// Mode 0 is solar and 1 is lunar, and each mode has its own callback.
		repeatSelector.setOnRepeatSelectedListener(calendarType == 1 ? solarCycleListener : lunarCycleListener);
		repeatSelector.setData(calendarType == 1 ? 0 : 1,
				cycleType == 7 ? 3 : cycleType, cycleValue);
		repeatContainer.addView(repeatSelector.getView());
	}

	/**
	 * 设置事件监听器
	 * 
	 * @param listener repeat listener.
	 */
	public void setListener(RepeatListener listener) {
		this.listener = listener;
	}

	/**
	 * 阳历重复模式改变回调
	 */
	private RepeatModeView.OnRepeatSelectedListener solarCycleListener = new RepeatModeView.OnRepeatSelectedListener() {
		@Override
		public void onRepeatSelected(int type, int value) {

			// Selector type 3 is stored as cycle type 7, the reverse of the mapping in
			// refreshRepeatView.
			if (type == 3) {
				RepeatNoticeDialog.this.cycleType = 7;
			} else {
				RepeatNoticeDialog.this.cycleType = type;
			}
			RepeatNoticeDialog.this.cycleValue = value;
			// Choosing type 0 turns off the stop date and disables the stop tab.
			if (cycleType == 0) {
				stopEnabled = false;
				stopText.setClickable(false);
				stopText.setTextColor(context.getResources().getColor(R.color.color_cfcfcf));
			} else {
				stopText.setClickable(true);
				stopText.setTextColor(AppConfig.themeColor);
			}
		}
	};

	/**
	 * 农历重复模式改变回调
	 */
	private RepeatModeView.OnRepeatSelectedListener lunarCycleListener = new RepeatModeView.OnRepeatSelectedListener() {
		@Override
		public void onRepeatSelected(int type, int value) {
			// The lunar selector's type is stored without the 3-to-7 mapping, and cycleValue is
			// forced to 0.
			RepeatNoticeDialog.this.cycleType = type;
			if (cycleType == 0) {
				stopEnabled = false;
				stopText.setClickable(false);
				stopText.setTextColor(context.getResources().getColor(R.color.color_cfcfcf));
			} else {
				stopText.setClickable(true);
				stopText.setTextColor(AppConfig.themeColor);
			}
			RepeatNoticeDialog.this.cycleValue = 0;
		}
	};

	/**
	 * 事件回调接口
	 */
	public interface RepeatListener {
		/**
		 * 确定事件
		 * 
		 * @param endTime 结束
		 * @param repeatType 重复周期
		 * @param repeatNum 重复数量/周期
		 */
		default void onConfirm(long endTime, int repeatType, int repeatNum) { onRepeatSelected(endTime, repeatType, repeatNum); }

		/**
		 * The default onConfirm forwards here and this default does nothing, so an implementer can
		 * override either method; only onCancel is required.
		 */
		default void onRepeatSelected(long endTime, int repeatType, int repeatNum) { }

		/**
		 * 取消事件
		 */
		void onCancel();
	}

	/**
	 * 信息提示
	 * 
	 * @param warning 需要加入到提示的文字，一般为开始日期
	 */
	private void showWarning(String warning){
		// The confirm button only cancels this warning, so the repeat dialog stays open for the
		// user to pick another stop date.
		final ConfirmDialog2 dialog=new ConfirmDialog2(context);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(context.getResources().getString(R.string.repeat_time_sorry)+warning);
		dialog.setPositiveButton(R.string.affirm, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
			}
		});
		dialog.show();
	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case pickerMessage:
				// Swaps the tab look so that the repeat tab is outlined and the stop tab is
				// filled.
				CommonUtils.setRoundedBackground(repeatText, 1, AppConfig.themeColor, AppConfig.themeColor,
						context.getResources().getColor(R.color.white),
						context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 2.0F), 0, 0,
						CommonUtils.dip2px(context, 2.0F));
				repeatText.setTextColor(AppConfig.themeColor);
				CommonUtils.setRoundedBackground(stopText, 1, AppConfig.themeColor, AppConfig.themeColor,
						AppConfig.themeColor, AppConfig.themeColor, 0,
						CommonUtils.dip2px(context, 2.0F), CommonUtils.dip2px(context, 2.0F), 0);
				stopText.setTextColor(context.getResources().getColor(R.color.white));

				// The picker opens at the current stop date, in solar mode when calendarType is 1.
				calendarPicker = new DatePickerView(context, (calendarType == 1), false, false, false, stopYear,
						stopMonth, stopDay, 0, false);
				calendarPicker.setDatePickerListener(new DatePickerView.DatePickerListener() {
					@Override
					public void onDateChanged(String stringDate) {

					}

					@Override
					public void onDateChanged(int year, int monthOfYear, int dayOfMonth, boolean isSolar,
							boolean isSlideChanged, int limitDay) {
						stopYear = year;
						stopMonth = monthOfYear;
						stopDay = dayOfMonth;
						// Order matters here: the calendar type is updated first so the date just
						// picked is converted under it. From now on, save() and
						// refreshRepeatView() read stopYear/stopMonth/stopDay under the new type.
						calendarType = isSolar ? 1 : 0;
						// Converts the picked date to a solar midnight to compare it with
						// startTimeMillis.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.MILLISECOND, 0);
						if (calendarType == 1) {
							calendar.set(stopYear, stopMonth - 1, stopDay, 0, 0, 0);
						} else {
							long[] nongli = lunarManager.nongliToGongli(stopYear, stopMonth, stopDay, false);
							calendar.set((int) nongli[0], (int) nongli[1] - 1, (int) nongli[2], 0, 0, 0);
						}
						// A stop date earlier than the start only greys the tab text here; save is
						// what blocks it.
						if (startTimeMillis > calendar.getTimeInMillis()) {
							stopText.setTextColor(context.getResources().getColor(R.color.color_cfcfcf));
						} else {
							stopText.setTextColor(context.getResources().getColor(R.color.white));
						}
					}
				});
				// The picker replaces the cycle selector in the shared container; tapping
				// tv_repeat restores the selector.
				repeatContainer.removeAllViews();
				repeatContainer.addView(calendarPicker.getView());
				// The no-end row is shown only while the stop-date page is active.
				repeatNoLayout.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

}
