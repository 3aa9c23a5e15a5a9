/*
 * Shows a dialog where the user picks a snooze interval from a cyclic wheel of twelve labels, "05"
 * to "60", with a checkbox that turns snoozing on or off. Both setSnooze and the listener work in
 * wheel indexes, not minutes, with -1 meaning off. setSnooze positions the wheel and the checkbox
 * from an index. Submit reports the current index, or -1 when unchecked, and dismisses. Cancel and
 * skip dismiss without reporting.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.tools.wheel.ArrayWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.view.BaseDialog;

public class SnoozeDialog extends BaseDialog implements View.OnClickListener {
	private Context context;
	private View rootView;
	private LinearLayout snoozeLayout, submitLayout, cancelLayout, skipLayout;
	private CheckBox snoozeCheck;
	private WheelView snoozeWheel;
	private TextView backButton, submitButton;
	/**
	 * Index i is labelled (i + 1) * 5 minutes; for example, index 2 shows "15" and index 11 shows
	 * "60". Reordering this array changes what every stored index means.
	 */
	private String[] snoozeValues = new String[] {"05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55",
			"60"};
	private OnSnoozeChangeListener snoozeListener;

	public SnoozeDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_snooze, null);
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

		snoozeWheel = (WheelView) rootView.findViewById(R.id.wv_snooze);
		snoozeWheel.addChangingListener(wheelListener);
		snoozeWheel.setLabel(context.getResources().getString(R.string.shijian_fen));
		// The wheel shows three rows at a time, and because it is cyclic, scrolling past "60"
		// wraps back to "05".
		snoozeWheel.setVisibleItems(3);
		snoozeWheel.setCyclic(true);
		snoozeWheel.setAdapter(new ArrayWheelAdapter<String>(snoozeValues));

		snoozeLayout = (LinearLayout) rootView.findViewById(R.id.ll_snooze);
		snoozeLayout.setOnClickListener(this);
		snoozeCheck = (CheckBox) rootView.findViewById(R.id.checkBox_snooze);
	}

	/**
	 * A negative index turns snoozing off and parks the wheel on "05". An index past the end, such
	 * as 12, keeps snoozing on but resets the wheel to index 0. Any other index selects that row,
	 * so 3 shows "20".
	 */
	public void setSnooze(int snooze) {
		if (snooze < 0) {
			snoozeWheel.setCurrentItem(0);
			snoozeCheck.setChecked(false);
		} else if (snooze >= snoozeValues.length) {
			snoozeCheck.setChecked(true);
			snoozeWheel.setCurrentItem(0);
		} else {
			snoozeCheck.setChecked(true);
			snoozeWheel.setCurrentItem(snooze);
		}
		updateWheelColor();
	}

	/**
	 * The wheel is drawn grey when snoozing is off and in the theme text color when it is on.
	 */
	private void updateWheelColor() {
		if (snoozeCheck.isChecked()) {
			snoozeWheel.setItemColor(AppConfig.themeTextColor);
		} else {
			snoozeWheel.setItemColor(context.getResources().getColor(R.color.color_999999));
		}
	}

	public void setOnSnoozeListener(OnSnoozeChangeListener l) {
		snoozeListener = l;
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
		if (v == cancelLayout || v == skipLayout) {
			dismiss();
		} else if (v == submitLayout) {
			if (snoozeListener != null) {
				// When unchecked, -1 is reported whatever row the wheel shows.
				if (!snoozeCheck.isChecked()) {
					snoozeListener.onSnoozeSelected(-1);
				} else {
					snoozeListener.onSnoozeSelected(snoozeWheel.getCurrentItem());
				}
			}
			dismiss();
		} else if (v == snoozeLayout) {
			snoozeCheck.setChecked(!snoozeCheck.isChecked());
			updateWheelColor();
		}
	}

	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

		}
	};

	/**
	 * moreMinutes receives the wheel index (0 for "05", 11 for "60"), or -1 when snoozing is off.
	 */
	public interface OnSnoozeChangeListener {
		public void onSnoozeSelected(int moreMinutes);
	}

}
