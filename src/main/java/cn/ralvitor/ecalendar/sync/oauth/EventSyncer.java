package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * The QQ (login type 2) sign-in kept on this device (preferences "QQTonken", keys "QQ_...").
 */
public class EventSyncer extends TokenStore {

	public static final String PREFS_NAME = "QQTonken";

	public EventSyncer(Context context) {
		super(context, PREFS_NAME, "QQ");
	}

	public static EventSyncer getInstance(Context context) {
		return new EventSyncer(context);
	}

	@Override
	protected String nickNameKey() {
		return "QQUserName";
	}
}
