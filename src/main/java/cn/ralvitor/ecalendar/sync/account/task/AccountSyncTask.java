/*
 * Supplies the password-login request to AccountTask.execute(). The trimmed name and the password
 * go out as usr and pwd, and on a 1000 answer execute() stores the same two values.
 */
package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;

import java.util.Hashtable;

/**
 * Logs in with an account name (phone or email) and its password (ApiUrls.loginUrl).
 */
public class AccountSyncTask extends AccountTask {

	private final String name;
	private final String pwd;

	public AccountSyncTask(String name, String password, Context context) {
		super(context);
		this.name = name == null ? "" : name.trim();
		// Unlike the name, the password is not trimmed, so its spaces count.
		this.pwd = password == null ? "" : password;
	}

	@Override
	String url() {
		return ApiUrls.loginUrl;
	}

	@Override
	void putParams(Hashtable<String, String> params) {
		params.put("usr", name);
		params.put("pwd", pwd);
	}

	@Override
	String account() {
		return name;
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
