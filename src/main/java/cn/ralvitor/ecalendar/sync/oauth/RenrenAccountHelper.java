package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * The Renren (login type 3) sign-in kept on this device (preferences "RenrenTonken", keys "Ren_...").
 */
public class RenrenAccountHelper extends TokenStore {

	public static final String PREFS_NAME = "RenrenTonken";

	public RenrenAccountHelper(Context context) {
		super(context, PREFS_NAME, "Ren");
	}

	public static RenrenAccountHelper getInstance(Context context) {
		return new RenrenAccountHelper(context);
	}

	@Override
	protected String uidKey() {
		return "Ren_user_id";
	}

	@Override
	protected String nickNameKey() {
		return "Ren_user_name";
	}
}
