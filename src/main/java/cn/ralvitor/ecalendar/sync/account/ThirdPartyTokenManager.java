/*
 * Reads per-platform tokens, user names and avatar URLs from SharedPreferences files, checks token
 * age, and launches the platform token activities. Each public method branches on a string. Token
 * and name lookups take the *_TOKEN_KEY constants, while logo deletion and platform logout take
 * the account codes "1001" to "1004". isTokenValid is the shared expiry check behind hasValidToken
 * and getPlatformTokens. The start*Login methods store the callback in a static field on the
 * target activity and cast the context to Activity, so they need an Activity context. Keys are
 * compared by calling equals on the argument, so a null key throws NullPointerException.
 */
package cn.ralvitor.ecalendar.sync.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.oauth.BaiduAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RenrenAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.RingSyncer;

import java.io.File;
import java.util.HashMap;

import org.b.a.b_2;

public class ThirdPartyTokenManager {
	/**
	 * Selector values passed to hasValidToken, isTokenValid, getUserName and getPlatformTokens.
	 * They are not the preference keys themselves.
	 */
	public static String SINA_TOKEN_KEY = "SINATOKEN";
	public static String QQ_TOKEN_KEY = "QQTOKEN";
	public static String BAIDU_TOKEN_KEY = "BAIDUTOKEN";
	public static String RENREN_TOKEN_KEY = "RENRENTOKEN";
	private Context context;
	/**
	 * Only getPlatformTokens assigns the helper fields; each call overwrites them.
	 */
	private RingSyncer sinaHelper;
	private BaiduAccountHelper baiduHelper;
	private RenrenAccountHelper renrenHelper;
	/**
	 * Created lazily on the first expired SINA token. new Handler() binds to the calling thread's
	 * Looper, so that path must run on a thread that has one.
	 */
	private Handler handler;

	public ThirdPartyTokenManager(Context context) {
		this.context = context;

	}

	/**
	 * Returns true only when a non-empty token is stored and isTokenValid agrees. Only SINA shows
	 * a toast on expiry. BAIDU_TOKEN_KEY and any unknown key always return false.
	 */
	public boolean hasValidToken(String key) {
		boolean bool = false;
		if (key.equals(SINA_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			String token = sp.getString("Sina_access_token", "");
			if (!TextUtils.isEmpty(token)) {
				if (isTokenValid(key)) {
					bool = true;
				} else {
					if (handler == null) {
						handler = new Handler();
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The toast is posted through the handler instead of shown directly,
							// so it runs on the handler's thread.
							CommonUtils.showToast(context, context.getString(R.string.sinaOauthErr));
						}
					});
					bool = false;
				}
			} else {
				return false;
			}
		} else if (key.equals(QQ_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			String token = sp.getString("QQ_access_token", "");
			if (!TextUtils.isEmpty(token)) {
				if (isTokenValid(key)) {
					bool = true;
				} else {
					bool = false;
				}
			}
		} else if (key.equals(RENREN_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences(RenrenAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);
			String token = sp.getString("Ren_access_token", "");
			if (!TextUtils.isEmpty(token)) {
				if (isTokenValid(key)) {
					bool = true;
				} else {
					bool = false;
				}
			}
		}
		return bool;
	}

	/**
	 * An unrecognised key falls back to the AccountManager2 account. For the four known keys, a
	 * missing entry gives "".
	 */
	public String getUserName(String token_key) {
		String result = "";
		if (token_key.equals(SINA_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			result = sp.getString("SinaUserName", "");
		} else if (token_key.equals(BAIDU_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences(BaiduAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);
			result = sp.getString("Baidu_Uname", "");
		} else if (token_key.equals(QQ_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			result = sp.getString("QQUserName", "");
		} else if (token_key.equals(RENREN_TOKEN_KEY)) {
			SharedPreferences sp = this.context.getSharedPreferences(RenrenAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);
			result = sp.getString("Ren_user_name", "");

		} else {
			AccountManager2 am2 = AccountManager2.getInstance(context);
			result = am2.getAccount();
		}

		return result;
	}

	/**
	 * The path is imageDir + folder_name + the URL's last segment + ".jpg", with no separator
	 * between folder and name. For example, folder "42" and URL "a/b/abc" give imageDir +
	 * "42abc.jpg". For an unknown code the URL is "", lastIndexOf returns -1, and the path becomes
	 * imageDir + folder_name + ".jpg".
	 */
	public void deleteCachedLogo(String account_type, String folder_name) {
		String image_url = "";
		String image_path = "";
		if (account_type.equals("1001")) {
			SharedPreferences sp = this.context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			image_url = sp.getString("SinaUserLogo", "");

		} else if (account_type.equals("1003")) {
			SharedPreferences sp = this.context.getSharedPreferences(RenrenAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);
			image_url = sp.getString("Ren_user_logo", "");

		} else if (account_type.equals("1002")) {
			SharedPreferences sp = this.context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			image_url = sp.getString("QQ_Icon", "");
		} else if (account_type.equals("1004")) {
			SharedPreferences sp = this.context.getSharedPreferences("BaiduTonken", Context.MODE_PRIVATE);
			image_url = sp.getString("Baidu_Portrait", "");
		}

		image_path = AppConfig.imageDir + folder_name + image_url.substring(image_url.lastIndexOf("/") + 1) + ".jpg";
		File image_file = new File(image_path);
		if (image_file.exists()) {
			image_file.delete();
		}
	}

	/**
	 * Only codes "1001", "1002" and "1003" are handled; any other code does nothing.
	 */
	public void logoutPlatform(String account_type) {
		if (account_type.equals("1001")) {
			RingSyncer.getInstance(context).logout();
		} else if (account_type.equals("1002")) {
			EventSyncer.getInstance(context).logout();
		} else if (account_type.equals("1003")) {
			RenrenAccountHelper.getInstance(context).logout();
		}
	}

	/**
	 * Both values are stored as strings of seconds: the time the token was saved and its lifetime.
	 * The token is treated as expired 100 seconds early. For example, saved at 1000 with a
	 * lifetime of 3600, it is valid at 4450 (3450 < 3500) but not at 4500. If either value is
	 * missing, or the key is unknown, the result is false. A non-numeric value throws
	 * NumberFormatException.
	 */
	boolean isTokenValid(String key) {
		boolean result = false;
		SharedPreferences sp;
		String offset_time = "";
		String expiration_time = "";
		long current_seconds = System.currentTimeMillis() / 1000;
		if (key.equals(SINA_TOKEN_KEY)) {
			sp = this.context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			offset_time = sp.getString("SinaTokenTime", "");
			expiration_time = sp.getString("Sina_expires_in", "");
			if (bothNotEmpty(offset_time, expiration_time)) {
				long lf_offset = Long.parseLong(offset_time);
				long lf_expiration = Long.parseLong(expiration_time);
				if (current_seconds - lf_offset < lf_expiration - 100) {
					result = true;
				}

			}
		} else if (key.equals(BAIDU_TOKEN_KEY)) {
			sp = this.context.getSharedPreferences(BaiduAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);
			offset_time = sp.getString("BaiduTokenTime", "");
			expiration_time = sp.getString("Baidu_expires_in", "");

			if (bothNotEmpty(offset_time, expiration_time)) {
				long lf_offset = Long.parseLong(offset_time);
				long lf_expiration = Long.parseLong(expiration_time);
				if (current_seconds - lf_offset < lf_expiration - 100) {
					result = true;
				}

			}
		} else if (key.equals(QQ_TOKEN_KEY)) {
			sp = this.context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			offset_time = sp.getString("QQTokenTime", "");
			expiration_time = sp.getString("QQ_expires_in", "");
			if (bothNotEmpty(offset_time, expiration_time)) {
				long lf_offset = Long.parseLong(offset_time);
				long lf_expiration = Long.parseLong(expiration_time);

				if (current_seconds - lf_offset < lf_expiration - 100) {
					result = true;
				}
			}
		} else if (key.equals(RENREN_TOKEN_KEY)) {
			sp = this.context.getSharedPreferences(RenrenAccountHelper.PREFS_NAME, Context.MODE_PRIVATE);

			offset_time = sp.getString("RenTokenTime", "");

			expiration_time = sp.getString("Ren_expires_in", "");
			if (bothNotEmpty(offset_time, expiration_time)) {
				long lf_offset = Long.parseLong(offset_time);
				long lf_expiration = Long.parseLong(expiration_time);
				if (current_seconds - lf_offset < lf_expiration - 100) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean bothNotEmpty(String first, String second) {
		return !TextUtils.isEmpty(first) && !TextUtils.isEmpty(second);
	}

	/**
	 * The callback goes into BaiduTokenActivity's static authListener before the launch, so only
	 * one pending Baidu login callback is held at a time. This one uses request code 4; Renren
	 * uses 3, Sina 1 and QQ 2.
	 */
	public void startBaiduLogin(String appKey, String app_secret, String redirectUri, b_2 callback,
			boolean isReLogin) {
		Intent intent = new Intent(this.context, BaiduTokenActivity.class);
		intent.putExtra("BaiduAppKey", appKey);
		intent.putExtra("BaiduAppSecret", app_secret);
		intent.putExtra("REDIRECT_URI", redirectUri);
		intent.putExtra("isReLogin", isReLogin);
		BaiduTokenActivity.authListener = callback;
		((Activity) this.context).startActivityForResult(intent, 4);
	}

	public void startRenrenLogin(String appKey, String appSecret, String redirectUrl, b_2 callback,
			boolean importUserBirth, boolean isReLogin) {
		Intent intent = new Intent(this.context, RenRenTokenActivity.class);
		intent.putExtra("RenRenAppKey", appKey);
		intent.putExtra("RenRenAppSecret", appSecret);
		intent.putExtra("REDIRECT_URI", redirectUrl);
		intent.putExtra("importBirth", importUserBirth);
		intent.putExtra("isReLogin", isReLogin);
		RenRenTokenActivity.authListener = callback;
		((Activity) this.context).startActivityForResult(intent, 3);
	}

	public void startSinaLogin(b_2 callback, boolean isReLogin) {
		Intent intent = new Intent(this.context, SinaTokenActivity.class);
		intent.putExtra("isReLogin", isReLogin);
		SinaTokenActivity.authListener = callback;
		((Activity) this.context).startActivityForResult(intent, 1);
	}

	public void startQQLogin(b_2 callback, boolean isReLogin) {
		Intent intent = new Intent(this.context, QQTokenActivity.class);
		intent.putExtra("isReLogin", isReLogin);
		QQTokenActivity.authListener = callback;
		((Activity) this.context).startActivityForResult(intent, 2);
	}

	/**
	 * Same result as getPlatformTokens.
	 */
	public HashMap<String, String> getTokenMap(String platform_key) { return getPlatformTokens(platform_key); }

	/**
	 * For BAIDU and RENREN, an expired token triggers refreshToken() and the tokens are then read
	 * again. SINA and QQ are returned as stored, with no expiry check. An unknown key returns
	 * null.
	 */
	public HashMap<String, String> getPlatformTokens(String platform_key) {

		HashMap<String, String> token_info = null;
		if (platform_key.equals(SINA_TOKEN_KEY)) {
			sinaHelper = RingSyncer.getInstance(context);
			token_info = sinaHelper.getTokens();
		} else if (platform_key.equals(BAIDU_TOKEN_KEY)) {
			baiduHelper = new BaiduAccountHelper(context);
			token_info = baiduHelper.getTokens();
			if (!isTokenValid(platform_key)) {
				baiduHelper.refreshToken();
				token_info = baiduHelper.getTokens();
			}
		} else if (platform_key.equals(QQ_TOKEN_KEY)) {
			token_info = EventSyncer.getInstance(context).getTokens();
		} else if (platform_key.equals(RENREN_TOKEN_KEY)) {
			renrenHelper = RenrenAccountHelper.getInstance(context);
			token_info = renrenHelper.getTokens();
			if (!isTokenValid(platform_key)) {
				renrenHelper.refreshToken();
				token_info = renrenHelper.getTokens();
			}
		}

		return token_info;
	}
}
