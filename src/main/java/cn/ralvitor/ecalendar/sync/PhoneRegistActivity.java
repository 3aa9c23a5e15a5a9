/*
 * Registers a new account with a phone number, an SMS verification code and a password. "Get code"
 * normalizes and checks the phone number, encrypts it and requests an SMS code on a worker thread;
 * on success a 60-second countdown locks the button. An SMS broadcast receiver registered in
 * onCreate is given the same handler and feeds received codes back to it. "Next" validates all
 * fields and then registers on another worker thread; success posts LoginFinishEvent and closes
 * the screen. All worker results reach the UI through one main-thread handler, and the receiver is
 * unregistered in onDestroy.
 */
package cn.ralvitor.ecalendar.sync;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.event.LoginFinishEvent;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistActivity extends EFragmentActivity implements
		View.OnClickListener {
	/**
	 * What codes for handler messages, shared by the worker threads and the SMS receiver.
	 */
	private static final int MSG_IDENTIFY_SEND_OK = 1000;
	private static final int MSG_SHOW_LOADING = 100;
	private static final int MSG_CONNECT_FAILED = 1001;
	private static final int MSG_CONNECT_SUCCESS = 1002;
	private static final int MSG_CONNECT_ERROR = 1003;
	private static final int MSG_TYPE_INDENTITY_CODE = 10005;
	private EditText passwordInput, phoneInput, identifyCodeInput;
	private SmsMessageBroadcastReceiver smsReceiver;
	private Button nextButton;
	private TextView identifyButton;
	private Activity activity;
	private TextView showPasswordText;
	private LoadingView loadingView;
	/**
	 * Tracks the password field's visibility; each tap on the show/hide text flips it.
	 */
	private boolean passwordHidden = true;
	/**
	 * Read from the "ifJump2LoginActivity" extra; it decides whether "old user login" opens
	 * RegistAndLoginActivity before closing.
	 */
	private boolean fromLoginActivity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_regist_activity);
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// Priority 1000 puts this receiver ahead of lower-priority receivers for the ordered SMS
		// broadcast.
		filter.setPriority(1000);
		smsReceiver = new SmsMessageBroadcastReceiver(handler);
		registerReceiver(smsReceiver, filter);
		activity = this;
		initViews();
		// getLine1Number can throw without phone permission or return an empty value; either way
		// the field is left blank and the exception is ignored.
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumStr = tm.getLine1Number();
			if (!TextUtils.isEmpty(phoneNumStr)) {
				phoneInput.setText(phoneNumStr);
				// Puts the cursor after the prefilled number.
				phoneInput.setSelection(phoneNumStr.length());
			}

		} catch (Exception e) {
		}
		fromLoginActivity = getIntent().getBooleanExtra(
				"ifJump2LoginActivity", false);
	}

	private void initViews() {
		setTheme((ViewGroup) findViewById(R.id.ll_root));
		phoneInput = (EditText) findViewById(R.id.et_phone);
		phoneInput.addTextChangedListener(textWatcher);
		identifyCodeInput = (EditText) findViewById(R.id.et_identify_code);
		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		identifyCodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		identifyCodeInput.addTextChangedListener(textWatcher);
		CommonUtils.showKeyboard(phoneInput);
		identifyButton = (TextView) findViewById(R.id.btn_identify);
		nextButton = (Button) findViewById(R.id.btn_next);
		ETIconButtonTextView backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		TextView oldUserLoginText = (TextView) findViewById(R.id.text_old_user_login);
		oldUserLoginText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		identifyButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// Next stays disabled until textWatcher sees all three fields filled; alpha 0.3 dims it,
		// and setAlpha exists only from API 11 (Honeycomb).
		nextButton.setClickable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			nextButton.setAlpha(0.3f);
		}
		loadingView = (LoadingView) findViewById(R.id.ll_progress);
		// A null click listener makes the loading overlay consume taps so the views beneath cannot
		// be pressed while it shows.
		loadingView.setOnClickListener(null);
		passwordInput = (EditText) findViewById(R.id.et_pws);
		passwordInput.addTextChangedListener(textWatcher);
		showPasswordText = (TextView) findViewById(R.id.text_show_psw);
		showPasswordText.setOnClickListener(this);
		CommonUtils.applyTheme(backButton, this);
		CommonUtils.applyTheme((TextView)findViewById(R.id.TextView01), this);
		CommonUtils.applyTheme(oldUserLoginText, this);

	}

	/**
	 * Countdown for resending the code: each tick locks the button and shows the seconds left, and
	 * onFinish unlocks it and enables Next.
	 */
	class IdentifyCountDownTimer extends CountDownTimer {
		public IdentifyCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			identifyButton.setText(R.string.identify_again);
			identifyButton.setClickable(true);
			identifyButton.setEnabled(true);
			nextButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			identifyButton.setClickable(false);
			identifyButton.setEnabled(false);
			// Integer division truncates, e.g. 59999 ms gives 59 followed by the re_jihuoma text.
			identifyButton.setText(millisUntilFinished / 1000
					+ getString(R.string.re_jihuoma));
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// One watcher is shared by the phone, code and password fields, so any edit re-checks
			// all three.
			if (TextUtils.isEmpty(phoneInput.getText().toString())
					|| TextUtils.isEmpty(identifyCodeInput.getText().toString())
					|| TextUtils.isEmpty(passwordInput.getText().toString())) {
				nextButton.setClickable(false);
				// Same API 11 check as in initViews, read from AppConfig.sdkVersion.
				if (AppConfig.sdkVersion >= 11) {
					nextButton.setAlpha(0.3f);
				}
			} else {
				nextButton.setClickable(true);
				if (AppConfig.sdkVersion >= 11) {
					nextButton.setAlpha(1.0f);
				}
			}
		}
	};

	/**
	 * The caller passes an already encrypted phone number. Only the status 1000 result puts a
	 * "status" key in the bundle, and the handler starts the countdown only when that key is
	 * present.
	 */
	private void requestIdentifyCode(final String phone, final String type) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Hashtable<String, String> hashtable = new Hashtable<String, String>();
					hashtable.put("usr", phone);
					hashtable.put("app_key", "YOUR_APP_KEY");
					hashtable.put("type", type);
					CommonParams.addCommonParams(ApplicationManager.sContext, hashtable);
					String result = CommonParams.getInstance().requestString(ApiUrls.verifyCodeUrl, hashtable);
					if (!TextUtils.isEmpty(result)) {
						JSONObject rootObj = new JSONObject(result);
						int statusCode = rootObj.optInt("status");
						if (statusCode == 1000) { // 成功
							Message message = handler.obtainMessage(MSG_IDENTIFY_SEND_OK);
							message.getData().putString("status", "1000");
							message.getData().putString("content",getString(R.string.identify_send_ok));
							handler.sendMessage(message);
						} else if (statusCode == 1002) {
							Message message = handler.obtainMessage(MSG_IDENTIFY_SEND_OK);
							message.getData().putString("content",getString(R.string.errorPhoneNum));
							handler.sendMessage(message);
						} else if (statusCode == 1005) {
							Message message = handler.obtainMessage(MSG_IDENTIFY_SEND_OK);
							message.getData().putString("content",getString(R.string.phone_has_regist));
							handler.sendMessage(message);
						} else {
							handler.obtainMessage(MSG_CONNECT_FAILED, 0).sendToTarget();
						}
					} else {
						// An empty response and an unknown status both send flag 0
						// (connectServerFailed); JSON parse errors send flag 1 (server_error).
						handler.obtainMessage(MSG_CONNECT_FAILED, 0).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(MSG_CONNECT_FAILED, 1).sendToTarget();
				}
			}
		};
		thread.start();
	}

	private void registerAccount(final String phone, final String verify,final String password) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// The loading overlay is shown through the handler because this code runs off the
				// main thread.
				handler.sendEmptyMessage(MSG_SHOW_LOADING);
				// Argument order here is phone, password, code, which differs from this method's
				// parameter order; a null result means the request failed and is reported as
				// MSG_CONNECT_ERROR.
				AccountResult result = AccountHelper.queryAccountByKey(phone,password, verify, getApplicationContext());
				if (result != null) {
					Message message = handler.obtainMessage(MSG_CONNECT_SUCCESS);
					message.getData().putString("status", result.status);
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// close() runs first, then the key still goes to the default handling.
			close();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			close();
			break;
		case R.id.text_show_psw:
			if (passwordHidden) {
				// Changing the input type moves the cursor, so it is placed at the end again; it
				// uses the trimmed length, so trailing spaces stay after the cursor.
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				passwordInput.setSelection(passwordInput.getText().toString()
						.trim().length());
				showPasswordText.setText(R.string.hide_pwd);
			} else {
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setSelection(passwordInput.getText().toString()
						.trim().length());
				showPasswordText.setText(R.string.show_pwd);
			}
			passwordHidden = !passwordHidden;
			break;
		case R.id.btn_identify:
			// Strips spaces and every "+86", e.g. "+86 138 0000 0000" becomes "13800000000".
			String phoneStr = phoneInput.getText().toString().trim()
					.replaceAll(" ", "").replaceAll("\\+86", "");
			if (CommonUtils.isPhoneNumber(phoneStr)) {
				// The button stays locked while the request is pending; the handler unlocks it on
				// failure, or the countdown does after success.
				identifyButton.setClickable(false);
				identifyButton.setText(R.string.identify_ing);
				// 请求服务器生成验证码
				requestIdentifyCode(EcalendarLib.getInstance().doTheEncrypt(this,
				        phoneStr, 1), "sms");
			} else {
				phoneInput.setError(CommonUtils.getErrorMessage(this,
						R.string.errorPhoneNum));
				phoneInput.requestFocus();
			}
			break;
		case R.id.btn_next:
			// Same normalization as for the code request, but here the plain number is passed, not
			// the encrypted one.
			phoneStr = phoneInput.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
			// Despite its name, nameStr holds the SMS verification code.
			String nameStr = identifyCodeInput.getText().toString().trim();
			String passwordStr = passwordInput.getText().toString().trim();
			// Checks run in this order: empty phone, empty password, empty code, phone format,
			// password rules; only the first failing field gets the error and focus.
			if (TextUtils.isEmpty(phoneStr)) {
				phoneInput.setError(CommonUtils.getErrorMessage(this,R.string.canNotNull));
				phoneInput.requestFocus();
			} else if (TextUtils.isEmpty(passwordStr)) {
				passwordInput.setError(CommonUtils.getErrorMessage(this,R.string.not_null));
				passwordInput.requestFocus();
			} else if (TextUtils.isEmpty(nameStr)) {
				identifyCodeInput.setError(CommonUtils.getErrorMessage(this,R.string.canNotNull));
				identifyCodeInput.requestFocus();
			} else if (CommonUtils.isPhoneNumber(phoneStr)) {
				if (CommonUtils.isValidPassword(passwordStr)) {
					CommonUtils.hideKeyboard(identifyCodeInput);
					registerAccount(phoneStr, nameStr, passwordStr);
				} else {
					// The error text is wrapped in HTML that renders it in black.
					passwordInput
					.setError(Html
							.fromHtml("<font color=\"#000000\">"
									+ getResources()
											.getString(
													R.string.wrongPwd)
									+ "</font>"));
					passwordInput.requestFocus();
				}
			} else {
				phoneInput.setError(CommonUtils.getErrorMessage(this, R.string.errorPhoneNum));
				phoneInput.requestFocus();
			}
			break;
		/*
		 * 已有账号登录：需要时跳回登录页，然后退出该页面
		 */
		case R.id.text_old_user_login:
			// Returns to the login screen only when this screen was opened with the extra set;
			// otherwise it just closes.
			if (fromLoginActivity) {
				intent = new Intent(this, RegistAndLoginActivity.class);
				startActivity(intent);
			}
			close();
			break;
		default:
			break;
		}
	}

	/**
	 * 消息传输
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the activity is finishing, late results from worker threads or the SMS receiver
			// are dropped so views of a closing screen are not updated.
			if (isFinishing())
				return;
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				loadingView.setText(R.string.regist_ing);
				loadingView.setVisibility(View.VISIBLE);
				break;
			case MSG_IDENTIFY_SEND_OK:
				String str = msg.getData().getString("content");
				CommonUtils.showToast(PhoneRegistActivity.this, str);
				// Only the success message carries "status" = "1000"; this starts a 60 s countdown
				// with 1 s ticks and moves focus to the code field.
				if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
					new IdentifyCountDownTimer(60000, 1000).start();
					identifyCodeInput.requestFocus();
				} else {
					identifyButton.setClickable(true);
					identifyButton.setText(R.string.identify_again);
				}
				break;
			case MSG_CONNECT_FAILED:
				loadingView.setVisibility(View.GONE);
				// The Integer is unboxed: 0 means no usable response and 1 means a JSON parse
				// error.
				Integer flag = (Integer) msg.obj;
				if (flag == 0) {
					CommonUtils.showToast(activity,getString(R.string.connectServerFailed));
				} else if (flag == 1) {
					CommonUtils.showToast(activity,getString(R.string.server_error));
				}
				identifyButton.setClickable(true);
				identifyButton.setText(R.string.identify_again);
				break;
			case MSG_CONNECT_SUCCESS:
				loadingView.setVisibility(View.GONE);
				String statusString = "";
				if (msg.getData().containsKey("status")) {
					statusString = msg.getData().getString("status");
				}
				// 1000 means registration succeeded and the user is logged in; LoginFinishEvent
				// tells other screens. 1010 and 1005 map to their own toasts, and anything else
				// shows regist_fail.
				if ("1000".equals(statusString)) {
					//注册成功：登录成功
					EventBus.getDefault().post(new LoginFinishEvent());
					close();
				} else if ("1010".equals(statusString)) {
					CommonUtils.showToast(activity,getString(R.string.register_weixin_has_binding));
				} else if ("1005".equals(statusString)) {
					CommonUtils.showToast(activity,getString(R.string.errorYanzma));
				} else {
					CommonUtils.showToast(activity,getString(R.string.regist_fail));
				}
				break;
			case MSG_CONNECT_ERROR:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(activity,getString(R.string.checknet));
				break;
			case MSG_TYPE_INDENTITY_CODE:
				// A code delivered by SMS is filled in only while this activity is on top; it is
				// formatted by CommonUtils.formatPhone and the cursor goes to its end.
				if (ApplicationManager.getInstance()
						.isTopActivity(PhoneRegistActivity.this)) {
					loadingView.setVisibility(View.GONE);
					String indentity = msg.getData().getString("content");
					if (!TextUtils.isEmpty(indentity)) {
						identifyCodeInput.setText(CommonUtils
								.formatPhone(indentity));
						identifyCodeInput.requestFocus();
						identifyCodeInput.setSelection(CommonUtils
								.formatPhone(indentity).length());
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Records a page-view statistic each time the screen comes to the foreground.
		StatisticsUtils.recordEvent("page_view", -22, 15, 0, "", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the SMS receiver registered in onCreate; the null check covers the case
		// where it was never created.
		if (smsReceiver != null)
			unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	@Override
	protected void hideSoftKeyboard() {
		// Extends the base keyboard hiding to the phone and code fields, each checked for null.
		super.hideSoftKeyboard();
		if (identifyCodeInput != null)
			CommonUtils.hideKeyboard(identifyCodeInput);
		if (phoneInput != null)
			CommonUtils.hideKeyboard(phoneInput);

	}
	

}
