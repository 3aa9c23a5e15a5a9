package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;

import java.util.Hashtable;

/**
 * Logs in with a phone number and the SMS code the server sent to it
 * (ApiUrls.verifyCodeLoginUrl). Like the code request of the login screen, the number goes to
 * the server encrypted (EcalendarLib.doTheEncrypt, mode 1). An unknown number is registered by
 * the server on its first code login.
 */
public class AccountQueryTask extends AccountTask {

	private final String phone;
	private final String code;

	public AccountQueryTask(String phone, String code, Context context) {
		super(context);
		this.phone = phone == null ? "" : phone.trim();
		this.code = code == null ? "" : code.trim();
	}

	@Override
	String url() {
		return ApiUrls.verifyCodeLoginUrl;
	}

	@Override
	void putParams(Hashtable<String, String> params) {
		params.put("usr", EcalendarLib.getInstance().doTheEncrypt(context, phone, 1));
		params.put("code", code);
	}

	@Override
	String account() {
		return phone;
	}

	@Override
	String loginType() {
		return "0";
	}
}
