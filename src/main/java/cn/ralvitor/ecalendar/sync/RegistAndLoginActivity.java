/*
 * Runs the sign-in screen: a two-page pager with SMS-code login on page 0 and account/password
 * login on page 1, plus a row of third-party login buttons. Each login attempt runs its network
 * query on a background thread, stores the outcome in loginResult, then posts a numbered message
 * that handlerMessage handles on the main thread, either calling finishWithResult or showing an
 * error toast. Third-party tokens arrive through onActivityResult, an EventBus LoginEvent or the
 * Xiaomi OAuth future, and each route ends in loginWithAccount. onCreate registers the EventBus
 * subscription and the SMS receiver, and onDestroy unregisters both.
 */
package cn.ralvitor.ecalendar.sync;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.life.wxapi.WXEntryActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.view.hvp.NewScrollableViewPager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.ecalendar.sync.event.LoginEvent;
import cn.ralvitor.ecalendar.sync.event.LoginFinishEvent;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyTokenManager;
import cn.ralvitor.ecalendar.sync.account.XiaomiTokenActivity;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.sync.oauth.CacheSyncer;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RegistAndLoginActivity extends EFragmentActivity
		implements View.OnClickListener, HandlerHelper.MessageCallback {

	// Xiaomi open platform app id
	private static final long XIAOMI_APP_ID = 0L;

	/**
	 * Six fixed button slots; loginIcons and oauthTypes line up with them by index, so slot i
	 * shows iconResIds[i] and starts oauth type oauthTypes[i].
	 */
	private LinearLayout[] loginButtons = new LinearLayout[6];
	private ImageView[] loginIcons = new ImageView[6];
	private NewScrollableViewPager viewPager;
	private TextView registerText;
	private ETIconButtonTextView backButton;
	private LoadingView loadingView;
	private TextView synCountView;
	private SmsMessageBroadcastReceiver smsReceiver;
	private Activity hostActivity;
	private ThirdPartyTokenManager authPrefs = null;
	/**
	 * Set from the launch intent; when true, a successful login also opens
	 * UserInfoSettingsActivity.
	 */
	private boolean fromSignNotice = false;// 是否是从签到通知跳转的
	/**
	 * Holds the unsynced record count read from DBManager at startup, despite its name;
	 * updateSynCount uses it when each page view is first built.
	 */
	private int savedLoginType = 0;
	/**
	 * Oauth type for each button slot, also used as the request code for OauthManagerActivity, so
	 * onActivityResult can branch on types 1 to 4.
	 */
	private int[] oauthTypes;
	private int[] iconResIds;
	private View loginOtherWayView;
	private LinearLayout moreLoginLayout;
	private String mchId;
	private String appId;
	/**
	 * -1 means no automatic login; 0 or 1 makes initViews click that button slot right after
	 * setup.
	 */
	private int directType = -1;
	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
	/**
	 * Written by the worker threads and read by handlerMessage after messages 1004 or 1005, so
	 * every attempt replaces the previous outcome.
	 */
	private AccountResult loginResult;
	/**
	 * When true, the last-login prompt read from login.txt is skipped.
	 */
	private boolean forcedLogin = false;
	private String[] pageTitles = new String[2];
	private EmailLoginView passwordLoginView;
	private PhoneLoginView smsLoginView;

	/**
	 * Starts this screen; the optional message travels as the "toast" extra, which onCreate shows
	 * once the views are ready.
	 */
	public static void launch(Activity activity, String message) {
		Intent intent = new Intent(activity, RegistAndLoginActivity.class);
		if (!TextUtils.isEmpty(message)) {
			intent.putExtra("toast", message);
		}
		activity.startActivity(intent);
	}

	/**
	 * Same as launch; both names start the same screen.
	 */
	public static void openLogin(Activity activity, String message) { launch(activity, message); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registe_and_login_activity);
		hostActivity = this;
		// subscribe to login events
		EventBus.getDefault().register(this);
		// A priority of 1000 asks for early delivery of incoming SMS, so the receiver can pass the
		// message text to the handler for code autofill.
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		filter.setPriority(1000);
		smsReceiver = new SmsMessageBroadcastReceiver(handler);
		registerReceiver(smsReceiver, filter);
		// Must run before initViews, which reads directType and forcedLogin to decide on an
		// automatic click and the login.txt check.
		readIntentExtras();
		initViews();
		String message = getIntent().getStringExtra("toast");
		if (!TextUtils.isEmpty(message)) {
			CommonUtils.showToast(this, message);
		}
	}

	/**
	 * Copies launch options into fields; every extra falls back to false, null or -1 when absent.
	 */
	private void readIntentExtras() {
		authPrefs = new ThirdPartyTokenManager(this);
		fromSignNotice = getIntent().getBooleanExtra("isFromSignNotice", false);
		mchId = getIntent().getStringExtra("mch_id");
		appId = getIntent().getStringExtra("appid");
		directType = getIntent().getIntExtra("direct_type", -1);
		savedLoginType = DBManager.getInstance(this).getUnsyncedCount();
		forcedLogin = getIntent().getBooleanExtra("isForcedLogin", false);
	}

	private void initViews() {
		setTheme((ViewGroup) findViewById(R.id.rl_root));
		// The two titles follow page order: the identify-code page at position 0 and the password
		// page at position 1.
		pageTitles = new String[]{getString(R.string.login_with_identify), getString(R.string.login_with_psw)};
		viewPager = (NewScrollableViewPager) findViewById(R.id.viewpager);
		// Swiping is off, so pages change only through setCurrentItem calls such as showSmsPage
		// and showPasswordPage.
		viewPager.setScrollable(false);
		viewPager.setAdapter(new LoginPagerAdapter());
		viewPager.addOnPageChangeListener(pageChangeListener);
		((LinearLayout.LayoutParams) viewPager.getLayoutParams()).height = CommonUtils.dip2px(this,230);
		// Opens on the password page without animation.
		showPasswordPage();
		loadingView = (LoadingView) findViewById(R.id.ll_progress);
		// A null listener still makes the loading overlay clickable, so taps on it do not reach
		// the views beneath.
		loadingView.setOnClickListener(null);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		synCountView = (TextView) findViewById(R.id.tv_login_2syn);
		synCountView.setVisibility(View.GONE);
		loginButtons[0] = (LinearLayout) findViewById(R.id.login_0);
		loginButtons[1] = (LinearLayout) findViewById(R.id.login_1);
		loginButtons[2] = (LinearLayout) findViewById(R.id.login_2);
		loginButtons[3] = (LinearLayout) findViewById(R.id.login_3);
		loginButtons[4] = (LinearLayout) findViewById(R.id.login_4);
		loginButtons[5] = (LinearLayout) findViewById(R.id.login_5);
		loginIcons[0] = (ImageView) findViewById(R.id.iv_login_0);
		loginIcons[1] = (ImageView) findViewById(R.id.iv_login_1);
		loginIcons[2] = (ImageView) findViewById(R.id.iv_login_2);
		loginIcons[3] = (ImageView) findViewById(R.id.iv_login_3);
		loginIcons[4] = (ImageView) findViewById(R.id.iv_login_4);
		loginIcons[5] = (ImageView) findViewById(R.id.iv_login_5);
		// On the "xiaomi" channel the sixth button is shown and slot 2 becomes type 6; elsewhere
		// type 6 moves to the hidden slot 5, so only five buttons show.
		if (ChannelUtils.getChannel(this).equals("xiaomi")) {
			loginButtons[5].setVisibility(View.VISIBLE);
			oauthTypes = new int[]{5, 2, 6, 1, 3, 4};
			iconResIds = new int[]{R.drawable.icon_login_weixin, R.drawable.ic_qq_big, R.drawable.ic_mi_big, R.drawable.ic_weibo_big, R.drawable.ic_renren_big, R.drawable.ic_baidu_big};
		} else {
			loginButtons[5].setVisibility(View.GONE);
			oauthTypes = new int[]{5, 2, 1, 3, 4, 6};
			iconResIds = new int[]{R.drawable.icon_login_weixin, R.drawable.ic_qq_big, R.drawable.ic_weibo_big, R.drawable.ic_renren_big, R.drawable.ic_baidu_big, R.drawable.ic_mi_big};
		}
		for (int i = 0; i < loginButtons.length; i++) {
			loginButtons[i].setOnClickListener(this);
			loginIcons[i].setImageResource(iconResIds[i]);
		}
		loginOtherWayView = findViewById(R.id.login_other_way);
		moreLoginLayout = (LinearLayout) findViewById(R.id.ll_more);
		loginOtherWayView.setOnClickListener(this);
		registerText = (TextView) findViewById(R.id.text_finishRegister);
		registerText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		CommonUtils.applyIconStyle(backButton, this);
		CommonUtils.applyTextStyle((TextView) findViewById(R.id.tv_title), this);
		// directType 0 starts WeChat login from slot 0, and directType 1 opens slot 1, which is
		// type 2 in both channel orders. Either way forcedLogin is set, so the last-login prompt
		// below is suppressed.
		if (directType == 0) {
			onClick(loginButtons[0]);
			forcedLogin = true;
		} else if (directType == 1) {
			onClick(loginButtons[1]);
			forcedLogin = true;
		}
		if (!forcedLogin) {
			checkLocalLoginFile();
		}
	}

	/**
	 * Hides the counter for zero or negative values; for example 3 makes it visible with
	 * login_to_syn formatted with 3.
	 */
	public void updateSynCount(int type) {
		if (type <= 0)
			synCountView.setVisibility(View.GONE);
		else {
			synCountView.setVisibility(View.VISIBLE);
			synCountView.setText(getString(R.string.login_to_syn, type));
		}
	}

	// Reads the last login left in login.txt, offers it once and deletes the file
	private void checkLocalLoginFile() {
		// File I/O runs off the main thread; the result reaches the UI only through message 1009.
		new Thread() {
			public void run() {
				super.run();
				FileInputStream fis = null;
				try {
					File file = new File(AppConfig.DATA_DIR + "login.txt");
					if (!file.exists()) {
						return;
					}
					fis = new FileInputStream(file);
					// Sizes the buffer from available() and reads the whole file in one call.
					byte[] buf = new byte[fis.available()];
					fis.read(buf);
					String content = new String(buf);
					if (!TextUtils.isEmpty(content)) {
						JSONObject jobj = new JSONObject(content);
						int lastLoginType = jobj.optInt("loginType", 0);
						String nickname = jobj.optString("nickName", "");
						// arg1 carries the stored login type (0 when the key is missing) and obj
						// the nickname; the 400 ms delay holds the dialog back briefly after the
						// screen opens.
						Message message = handler.obtainMessage(1009, lastLoginType, 0, nickname);
						handler.sendMessageDelayed(message, 400);
					}
					// Runs for empty files as well, so the prompt is offered once; a JSON parse
					// error jumps to the catch first and leaves the file in place.
					CommonUtils.deleteFile(file);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}.start();
	}

	/**
	 * Picks the WeChat app id from the channel index: 0 to 3 each map to their own id, and any
	 * other index keeps the first one.
	 */
	public void loginWeChat() {
		String appId = "YOUR_WECHAT_APP_ID_0";
		int wxIndex = CommonUtils.getWxChannelIndex(this);
		if (wxIndex == 0)
			appId = "YOUR_WECHAT_APP_ID_0";
		else if (wxIndex == 1)
			appId = "YOUR_WECHAT_APP_ID_1";
		else if (wxIndex == 2)
			appId = "YOUR_WECHAT_APP_ID_2";
		else if (wxIndex == 3)
			appId = "YOUR_WECHAT_APP_ID_3";
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, appId, true);
		// With no WeChat app installed, a toast is shown and no login starts.
		if (msgApi.isWXAppInstalled()) {
			// marks a pending WeChat login for onEvent(LoginEvent)
			ApplicationManager.sCounter = 2;
			// Registration comes before sendReq so the request is sent under the chosen app id;
			// the state value comes from WXEntryActivity.newAuthState.
			msgApi.registerApp(appId);
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = WXEntryActivity.newAuthState();
			msgApi.sendReq(req);
		} else {
			CommonUtils.showToast(this, R.string.WXNotInstalled);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean isGotoSlideGuide() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Back hides both soft keyboards before closing, because either page may hold focus.
		if (v == backButton) {
			if (smsLoginView != null) {
				smsLoginView.hideKeyboard();
			}
			if (passwordLoginView != null) {
				passwordLoginView.hideKeyboard();
			}
			close();
		} else if (v == registerText) {
			Intent intent = new Intent(this, PhoneRegistActivity.class);
			startActivity(intent);
			StatisticsUtils.recordEvent("click", -104, 15, 0, "-2.1.4", "");
		} else if (v == loginOtherWayView) {
			// Reveals the extra buttons and then reports views for slots 1 and up; slot 0 was
			// already reported in onResume.
			loginOtherWayView.setVisibility(View.INVISIBLE);
			moreLoginLayout.setVisibility(View.VISIBLE);
			reportLoginViewStats(1);
		} else if (v == loginButtons[0]) {
			loginWeChat();
			StatisticsUtils.recordEvent("click", -201, 15, 0, "-2.2.1", "");
		} else if (v.getVisibility() == View.VISIBLE) {
			for (int i = 1; i < loginButtons.length; i++) {
				if (v == loginButtons[i]) {
					// On the "xiaomi" channel slot 2 uses the in-process Xiaomi OAuth flow instead
					// of OauthManagerActivity.
					if (i == 2 && ChannelUtils.getChannel(getApplicationContext()).equals("xiaomi")) {
						loginXiaomi();
					} else {
						Intent intent = new Intent(this, OauthManagerActivity.class);
						intent.putExtra("oauthType", oauthTypes[i]);
						startActivityForResult(intent, oauthTypes[i]);
					}
					// The analytics event matches the oauth type, not the slot, so the same
					// provider logs the same event in both channel orders.
					if (oauthTypes[i] == 4)
						StatisticsUtils.recordEvent("click", -205, 15, 0, "-2.2.5", "");
					else if (oauthTypes[i] == 3)
						StatisticsUtils.recordEvent("click", -204, 15, 0, "-2.2.4", "");
					else if (oauthTypes[i] == 1)
						StatisticsUtils.recordEvent("click", -203, 15, 0, "-2.2.3", "");
					else if (oauthTypes[i] == 6)
						StatisticsUtils.recordEvent("click", -206, 15, 0, "-2.2.6", "");
					else if (oauthTypes[i] == 2)
						StatisticsUtils.recordEvent("click", -202, 15, 0, "-2.2.2", "");
				}
			}
		}
	}

	/**
	 * Starts the Xiaomi token request and waits for it on a pool thread, because getResult blocks
	 * until the user finishes or cancels.
	 */
	private void loginXiaomi() {
		final XiaomiOAuthFuture<XiaomiOAuthResults> authFuture = new XiaomiOAuthorize()
				.setAppId(XIAOMI_APP_ID)
				.setRedirectUrl("http://app.example/oauth/xiaomi_callback")
				.setKeepCookies(false)
				.setNoMiui(false)
				.setSkipConfirm(false)
				.setCustomizedAuthorizeActivityClass(XiaomiTokenActivity.class)
				.startGetAccessToken(this);
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				XiaomiOAuthResults result = null;
				try {
					// Any of the three exceptions leaves result null, which the finally block
					// turns into the "登录取消" toast.
					result = authFuture.getResult();
				} catch (OperationCanceledException e) {
					// a cancelled or failed authorization leaves result null
				} catch (IOException e) {
					// a cancelled or failed authorization leaves result null
				} catch (XMAuthericationException e) {
					// a cancelled or failed authorization leaves result null
				} finally {
					if (null != result) {
						final XiaomiOAuthResults finalResult = result;
						// Login runs on the main thread with type 6 and no open id, after the
						// token expiry is stored in CacheSyncer.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CacheSyncer.getInstance(hostActivity).setExpiresIn(finalResult.getExpiresIn());
								loginWithAccount(6, finalResult.getAccessToken(), "", RegistAndLoginActivity.this);
							}
						});
						// The profile fetch continues on the pool thread alongside the login
						// posted above, so there is no fixed order between saving the profile and
						// the login result.
						XiaomiOAuthFuture<String> future = new XiaomiOAuthorize()
								.callOpenApi(getApplicationContext(),
										XIAOMI_APP_ID,
										"/user/profile",
										result.getAccessToken(),
										result.getMacKey(),
										result.getMacAlgorithm());
						try {
							String profile = future.getResult();
							CommonUtils.logInfo("xiaomi info:" + profile);
							CacheSyncer.getInstance(hostActivity).saveUserInfo(profile);
						} catch (OperationCanceledException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XMAuthericationException e) {
							e.printStackTrace();
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonUtils.showToast(getApplicationContext(), "登录取消");
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Checks the network on the calling thread, which must be the main thread because it may show
	 * a toast. The worker then shows the loading view with message 1003 (no text), queries the
	 * account and sends 1005 for handlerMessage to judge.
	 */
	private void loginWithAccount(final int loginType, final String token, final String openId, final Context context) {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, R.string.checknet);
			return;
		}
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(1003);
				loginResult = AccountHelper.queryAccountByType(loginType, token, openId, context);
				handler.sendEmptyMessage(1005);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 is the phone-binding screen started from message 1005; its return sends 1004
		// with no "login" extra, so handlerMessage sees login type 0 and shows no code-specific
		// error for status 1005.
		if (requestCode == 10) {
			handler.sendEmptyMessage(1004);
			return;
		}
		// A cancelled third-party screen only hides the loading view; any result other than OK
		// stops here.
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.sendEmptyMessage(1002);
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Request codes 1 to 4 equal the oauth types passed to OauthManagerActivity; each reads
		// the tokens that screen stored and logs in with them, skipping login when none were
		// saved.
		if (requestCode == 1) {
			HashMap<String, String> sinaTokens = authPrefs.getPlatformTokens(ThirdPartyTokenManager.SINA_TOKEN_KEY);
			if (sinaTokens != null) {
				loginWithAccount(1, sinaTokens.get("Sina_access_token"), sinaTokens.get("Sina_uid"), this);
			}
		} else if (requestCode == 2) {
			EventSyncer eSyncer = EventSyncer.getInstance(getApplicationContext());
			if (eSyncer != null) {
				loginWithAccount(2, eSyncer.getToken(), eSyncer.getUserId(), this);
			}
		} else if (requestCode == 3) {
			// Tokens for types 3 and 4 are read on a worker thread, then loginWithAccount is
			// posted back to the main thread because it may show a toast.
			new Thread() {
				public void run() {
					super.run();
					final HashMap<String, String> tokens = authPrefs.getPlatformTokens(ThirdPartyTokenManager.RENREN_TOKEN_KEY);
					if (tokens != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								loginWithAccount(3, tokens.get("Ren_access_token"), tokens.get("Ren_user_id"), RegistAndLoginActivity.this);
							}
						});
					}
				}
			}.start();
		} else if (requestCode == 4) {
			new Thread() {
				public void run() {
					super.run();
					final HashMap<String, String> tokens = authPrefs.getPlatformTokens(ThirdPartyTokenManager.BAIDU_TOKEN_KEY);
					if (tokens != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								loginWithAccount(4, tokens.get("Baidu_access_token"), tokens.get("Baidu_uid"), RegistAndLoginActivity.this);
							}
						});
					}
				}
			}.start();
		} else if (requestCode == 1005) {
			finishWithResult();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports views starting from slot 0; with the extra buttons still hidden, only slot 0 is
		// reported.
		reportLoginViewStats(0);
		// Refreshes whichever login page is showing.
		if (viewPager.getCurrentItem() == 0) {
			if (smsLoginView != null) {
				smsLoginView.onShow();
			}
		} else {
			if (passwordLoginView != null) {
				passwordLoginView.onShow();
			}
		}
	}

	/**
	 * Logs one "view" event for each visible slot from start onward. When moreLoginLayout is GONE
	 * the loop stops at the first visible slot at index 1 or above, so only slot 0 can be
	 * reported.
	 */
	private void reportLoginViewStats(int start) {
		for (int i = start; i < loginButtons.length; i++) {
			if (loginButtons[i].getVisibility() == View.VISIBLE) {
				if (moreLoginLayout.getVisibility() == View.GONE) {
					if (i >= 1) {
						return;
					}
				}
				if (oauthTypes[i] == 4)
					StatisticsUtils.recordEvent("view", -205, 15, 0, "-2.2.5", "");
				else if (oauthTypes[i] == 3)
					StatisticsUtils.recordEvent("view", -204, 15, 0, "-2.2.4", "");
				else if (oauthTypes[i] == 1)
					StatisticsUtils.recordEvent("view", -203, 15, 0, "-2.2.3", "");
				else if (oauthTypes[i] == 6)
					StatisticsUtils.recordEvent("view", -206, 15, 0, "-2.2.6", "");
				else if (oauthTypes[i] == 2)
					StatisticsUtils.recordEvent("view", -202, 15, 0, "-2.2.2", "");
				else if (oauthTypes[i] == 5)
					StatisticsUtils.recordEvent("view", -201, 15, 0, "-2.2.1", "");
			}
		}
	}

	/**
	 * Acts only when sCounter is 2, the value loginWeChat sets before sending its request; the
	 * token and open id are then read from AccountSyncer and sent as type 5.
	 */
	public void onEvent(LoginEvent event) {
		if (event != null && ApplicationManager.sCounter == 2) {
			final AccountSyncer syncer = AccountSyncer.getInstance(hostActivity);
			String openId = syncer.getUserId();
			loginWithAccount(5, syncer.getToken(), openId, this);
		}
	}

	/**
	 * Any LoginFinishEvent posted on the EventBus closes this screen as a successful login.
	 */
	public void onEvent(LoginFinishEvent event) {
		if (event != null) {
			finishWithResult();
		}
	}

	/**
	 * Uses INVISIBLE, so the overlay keeps its layout space.
	 */
	private void hideLoading() {
		if (loadingView.getVisibility() == View.VISIBLE)
			loadingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reports success with the merchant and app ids from the launch intent, opens the settings
	 * screen when launched from the sign notice, then sets RESULT_OK before closing so the caller
	 * receives it.
	 */
	private void finishWithResult() {
		AccountHelper.onLoginSuccess(this, mchId, appId);
		if (fromSignNotice) {
			Intent intent = new Intent(this, UserInfoSettingsActivity.class);
			startActivity(intent);
		}
		setResult(Activity.RESULT_OK);
		close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back goes through close() rather than the default finish, so onClose-based cleanup and
		// the cancel broadcast stay on one path.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			close();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate; both must be released or this Activity stays
		// reachable.
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onClose() {
		if (smsLoginView != null) {
			smsLoginView.hideKeyboard();
		}
		if (passwordLoginView != null) {
			passwordLoginView.hideKeyboard();
		}
		// Broadcasts a cancel action only when both ids came in the launch intent; for example
		// mch_id m1 and appid a1 give "m1_a1_zhwnl_login_cancel".
		if (!TextUtils.isEmpty(mchId) && !TextUtils.isEmpty(appId)) {
			Intent intent = new Intent(mchId + "_" + appId + "_zhwnl_login_cancel");
			sendBroadcast(intent);
		}
		super.onClose();
	}

	/**
	 * Same worker pattern as loginWithAccount, but the loading view shows login_ing_text and the
	 * result message 1004 is tagged 4001 so an error can point at the SMS code field.
	 */
	private void loginWithSmsCode(String phone, String code) {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(RegistAndLoginActivity.this, R.string.connectServerFailed);
			return;
		}
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(1003);
				msg.getData().putString("text", getString(R.string.login_ing_text));
				handler.sendMessage(msg);
				loginResult = AccountHelper.queryAccount(phone, code, hostActivity);
				Message tmpmsg = handler.obtainMessage(1004);
				tmpmsg.getData().putInt("login", 4001);
				handler.sendMessage(tmpmsg);
			}
		}.start();
	}

	/**
	 * Like loginWithSmsCode, but the result is tagged 4002 so a rejected login clears the password
	 * field.
	 */
	private void loginWithPassword(final String account, final String password) {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(RegistAndLoginActivity.this, R.string.connectServerFailed);
			return;
		}
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(1003);
				msg.getData().putString("text", getString(R.string.login_ing_text));
				handler.sendMessage(msg);
				loginResult = AccountHelper.queryAccountByName(account, password, hostActivity);
				Message tmpmsg = handler.obtainMessage(1004);
				tmpmsg.getData().putInt("login", 4002);
				handler.sendMessage(tmpmsg);
			}
		}.start();
	}

	@Override
	public void handlerMessage(Message msg) {
		// Message codes: 1002 hide loading, 1003 show loading, 1004 phone or password result, 1005
		// third-party result, 1009 last-login prompt, 10005 SMS text, 4003 first fill of the
		// pages.
		switch (msg.what) {
			case 1002:
				hideLoading();
				break;
			case 1003:
				loadingView.setVisibility(View.VISIBLE);
				String loadDesc = msg.getData().getString("text");
				if (!TextUtils.isEmpty(loadDesc)) {
					loadingView.setText(loadDesc);
				}
				break;
			case 1004:
				hideLoading();
				// A null result and a result with an empty status give different toasts: a network
				// error versus a server connection failure.
				if (loginResult == null) {
					CommonUtils.showToast(this, R.string.netException);
					break;
				}
				if (TextUtils.isEmpty(loginResult.status)) {
					CommonUtils.showToast(hostActivity, R.string.connectServerFailed);
					break;
				}
				int loginType = msg.getData().getInt("login");
				// Status "1000" is success; "1002" flags the phone number; "1005" is judged by the
				// login tag, 4001 for the code and 4002 for the password.
				if (loginResult.status.equals("1000")) {
					finishWithResult();
				} else if (loginResult.status.equals("1002")) {
					CommonUtils.showToast(hostActivity, R.string.errorPhoneNum);
					smsLoginView.focusPhone();
				} else if (loginResult.status.equals("1005")) {
					if (loginType == 4001) {
						CommonUtils.showToast(hostActivity, R.string.errorYanzma);
						smsLoginView.focusCode();
					} else if (loginType == 4002) {
						CommonUtils.showToast(hostActivity, R.string.login_userName_or_pwd_err);
						passwordLoginView.clearPassword();
					}
				} else {
					CommonUtils.showToast(hostActivity, R.string.connectServerFailed);
				}
				break;
			case 1005:
				hideLoading();
				if (loginResult == null) {
					CommonUtils.showToast(this, R.string.netException);
					break;
				}
				// A bindStatus of "0" sends the user to bind a phone first under request code 10;
				// the outcome is judged later through 1004 in onActivityResult.
				if (loginResult.bindStatus.equals("0")) {
					Intent it = new Intent(this, BindPhoneActivity.class);
					it.putExtra("fromQAuth", true);
					this.startActivityForResult(it, 10);
				} else if (loginResult.status.equals("1000")) {
					finishWithResult();
				} else {
					CommonUtils.showToast(this, R.string.login_error);
				}
				break;
			case 1009:
				showLastLoginDialog(msg.arg1, (String) msg.obj);
				break;
			case 10005:
				// SMS text is used only while this screen is the top Activity; the code pulled
				// from it is filled into the SMS page.
				if (ApplicationManager.getInstance().isTopActivity(this)) {
					loadingView.setVisibility(View.GONE);
					String content = msg.getData().getString("content");
					if (!TextUtils.isEmpty(content)) {
						smsLoginView.setCode(CommonUtils.extractCode(content));
					}
				}
				break;
			case 4003:
				// Sent once when the password view is first built; the pageLoaded flag makes the
				// phone fill and onShow run a single time.
				if (!pageLoaded) {
					fillPhoneNumber();
					if (viewPager.getCurrentItem() == 0) {
						if (smsLoginView != null) {
							smsLoginView.onShow();
						}
					} else {
						if (passwordLoginView != null) {
							passwordLoginView.onShow();
						}
					}
					pageLoaded = true;
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Fills the login fields from the stored local phone, falling back to the SIM line number when
	 * nothing usable remains.
	 */
	private void fillPhoneNumber() {
		String localPhone = AccountManager2.getInstance(hostActivity).getLocalPhone();
		// The six values "1001" to "1006" are dropped as if no number were stored.
		if (localPhone.equals("1001") || localPhone.equals("1002") || localPhone.equals("1003")
				|| localPhone.equals("1004") || localPhone.equals("1005") || localPhone.equals("1006")) {
			localPhone = "";
		}
		if (!TextUtils.isEmpty(localPhone)) {
			// Strips spaces and the +86 prefix; for example "+86 138 0000 0000" becomes
			// "13800000000". A valid phone fills both pages, and anything else fills only the
			// password account.
			localPhone = localPhone.trim().replaceAll(" ", "").replaceAll("\\+86", "");
			if (CommonUtils.isPhoneNumber(localPhone)) {
				if (smsLoginView != null) {
					smsLoginView.setPhone(localPhone);
				}
				if (passwordLoginView != null) {
					passwordLoginView.setAccount(localPhone, false);
				}
			} else {
				if (passwordLoginView != null) {
					passwordLoginView.setAccount(localPhone, false);
				}
			}
		}
		if (TextUtils.isEmpty(localPhone)) {
			// getLine1Number can throw without phone permission or return empty; either way the
			// fields stay as they are.
			try {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String phoneString = telephonyManager.getLine1Number();
				if (!TextUtils.isEmpty(phoneString)) {
					if (smsLoginView != null) {
						smsLoginView.setPhone(phoneString);
					}
				}
			} catch (Exception e) {
				// the SIM number is optional
			}
		}
	}

	private void showLastLoginDialog(final int loginType, String nickName) {
		final String name = nickName;
		LastLoginDialog dialog = new LastLoginDialog(hostActivity);
		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.last_login));
		// Builds the title from the stored type: 1 to 6 each add their own provider label, and any
		// other type, such as 0 for a missing key, adds the default label.
		switch (loginType) {
			case 4:
				builder.append(getResources().getString(R.string.login_activity_0));
				break;
			case 2:
				builder.append(getResources().getString(R.string.login_activity_2));
				break;
			case 3:
				builder.append(getResources().getString(R.string.login_activity_1));
				break;
			case 1:
				builder.append(getResources().getString(R.string.login_activity_3));
				break;
			case 5:
				builder.append(getResources().getString(R.string.login_activity_14));
				break;
			case 6:
				builder.append(getResources().getString(R.string.login_activity_15));
				break;
			default:
				builder.append(getResources().getString(R.string.login_activity_11));
				break;
		}
		builder.append(getResources().getString(R.string.enter_account));
		dialog.setTitle(builder.toString());
		dialog.setName(name);
		dialog.setCancelButton(getResources().getString(R.string.last_login_btn_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Confirm repeats the stored route: 5 for WeChat, 1 to 4 through OauthManagerActivity, 6
		// only on the "xiaomi" channel, and anything else switches to the password page with the
		// nickname as account.
		dialog.setConfirmButton(getResources().getString(R.string.last_login_btn_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginType == 5) {
					loginWeChat();
				} else if (loginType == 1 || loginType == 2
						|| loginType == 3 || loginType == 4) {
					Intent intent = new Intent(RegistAndLoginActivity.this, OauthManagerActivity.class);
					intent.putExtra("oauthType", loginType);
					startActivityForResult(intent, loginType);
				} else if (loginType == 6 &&
						ChannelUtils.getChannel(getApplicationContext()).equals("xiaomi")) {
					loginXiaomi();
				} else {
					viewPager.setCurrentItem(1);
					if (passwordLoginView != null) {
						passwordLoginView.setAccount(name, true);
					}
				}
			}
		});
		dialog.show();
		smsLoginView.hideKeyboard();
	}

	/**
	 * Guards message 4003 so the first fill happens only once per Activity.
	 */
	private boolean pageLoaded = false;

	public void showSmsPage() {
		viewPager.setCurrentItem(0, false);
	}

	public void showPasswordPage() {
		viewPager.setCurrentItem(1, false);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The base-class gesture view is enabled only while the SMS page is selected.
			setIsGestureViewEnable(position == 0);
			// Carries the number across pages: a non-empty account is copied into the SMS phone
			// field and a non-empty phone into the password account, then the old page's errors
			// are cleared.
			if (passwordLoginView != null && smsLoginView != null) {
				if (position == 0) {
					if (!TextUtils.isEmpty(passwordLoginView.getAccount())) {
						smsLoginView.setPhone(passwordLoginView.getAccount());
					}
					smsLoginView.onShow();
					passwordLoginView.clearErrors();
				} else if (position == 1) {
					if (!TextUtils.isEmpty(smsLoginView.getPhone())) {
						passwordLoginView.setAccount(smsLoginView.getPhone(), false);
					}
					passwordLoginView.onShow();
					smsLoginView.clearErrors();
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Builds the two pages on demand, caching each view in its field so returning to a page reuses
	 * the same instance.
	 */
	class LoginPagerAdapter extends PagerAdapter {
		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * 返回个数
		 */
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			if (position == 0) {
				// The first build of each page wires its login listener and shows the unsynced
				// count.
				if (smsLoginView == null) {
					smsLoginView = new PhoneLoginView(hostActivity, container);
					smsLoginView.setListener(smsCallback);
					updateSynCount(savedLoginType);
				}
				view = smsLoginView.getView();
			} else {
				if (passwordLoginView == null) {
					passwordLoginView = new EmailLoginView(hostActivity, container);
					passwordLoginView.setListener(passwordCallback);
					updateSynCount(savedLoginType);
					// Queued rather than run directly, so the first fill happens after
					// instantiateItem returns.
					handler.sendEmptyMessage(4003);
				}
				view = passwordLoginView.getView();
			}
			// If addView throws, the container is emptied and the view added again.
			try {
				container.addView(view);
			} catch (Exception e) {
				e.printStackTrace();
				container.removeAllViews();
				container.addView(view);
			}
			return view;
		}
	}

	/**
	 * Forwards the SMS page's submit to loginWithSmsCode.
	 */
	private PhoneLoginView.PhoneLoginListener smsCallback = new PhoneLoginView.PhoneLoginListener() {
		@Override
		public void onLogin(String phone, String code) {
			loginWithSmsCode(phone, code);
		}
	};

	/**
	 * Forwards the password page's submit to loginWithPassword.
	 */
	private EmailLoginView.EmailLoginListener passwordCallback = new EmailLoginView.EmailLoginListener() {
		@Override
		public void onLogin(String account, String password) {
			loginWithPassword(account, password);
		}
	};

}
