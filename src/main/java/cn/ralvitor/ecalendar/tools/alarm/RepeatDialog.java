/*
 * Shows a dialog where the user picks one of four repeat types and, optionally, a time of day,
 * then reports the choice through OnRepeatChangeListener. Callers seed the state with setRepeat,
 * which normalizes the type and syncs the type buttons, wheels and checkbox. A time is held as
 * minutes since midnight, with a negative value meaning no time. Tapping a type button selects it
 * and loads a preset time. The notice row toggles whether a time is chosen. Submit turns the
 * wheels back into minutes, or -1 when the box is unchecked, calls the listener and dismisses;
 * cancel and skip only dismiss.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.wheel.NumberWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.view.BaseDialog;

import java.util.Calendar;

public class RepeatDialog extends BaseDialog implements View.OnClickListener, HandlerHelper.MessageCallback {
	private Context context;
	private HandlerHelper.MessageHandler presenter = new HandlerHelper.MessageHandler(this);
	private View rootView;
	private LinearLayout noticeLayout, submitLayout, cancelLayout, skipLayout;
	private CheckBox noticeCheck;
	private TextView backButton, submitButton, titleText;
	/**
	 * repeatType is the index 0..3 of the selected type button; repeatMinutes is hour * 60 +
	 * minute, or negative when no time is chosen.
	 */
	private int repeatType, repeatMinutes;
	private TextView type0Text, type1Text, type2Text, type3Text;
	private WheelView hourWheel, minuteWheel;
	private OnRepeatChangeListener repeatListener;

	public RepeatDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		// Inflating with a null parent drops the layout's root params, which is why MATCH_PARENT
		// params are set on the next line before it becomes the content view.
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_poll_type_time, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initViews();
		setContentView(rootView);
	}

	private void initViews() {
		LinearLayout ll_root = (LinearLayout) rootView.findViewById(R.id.ll_root);
		setRootLayout(ll_root);

		cancelLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_repeat);
		backButton = (TextView) rootView.findViewById(R.id.btn_repeat_back);
		cancelLayout.setOnClickListener(this);

		submitLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_repeat);
		submitButton = (TextView) rootView.findViewById(R.id.btn_repeat_submit);
		submitLayout.setOnClickListener(this);

		backButton.setBackgroundColor(AppConfig.themeColor);
		submitButton.setBackgroundColor(AppConfig.themeColor);
		
		skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
		skipLayout.setOnClickListener(this);

		titleText = (TextView) rootView.findViewById(R.id.text_title);

		type0Text = (TextView) rootView.findViewById(R.id.text_type_0);
		type0Text.setOnClickListener(this);
		type1Text = (TextView) rootView.findViewById(R.id.text_type_1);
		type1Text.setOnClickListener(this);
		type2Text = (TextView) rootView.findViewById(R.id.text_type_2);
		type2Text.setOnClickListener(this);
		type3Text = (TextView) rootView.findViewById(R.id.text_type_3);
		type3Text.setOnClickListener(this);

		// The code treats the wheel index as the value itself: updateTimeViews calls
		// setCurrentItem(repeatMinutes / 60) and submit computes getCurrentItem() * 60. Both
		// ranges must therefore start at 0.
		hourWheel = (WheelView) rootView.findViewById(R.id.wv_hour);
		hourWheel.applyHourStyle();
		hourWheel.setCyclic(true);
		hourWheel.setAdapter(new NumberWheelAdapter(0, 23, "%02d"));
		minuteWheel = (WheelView) rootView.findViewById(R.id.wv_min);
		minuteWheel.setCyclic(true);
		minuteWheel.setAdapter(new NumberWheelAdapter(0, 59, "%02d"));
		hourWheel.setLabel(context.getString(R.string.shijian_shi));
		minuteWheel.setLabel(context.getString(R.string.shijian_fen));

		noticeLayout = (LinearLayout) rootView.findViewById(R.id.ll_notice);
		noticeLayout.setOnClickListener(this);
		noticeCheck = (CheckBox) rootView.findViewById(R.id.checkBox_notice);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setOnRepeatListener(OnRepeatChangeListener l) {
		repeatListener = l;
	}

	/**
	 * A type outside 0..3 falls back to 0; the minutes are kept as given. Example: setRepeat(5,
	 * 450) selects type 0, sets the wheels to 07:30 and checks the notice box.
	 */
	public void setRepeat(int type, int minutes) {
		repeatType = type;
		repeatMinutes = minutes;
		if (repeatType < 0 || repeatType > 3) {
			repeatType = 0;
		}
		updateTypeButtons();
		updateTimeViews();
	}

	private void updateTimeViews() {
		// With no time, the wheels show the current clock time but the box is unchecked. Submit
		// then still reports -1 unless the user turns the notice row on.
		if (repeatMinutes < 0) {
			Calendar calendar = Calendar.getInstance();
			hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
			noticeCheck.setChecked(false);
		} else {
			// Example: 930 minutes becomes hour 930 / 60 = 15 and minute 930 % 60 = 30.
			hourWheel.setCurrentItem(repeatMinutes / 60);
			minuteWheel.setCurrentItem(repeatMinutes % 60);
			noticeCheck.setChecked(true);
		}
		// This runs after the checkbox is set, so the wheel colors match the new checked state.
		updateWheelColors();
	}

	private void updateTypeButtons() {
		// The type buttons are restyled only here, which runs from setRepeat and from type taps.
		// The selected button gets the theme color for all four color arguments and white text.
		// The others get color_d8d8d8 twice and white twice, with color_999999 text. All four use
		// a 4dp radius.
		CommonUtils.setRoundBackground(type0Text, 1, repeatType == 0 ? AppConfig.themeColor : context.getResources().getColor(R.color.color_d8d8d8), 
				repeatType == 0 ? AppConfig.themeColor : context.getResources()
				.getColor(R.color.color_d8d8d8), repeatType == 0 ? AppConfig.themeColor : context.getResources().getColor(R.color.white),
				repeatType == 0 ? AppConfig.themeColor : context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 4.0F));

		type0Text.setTextColor(repeatType == 0 ? context.getResources().getColor(R.color.white) : context.getResources()
				.getColor(R.color.color_999999));

		CommonUtils.setRoundBackground(type1Text, 1, repeatType == 1 ? AppConfig.themeColor : context.getResources().getColor(R.color.color_d8d8d8), 
				repeatType == 1 ? AppConfig.themeColor : context.getResources()
				.getColor(R.color.color_d8d8d8), repeatType == 1 ? AppConfig.themeColor : context.getResources().getColor(R.color.white),
				repeatType == 1 ? AppConfig.themeColor : context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 4.0F));

		type1Text.setTextColor(repeatType == 1 ? context.getResources().getColor(R.color.white) : context.getResources()
				.getColor(R.color.color_999999));

		CommonUtils.setRoundBackground(type2Text, 1, repeatType == 2 ? AppConfig.themeColor : context.getResources().getColor(R.color.color_d8d8d8), 
				repeatType == 2 ? AppConfig.themeColor : context.getResources()
				.getColor(R.color.color_d8d8d8), repeatType == 2 ? AppConfig.themeColor : context.getResources().getColor(R.color.white),
				repeatType == 2 ? AppConfig.themeColor : context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 4.0F));

		type2Text.setTextColor(repeatType == 2 ? context.getResources().getColor(R.color.white) : context.getResources()
				.getColor(R.color.color_999999));

		CommonUtils.setRoundBackground(type3Text, 1, repeatType == 3 ? AppConfig.themeColor : context.getResources().getColor(R.color.color_d8d8d8), 
				repeatType == 3 ? AppConfig.themeColor : context.getResources()
				.getColor(R.color.color_d8d8d8), repeatType == 3 ? AppConfig.themeColor : context.getResources().getColor(R.color.white),
				repeatType == 3 ? AppConfig.themeColor : context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 4.0F));

		type3Text.setTextColor(repeatType == 3 ? context.getResources().getColor(R.color.white) : context.getResources()
				.getColor(R.color.color_999999));
	}

	private void updateWheelColors() {
		// Unchecked means no time will be reported, so the wheels are drawn grey instead of in the
		// theme text color.
		if (noticeCheck.isChecked()) {
			hourWheel.setItemColor(AppConfig.themeTextColor);
			minuteWheel.setItemColor(AppConfig.themeTextColor);
		} else {
			hourWheel.setItemColor(context.getResources().getColor(R.color.color_999999));
			minuteWheel.setItemColor(context.getResources().getColor(R.color.color_999999));
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Neither cancel nor skip calls the listener, so the caller's stored repeat stays
		// unchanged.
		if (v == cancelLayout || v == skipLayout) {
			dismiss();
		} else if (v == submitLayout) {
			// Without a listener, submit just dismisses, and repeatMinutes is not recomputed from
			// the wheels.
			if (repeatListener != null) {
				if (noticeCheck.isChecked()) {
					// Example: wheels at 07 and 30 give 7 * 60 + 30 = 450.
					repeatMinutes = hourWheel.getCurrentItem() * 60 + minuteWheel.getCurrentItem();
				} else {
					repeatMinutes = -1;
				}
				repeatListener.onRepeatSelected(repeatType, repeatMinutes);
			}
			dismiss();
		} else if (v == type0Text) {
			// Tapping the type that is already selected does nothing, so a time the user adjusted
			// on the wheels is kept.
			if (repeatType != 0) {
				repeatType = 0;
				updateTypeButtons();
				// Each type loads a preset: type 0 is 07:30 (450), type 1 is 15:30 (930), type 2
				// is 23:30 (1410). Type 3 sets -1, which moves the wheels to the current time and
				// unchecks the box.
				repeatMinutes = 7 * 60 + 30;
				updateTimeViews();
			}
		} else if (v == type1Text) {
			if (repeatType != 1) {
				repeatType = 1;
				updateTypeButtons();
				repeatMinutes = 15 * 60 + 30;
				updateTimeViews();
			}
		} else if (v == type2Text) {
			if (repeatType != 2) {
				repeatType = 2;
				updateTypeButtons();
				repeatMinutes = 23 * 60 + 30;
				updateTimeViews();
			}
		} else if (v == type3Text) {
			if (repeatType != 3) {
				repeatType = 3;
				updateTypeButtons();
				repeatMinutes = -1;
				updateTimeViews();
			}
		} else if (v == noticeLayout) {
			// Toggling leaves the wheel positions alone; it changes only their color and whether
			// submit reports a time or -1.
			noticeCheck.setChecked(!noticeCheck.isChecked());
			updateWheelColors();
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {

		}
	}

	/**
	 * The listener receives a type in 0..3 and minutes since midnight, or -1 when no time is
	 * chosen.
	 */
	public interface OnRepeatChangeListener {
		public void onRepeatSelected(int type, int minutes);
	}

}
