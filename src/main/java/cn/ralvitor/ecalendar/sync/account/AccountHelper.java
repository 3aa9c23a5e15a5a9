/*
 * Static entry points for logging in, logging out, refreshing the profile and setting up after a
 * login. The query and login methods each build a task object and return the AccountResult from
 * its execute(). The one-line aliases forward either to those methods or to ReloginTask. logout
 * clears account state across AccountManager2, AccountManager, DBManager, preferences and caches,
 * then posts bus events. requestLogin and requestUserInfo call the user-info endpoint on a new
 * thread and report back through LoginCallback. onLoginSuccess resets sign data, sends broadcasts,
 * starts SynService and launches two background jobs.
 */
package cn.ralvitor.ecalendar.sync.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.AccountChangedEvent;
import cn.ralvitor.ecalendar.bus.event.LogoutEvent;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.event.busEvent.ReminderClearEvent;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.AccountInfo;
import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ExtraDayEventLoader;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.know.KnowCacheManager;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.search.SearchCacheManager;
import cn.ralvitor.ecalendar.settings.CalendarConfigSync;
import cn.ralvitor.ecalendar.settings.ProfileSyncHelper;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.SyncDialogActivity;
import cn.ralvitor.ecalendar.sync.account.task.AccountBindTask;
import cn.ralvitor.ecalendar.sync.account.task.AccountQueryTask;
import cn.ralvitor.ecalendar.sync.account.task.AccountSyncTask;
import cn.ralvitor.ecalendar.sync.account.task.LoginTask;
import cn.ralvitor.ecalendar.sync.account.task.ReloginTask;
import cn.ralvitor.ecalendar.sync.event.AccountStateEvent;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.sync.oauth.BaiduAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.CacheSyncer;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RenrenAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.RingSyncer;
import cn.ralvitor.ecalendar.tools.pubnotice.data.PubNoticeManager;
import cn.ralvitor.ecalendar.tools.read.data.ReadCacheManager;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {

	/**
	 * Returns whatever AccountQueryTask.execute() returns. getLoginType treats a null result as
	 * "no type found".
	 */
	public static AccountResult queryAccount(String uid, String acctk, Context context) {
		AccountQueryTask task = new AccountQueryTask(uid, acctk, context);
		return task.execute();
	}

	/**
	 * 退出登录并清空本地账号数据
	 */
	public static void logout(Context context) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		AccountManager2 am = AccountManager2.getInstance(context);
		// Everything in logout sits under this check, so for a user who is not logged in it does
		// nothing. That also makes clearAccount and clearLocalData no-ops in that case.
		if (LoginState.isLoggedIn(context)) {
			// The credentials are read here, before the setters below blank them. Moving this
			// block later would send empty values to the logout endpoint.
			ht.put("acctk", am.getAccessToken());
			ht.put("app_key", "APP_KEY_PLACEHOLDER");
			ht.put("device", am.getDevice());
			ht.put("uid", am.getUid());
			ht.put("up", "ANDROID");
			CommonParams.addCommonParams(ApplicationManager.appContext, ht);
			// The post's response is ignored, and local clearing goes ahead whatever the server
			// answered.
			CommonParams.getInstance().doPost(ApiUrls.logoutUrl, ht);
			DBManager dbmanager = DBManager.getInstance(context);
			AccountManager2 smanager = AccountManager2.getInstance(context);
			// deleteUserData and deleteCachedLogo both key on the current uid, so they must run
			// before setUid("") further down.
			CommonUtils.deleteUserData(dbmanager, smanager.getUid());
			ThirdPartyTokenManager token_manager = new ThirdPartyTokenManager(context);
			token_manager.deleteCachedLogo(smanager.getAccount(), smanager.getUid());
			// The departing uid is kept as the last uid. The account value is written back
			// unchanged, so it survives logout.
			smanager.setLastUid(smanager.getUid());
			smanager.setAccount(smanager.getAccount());
			smanager.setUid("");
			smanager.setAcctk("");
			smanager.setNickName("");
			smanager.setPassword("");
			smanager.setLoginTime(0L);
			smanager.setTokenTime(0L);
			smanager.setUserInfo("");
			smanager.setThirdPartyBound(false);
			smanager.setThirdPartyId("");
			smanager.setSyncKey("");

			AccountManager manager = AccountManager.getInstance(context);
			manager.clearAll();

			CommonUtils.clearStaticCache();
			CommonUtils.clearUserCache(context);
			ExtraDayEventLoader.clear(context);

			AppSettings settings = AppSettings.getInstance(context);
			if (!TextUtils.isEmpty(settings.getUserTag())) {
				settings.setUserTag("");
			}

			AppPreferences2 appPreferences = AppPreferences2.getInstance(context);

			// The sign-day and task counts are reset to -1 and their timestamps to 0L.
			appPreferences.setSignDays(-1);
			boolean signreminded = appPreferences.isSignReminded();
			// ReminderClearEvent is posted only when a sign reminder was actually set.
			if (signreminded) {
				appPreferences.setSignReminded(false);
				EventBus.getDefault().post(new ReminderClearEvent());
			}
			appPreferences.setSignTime(0L);

			appPreferences.setTaskCount(-1);
			appPreferences.setCoinSyncTime(0L);
			// setTransactionSuccessful is reached only if every clear returns without throwing.
			// endTransaction in the finally block closes the transaction either way, and any
			// exception is only printed.
			dbmanager.beginTransaction();

			try {
				dbmanager.clearEditedSchedules();
				dbmanager.clearSchedules();
				dbmanager.clearEventReminders();
				dbmanager.clearModifyRecords();
				dbmanager.clearSignRecords();
				dbmanager.clearSignScores();
				dbmanager.clearContactBirthdays();
				dbmanager.clearHolidays();
				dbmanager.setTransactionSuccessful();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				dbmanager.endTransaction();
			}

			// The cache removals have their own try block, so a failure here does not stop the
			// remaining teardown. commit() runs only after all removals.
			try {
				// 清空本地缓存
				CacheManager cacheManager = CacheManager.getInstance(context);
				cacheManager.remove("msgList");
				cacheManager.remove("task_bean");
				cacheManager.remove("sign_bean");
				cacheManager.remove("record_bean");
				cacheManager.remove("UserInfoCenterActivity_Info");
				cacheManager.remove("wish_banner_cache");
				cacheManager.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			ReadCacheManager.reset(context);
			SignManager.getInstance(context).clear();

			appPreferences.setProfileCache("");
			ApplicationManager.getInstance().getUserDataCache().clear();
			// The events are posted only after the data above is cleared, so listeners that read
			// account state see it empty. Note that onLoginSuccess also posts a LoginStateEvent
			// with state 0.
			EventBus.getDefault().post(new SyncStatusEvent(3));
			EventBus.getDefault().post(new AccountStateEvent(1));

			LoginStateEvent event = new LoginStateEvent();
			event.state = 0;
			EventBus.getDefault().post(event);
			ProfileSyncHelper.getInstance().reset();
			KnowCacheManager.getInstance(context).clear();
			SearchCacheManager.getInstance(context).clear();
		}
	}

	/**
	 * Synchronous login through LoginTask with a caller-supplied login type.
	 */
	public static AccountResult queryAccountByType(int type, String name, String password, Context context) {
		LoginTask task = new LoginTask(type, name, password,context);
		return task.execute();
	}

	/**
	 * Binds through AccountBindTask using an openid, an access token and a type string.
	 */
	public static AccountResult queryAccountByKey(String openid, String accessToken, String type, Context context) {
		AccountBindTask task = new AccountBindTask(openid, accessToken, type, context);
		return task.execute();
	}

	/**
	 * login(name, password, context) also routes through this method.
	 */
	public static AccountResult queryAccountByName(String name, String password, Context context) {
		AccountSyncTask task = new AccountSyncTask(name, password, context);
		return task.execute();
	}

	public static AccountResult login(String name, String password, Context context) { return queryAccountByName(name, password, context); }
	public static void login(String name, String password, LoginCallback callback, Context context) { ReloginTask.login(name, password, callback, context); }
	public static void updateUserInfo(AccountInfo info, LoginCallback callback, Context context) { requestLogin(info, callback, context); }
	public static int autoRegister(Context context) { return ReloginTask.autoRegister(context); }
	public static void handleLoginExpired(Context context) { showLoginDialog(context); }
	public static void clearAccount(Context context) { logout(context); }
	public static void clearLocalData(Context context) { logout(context); }

	/**
	 * 向服务器查询登录方式，查询不到时返回 -1
	 */
	public static int getLoginType(Context context) {
		AccountManager2 am = AccountManager2.getInstance(context);
		int type = -1;
		// Side effect: the current uid is stored as the last uid on every call, even when no query
		// is made.
		am.setLastUid(am.getUid());
		String oldUid = am.getAccount();
		String uid = am.getAccount();
		// The stored password is passed to queryAccount as its token argument, and the account
		// value serves as the uid.
		String platform_key = am.getPassword();
		// An empty account, or any of the six codes "1001" to "1006", returns -1 without querying
		// the server.
		if (!TextUtils.isEmpty(oldUid) && !oldUid.equals("1001") && !oldUid.equals("1002") && !oldUid.equals("1003") && !oldUid.equals("1004") && !oldUid.equals("1005") && !oldUid.equals("1006")) {
			AccountResult result = queryAccount(uid, platform_key, context);
			if (result != null) {

				// The type is trimmed before parsing, so " 3 " gives 3. An empty type leaves -1,
				// and a non-numeric one throws NumberFormatException to the caller.
				if (!TextUtils.isEmpty(result.type.trim())) {
					type = Integer.valueOf(result.type.trim());

				}
			}
		}
		return type;
	}

	/**
	 * Callback for the user-info requests. onFail may receive an empty string, a localized
	 * message, a raw status or an exception message.
	 */
	public interface LoginCallback {
		void onSuccess();

		void onFail(String errMsg);
	}

	/**
	 * The request runs on a new thread, and the callback is invoked on that thread, not the UI
	 * thread. The callback is used without a null check, so it must be non-null. Status 1000 calls
	 * onSuccess. Status 1005 and 1004 pass a localized message. A missing or any other status
	 * calls onFail("").
	 */
	public static void requestLogin(final AccountInfo info, final LoginCallback callback, final Context context) {
		// The parameters are built on the caller's thread before the worker starts. They are final
		// so the anonymous Thread can capture them.
		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_key", "APP_KEY_PLACEHOLDER");
		params.put("up", "ANDROID");
		params.put("device", AccountManager2.getInstance(context).getDevice());
		params.put("info_json", info.toJson(info));
		params.put("uid", info.uid);
		params.put("acctk", info.acctk);
		// Merges the app-wide common parameters into the same table before sending.
		CommonParams.addCommonParams(ApplicationManager.appContext, params);
		new Thread() {
			@Override
			public void run() {
				super.run();
				// A blocking post, run on the worker thread so the caller is never blocked.
				String response = CommonParams.getInstance().doPost(ApiUrls.authUserInfoUrl, params);
				try {
					JSONObject json = new JSONObject(response);
					String status = json.optString("status");
					if(TextUtils.isEmpty(status)) {
						callback.onFail(""); 
					} else if("1000".equals(status)) {
						callback.onSuccess(); 
					} else if("1005".equals(status)) {
						callback.onFail(context.getString(R.string.email_repeat));
					} else if("1004".equals(status)) {
						callback.onFail(context.getString(R.string.relogin_notice));
					} else {
						callback.onFail(""); 
					}
				} catch(JSONException e) {
					e.printStackTrace();
					// A response that is not JSON reaches onFail with the parser's exception
					// message.
					callback.onFail(e.getMessage().toString());                   
				}
			}
		}.start();
	}

	/**
	 * Sends a GET to the same URL that requestLogin posts to. Only status 1000 updates
	 * AccountManager. Any other status is passed raw to onFail. The callback may be null, and its
	 * methods run on the worker thread.
	 */
	public static void requestUserInfo(final String uid, final String acctk, final LoginCallback callback, final Context context) {
		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_key", "APP_KEY_PLACEHOLDER");
		params.put("up", "ANDROID");
		params.put("device", AccountManager2.getInstance(context).getDevice());
		params.put("uid", uid);
		params.put("acctk", acctk);
		CommonParams.addCommonParams(ApplicationManager.appContext, params);

		new Thread() {
			@Override
			public void run() {
				super.run();
				// A blocking GET on the worker thread. An empty response goes to onFail("") in the
				// else branch below.
				String response = CommonParams.getInstance().doGet(ApiUrls.authUserInfoUrl, params);
				try {
					if(!TextUtils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						String status = json.optString("status");
						if(!TextUtils.isEmpty(status) && "1000".equals(status)) {
							AccountInfo info = new AccountInfo();
							// The acctk passed in is handed to parse along with the response body.
							info.parse(response,acctk);
							AccountManager am = AccountManager.getInstance(context);
							am.setAcctk(info.acctk);
							am.setAvatar(info.avatar);
							am.setUid(info.uid);
							am.setPhone(info.mobile);
							am.setUserName(info.userName);
							am.setNickName(info.nickName);
							am.setBirthday(info.birthday);
							am.setSex(info.sex);
							am.setEmail(info.email);
							am.setProvince(info.province);
							am.setCity(info.city);
							am.setLunarBirthday(info.lunarBirthday);
							am.setNickNameChangeable(info.nickNameChangeable);
							am.setSignature(info.signature);
							am.setAddress(info.address);
							am.setVipStatus(info.vipStatus);
							am.setVipExpireTime(info.vipExpireTime);
							am.setLevel(info.level);
							am.setScore(info.score);
							am.setCoins(info.coins);
							am.setExperience(info.experience);
							am.setRegisterTime(info.registerTime);
							am.setHasPassword(info.hasPassword);
							// 重置已绑定的第三方账号
							am.setWeixinBound(false);
							am.setWeixinUnionId("");
							am.setWeixinNickName("");
							am.setWeixinAvatar("");
							am.setAlipayOpenId("");
							am.setAlipayNickName("");
							am.setAlipayAvatar("");
							am.setWeiliOpenId("");
							// Entries are applied in list order, so if one platform appears twice,
							// the later entry's values win.
							if (info.linkedAccounts != null && info.linkedAccounts.size() > 0) {
								for (int i = 0; i < info.linkedAccounts.size(); i++) {
									AccountInfo.LinkedAccount ls = info.linkedAccounts.get(i);
									if (TextUtils.equals(ls.platform, "ALIPAY")) {
										am.setAlipayOpenId(ls.openId);
										am.setAlipayNickName(ls.nickName);
										am.setAlipayAvatar(ls.avatar);
									}
									else if (TextUtils.equals(ls.platform, "WEIXIN")) {
										am.setWeixinBound(true);
										am.setWeixinUnionId(ls.unionId);
										am.setWeixinNickName(ls.nickName);
										am.setWeixinAvatar(ls.avatar);
									}
									else if (TextUtils.equals(ls.platform, "WEILI_OPENID")) {
										am.setWeiliOpenId(ls.openId);
									}
								}
							}
							am.setInviteCode(info.inviteCode);
							am.setSyncKey(info.syncKey);
							AccountManager2 manager = AccountManager2.getInstance(context);
							// The sync key is written to both AccountManager and AccountManager2
							// so that the two stay in step.
							manager.setSyncKey(info.syncKey);
							// onSuccess runs before AccountChangedEvent is posted, and both happen
							// on the worker thread.
							if(callback != null)
								callback.onSuccess();  
							EventBus.getDefault().post(new AccountChangedEvent());
						}else{
							if(callback != null)
								callback.onFail(status);                   
						}
					}else{
						if(callback != null)
							callback.onFail(""); 
					}
				} catch(JSONException e) {
					if(callback != null)
						callback.onFail(e.getMessage().toString());    
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 获取登录类型提示的弹出登录框 **/
	public static void showLoginDialog(Context context) {
		String message;
		AccountManager2 manager2  = AccountManager2.getInstance(context);
		AccountManager manager  = AccountManager.getInstance(context);
		// The login type is stored as a string. A null or non-numeric value fails to parse and
		// falls back to type 0, which takes the default branch.
		String old_uid = manager2.getLoginType();
		int type;
		try {
			type = Integer.valueOf(old_uid).intValue();
		} catch (Exception e) {
			e.printStackTrace();
			type = 0;
		}
		String nickName = "";
		String loginNotice = "";
		// Types 1 to 6 read the nickname from their own helper singleton. Any other value, such as
		// 0 or 7, uses AccountManager's nickname and appends the account in parentheses to the
		// notice.
		switch (type) {
		case 1://新浪
			nickName = RingSyncer.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_1));
			break;
		case 2://qq
			nickName = EventSyncer.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_2));
			break;
		case 3:
			nickName = RenrenAccountHelper.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_3));
			break;
		case 4:
			nickName = BaiduAccountHelper.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_4));
			break;
		case 5:
			nickName = AccountSyncer.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_5));
			break;
		case 6:
			nickName = CacheSyncer.getInstance(context).getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_6));
			break;
		default:
			String uid = manager2.getAccount();
			nickName = manager.getNickName();
			loginNotice = String.format(context.getString(R.string.no_login_notice), context.getString(R.string.login_type_0) + "(" + uid + ")");
			break;
		}
		// Example: nickname "Tom" and notice N give "Tom，N". If the helper returns null, the text
		// starts with "null".
		message = nickName + "，" + loginNotice;

		Intent intent = new Intent(context, SyncDialogActivity.class);
		intent.putExtra("message", message);
		intent.putExtra("type", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Starting an Activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, so callers can pass an application or service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void onLoginSuccess(Activity activity, String openOriginAPI, String connectFlag) {
		// The previous account's sign records, scores and sign preferences are cleared before the
		// new session's data arrives.
		SignManager.getInstance(activity).clear();
		AppPreferences2 appPreferences = AppPreferences2.getInstance(activity);
		DBManager dbManager = DBManager.getInstance(activity);
		dbManager.clearSignRecords();
		dbManager.clearSignScores();
		appPreferences.setSignTime(0L);
		appPreferences.setProfileCache("");
		appPreferences.setSignReminded(false);

		// The targeted broadcast is sent only when both strings are non-empty and a user is logged
		// in. For example, "app" and "f" give the action "app_f_zhwnl_login_succ".
		if (!TextUtils.isEmpty(openOriginAPI) && !TextUtils.isEmpty(connectFlag) && LoginState.isLoggedIn(activity)) {
			Intent intent = new Intent(openOriginAPI + "_" + connectFlag + "_zhwnl_login_succ");
			activity.sendBroadcast(intent);
		}
		// The general broadcast and AccountStateEvent(0) also depend on the login state, but
		// SynService starts regardless.
		if (LoginState.isLoggedIn(activity)) {
			Intent intent = new Intent("zhwnl_login_succ");
			activity.sendBroadcast(intent);
			EventBus.getDefault().post(new AccountStateEvent(0));
		}
		SynService.start(activity);

		ReadCacheManager.reset(activity);
		EventBus.getDefault().post(new LogoutEvent());
		PubNoticeManager.getInstance().refresh(activity);
		// 同步配置
		CalendarConfigSync.getInstance().fetchCalendarConfig();
		// Both this and requestUserIpInfo run without waiting, so onLoginSuccess returns before
		// either finishes.
		saveLoginInfoToFile(activity);
		
		// 通知选项卡改变当前状态
		LoginStateEvent event = new LoginStateEvent();
		event.state = 0;
		EventBus.getDefault().post(event);
		
		requestUserIpInfo(activity);
	}
	
	private static void saveLoginInfoToFile(final Activity activity) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				FileOutputStream stream = null;
				try {
					AccountManager2 manager = AccountManager2.getInstance(activity);
					String type = manager.getLoginType();
					// The file is written only when a login type is stored. A non-numeric type
					// throws inside the try and is swallowed by the empty catch, so nothing is
					// written.
					if (!TextUtils.isEmpty(type)) {
						int loginType = Integer.valueOf(type);
						String nickName = "";
						switch (loginType) {
							case 1 : // 新浪微博
								nickName = RingSyncer.getInstance(activity).getNickName();
								break;						
							case 2:
								nickName = EventSyncer.getInstance(activity).getNickName();
								break;
							case 3:
								nickName = RenrenAccountHelper.getInstance(activity).getNickName();
								break;
							case 4:
								nickName = BaiduAccountHelper.getInstance(activity).getNickName();
								break;
							case 5:
								nickName = AccountSyncer.getInstance(activity).getNickName();
								break;
							case 6:
								nickName = CacheSyncer.getInstance(activity).getNickName();
								break;
							default:
								nickName = manager.getAccount();
								break;
						}
						// If the platform helper gives no nickname, the AccountManager nickname is
						// used instead.
						if (TextUtils.isEmpty(nickName)) {
							nickName = AccountManager.getInstance(activity).getNickName();
						}
						File file = new File(AppConfig.dataDir + "login.txt");
						// Any old file is deleted first so that createNewFile returns true. If it
						// still returns false, nothing is written and no error is reported.
						if (file.exists()) {
							CommonUtils.deleteFile(file);
						}
						File dir = new File(AppConfig.dataDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						if (file.createNewFile()) {
							stream = new FileOutputStream(file);
							JSONObject json = new JSONObject();
							json.put("loginType", loginType);
							json.put("nickName", nickName);
							// Writes a single JSON object such as
							// {"loginType":2,"nickName":"Tom"}. getBytes() uses the platform's
							// default charset.
							stream.write(json.toString().getBytes());
						}
					}
				} catch (Exception e) {
				} finally {
					// The stream is closed in finally, so it is released even when the write
					// throws.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		}.start();
	}
	
	/**
	 * Fire-and-forget: all three callbacks are empty, so the response, any error and any cached
	 * value are discarded.
	 */
	private static void requestUserIpInfo(Activity activity) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("up", "ANDROID");
		params.put("device", AccountManager2.getInstance(activity).getDevice());
		params.put("acctk", AccountManager.getInstance(activity).getAcctk());
		CommonParams.addCommonParams(activity, params);
		HttpRequests.request("", activity, "https://v2-client.example/api/auth/userinfo/ip", params, ApiResponse.class, new HttpRequests.JsonCallback<ApiResponse>() {

			@Override
			public void onSuccess(ApiResponse response) {
				
			}

			@Override
			public void onError(VolleyError error) {
				
			}

			@Override
			public void onCache(ApiResponse response) {
				
			}
		});
	}

}
