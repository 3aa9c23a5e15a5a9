package cn.ralvitor.ecalendar.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

/**
 * Watches incoming SMS while a login or register screen is open and hands the text of each
 * message to that screen's handler as message 10005 with the text under "content"; the screen
 * picks the verification code out of it.
 */
public class SmsMessageBroadcastReceiver extends BroadcastReceiver {

	public static final int MSG_SMS_CONTENT = 10005;

	private final Handler handler;

	public SmsMessageBroadcastReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (handler == null || intent == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		try {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			if (messages != null) {
				for (SmsMessage sms : messages) {
					if (sms != null && sms.getMessageBody() != null) {
						body.append(sms.getMessageBody());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(body)) {
			return;
		}
		Message msg = handler.obtainMessage(MSG_SMS_CONTENT);
		msg.getData().putString("content", body.toString());
		handler.sendMessage(msg);
	}
}
