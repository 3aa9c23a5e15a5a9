/*
 * A dialog with two buttons, styled with no_background_dialog. The constructor inflates
 * dialog_birthday_guide, looks up button1 and button2 and disables closing by an outside touch.
 * Callers then give each button a label, either as text or as a string resource, and an optional
 * listener. A click on either button runs that button's listener and then always dismisses the
 * dialog.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;

public class BirthdayGuideDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Context context;
	private View contentView;
	private Button positiveButton;
	private Button negativeButton;
	private View.OnClickListener positiveListener = null;
	private View.OnClickListener negativeListener = null;

	public BirthdayGuideDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_birthday_guide, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// initViews needs contentView already inflated, and it has to run before any
		// setPositiveButton or setNegativeButton call, because those write to the buttons it
		// finds.
		initViews();
		setCanceledOnTouchOutside(false);
		setContentView(contentView);
	}

	private void initViews() {
		positiveButton = (Button) contentView.findViewById(R.id.button1);
		positiveButton.setTextColor(AppConfig.themeColor);
		negativeButton = (Button) contentView.findViewById(R.id.button2);
	}

	/**
	 * A null label becomes an empty string. The dialog itself, not the caller's listener, is
	 * attached to the button, so onClick can dismiss the dialog after the listener runs.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		this.positiveListener = listener;
		if (text == null)
			text = "";
		positiveButton.setText(text);
		positiveButton.setOnClickListener(this);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		this.negativeListener = listener;
		if (text == null)
			text = "";
		negativeButton.setText(text);
		negativeButton.setOnClickListener(this);
	}

	/**
	 * Resolves the resource id to text and delegates to the String overload.
	 */
	public void setPositiveButton(int resourceId, View.OnClickListener listener) {
		String text = context.getResources().getString(resourceId);
		setPositiveButton(text, listener);
	}

	public void setNegativeButton(int resourceId, View.OnClickListener listener) {
		String text = context.getResources().getString(resourceId);
		setNegativeButton(text, listener);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference. A button without a listener still falls through to
		// dismiss.
		if (v == positiveButton) {
			if (positiveListener != null)
				positiveListener.onClick(v);
		} else if (v == negativeButton) {
			if (negativeListener != null)
				negativeListener.onClick(v);
		}
		this.dismiss();
	}
}
