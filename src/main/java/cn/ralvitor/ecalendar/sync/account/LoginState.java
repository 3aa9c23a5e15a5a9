package cn.ralvitor.ecalendar.sync.account;

import android.content.Context;

/**
 * The login state AccountHelper checks before logout and after a login: logged in means the
 * account server's uid and access token are both stored (AccountUtils).
 */
public class LoginState {

	public static boolean isLoggedIn(Context context) {
		return AccountUtils.isLoggedIn(context);
	}
}
