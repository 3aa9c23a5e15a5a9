package cn.ralvitor.ecalendar.sync.account;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.sync.AccountManager2;

/**
 * Login-state checks over the stored account (AccountManager2).
 */
public class AccountUtils {

    /**
     * Logged in means the account server's uid and access token are both stored; logout stores
     * them empty again.
     */
    public static boolean isLoggedIn(Context context) {
        AccountManager2 account = AccountManager2.getInstance(context);
        return !TextUtils.isEmpty(account.getUid()) && !TextUtils.isEmpty(account.getAccessToken());
    }

    public static boolean isLogin(Context context) {
        return isLoggedIn(context);
    }
}
