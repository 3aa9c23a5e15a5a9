package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * The signed-in account as the sync and login code sees it: uid, access token (acctk), login
 * name, login type, the device id sent with every account request, the sync key and the counts
 * the server reported at the last sync. Everything lives in the app's preferences file
 * (AppPreferences2, keys "acc2_*"), so every instance shows the same account.
 * <p>
 * Logged in means a uid and an access token are both stored; logout (AccountHelper.logout) writes
 * them back empty. The login type is a numeric string: "0" the app's own account (phone or
 * email), 1 Sina, 2 QQ, 3 Renren, 4 Baidu, 5 WeChat, 6 Xiaomi.
 */
public class AccountManager2 {

    private static final String KEY_UID = "acc2_uid";
    private static final String KEY_ACCTK = "acc2_acctk";
    private static final String KEY_ACCOUNT = "acc2_account";
    private static final String KEY_PASSWORD = "acc2_password";
    private static final String KEY_LOGIN_TYPE = "acc2_login_type";
    private static final String KEY_DEVICE = "acc2_device";
    private static final String KEY_NICKNAME = "acc2_nickname";
    private static final String KEY_LAST_UID = "acc2_last_uid";
    private static final String KEY_LOGIN_TIME = "acc2_login_time";
    private static final String KEY_TOKEN_TIME = "acc2_token_time";
    private static final String KEY_USER_INFO = "acc2_user_info";
    private static final String KEY_THIRD_BOUND = "acc2_third_bound";
    private static final String KEY_THIRD_ID = "acc2_third_id";
    private static final String KEY_SYNC_KEY = "acc2_sync_key";
    private static final String KEY_LAST_SYNC_TIME = "acc2_last_sync_time";
    private static final String KEY_UGC_COUNT = "acc2_ugc_count_json";
    private static final String KEY_SYNC_TX = "acc2_sync_tx";

    private final Context context;
    private final AppPreferences2 prefs;

    private AccountManager2(Context context) {
        this.context = context;
        this.prefs = AppPreferences2.getInstance(context);
    }

    /**
     * A light wrapper over the shared preferences file; a null context falls back to the
     * application context.
     */
    public static AccountManager2 getInstance(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : ApplicationManager.sContext;
        if (ctx == null) {
            ctx = context;
        }
        return new AccountManager2(ctx);
    }

    // ------------------------------------------------------------------ identity

    /** The account's uid; "" when nobody is logged in. */
    public String getUid() {
        return prefs.getString(KEY_UID, "");
    }

    /** A different uid (or logout's "") also restarts the sync position of the account. */
    public void setUid(String uid) {
        String value = uid == null ? "" : uid;
        if (!value.equals(getUid())) {
            prefs.putLong(KEY_SYNC_TX, 0L);
        }
        prefs.putString(KEY_UID, value);
    }

    /** The access token (acctk) the account server gave at login; "" when logged out. */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCTK, "");
    }

    public void setAcctk(String acctk) {
        prefs.putString(KEY_ACCTK, acctk == null ? "" : acctk);
    }

    /** The name the user logged in with (phone, email, or a third-party marker such as "1005"). */
    public String getAccount() {
        return prefs.getString(KEY_ACCOUNT, "");
    }

    /** The last login name, which the phone login screen offers again. */
    public String getLocalPhone() {
        return getAccount();
    }

    public void setAccount(String account) {
        prefs.putString(KEY_ACCOUNT, account == null ? "" : account);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        prefs.putString(KEY_PASSWORD, password == null ? "" : password);
    }

    /** The numeric login type as a string, "" before any login. */
    public String getLoginType() {
        return prefs.getString(KEY_LOGIN_TYPE, "");
    }

    public void setLoginType(String loginType) {
        prefs.putString(KEY_LOGIN_TYPE, loginType == null ? "" : loginType);
    }

    /** The nickname kept with the login (a new nickname the user may still take over). */
    public String getNewNickname() {
        return prefs.getString(KEY_NICKNAME, "");
    }

    public void setNickName(String nickName) {
        prefs.putString(KEY_NICKNAME, nickName == null ? "" : nickName);
    }

    public void setLastUid(String uid) {
        prefs.putString(KEY_LAST_UID, uid == null ? "" : uid);
    }

    public void setLoginTime(long time) {
        prefs.putLong(KEY_LOGIN_TIME, time);
    }

    public void setTokenTime(long time) {
        prefs.putLong(KEY_TOKEN_TIME, time);
    }

    public void setUserInfo(String userInfo) {
        prefs.putString(KEY_USER_INFO, userInfo == null ? "" : userInfo);
    }

    public void setThirdPartyBound(boolean bound) {
        prefs.putBoolean(KEY_THIRD_BOUND, bound);
    }

    public void setThirdPartyId(String id) {
        prefs.putString(KEY_THIRD_ID, id == null ? "" : id);
    }

    // ------------------------------------------------------------------ device

    /**
     * The device id sent as "device" with account requests: the phone's device id (AppSettings),
     * fixed for the install once first read.
     */
    public String getDevice() {
        String device = prefs.getString(KEY_DEVICE, "");
        if (TextUtils.isEmpty(device)) {
            try {
                device = AppSettings.getInstance(context).getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(device)) {
                prefs.putString(KEY_DEVICE, device);
            } else {
                device = "";
            }
        }
        return device;
    }

    public String getDeviceInfo() {
        return getDevice();
    }

    // ------------------------------------------------------------------ sync

    /**
     * The part after ApiUrls.authSyncUrl: the sync endpoint is per user, so it is the uid.
     */
    public String getUrlSuffix() {
        return getUid();
    }

    public void setSyncKey(String syncKey) {
        prefs.putString(KEY_SYNC_KEY, syncKey == null ? "" : syncKey);
    }

    /**
     * The highest server transaction number (tx) this device has received by sync; the next sync
     * asks for the changes after it. 0 before the first sync of the account.
     */
    public long getSyncTx() {
        return prefs.getLong(KEY_SYNC_TX, 0L);
    }

    public void setSyncTx(long tx) {
        prefs.putLong(KEY_SYNC_TX, tx);
    }

    /** Milliseconds of the last finished sync; 0 when never synced. */
    public long getLastSyncTime() {
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0L);
    }

    public void setLastSyncTime(long time) {
        prefs.putLong(KEY_LAST_SYNC_TIME, time);
    }

    /**
     * The per-type item counts the server reported, as JSON {note, festival, event, notice, todo,
     * rec}; "" before the first report.
     */
    public String getUgcCountJson(Context context) {
        return prefs.getString(KEY_UGC_COUNT, "");
    }

    public void setUgcCountJson(String json) {
        prefs.putString(KEY_UGC_COUNT, json == null ? "" : json);
    }
}
