package cn.ralvitor.ecalendar.sync;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONObject;

/**
 * "Forgot password": asks the account server (ApiUrls.resetPwdRequestUrl) to send a password
 * reset to the account's email. The login screen passes the typed account name as extra
 * "uesrName".
 */
public class GetBackPswWithEmailActivity extends AccountFormActivity {

	@Override
	String title() {
		return getString(R.string.get_back_password);
	}

	@Override
	String[] hints() {
		return new String[]{getString(R.string.input_email)};
	}

	@Override
	String[] keys() {
		return new String[]{"usr"};
	}

	@Override
	String initialText(int i) {
		String name = getIntent().getStringExtra("uesrName");
		return name == null ? "" : name;
	}

	@Override
	String url() {
		return ApiUrls.resetPwdRequestUrl;
	}

	@Override
	void onResult(String status, JSONObject data) {
		if ("1000".equals(status)) {
			CommonUtils.showToast(this, R.string.reset_pwd_sent);
			close();
		} else if (TextUtils.isEmpty(status)) {
			CommonUtils.showToast(this, R.string.connectServerFailed);
		} else {
			CommonUtils.showToast(this, R.string.login_userName_or_pwd_err);
		}
	}
}
