package cn.ralvitor.ecalendar.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A small account form (bind a phone, set or change the password, ask for a password reset):
 * a title, some fields and one button. The button checks that no field is empty, posts the
 * fields with the account's uid, access token and device to the form's URL off the main thread
 * and hands the server's status to onResult on the main thread.
 */
abstract class AccountFormActivity extends EFragmentActivity {

	protected EditText[] fields;
	protected Button submitButton;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The page title. */
	abstract String title();

	/** The hints of the fields, one field each. */
	abstract String[] hints();

	/** The request's parameter name of each field. */
	abstract String[] keys();

	/** The URL the form posts to. */
	abstract String url();

	/** The server's status ("" when it could not be reached) and its data object (or null). */
	abstract void onResult(String status, JSONObject data);

	/** Input type of field i (text by default). */
	int inputType(int i) {
		return InputType.TYPE_CLASS_TEXT;
	}

	/** The button label. */
	String buttonText() {
		return title();
	}

	/** Turns a field's text into the value sent (phone numbers are sent encrypted). */
	String valueOf(int i, String text) {
		return text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = CommonUtils.dip2px(this, 16);
		root.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(this);
		titleView.setText(title());
		titleView.setTextSize(18);
		root.addView(titleView);
		String[] hints = hints();
		fields = new EditText[hints.length];
		for (int i = 0; i < hints.length; i++) {
			fields[i] = new EditText(this);
			fields[i].setHint(hints[i]);
			fields[i].setInputType(inputType(i));
			fields[i].setText(initialText(i));
			root.addView(fields[i]);
		}
		submitButton = new Button(this);
		submitButton.setText(buttonText());
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		root.addView(submitButton);
		setContentView(root);
	}

	/** The text a field starts with ("" by default). */
	String initialText(int i) {
		return "";
	}

	void submit() {
		final Hashtable<String, String> params = new Hashtable<String, String>();
		String[] keys = keys();
		for (int i = 0; i < fields.length; i++) {
			String text = fields[i].getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				fields[i].setError(fields[i].getHint());
				fields[i].requestFocus();
				return;
			}
			params.put(keys[i], valueOf(i, text));
		}
		AccountManager2 am = AccountManager2.getInstance(this);
		params.put("app_key", "YOUR_APP_KEY");
		params.put("uid", am.getUid());
		params.put("acctk", am.getAccessToken());
		params.put("device", am.getDevice());
		params.put("up", "ANDROID");
		CommonParams.addCommonParams(ApplicationManager.sContext != null ? ApplicationManager.sContext : this, params);
		submitButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				String response = CommonParams.getInstance().doPost(url(), params);
				String status = "";
				JSONObject data = null;
				try {
					if (!TextUtils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						status = json.optString("status");
						data = json.optJSONObject("data");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String finalStatus = status;
				final JSONObject finalData = data;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						submitButton.setEnabled(true);
						onResult(finalStatus, finalData);
					}
				});
			}
		}.start();
	}
}
