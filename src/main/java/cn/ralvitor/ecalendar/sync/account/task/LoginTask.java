package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;

import java.util.Hashtable;

/**
 * Logs in with a third-party sign-in (ApiUrls.oauthLoginUrl): the platform type (1 Sina, 2 QQ,
 * 3 Renren, 4 Baidu, 5 WeChat, 6 Xiaomi), its access token and the user's open id there. The
 * stored login name is the platform marker "100" + type, which the login screens read as "no
 * account name". bindStatus "0" in the answer means no phone is bound yet.
 */
public class LoginTask extends AccountTask {

	private final int type;
	private final String token;
	private final String openId;

	public LoginTask(int type, String token, String openId, Context context) {
		super(context);
		this.type = type;
		this.token = token == null ? "" : token;
		this.openId = openId == null ? "" : openId;
	}

	@Override
	String url() {
		return ApiUrls.oauthLoginUrl;
	}

	@Override
	void putParams(Hashtable<String, String> params) {
		params.put("type", String.valueOf(type));
		params.put("access_token", token);
		params.put("open_id", openId);
	}

	@Override
	String account() {
		return "100" + type;
	}

	@Override
	String loginType() {
		return String.valueOf(type);
	}
}
