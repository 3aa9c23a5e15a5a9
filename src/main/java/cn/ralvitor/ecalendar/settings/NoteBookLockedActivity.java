/*
 * Settings screen that turns a gesture lock on or off and opens a flow to change it. The label,
 * the checkbox and the visibility of the edit row all follow the lock manager's isPasswordSet
 * state. initViews reads that state once, and onActivityResult updates the views afterwards.
 * Turning the lock on goes through CreateGesturePasswordActivity (request 3), and turning it off
 * goes through UnlockGesturePasswordActivity (request 2). A RESULT_OK from either one updates the
 * views and the static StartupChecker.gestureLockEnabled flag, then posts a SyncStatusEvent with
 * code 2.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.locked.UnlockGesturePasswordActivity;
import de.greenrobot.event.EventBus;

public class NoteBookLockedActivity extends EFragmentActivity implements View.OnClickListener {

	private LinearLayout rootLayout;
	private ETIconButtonTextView backButton;
	private TextView statusText;
	private CheckBox lockCheckBox;
	/**
	 * setLayout toggles the lock. editLayout is shown only while a password is set and opens the
	 * change flow.
	 */
	private LinearLayout setLayout, editLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notebook_locked_activity);
		initViews();
		// setTheme runs after initViews because it needs rootLayout, which initViews looks up.
		setTheme(rootLayout);
	}

	public void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		setLayout = (LinearLayout) findViewById(R.id.ll_locked_set);
		editLayout = (LinearLayout) findViewById(R.id.ll_locked_edit);
		setLayout.setOnClickListener(this);
		editLayout.setOnClickListener(this);
		statusText = (TextView) findViewById(R.id.textView3);
		// The checkbox has no listener of its own. It only mirrors the lock state, and the toggle
		// is driven by taps on setLayout.
		lockCheckBox = (CheckBox) findViewById(R.id.checkBox_locked);
		if (ApplicationManager.getInstance().getLockManager().isPasswordSet()) {
			editLayout.setVisibility(View.VISIBLE);
			statusText.setText("关闭手势密码");
			lockCheckBox.setChecked(true);
		} else {
			editLayout.setVisibility(View.GONE);
			statusText.setText("开启手势密码");
			lockCheckBox.setChecked(false);
		}
		CommonUtils.applyIconFont(backButton, this);
		CommonUtils.applyTextFont((TextView)findViewById(R.id.tv_title), this);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key reports RESULT_OK to the caller before finishing. The
			// on-screen btn_back finishes without setting a result.
			setResult(RESULT_OK);// 设置要回传到第一个页面的值
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ll_locked_set:
			if (!ApplicationManager.getInstance().getLockManager().isPasswordSet()) {
				// Any leftover password is cleared before the create screen opens.
				ApplicationManager.getInstance().getLockManager().clearPassword();
				Intent createGesturePasswordIntent = new Intent(NoteBookLockedActivity.this,
						CreateGesturePasswordActivity.class);
				startActivityForResult(createGesturePasswordIntent, 3);
			} else {
				Intent changeNotebookLockedIntent = new Intent(NoteBookLockedActivity.this,
						UnlockGesturePasswordActivity.class);
				// With a password set, the user must pass the unlock screen, and only a RESULT_OK
				// for request 2 then removes the lock.
				startActivityForResult(changeNotebookLockedIntent, 2);
			}
			break;
		case R.id.ll_locked_edit:
			if (ApplicationManager.getInstance().getLockManager().isPasswordSet()) {
				Intent createGesturePasswordIntent = new Intent(NoteBookLockedActivity.this,
						UnlockGesturePasswordActivity.class);
				createGesturePasswordIntent.putExtra("isReset", true);
				// Started without a result, so this screen's views are not touched after a reset
				// and the lock stays on.
				startActivity(createGesturePasswordIntent);
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen leaves the lock state and the views unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 2) {
			// Request 2 means the unlock check passed, so the lock is removed here and the views
			// go back to the unset state.
			ApplicationManager.getInstance().getLockManager().clearLock();
			editLayout.setVisibility(View.GONE);
			lockCheckBox.setChecked(false);
			statusText.setText("开启手势密码");
			StartupChecker.gestureLockEnabled = false;
			EventBus.getDefault().post(new SyncStatusEvent(2));
		} else if (requestCode == 3) {
			// This branch stores nothing itself. It only updates the views, the startup flag and
			// the sync event.
			editLayout.setVisibility(View.VISIBLE);
			statusText.setText("关闭手势密码");
			lockCheckBox.setChecked(true);
			StartupChecker.gestureLockEnabled = true;
			EventBus.getDefault().post(new SyncStatusEvent(2));
		}
	}
}
