package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;

/**
 * Renewing the stored login: AccountHelper.login (with a callback) and AccountHelper.autoRegister.
 */
public class ReloginTask {

	/**
	 * Logs in again with the stored name and password on a new thread and then pulls the
	 * profile (AccountHelper.requestUserInfo), which reports to the callback. Without a password
	 * (a code or third-party login) the stored access token is checked by pulling the profile
	 * alone; status 1004 then means it expired.
	 */
	public static void login(final String name, final String password, final AccountHelper.LoginCallback callback,
			final Context context) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (!TextUtils.isEmpty(password)) {
					AccountResult result = AccountHelper.queryAccountByName(name, password, context);
					if (result == null || !"1000".equals(result.status)) {
						callback.onFail(result == null ? "" : result.status);
						return;
					}
				}
				AccountManager2 am = AccountManager2.getInstance(context);
				AccountHelper.requestUserInfo(am.getUid(), am.getAccessToken(), callback, context);
			}
		}.start();
	}

	/**
	 * After status 1004 (token expired or account unknown): logs in again with the stored name
	 * and password on the calling thread, which gives a new access token. Returns the status,
	 * 0 when the server could not be reached.
	 */
	public static int autoRegister(Context context) {
		AccountManager2 am = AccountManager2.getInstance(context);
		AccountResult result = AccountHelper.queryAccountByName(am.getAccount(), am.getPassword(), context);
		if (result == null || TextUtils.isEmpty(result.status)) {
			return 0;
		}
		try {
			return Integer.parseInt(result.status.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
