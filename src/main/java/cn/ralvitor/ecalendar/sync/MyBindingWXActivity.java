/*
 * Shows the WeChat nickname currently bound to the account and lets the user rebind the account to
 * a different WeChat identity. Tapping the change button starts a WeChat OAuth request through the
 * open SDK and sets the shared ApplicationManager.sCounter to 5. The result comes back as a
 * LoginEvent on EventBus, and onEvent then runs bindWeixin on a worker thread. That thread posts
 * its outcome as a Message to the main-thread handler, which updates the stored account info and
 * the label and closes the screen. EventBus registration in onCreate and unregistration in
 * onDestroy bound the period in which the result can arrive.
 */
package cn.ralvitor.ecalendar.sync;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.life.wxapi.WXEntryActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.event.LoginEvent;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Hashtable;

import org.json.JSONObject;

public class MyBindingWXActivity extends EFragmentActivity implements View.OnClickListener {
	private ETIconButtonTextView backButton;
	private Button changeWeixinButton;
	private LoadingView loadingView;
	private TextView weixinText;
	private Activity activity;
	/**
	 * Message codes dispatched by handler; they only need to differ from one another.
	 */
	private final int MSG_BIND_SUCCESS = 700;
	private final int MSG_BIND_FAILED = 800;
	private final int MSG_SHOW_LOADING = 100;
	private final int MSG_MERGE_SUCCESS = 900;
	private final int MSG_MERGE_FAILED = 1000;
	private AccountManager userInfo;
	private AccountManager2 userSettings;
	private BindingCallback.Listener bindingListener = new BindingCallback.Listener() {};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_binding_wx);
		activity = this;
		userInfo = AccountManager.getInstance(activity);
		userSettings = AccountManager2.getInstance(activity);
		// Must be registered before authorization starts, or the LoginEvent that carries the
		// WeChat result would never reach onEvent.
		EventBus.getDefault().register(this);
		initViews();
	}

	/**
	 * Fills the label from the locally stored nickname, so it shows the previous binding until a
	 * rebind succeeds.
	 */
	private void initViews() {
		setTheme((RelativeLayout) findViewById(R.id.rl_root));
		weixinText = (TextView) findViewById(R.id.text_weixin);
		weixinText.setText(userInfo.getNickName());
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		changeWeixinButton = (Button) findViewById(R.id.btn_change_weixin);
		changeWeixinButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.loading);
		CommonUtils.applyTheme(backButton, this);
		CommonUtils.applyTheme((TextView)findViewById(R.id.tv_title), this);
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			close();
		} else if (view == changeWeixinButton) {
			startWeixinAuth(); //微信授权，然后进行换绑
		}
	}
	
	/**
	 * 微信授权
	 */
	private void startWeixinAuth() {
		String wxKey = "";
		// Each platform index from 0 to 3 selects its own WeChat app id; the same key is used both
		// to create the API object and to register it.
		int appKeyIndex = CommonUtils.getPlatformIndex(this);
		if (appKeyIndex == 0) {
			wxKey = "YOUR_WX_APP_ID_0";
		} else if (appKeyIndex == 1) {
			wxKey = "YOUR_WX_APP_ID_1";
		} else if (appKeyIndex == 2) {
			wxKey = "YOUR_WX_APP_ID_2";
		} else if (appKeyIndex == 3) {
			wxKey = "YOUR_WX_APP_ID_3";
		}
		final IWXAPI api = WXAPIFactory.createWXAPI(this, wxKey, true);
		// When WeChat is not installed, only a toast is shown, no request is sent and sCounter is
		// left unchanged.
		if (api.isWXAppInstalled()) {
			ApplicationManager.sCounter = 5;   //5 表示收到微信授权结果后走 bindWeixin 换绑
			api.registerApp(wxKey);
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = WXEntryActivity.newAuthState();
			api.sendReq(req);
		} else {
			CommonUtils.showToast(this, R.string.WXNotInstalled);
		}
	}
	
	/**
	 * 换绑微信
	 */
	public void bindWeixin(final String type, final String open_id,
			final String access_token, final String token_secret) {
		// The network call runs off the main thread; every outcome goes back through handler,
		// because views may only be touched on the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
		    		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		    		hashtable.put("app_key", "YOUR_APP_KEY");
		    		hashtable.put("channel", ChannelUtils.getChannel(activity) + "");
		    		hashtable.put("acctk", userSettings.getAccessToken());
		    		hashtable.put("uid", userSettings.getUid());
		    		hashtable.put("up", "ANDROID");
		    		hashtable.put("type", type);
		    		hashtable.put("open_id", open_id);
		    		hashtable.put("access_token", access_token);
		    		hashtable.put("token_secret", token_secret);
		    		hashtable.put("device", userSettings.getDevice());
					// The server answers with JSON; status 1000 is success, and any other status
					// is forwarded as arg1 so the handler can choose which toast to show.
					String result = CommonParams.getInstance().requestString(ApiUrls.oauthReplaceUrl, hashtable);
					JSONObject obj = new JSONObject(result);
					int statusCode = obj.optInt("status", 0);
					if (statusCode == 1000) { // 绑定成功
						// Refreshes the user profile from the worker thread before success is
						// reported to the UI.
						syncAccount();
						JSONObject dataObj = obj.optJSONObject("data");
						Message message = Message.obtain();
						message.what = MSG_BIND_SUCCESS;
						// If "data" is missing, optJSONObject returns null and this line throws;
						// the catch below then reports failure with arg1 1.
						message.obj = dataObj.optString("nickName", "");
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.what = MSG_BIND_FAILED;
						message.arg1 = obj.optInt("status", 0);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.obtain();
					message.what = MSG_BIND_FAILED;
					// arg1 1 matches neither 1015 nor 1016, so any exception ends in the generic
					// binding_fail toast.
					message.arg1 = 1;
					handler.sendMessage(message);
				}
			}
		};
		thread.start();
	}

	public void syncAccount() {
		// Passes the locally stored user id and token; the third argument is null.
		AccountHelper.requestUserInfo(userInfo.getUserId(),
				userInfo.getToken(), null, this);
	}

	/**
	 * Created during field initialization, which happens on the main thread, so handleMessage runs
	 * there and may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_BIND_SUCCESS:
				loadingView.setVisibility(View.GONE);
				String nickName = (String) msg.obj;
				// Marks WeChat as bound and stores the new nickname locally before the screen
				// closes.
				userInfo.setWeixinBound(true);
				userInfo.setNickName(nickName);
				CommonUtils.showToast(activity, R.string.bindSuccess);
				weixinText.setText(nickName);
				close();
				break;
			case MSG_BIND_FAILED:
				loadingView.setVisibility(View.GONE);
				// 1015 shows the "already bound" toast, 1016 shows the "this account cannot change
				// WeChat" toast, and every other code shows binding_fail.
				if (msg.arg1 == 1015) CommonUtils.showToast(activity, R.string.user_center_weixin_has_binding);
                else if (msg.arg1 == 1016) CommonUtils.showToast(activity, "此登录账号，暂不支持更换微信功能");
                else CommonUtils.showToast(activity, R.string.binding_fail);
				break;
				
			case MSG_SHOW_LOADING:
				// The sender must put the loading text into msg.obj as a String.
				String pString = (String) msg.obj;
				loadingView.setText(pString);
				loadingView.setVisibility(View.VISIBLE);
				break;
			case MSG_MERGE_SUCCESS:
				loadingView.setVisibility(View.GONE);
				String weixinName = (String) msg.obj;
				userInfo.setWeixinBound(true);
				userInfo.setNickName(weixinName);
				CommonUtils.showToast(activity, R.string.oauth_merge_success);
				weixinText.setText(weixinName);
				close();
				break;
			case MSG_MERGE_FAILED:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(activity, R.string.oauth_merge_failed);
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate so that the finished activity stops receiving
		// events.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Called by EventBus for every LoginEvent posted while this activity is registered.
	 */
	public void onEvent(LoginEvent event) {
		if (event != null) {
			// sCounter 5 limits the rebind to login events that follow the authorization started
			// here; events from other flows are ignored.
			if (ApplicationManager.sCounter == 5) {
				handler.obtainMessage(MSG_SHOW_LOADING, getResources().getString(R.string.binding_ing)).sendToTarget();
				AccountSyncer syncer = AccountSyncer.getInstance(activity);
				// The open id and access token are read from the AccountSyncer singleton, and
				// token_secret is sent as an empty string for WeChat.
				bindWeixin("WEIXIN", syncer.getOpenId(), syncer.getAccessToken(), "");
			}
		}
	}


}
