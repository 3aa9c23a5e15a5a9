package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * The Baidu (login type 4) sign-in kept on this device (preferences "BaiduTonken", keys "Baidu_...").
 */
public class BaiduAccountHelper extends TokenStore {

	public static final String PREFS_NAME = "BaiduTonken";

	public BaiduAccountHelper(Context context) {
		super(context, PREFS_NAME, "Baidu");
	}

	public static BaiduAccountHelper getInstance(Context context) {
		return new BaiduAccountHelper(context);
	}

	@Override
	protected String nickNameKey() {
		return "Baidu_Uname";
	}
}
