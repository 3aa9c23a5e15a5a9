package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;

import java.util.Hashtable;

/**
 * Registers a phone account with its password and the SMS code sent to the phone
 * (ApiUrls.verifyCodeRegisterUrl); a registered account is logged in at once. The server
 * answers 1005 for a wrong code and 1010 when the phone is already bound to a WeChat account.
 */
public class AccountBindTask extends AccountTask {

	private final String phone;
	private final String pwd;
	private final String code;

	public AccountBindTask(String phone, String password, String code, Context context) {
		super(context);
		this.phone = phone == null ? "" : phone.trim();
		this.pwd = password == null ? "" : password;
		this.code = code == null ? "" : code.trim();
	}

	@Override
	String url() {
		return ApiUrls.verifyCodeRegisterUrl;
	}

	@Override
	void putParams(Hashtable<String, String> params) {
		params.put("usr", EcalendarLib.getInstance().doTheEncrypt(context, phone, 1));
		params.put("pwd", pwd);
		params.put("code", code);
	}

	@Override
	String account() {
		return phone;
	}

	@Override
	String password() {
		return pwd;
	}

	@Override
	String loginType() {
		return "0";
	}
}
