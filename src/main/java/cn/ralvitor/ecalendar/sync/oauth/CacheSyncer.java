package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Xiaomi (login type 6) sign-in kept on this device (preferences "XiaomiToken", keys "Xiaomi_...").
 */
public class CacheSyncer extends TokenStore {

	public static final String PREFS_NAME = "XiaomiToken";

	public CacheSyncer(Context context) {
		super(context, PREFS_NAME, "Xiaomi");
	}

	public static CacheSyncer getInstance(Context context) {
		return new CacheSyncer(context);
	}

	/**
	 * Keeps the Xiaomi profile answer ({"result":"ok","data":{"userId","miliaoNick",...}}): the
	 * user's id and nickname.
	 */
	public void saveUserInfo(String profile) {
		if (TextUtils.isEmpty(profile)) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(profile);
			JSONObject data = obj.optJSONObject("data");
			if (data == null) {
				data = obj;
			}
			put("Xiaomi_uid", data.optString("userId"));
			put("Xiaomi_uid_second", data.optString("userId"));
			put("Xiaomi_nick_name", data.optString("miliaoNick"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
