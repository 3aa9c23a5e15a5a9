/*
 * Dialog around a RepeatModeView for choosing how an alarm repeats. setRepeatData turns an event's
 * cycle fields into a mode from 0 to 4 plus a custom weekday mask; the embedded view then updates
 * the mode through rmListener. On submit the mode is turned back into the type, repeat and flag
 * values the listener receives.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.tools.notebook.RepeatModeView;
import cn.ralvitor.ecalendar.view.BaseDialog;

public class RepeatAlarmDialog extends BaseDialog implements View.OnClickListener {
	private Context context;
	private View rootView;
	private LinearLayout containerLayout, skipLayout, cancelLayout, submitLayout;
	private TextView tvRepeatBack,tvRepeatSubmit;
	private RepeatModeView repeatView;
	/**
	 * Mode as onClick reads it: 0 none, 1 mask 127, 2 mask 124, 3 mask 127 with flag 1, 4 the mask
	 * held in custom.
	 */
	private int type = 0;
	private int custom = 0;
	private RepeatSelectListener listener;

	/**
	 * Keeps the latest choice from the embedded view, which submit reads later.
	 */
	private RepeatModeView.OnRepeatSelectedListener rmListener = new RepeatModeView.OnRepeatSelectedListener() {
		@Override
		public void onRepeatSelected(int type,int custom) {
			RepeatAlarmDialog.this.type = type;
			RepeatAlarmDialog.this.custom = custom;
		}
	};

	public RepeatAlarmDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.repeat_alarm_selected_dialog, null);
		initViews();
		setContentView(rootView);
	}

	private void initViews() {
		setRootLayout((LinearLayout) rootView.findViewById(R.id.ll_root));
		skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
		cancelLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_repeat);
		tvRepeatBack = (TextView)rootView.findViewById(R.id.btn_repeat_back);
		submitLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_repeat);
		tvRepeatSubmit = (TextView)rootView.findViewById(R.id.btn_repeat_submit);
		containerLayout = (LinearLayout) rootView.findViewById(R.id.ll_contains_repeat_selected);

		skipLayout.setOnClickListener(this);
		tvRepeatBack.setBackgroundColor(AppConfig.themeColor);
		tvRepeatSubmit.setBackgroundColor(AppConfig.themeColor);
		cancelLayout.setOnClickListener(this);
		submitLayout.setOnClickListener(this);

		repeatView = new RepeatModeView(context);
		repeatView.setOnRepeatSelectedListener(rmListener);
		containerLayout.addView(repeatView.getView());
	}

	/**
	 * A type of 1 forces mode 3 whatever the event holds. Otherwise cycle 0 or cycleWeek 0 gives
	 * mode 0, 127 gives 1, 124 gives 2, and any other mask gives mode 4 with that mask kept, for
	 * example 65 gives mode 4 and custom 65. The event must not be null unless type is 1.
	 */
	public void setRepeatData(CalendarEvent event,int type) {
		if (type == 1) {
			this.type = 3;
		} else {
			if (event.cycle == 0) {
				this.type = 0;
			} else if (event.cycleWeek == 127) {
				this.type = 1;
			} else if (event.cycleWeek == 0) {
				this.type = 0;
			} else if (event.cycleWeek == 124) {
				this.type = 2;
			} else {
				this.type = 4;
				this.custom = event.cycleWeek;
			}
		}
		repeatView.setRepeat(4,this.type,this.custom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Skip only dismisses, while cancel also calls onCancel.
		case R.id.ll_skip:
			dismiss();
			break;
		case R.id.ll_cancel_repeat:
			dismiss();
			if (listener != null) {
				listener.onCancel();
			}
			break;
		case R.id.ll_submit_repeat:
			// The dialog is dismissed before the listener runs.
			dismiss();
			if (listener != null) {
				int type = 0;
				int repeat = 0;
				int flag = 0;
				if (this.type == 0) {
					type = 0;
					repeat = 0;
				} else if (this.type == 1) {
					type = 3;
					repeat = 127;
				} else if (this.type == 2) {
					type = 3;
					repeat = 124;
				} else if (this.type == 3) {
					type = 3;
					repeat = 127;
					flag = 1;
				} else if (this.type == 4) {
					// A custom mask of 0 is reported as type 0, no repeat; any other mask as type
					// 3.
					repeat = this.custom;
					if (repeat == 0) {
						type = 0;
					} else {
						type = 3;
					}
				}
				listener.onConfirm(type, repeat, flag);
			}
			break;
		default:
			break;
		}
	}

	public void setListener(RepeatSelectListener listener) {
		this.listener = listener;
	}

	public interface RepeatSelectListener {
		/**
		 * 选择确认
		 * @param type 类型 0不重复 3重复
		 * @param repeat repeat值
		 * @param flag 附加标记，0或1
		 */
		void onConfirm(int type,int repeat,int flag);
		/**
		 * 取消
		 */
		void onCancel();
	}

}
