package cn.ralvitor.ecalendar.sync;

import android.text.InputType;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONObject;

/**
 * Binds a phone number to the logged-in account (after a third-party login, extra "fromQAuth",
 * or from the account centre, extra "fromBind"): the phone and the SMS code sent to it
 * (asked for on the login screen's code request) go to ApiUrls.bindPhoneUrl. On success the
 * phone is stored with the profile and the screen answers RESULT_OK.
 */
public class BindPhoneActivity extends AccountFormActivity {

	@Override
	String title() {
		return getString(R.string.bind_phone);
	}

	@Override
	String[] hints() {
		return new String[]{getString(R.string.input_phone), getString(R.string.input_identify_code)};
	}

	@Override
	String[] keys() {
		return new String[]{"usr", "code"};
	}

	@Override
	int inputType(int i) {
		return InputType.TYPE_CLASS_PHONE;
	}

	@Override
	String valueOf(int i, String text) {
		return i == 0 ? EcalendarLib.getInstance().doTheEncrypt(this, text.replaceAll(" ", ""), 1) : text;
	}

	@Override
	String url() {
		return ApiUrls.bindPhoneUrl;
	}

	@Override
	void onResult(String status, JSONObject data) {
		if ("1000".equals(status)) {
			AccountManager.getInstance(this).setPhone(fields[0].getText().toString().trim());
			CommonUtils.showToast(this, R.string.bindSuccess);
			setResult(RESULT_OK);
			close();
		} else if ("1005".equals(status)) {
			CommonUtils.showToast(this, R.string.errorYanzma);
		} else if (TextUtils.isEmpty(status)) {
			CommonUtils.showToast(this, R.string.connectServerFailed);
		} else {
			CommonUtils.showToast(this, R.string.server_error);
		}
	}
}
