/*
 * Keeps each profile field as one preference under an "acc_" key. Text goes through str and put,
 * so absent text reads as "" and null is written as "", while numbers and flags use typed reads
 * that default to 0 or false. The uid and access token are never stored here: those calls pass
 * straight to AccountManager2, as do the sync time and the per-type counts that getSyncCount adds
 * up. A few getters derive their answer instead of returning a stored value. getInstance builds a
 * fresh object on each call, so the preferences file is the only shared state.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user's profile as the account server last sent it (AccountHelper.requestUserInfo
 * writes it from /auth/userinfo), plus the edits the user made: names, avatar, birth data, contact
 * data, VIP and expert status, and the linked WeChat/Alipay accounts. It lives in the app's
 * preferences file (AppPreferences2, keys "acc_*"). The uid and the access token are the ones
 * AccountManager2 holds, so both classes always name the same account.
 */
public class AccountManager {

    /**
     * The prefix keeps these keys apart from AccountManager2's "acc2_" keys, which share the same
     * preferences store.
     */
    private static final String P = "acc_";
    private static final String KEY_AVATAR = P + "avatar";
    private static final String KEY_MOBILE = P + "mobile";
    private static final String KEY_USER_NAME = P + "user_name";
    private static final String KEY_NICK_NAME = P + "nick_name";
    private static final String KEY_PASSWORD = P + "password";
    private static final String KEY_HAS_PASSWORD = P + "has_password";
    private static final String KEY_BIRTHDAY = P + "birthday";
    private static final String KEY_LUNAR_BIRTHDAY = P + "lunar_birthday";
    private static final String KEY_BIRTH_TIME = P + "birth_time";
    private static final String KEY_BIRTH_PLACE = P + "birth_place";
    private static final String KEY_BIRTH_CAL_TYPE = P + "birth_calendar_type";
    private static final String KEY_SEX = P + "sex";
    private static final String KEY_EMAIL = P + "email";
    private static final String KEY_PROVINCE = P + "province";
    private static final String KEY_CITY = P + "city";
    private static final String KEY_ADDRESS = P + "address";
    private static final String KEY_REAL_NAME = P + "real_name";
    private static final String KEY_JOB = P + "job";
    private static final String KEY_MARITAL = P + "marital_status";
    private static final String KEY_SIGNATURE = P + "signature";
    private static final String KEY_NICK_CHANGEABLE = P + "nick_name_changeable";
    private static final String KEY_VIP_STATUS = P + "vip_status";
    private static final String KEY_VIP_EXPIRE = P + "vip_expire_time";
    private static final String KEY_EXPERT_STATUS = P + "expert_status";
    private static final String KEY_LEVEL = P + "level";
    private static final String KEY_SCORE = P + "score";
    private static final String KEY_COINS = P + "coins";
    private static final String KEY_EXPERIENCE = P + "experience";
    private static final String KEY_REGISTER_TIME = P + "register_time";
    private static final String KEY_INVITE_CODE = P + "invite_code";
    /**
     * This is "acc_sync_key", a different entry from the "acc2_sync_key" that
     * AccountManager2.setSyncKey writes.
     */
    private static final String KEY_SYNC_KEY = P + "sync_key";
    private static final String KEY_WX_BOUND = P + "weixin_bound";
    private static final String KEY_WX_UNION_ID = P + "weixin_union_id";
    private static final String KEY_WX_NICK = P + "weixin_nick_name";
    private static final String KEY_WX_AVATAR = P + "weixin_avatar";
    private static final String KEY_ALIPAY_OPEN_ID = P + "alipay_open_id";
    private static final String KEY_ALIPAY_NICK = P + "alipay_nick_name";
    private static final String KEY_ALIPAY_AVATAR = P + "alipay_avatar";
    /**
     * A key added to this list must also be added to PROFILE_KEYS below, or clearAll leaves it
     * behind after logout.
     */
    private static final String KEY_WEILI_OPEN_ID = P + "weili_open_id";

    /** Every profile key; clearAll removes them. */
    private static final List<String> PROFILE_KEYS = Arrays.asList(KEY_AVATAR, KEY_MOBILE, KEY_USER_NAME,
            KEY_NICK_NAME, KEY_PASSWORD, KEY_HAS_PASSWORD, KEY_BIRTHDAY, KEY_LUNAR_BIRTHDAY, KEY_BIRTH_TIME,
            KEY_BIRTH_PLACE, KEY_BIRTH_CAL_TYPE, KEY_SEX, KEY_EMAIL, KEY_PROVINCE, KEY_CITY, KEY_ADDRESS,
            KEY_REAL_NAME, KEY_JOB, KEY_MARITAL, KEY_SIGNATURE, KEY_NICK_CHANGEABLE, KEY_VIP_STATUS,
            KEY_VIP_EXPIRE, KEY_EXPERT_STATUS, KEY_LEVEL, KEY_SCORE, KEY_COINS, KEY_EXPERIENCE,
            KEY_REGISTER_TIME, KEY_INVITE_CODE, KEY_SYNC_KEY, KEY_WX_BOUND, KEY_WX_UNION_ID, KEY_WX_NICK,
            KEY_WX_AVATAR, KEY_ALIPAY_OPEN_ID, KEY_ALIPAY_NICK, KEY_ALIPAY_AVATAR, KEY_WEILI_OPEN_ID);

    private final AppPreferences2 prefs;
    /**
     * Source of the uid, token, sync time and item counts; none of these are read from prefs
     * directly.
     */
    private final AccountManager2 identity;

    private AccountManager(Context context) {
        this.prefs = AppPreferences2.getInstance(context);
        this.identity = AccountManager2.getInstance(context);
    }

    public static AccountManager getInstance(Context context) {
        // A given context is narrowed to its application context. Only a null argument falls back
        // to ApplicationManager.sContext, and if that is null too, ctx stays null.
        Context ctx = context != null ? context.getApplicationContext() : ApplicationManager.sContext;
        if (ctx == null) {
            ctx = context;
        }
        return new AccountManager(ctx);
    }

    /**
     * Absent keys read as "", so callers can test with TextUtils.isEmpty and need no null checks.
     */
    private String str(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Null becomes "", so a field that was cleared and one that was never set read back the same.
     */
    private void put(String key, String value) {
        prefs.putString(key, value == null ? "" : value);
    }

    // ------------------------------------------------------------------ identity (AccountManager2)

    public String getUid() {
        return identity.getUid();
    }

    /**
     * Same value as getUid, kept under a second name.
     */
    public String getUserId() {
        return identity.getUid();
    }

    public void setUid(String uid) {
        // Goes through AccountManager2, so a uid that differs from the stored one also resets its
        // sync transaction number to 0.
        identity.setUid(uid);
    }

    public String getAcctk() {
        return identity.getAccessToken();
    }

    public String getAccessToken() {
        return identity.getAccessToken();
    }

    /**
     * getAcctk, getAccessToken and getToken all return the same stored token.
     */
    public String getToken() {
        return identity.getAccessToken();
    }

    public boolean hasAccessToken() {
        // False after logout, because logout writes the token back as "".
        return !TextUtils.isEmpty(identity.getAccessToken());
    }

    public void setAcctk(String acctk) {
        identity.setAcctk(acctk);
    }

    public void setSyncKey(String syncKey) {
        put(KEY_SYNC_KEY, syncKey);
    }

    /** Removes the whole stored profile (logout). */
    public void clearAll() {
        // Only acc_ keys are removed; the uid and access token in AccountManager2 stay until they
        // are set separately.
        for (String key : PROFILE_KEYS) {
            prefs.remove(key);
        }
    }

    // ------------------------------------------------------------------ names

    public String getUserName() {
        return str(KEY_USER_NAME);
    }

    public void setUserName(String userName) {
        put(KEY_USER_NAME, userName);
    }

    public String getNickName() {
        return str(KEY_NICK_NAME);
    }

    public void setNickName(String nickName) {
        put(KEY_NICK_NAME, nickName);
    }

    public void setNickNameChangeable(String changeable) {
        put(KEY_NICK_CHANGEABLE, changeable);
    }

    public String getRealName() {
        return str(KEY_REAL_NAME);
    }

    public void setRealName(String realName) {
        put(KEY_REAL_NAME, realName);
    }

    public String getSignature() {
        return str(KEY_SIGNATURE);
    }

    public void setSignature(String signature) {
        put(KEY_SIGNATURE, signature);
    }

    // ------------------------------------------------------------------ avatar

    /** The avatar image URL; "" when the user has none. */
    public String getAvatar() {
        return str(KEY_AVATAR);
    }

    public void setAvatar(String avatar) {
        put(KEY_AVATAR, avatar);
    }

    /**
     * The built-in picture shown for a logged-in user without an avatar URL, or -1 when there is
     * none to show (logged out, or the user has an avatar URL).
     */
    public int getAvatarResId() {
        // Example: uid "123" with avatar "" returns person_default. Uid "" returns -1, and so does
        // uid "123" with any avatar URL.
        if (TextUtils.isEmpty(identity.getUid()) || !TextUtils.isEmpty(getAvatar())) {
            return -1;
        }
        return R.drawable.person_default;
    }

    // ------------------------------------------------------------------ personal data

    /** 0 unknown, 1 male, 2 female (as the server sends it). */
    public int getSex() {
        // 0 when the key was never written.
        return prefs.getInt(KEY_SEX, 0);
    }

    public void setSex(int sex) {
        prefs.putInt(KEY_SEX, sex);
    }

    public String getBirthday() {
        return str(KEY_BIRTHDAY);
    }

    public void setBirthday(String birthday) {
        put(KEY_BIRTHDAY, birthday);
    }

    public void setLunarBirthday(String lunarBirthday) {
        put(KEY_LUNAR_BIRTHDAY, lunarBirthday);
    }

    public String getBirthTime() {
        return str(KEY_BIRTH_TIME);
    }

    public void setBirthTime(String birthTime) {
        put(KEY_BIRTH_TIME, birthTime);
    }

    /** Whether the birthday is solar or lunar; the profile and fortune screens share it. */
    public int getCalendarType() {
        // Defaults to 0 when never written.
        return prefs.getInt(KEY_BIRTH_CAL_TYPE, 0);
    }

    public void setCalendarType(int type) {
        prefs.putInt(KEY_BIRTH_CAL_TYPE, type);
    }

    /** The place of birth; the profile screen calls it address, the fortune profile place. */
    public String getBirthPlace() {
        return str(KEY_BIRTH_PLACE);
    }

    public void setBirthPlace(String place) {
        put(KEY_BIRTH_PLACE, place);
    }

    public String getJob() {
        return str(KEY_JOB);
    }

    public void setJob(String job) {
        put(KEY_JOB, job);
    }

    public String getMaritalStatus() {
        return str(KEY_MARITAL);
    }

    public void setMaritalStatus(String status) {
        put(KEY_MARITAL, status);
    }

    public String getEmail() {
        return str(KEY_EMAIL);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public void setProvince(String province) {
        put(KEY_PROVINCE, province);
    }

    public String getCity() {
        return str(KEY_CITY);
    }

    public void setCity(String city) {
        put(KEY_CITY, city);
    }

    public String getAddress() {
        return str(KEY_ADDRESS);
    }

    public void setAddress(String address) {
        put(KEY_ADDRESS, address);
    }

    // ------------------------------------------------------------------ phone and password

    public String getPhone() {
        return str(KEY_MOBILE);
    }

    public void setPhone(String phone) {
        put(KEY_MOBILE, phone);
    }

    /** 1 when a phone number is bound to the account, else 0. */
    public int getPhoneBindState() {
        // Derived only from the locally stored phone: "" gives 0, any non-empty text gives 1.
        return TextUtils.isEmpty(getPhone()) ? 0 : 1;
    }

    public String getPassword() {
        return str(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        put(KEY_PASSWORD, password);
        // Only a non-empty password raises the flag. An empty one leaves the flag as it was, so
        // clearing the password does not make getPasswordState return 0.
        if (!TextUtils.isEmpty(password)) {
            setHasPassword(true);
        }
    }

    public void setHasPassword(boolean hasPassword) {
        prefs.putBoolean(KEY_HAS_PASSWORD, hasPassword);
    }

    /** 1 when the account has a password set, else 0. */
    public int getPasswordState() {
        // Reads the flag, not the password text, so setHasPassword(true) counts even when no
        // password is stored on the device.
        return prefs.getBoolean(KEY_HAS_PASSWORD, false) ? 1 : 0;
    }

    // ------------------------------------------------------------------ VIP and standing

    /**
     * The VIP status the server last reported: 1 VIP, -1 lapsed, 0 never. A stored 1 whose expiry
     * time has passed reads as -1 until the server says otherwise.
     */
    public int getVipStatus() {
        int status = prefs.getInt(KEY_VIP_STATUS, 0);
        long expire = getVipExpireTime();
        // Example: a stored 1 with expiry 1000 ms (long past) returns -1. Expiry 0 counts as
        // unknown, so 1 stays 1. The stored status is never rewritten here.
        if (status == 1 && expire > 0 && expire < System.currentTimeMillis()) {
            return -1;
        }
        return status;
    }

    public void setVipStatus(int status) {
        prefs.putInt(KEY_VIP_STATUS, status);
    }

    /** Milliseconds when the VIP membership ends; 0 when unknown. */
    public long getVipExpireTime() {
        return prefs.getLong(KEY_VIP_EXPIRE, 0L);
    }

    public void setVipExpireTime(long time) {
        prefs.putLong(KEY_VIP_EXPIRE, time);
    }

    /** 1 when the user is a recognised expert (daren), else 0. */
    public int getDarenStatus() {
        // Reads the same key that setExpertStatus writes.
        return prefs.getInt(KEY_EXPERT_STATUS, 0);
    }

    public void setExpertStatus(int status) {
        prefs.putInt(KEY_EXPERT_STATUS, status);
    }

    public void setLevel(int level) {
        prefs.putInt(KEY_LEVEL, level);
    }

    public void setScore(String score) {
        put(KEY_SCORE, score);
    }

    public void setCoins(ArrayList<String> coins) {
        // Example: ["5", "10"] is stored as the JSON text ["5","10"]; a null list is stored as [].
        JSONArray array = new JSONArray();
        if (coins != null) {
            for (String coin : coins) {
                array.put(coin);
            }
        }
        put(KEY_COINS, array.toString());
    }

    public void setExperience(String experience) {
        put(KEY_EXPERIENCE, experience);
    }

    public void setRegisterTime(long time) {
        prefs.putLong(KEY_REGISTER_TIME, time);
    }

    public void setInviteCode(int code) {
        prefs.putInt(KEY_INVITE_CODE, code);
    }

    // ------------------------------------------------------------------ sync figures

    /** The number of items the server holds for the user, summed from the last sync report. */
    public int getSyncCount() {
        // getUgcCountJson does not read its context argument, so null is passed.
        String json = identity.getUgcCountJson(null);
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        try {
            JSONObject obj = new JSONObject(json);
            return obj.optInt("note") + obj.optInt("festival") + obj.optInt("event")
                    + obj.optInt("notice") + obj.optInt("todo") + obj.optInt("rec");
        } catch (Exception e) {
            // Unparseable JSON reports 0 items, the same as no report at all.
            return 0;
        }
    }

    /** Milliseconds of the last finished sync; 0 when never synced. */
    public long getSyncTime() {
        // Read from AccountManager2, which the sync code writes; nothing in this class sets it.
        return identity.getLastSyncTime();
    }

    // ------------------------------------------------------------------ linked accounts

    public boolean isWeixinBound() {
        // False until setWeixinBound(true) has been called.
        return prefs.getBoolean(KEY_WX_BOUND, false);
    }

    public void setWeixinBound(boolean bound) {
        prefs.putBoolean(KEY_WX_BOUND, bound);
    }

    public String getWeixinNickName() {
        return str(KEY_WX_NICK);
    }

    public void setWeixinNickName(String nickName) {
        put(KEY_WX_NICK, nickName);
    }

    public void setWeixinUnionId(String unionId) {
        put(KEY_WX_UNION_ID, unionId);
    }

    public void setWeixinAvatar(String avatar) {
        put(KEY_WX_AVATAR, avatar);
    }

    public void setAlipayOpenId(String openId) {
        put(KEY_ALIPAY_OPEN_ID, openId);
    }

    public void setAlipayNickName(String nickName) {
        put(KEY_ALIPAY_NICK, nickName);
    }

    public void setAlipayAvatar(String avatar) {
        put(KEY_ALIPAY_AVATAR, avatar);
    }

    public void setWeiliOpenId(String openId) {
        put(KEY_WEILI_OPEN_ID, openId);
    }
}
