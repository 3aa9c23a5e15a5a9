package cn.ralvitor.ecalendar.sync.account;

import android.app.Activity;
import android.os.Bundle;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The page a third-party platform's sign-in runs in. The platforms' sign-in SDKs are not part
 * of this build, so the sign-in ends as the SDK reports it: cancelled. The page says so and
 * returns RESULT_CANCELED, and the calling screen takes its cancelled path.
 */
abstract class PlatformTokenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.showToast(this, "登录取消");
		setResult(RESULT_CANCELED);
		finish();
	}
}
