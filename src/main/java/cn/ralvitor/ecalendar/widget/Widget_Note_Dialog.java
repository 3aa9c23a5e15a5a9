/*
 * Shows a minimal dialog-style screen with the note-encrypted message and a single OK button; the
 * layout's cancel button and checkbox are hidden.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;

public class Widget_Note_Dialog extends Activity implements
View.OnClickListener {

	private CheckBox bt;
	private TextView tv_title;
	private Button confirm;
	private Button cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_note_dialog);
		tv_title = (TextView) findViewById(R.id.textView2);
		confirm = (Button) findViewById(R.id.button1);
		cancel = (Button) findViewById(R.id.button2);
		tv_title.setText( R.string.str_widget_note_encrypt);
		confirm.setText(R.string.btn_ok);
		confirm.setOnClickListener(this);
		cancel.setVisibility(View.GONE);
		bt = (CheckBox) findViewById(R.id.ckb_notice_dialog_set);
		bt.setVisibility(View.GONE);
	}

	/**
	 * Only the OK button has this listener, so any click closes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
