package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * The Sina Weibo (login type 1) sign-in kept on this device (preferences "SinaToken", keys "Sina_...").
 */
public class RingSyncer extends TokenStore {

	public static final String PREFS_NAME = "SinaToken";

	public RingSyncer(Context context) {
		super(context, PREFS_NAME, "Sina");
	}

	public static RingSyncer getInstance(Context context) {
		return new RingSyncer(context);
	}

	@Override
	protected String nickNameKey() {
		return "SinaUserName";
	}
}
