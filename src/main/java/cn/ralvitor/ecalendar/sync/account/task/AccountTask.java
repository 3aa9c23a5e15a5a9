package cn.ralvitor.ecalendar.sync.account.task;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * One login request to the account server, run on the calling thread by execute(). The server
 * answers {"status":..., "data":{"uid", "acctk", "type", "bindStatus", "nickName"}}; status
 * "1000" means the account is logged in, and the task then stores uid, access token, login
 * name and login type (AccountManager2) before returning. Any other status leaves the stored
 * account as it was. execute() returns null when the server could not be reached.
 */
abstract class AccountTask {

	protected final Context context;

	AccountTask(Context context) {
		this.context = context;
	}

	/** The URL the request goes to. */
	abstract String url();

	/** The task's own parameters. */
	abstract void putParams(Hashtable<String, String> params);

	/** The login name stored after a successful login. */
	abstract String account();

	/** The numeric login type stored after a successful login ("0" the app's own account). */
	abstract String loginType();

	/** The password stored after a successful login ("" when the login used none). */
	String password() {
		return "";
	}

	public AccountResult execute() {
		AccountManager2 am = AccountManager2.getInstance(context);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_key", "YOUR_APP_KEY");
		params.put("up", "ANDROID");
		params.put("device", am.getDevice());
		putParams(params);
		CommonParams.addCommonParams(ApplicationManager.sContext != null ? ApplicationManager.sContext : context, params);
		String response = CommonParams.getInstance().doPost(url(), params);
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		AccountResult result = new AccountResult();
		try {
			JSONObject json = new JSONObject(response);
			result.status = json.optString("status");
			result.code = result.status;
			JSONObject data = json.optJSONObject("data");
			if (data == null) {
				data = json;
			}
			result.uid = data.optString("uid");
			result.type = data.optString("type");
			result.bindStatus = data.optString("bindStatus", "1");
			if ("1000".equals(result.status)) {
				String acctk = data.optString("acctk");
				am.setLastUid(am.getUid());
				am.setUid(result.uid);
				am.setAcctk(acctk);
				am.setAccount(account());
				am.setPassword(password());
				am.setLoginType(loginType());
				am.setNickName(data.optString("nickName"));
				am.setLoginTime(System.currentTimeMillis());
				am.setTokenTime(System.currentTimeMillis());
				AccountManager profile = AccountManager.getInstance(context);
				profile.setNickName(data.optString("nickName"));
				if (!TextUtils.isEmpty(data.optString("mobile"))) {
					profile.setPhone(data.optString("mobile"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
