package cn.ralvitor.ecalendar.sync.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.b.a.b_2;

/**
 * Runs one third-party sign-in for the screen that started it: extra "oauthType" 1 Sina, 2 QQ,
 * 3 Renren, 4 Baidu (and "isReLogin" for a re-login). It opens the platform's token page
 * (ThirdPartyTokenManager) and hands its result back unchanged: RESULT_OK once the platform's
 * tokens are stored, RESULT_CANCELED when the user or the platform cancelled.
 */
public class OauthManagerActivity extends Activity {

	private static final b_2 AUTH_LISTENER = new b_2() {
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int oauthType = getIntent().getIntExtra("oauthType", 0);
		boolean isReLogin = getIntent().getBooleanExtra("isReLogin", false);
		ThirdPartyTokenManager manager = new ThirdPartyTokenManager(this);
		switch (oauthType) {
			case 1:
				manager.startSinaLogin(AUTH_LISTENER, isReLogin);
				break;
			case 2:
				manager.startQQLogin(AUTH_LISTENER, isReLogin);
				break;
			case 3:
				manager.startRenrenLogin("YOUR_RENREN_APP_KEY", "YOUR_RENREN_APP_SECRET",
						"http://app.example/oauth/renren_callback", AUTH_LISTENER, false, isReLogin);
				break;
			case 4:
				manager.startBaiduLogin("YOUR_BAIDU_APP_KEY", "YOUR_BAIDU_APP_SECRET",
						"http://app.example/oauth/baidu_callback", AUTH_LISTENER, isReLogin);
				break;
			default:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
