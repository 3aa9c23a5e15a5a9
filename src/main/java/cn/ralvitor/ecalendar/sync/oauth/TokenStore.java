package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * What a third-party sign-in left behind, kept in the platform's own preferences file: the
 * access token, the user's id there (and the id of a second sign-in used to confirm the same
 * user, "..._second"), the nickname, the token's time and lifetime. The platform's token page
 * writes these keys after a successful sign-in; logout removes them all.
 */
abstract class TokenStore {

	protected final Context context;
	private final SharedPreferences sp;
	private final String prefix;

	TokenStore(Context context, String prefsName, String prefix) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.sp = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.prefix = prefix;
	}

	protected String get(String key) {
		return sp.getString(key, "");
	}

	protected void put(String key, String value) {
		sp.edit().putString(key, value == null ? "" : value).commit();
	}

	/** Every stored value of the platform, by key. */
	public HashMap<String, Object> getAccountInfo() {
		HashMap<String, Object> info = new HashMap<String, Object>();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			info.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		return info;
	}

	/** The stored token values, or null when the platform was never signed in. */
	public HashMap<String, String> getTokens() {
		if (TextUtils.isEmpty(getToken())) {
			return null;
		}
		HashMap<String, String> tokens = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			tokens.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		return tokens;
	}

	public String getToken() {
		return get(prefix + "_access_token");
	}

	public String getAccessToken() {
		return getToken();
	}

	/** The key of the user's id on the platform. */
	protected String uidKey() {
		return prefix + "_uid";
	}

	/** The key of the user's nickname on the platform. */
	protected String nickNameKey() {
		return prefix + "_nick_name";
	}

	public String getUid() {
		return get(uidKey());
	}

	public String getUserId() {
		return getUid();
	}

	public String getOpenId() {
		return getUid();
	}

	/** The id of the latest sign-in, which a re-login compares with the bound one. */
	public String getSecondUid() {
		return get(uidKey() + "_second");
	}

	public String getNickName() {
		return get(nickNameKey());
	}

	/** Stores the token's lifetime in seconds, counted from now. */
	public void setExpiresIn(String expiresIn) {
		put(prefix + "_expires_in", expiresIn);
		put(prefix + "TokenTime", String.valueOf(System.currentTimeMillis() / 1000));
	}

	/**
	 * There is no platform here to renew a token with: an expired token is dropped, so the next
	 * login has to sign in to the platform again.
	 */
	public void refreshToken() {
		String time = get(prefix + "TokenTime");
		String expires = get(prefix + "_expires_in");
		try {
			if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(expires)
					&& System.currentTimeMillis() / 1000 - Long.parseLong(time) >= Long.parseLong(expires) - 100) {
				sp.edit().remove(prefix + "_access_token").commit();
			}
		} catch (NumberFormatException e) {
			sp.edit().remove(prefix + "_access_token").commit();
		}
	}

	public void logout() {
		sp.edit().clear().commit();
	}
}
