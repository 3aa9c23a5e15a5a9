/*
 * Shows a full-width dialog offering two choices, voice and picture. Tapping one reports 1 (voice)
 * or 2 (picture) to the listener, if one is set, and then dismisses. Cancel only dismisses.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;

public class AddVoicePicDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private LinearLayout contentLayout;
	private Button cancelButton;
	private ImageView voiceView, picView;

	private OnTypeSelectedListener listener;

	public AddVoicePicDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;

		contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_add_voice_pic, null);

		cancelButton = (Button) contentLayout.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);

		voiceView = (ImageView) contentLayout.findViewById(R.id.ll_voice);
		voiceView.setOnClickListener(this);

		picView = (ImageView) contentLayout.findViewById(R.id.ll_pic);
		picView.setOnClickListener(this);

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		// The width is fixed to the screen's pixel width and the height wraps its content. This is
		// set before setContentView.
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(contentLayout);
	}

	@Override
	public void onClick(View v) {
		if (v == voiceView) {
			if (listener != null) {
				listener.onTypeSelected(1);
			}
			dismiss();
		} else if (v == picView) {
			if (listener != null) {
				listener.onTypeSelected(2);
			}
			dismiss();
		} else if (v == cancelButton) {
			dismiss();
		}
	}

	/**
	 * Alias of setOnTypeSelectedListener. Both replace the single stored listener, and null leaves
	 * clicks only dismissing.
	 */
	public void setListener(OnTypeSelectedListener listener) { setOnTypeSelectedListener(listener); }

	public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnTypeSelectedListener {
		void onTypeSelected(int type);
	}
}
