/*
 * Form screen with a single password field: submit() checks the typed password locally before the
 * base form posts it, and onResult() turns the server's status into storing the password and
 * closing, or into a toast.
 */
package cn.ralvitor.ecalendar.sync;

import android.text.InputType;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONObject;

/**
 * Sets a password for an account that has none (code or third-party logins), at
 * ApiUrls.passwordSetUrl. On success the password is kept with the login and the screen
 * answers RESULT_OK.
 */
public class SetPwdActivity extends AccountFormActivity {

	@Override
	String title() {
		return getString(R.string.set_password);
	}

	@Override
	String[] hints() {
		return new String[]{getString(R.string.input_new_password)};
	}

	@Override
	String[] keys() {
		return new String[]{"pwd"};
	}

	@Override
	int inputType(int i) {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	@Override
	void submit() {
		// The check runs on the trimmed text; when it fails, the error shows on the field and
		// nothing is sent.
		if (!CommonUtils.isValidPassword(fields[0].getText().toString().trim())) {
			fields[0].setError(getString(R.string.wrongPwd));
			return;
		}
		super.submit();
	}

	@Override
	String url() {
		return ApiUrls.passwordSetUrl;
	}

	@Override
	void onResult(String status, JSONObject data) {
		if ("1000".equals(status)) {
			String pwd = fields[0].getText().toString().trim();
			// The same trimmed text that passed the check goes into both account stores before the
			// screen answers RESULT_OK.
			AccountManager2.getInstance(this).setPassword(pwd);
			AccountManager.getInstance(this).setPassword(pwd);
			setResult(RESULT_OK);
			close();
		} else if ("1004".equals(status)) {
			CommonUtils.showToast(this, R.string.relogin_notice);
		} else if (TextUtils.isEmpty(status)) {
			CommonUtils.showToast(this, R.string.connectServerFailed);
		} else {
			CommonUtils.showToast(this, R.string.server_error);
		}
	}
}
