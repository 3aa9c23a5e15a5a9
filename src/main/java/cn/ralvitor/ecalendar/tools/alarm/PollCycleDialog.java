/*
 * Dialog with a cyclic number wheel for choosing a rotation length in days. The caller sets the
 * range with setCycleRange and the callback with setListener before calling show. On submit the
 * listener receives the wheel's zero-based item index, not the number shown, so the caller adds
 * rangeMin back. Cancel and skip only dismiss the dialog.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.wheel.NumberWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.view.BaseDialog;

public class PollCycleDialog extends BaseDialog implements View.OnClickListener, HandlerHelper.MessageCallback {
	private Context mContext;
	private View rootView;

	private LinearLayout cancelLayout, submitLayout, skipLayout;
	private TextView backText,submitText;

	private WheelView cycleWheel;

	private CycleSelectListener listener;

	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

	/**
	 * Does nothing; the value is read from the wheel only when submit is pressed.
	 */
	private OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel,int oldValue,int newValue) {
		}
	};

	public PollCycleDialog(Context context) {
		super(context, R.style.no_background_dialog);
		mContext = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_poll_cycle, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initViews();
		setContentView(rootView);
	}

	private void initViews() {
		setRootLayout((LinearLayout) rootView.findViewById(R.id.ll_root));
		cancelLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_repeat);
		backText = (TextView)rootView.findViewById(R.id.btn_repeat_back);
		cancelLayout.setOnClickListener(this);
		submitLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_repeat);
		submitText = (TextView)rootView.findViewById(R.id.btn_repeat_submit);
		submitLayout.setOnClickListener(this);
		backText.setBackgroundColor(AppConfig.themeColor);
		submitText.setBackgroundColor(AppConfig.themeColor);
		skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
		skipLayout.setOnClickListener(this);

		cycleWheel = (WheelView) rootView.findViewById(R.id.cycle);
		cycleWheel.addChangingListener(wheelChangedListener);
		cycleWheel.setLabel(mContext.getResources().getString(R.string.tian));
		cycleWheel.setVisibleItems(3);
		// Cyclic, so scrolling past the largest number wraps to the smallest, for example from 30
		// back to 2.
		cycleWheel.setCyclic(true);
	}

	public void setListener(CycleSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * No adapter is set in the constructor, so this must be called before show. An index is
	 * applied only within 0..rangeMax - rangeMin; otherwise the wheel stays on its current item.
	 * For example (30, 2, 2) selects item 2, which the panel reads as 4 days.
	 */
	public void setCycleRange(int rangeMax,int rangeMin,int index){
		cycleWheel.setAdapter(new NumberWheelAdapter(rangeMin, rangeMax, "%02d"));
		if(index <= (rangeMax - rangeMin) && index >= 0){
			cycleWheel.setCurrentItem(index);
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
		// Cancel and skip behave the same way: the listener is not called.
		if (v == cancelLayout || v == skipLayout) {
			dismiss();
		} else if (v == submitLayout) {
			if (listener != null) {
				// Reports the item index; the panel adds 2 to get the day count.
				listener.onCycleSelected(cycleWheel.getCurrentItem());
			}
			dismiss();
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {

		}
	}

	public interface CycleSelectListener {
		void onCycleSelected(int cycleIndex);
	}

}
