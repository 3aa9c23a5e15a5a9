package cn.ralvitor.ecalendar.sync;

import android.text.InputType;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONObject;

/**
 * Changes the account's password (old and new) at ApiUrls.passwordModifyUrl. On success the
 * screen answers RESULT_OK, and the account centre then logs out so the user logs in with the
 * new password.
 */
public class ChangePwdActivity extends AccountFormActivity {

	@Override
	String title() {
		return getString(R.string.change_password);
	}

	@Override
	String[] hints() {
		return new String[]{getString(R.string.input_old_password), getString(R.string.input_new_password)};
	}

	@Override
	String[] keys() {
		return new String[]{"old_pwd", "pwd"};
	}

	@Override
	int inputType(int i) {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	@Override
	void submit() {
		if (!CommonUtils.isValidPassword(fields[1].getText().toString().trim())) {
			fields[1].setError(getString(R.string.wrongPwd));
			return;
		}
		super.submit();
	}

	@Override
	String url() {
		return ApiUrls.passwordModifyUrl;
	}

	@Override
	void onResult(String status, JSONObject data) {
		if ("1000".equals(status)) {
			setResult(RESULT_OK);
			close();
		} else if ("1005".equals(status)) {
			fields[0].setError(getString(R.string.login_userName_or_pwd_err));
		} else if ("1004".equals(status)) {
			CommonUtils.showToast(this, R.string.relogin_notice);
		} else if (TextUtils.isEmpty(status)) {
			CommonUtils.showToast(this, R.string.connectServerFailed);
		} else {
			CommonUtils.showToast(this, R.string.server_error);
		}
	}
}
