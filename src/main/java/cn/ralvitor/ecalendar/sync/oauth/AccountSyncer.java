package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WeChat (login type 5) sign-in kept on this device (preferences "WeixinToken", keys "Weixin_...").
 */
public class AccountSyncer extends TokenStore {

	public static final String PREFS_NAME = "WeixinToken";

	public AccountSyncer(Context context) {
		super(context, PREFS_NAME, "Weixin");
	}

	public static AccountSyncer getInstance(Context context) {
		return new AccountSyncer(context);
	}

	/**
	 * Keeps what WeChat's token exchange answered ({access_token, expires_in, refresh_token,
	 * openid, unionid}): the open id is both the bound id and the id of this latest sign-in.
	 * An answer without a token (an errcode answer) changes nothing.
	 */
	public void handleWeixinToken(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		String token = obj.optString("access_token");
		if (TextUtils.isEmpty(token)) {
			return;
		}
		put("Weixin_access_token", token);
		put("Weixin_refresh_token", obj.optString("refresh_token"));
		put("Weixin_uid", obj.optString("openid"));
		put("Weixin_uid_second", obj.optString("openid"));
		put("Weixin_union_id", obj.optString("unionid"));
		setExpiresIn(obj.optString("expires_in"));
	}
}
