/*
 * Activity shown as a dialog whose texts and button actions come from intent extras read once in
 * onCreate: "type", "isDownloading", "netUrl" and "message". onClick splits only on whether the
 * positive button was pressed. Any other click, including a tap on the root layout, takes the
 * negative path for the current type. For types 0 to 2 every click ends in finish, which also
 * overrides the pending transition. The back key on type 0 sends the same status 0 broadcast as a
 * negative click.
 */
package cn.ralvitor.ecalendar.sync;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.event.busEvent;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.UmengStats;

/**
 * Confirmation dialog whose buttons depend on the "type" extra. Type 0 answers with a
 * "cn.ralvitor.ecalendar.sync.dialog" broadcast. Type 1 offers re-login. Type 2 posts a busEvent for
 * netUrl. Any other type leaves the layout's button texts and makes clicks do nothing.
 */
public class SyncDialogActivity extends EFragmentActivity implements View.OnClickListener {
	private LinearLayout ll_root;
	private TextView tv_notice_title, tv_message;
	private Button bt_positive, bt_negative;
	private int dialogType = 0;
	private String netUrl;
	private int downloadStatus;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_data_dialog);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		// The root layout gets this listener too, so a tap outside the buttons is handled as a
		// negative click.
		ll_root.setOnClickListener(this);
		tv_notice_title = (TextView) findViewById(R.id.textView1);
		tv_notice_title.setTextColor(AppConfig.themeColor);
		tv_message = (TextView) findViewById(R.id.textView2);
		bt_positive = (Button) findViewById(R.id.button1);
		bt_positive.setTextColor(AppConfig.themeColor);
		bt_positive.setOnClickListener(this);
		bt_negative = (Button) findViewById(R.id.button2);
		bt_negative.setOnClickListener(this);

		// A missing type falls back to 0; a missing isDownloading gives 0, which is treated like
		// any value other than 404.
		dialogType = getIntent().getIntExtra("type", 0);
		downloadStatus = getIntent().getIntExtra("isDownloading", 0);
		netUrl = getIntent().getStringExtra("netUrl");

		if (dialogType == 0) {
			tv_notice_title.setText(R.string.notice);
			bt_negative.setText(R.string.syn_later);
			bt_positive.setText(R.string.syn_go_on);
		} else if (dialogType == 1) { //登录
			tv_notice_title.setText(R.string.notice);
			bt_negative.setText(R.string.notice_later);
			bt_positive.setText(R.string.relogin);
		} else if (dialogType == 2) { //下载
			tv_notice_title.setText(R.string.notice);
			// Only exactly 404 selects the second fixed label; the positive click posts action 0
			// whichever label is shown.
			if (downloadStatus != 404) {
				bt_positive.setText("停止下载");
			} else {
				bt_positive.setText("重新下载");
			}
			bt_negative.setText(R.string.btn_cancel);
		}

		String message = getIntent().getStringExtra("message");
		// A null or empty message blanks the text view instead of keeping the layout's text.
		if (!TextUtils.isEmpty(message)) {
			tv_message.setText(message);
		} else {
			tv_message.setText("");
		}
	}

	public void onClick(View v) {
		if (v == bt_positive) {
			if (dialogType == 0) {
				Intent intent = new Intent();
				// Type 0 answers on one broadcast action: status 1 for the positive button, status
				// 0 for negative clicks and the back key.
				intent.setAction("cn.ralvitor.ecalendar.sync.dialog");
				intent.putExtra("status", 1);
				sendBroadcast(intent);
				this.finish();
			} else if (dialogType == 1) {
				// Only a positive click on type 1 starts the login screen; both paths then finish
				// this activity.
				Intent intent = new Intent(SyncDialogActivity.this, RegistAndLoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				UmengStats.logAccountStart(SyncDialogActivity.this, "login", "fromExpiredLoginClick");
				this.finish();
			} else if (dialogType == 2) {
				busEvent mBusEvent = new busEvent();
				mBusEvent.url = netUrl;
				// The event carries netUrl with action 0 for the positive button and 1 for
				// negative or root taps, posted on the default EventBus.
				mBusEvent.action = 0;
				EventBus.getDefault().post(mBusEvent);
				this.finish();
			}
		} else {
			if (dialogType == 0) {
				Intent intent = new Intent();
				intent.setAction("cn.ralvitor.ecalendar.sync.dialog");
				intent.putExtra("status", 0);
				sendBroadcast(intent);
				this.finish();
			} else if (dialogType == 1) {
				// A root-layout tap also reaches this branch, but only bt_negative is logged, so
				// tapping outside closes the dialog without a log entry.
				if (v == bt_negative) {
					UmengStats.logAccountStart(SyncDialogActivity.this, "login", "fromExpiredCancelClick");
				}
				this.finish();
			} else if (dialogType == 2) {
				busEvent mBusEvent = new busEvent();
				mBusEvent.url = netUrl;
				mBusEvent.action = 1;
				EventBus.getDefault().post(mBusEvent);
				this.finish();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only type 0 adds work on back; the event still goes to super, so default back handling
		// runs for every type.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (dialogType == 0) {
				Intent intent = new Intent();
				intent.setAction("cn.ralvitor.ecalendar.sync.dialog");
				intent.putExtra("status", 0);
				sendBroadcast(intent);
			} else if (dialogType == 1) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void finish() {
		super.finish();
		// Placed right after super.finish(), so the transition override applies to every exit that
		// calls finish, including those in onClick.
		overridePendingTransition(-1, -1);
	}
}
