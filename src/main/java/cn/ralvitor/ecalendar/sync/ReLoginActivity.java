/*
 * Lets a user sign in again as the account already stored on the device, and reports the outcome
 * to the caller through setResult. initView reads the stored login type tag: tags "1" to "6" are
 * third-party logins, which record the previously bound id in boundUid and hide the password row;
 * any other non-empty tag means password login. The relogin button then starts the matching flow:
 * an OauthManagerActivity round trip for types 1 to 4, an IWXAPI request for type 5,
 * XiaomiOAuthorize for type 6, or a background password call for type 0. Outcomes are posted to
 * messageHandler, which closes the screen with RESULT_OK and adds the "uid" extra only when the
 * new identity matches the old one.
 */
package cn.ralvitor.ecalendar.sync;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.life.wxapi.WXEntryActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AccountResult;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.event.LoginEvent;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyTokenManager;
import cn.ralvitor.ecalendar.sync.account.XiaomiTokenActivity;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.sync.oauth.BaiduAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.CacheSyncer;
import cn.ralvitor.ecalendar.sync.oauth.EventSyncer;
import cn.ralvitor.ecalendar.sync.oauth.RenrenAccountHelper;
import cn.ralvitor.ecalendar.sync.oauth.RingSyncer;
import cn.ralvitor.eloader.image.ETImageView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * 用户重新登录界面
 * 
 */
public class ReLoginActivity extends EFragmentActivity implements
        View.OnClickListener {
    private ETIconButtonTextView backButton;
    private Button reloginButton;
    /**
     * Source of the login type tag and the account name shown and used for password login.
     */
    private AccountManager2 loginStateStore;
    /**
     * Source of the app uid, nickname and avatar of the signed-in user; uid is what a successful
     * relogin hands back to the caller.
     */
    private AccountManager userInfoStore;
    private EditText passwordEdit;
    /**
     * Written by the background thread in loginWithPassword and read on the UI thread by message
     * 5, which is only sent after the write.
     */
    private AccountResult loginResult;
    // 记录上次用户绑定的第三方
    private int loginType = -1;
    /**
     * Reads the token maps that OauthManagerActivity leaves behind, whose "_second" keys hold the
     * id of the account that just authorised.
     */
    private ThirdPartyTokenManager thirdPartyAuthHelper = null;
    private LoadingView loadingView;
    /**
     * Third-party id recorded when the account was first bound; each flow compares the freshly
     * authorised id against it. It starts as "" so the equals calls in onActivityResult and
     * onEvent still have a receiver for password logins.
     */
    private String boundUid = "";
    /**
     * App uid, read once in initView, returned in the "uid" extra and compared with the uid of a
     * password login result.
     */
    private String uid;
    private String userName="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads both account stores before initView, which reads from them to decide the screen
        // mode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_login);
        
        loginStateStore = AccountManager2.getInstance(getApplicationContext());
        userInfoStore = AccountManager.getInstance(getApplicationContext());
        thirdPartyAuthHelper = new ThirdPartyTokenManager(this);
        initView();
        // Registration lets onEvent receive LoginEvent posts; onDestroy undoes it, so each
        // onCreate is paired with one unregister.
        EventBus.getDefault().register(this);

    }
    
    
    /**
     * Fills the header from the stored profile and picks the screen mode from the login type tag.
     * When the tag is empty, no branch runs and loginType stays -1, so the relogin button in
     * onClick does nothing.
     */
    private void initView(){
        RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
        setTheme(rlRoot);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout_password);
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        reloginButton = (Button) findViewById(R.id.btn_relogin);
        reloginButton.setOnClickListener(this);

        ETNetworkImageView userStyle = (ETNetworkImageView) findViewById(R.id.iv_user_style);
        userStyle.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        TextView nickNameText = (TextView) findViewById(R.id.text_nickName);
        TextView nickTypeText = (TextView) findViewById(R.id.text_nickType);
        TextView text_nickName_sys = (TextView) findViewById(R.id.text_nickName_sys);
        TextView tv_forget_psw = (TextView) findViewById(R.id.tv_forget_psw);
        tv_forget_psw.setTextColor(AppConfig.themeColor);
        tv_forget_psw.setOnClickListener(this);
        TextView hintText = (TextView) findViewById(R.id.text_hint);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        uid = userInfoStore.getUid();
        String userNickName = userInfoStore.getNickName();
        String userStyleUrl = userInfoStore.getAvatar();
        String loginStateTag = loginStateStore.getLoginType();
        userName = loginStateStore.getAccount();
        // Avatar priority: a non-empty URL is loaded over the network, then a stored resource id
        // other than -1, then the default drawable.
        if (!TextUtils.isEmpty(userStyleUrl)) {
            userStyle.loadImage(userStyleUrl,
                    R.drawable.person_default);
        } else if (userInfoStore.getAvatarResId() != -1) {
            userStyle.setImageResource(userInfoStore.getAvatarResId());
        } else {
            userStyle.setImageResource(R.drawable.person_default);
        }
        // Each third-party branch follows the same pattern: show the nickname, hide the password
        // row, show the provider label and hint, and fetch boundUid from that provider's helper.
        // For example, tag "3" sets loginType 3 and reads "Ren_user_id" from RenrenAccountHelper.
        if (!TextUtils.isEmpty(loginStateTag)) {
            if ("1"
                    .equals(loginStateTag)) {// 使用新浪登录
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 1;
                // The account-info map value is cast to String, so a missing key gives a null
                // boundUid.
                boundUid = (String) RingSyncer.getInstance(getApplicationContext())
                        .getAccountInfo().get("Sina_uid");
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_sina_now);
            } else if ("2"
                    .equals(loginStateTag)) {// 使用腾讯登录
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 2;
                EventSyncer syncer = EventSyncer
                        .getInstance(getApplicationContext());
                boundUid = syncer.getUid();
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_QQ_now);
            } else if ("3"
                    .equals(loginStateTag)) {// 使用人人登录
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 3;
                boundUid = (String) RenrenAccountHelper.getInstance(
                        getApplicationContext()).getAccountInfo().get("Ren_user_id");
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_renren_now);
            } else if ("4"
                    .equals(loginStateTag)) {// 百度账号登陆
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 4;
                boundUid = (String) BaiduAccountHelper.getInstance(
                        getApplicationContext()).getAccountInfo()
                        .get("Baidu_uid");
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_baidu_now);
            } else if ("5".equals(loginStateTag)) { // 微信登录
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 5;
                boundUid = AccountSyncer.getInstance(getApplicationContext()).getUid();
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_weixin_now);
            } else if ("6".equals(loginStateTag)) { // 小米登录
                text_nickName_sys.setVisibility(View.GONE);
                nickNameText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userNickName)) {
                    nickNameText.setText(userNickName);
                }
                loginType = 6;
                boundUid = CacheSyncer.getInstance(this).getUid();
                linearLayout.setVisibility(View.GONE);
                nickTypeText.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nickTypeText
                        .setText(R.string.account_xiaomi_now);
            } else {// 非第三方登录
                text_nickName_sys.setVisibility(View.VISIBLE);
                nickNameText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(userName)) {
                    text_nickName_sys.setText(userName);
                }
                loginType = 0;
                linearLayout.setVisibility(View.VISIBLE);
                nickTypeText.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
                CommonUtils.showKeyboard(passwordEdit);//弹出键盘
            }
        }

        loadingView = (LoadingView) findViewById(R.id.ll_progress);
        // A null listener still makes the view clickable, so taps on the overlay while it is shown
        // do not reach the controls beneath it.
        loadingView.setOnClickListener(null);
        CommonUtils.setTitleStyle(backButton, this);
        TextView imgTitle = (TextView) findViewById(R.id.text_title);
        CommonUtils.setTitleStyle(imgTitle, this);
    }

    @Override
    public void onClick(View view) {
        // The back button and the hardware back key both go through close(), so onExit runs either
        // way.
        if (view == backButton) {
            close();
        } else if (view == reloginButton) {
            // For types 1 to 4 the request code equals the type, so onActivityResult can tell
            // which provider's stored id to check. For example, type 2 starts with code 2 and is
            // checked through EventSyncer.getSecondUid.
            if (loginType == 2) {// 腾讯重新登录
                Intent intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 2);
                intent.putExtra("isReLogin", true);
                startActivityForResult(intent,
                        2);
            } else if (loginType == 1) {// 新浪重新登录
                Intent intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 1);
                intent.putExtra("isReLogin", true);
                startActivityForResult(intent,
                        1);
            } else if (loginType == 3) {// 人人重新登录
                Intent intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 3);
                intent.putExtra("isReLogin", true);
                startActivityForResult(intent,
                        3);
            } else if (loginType == 4) {// 百度重新登录
                Intent intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 4);
                intent.putExtra("isReLogin", true);
                startActivityForResult(intent,
                        4);
            } else if(loginType == 5){ // 微信重新登录
                startWeixinLogin();
            }else if(loginType == 6){ // 小米重新登录
                startXiaomiLogin();
            }else if (loginType == 0) {// 邮箱重新登录
                // The password is trimmed before use, so a field containing only spaces counts as
                // empty and triggers the error instead of a network call.
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    // The error text is wrapped in a black font tag before Html.fromHtml renders
                    // it.
                    passwordEdit
                            .setError(Html.fromHtml("<font color=\"#000000\">"
                                    + getResources().getString(
                                            R.string.canNotNull) + "</font>"));
                    passwordEdit.requestFocus();
                } else {
                    CommonUtils.hideKeyboard(passwordEdit);//隐藏键盘
                   loginWithPassword(getApplicationContext(), userName, password);
                }
            }
        } else if (view.getId() == R.id.tv_forget_psw) {
            Intent intent = new Intent(this, GetBackPswWithEmailActivity.class);
            // The extra key is used exactly as spelled here; the receiving screen must read the
            // same key.
            intent.putExtra("uesrName", userName.trim());
            startActivity(intent);
        }

    }

    /**
     * Runs the network login off the UI thread, using the handler to show progress first and to
     * report the result afterwards.
     */
    private void loginWithPassword(final Context mContext, final String name,
            final String password) {
        // Without a network connection, only a toast is shown and no thread is started.
        if (!CommonUtils.isNetworkAvailable(this)) {// 无网络
            CommonUtils.showToast(ReLoginActivity.this, R.string.checknet);
        } else {
            new Thread() {
                public void run() {
                    // Message 0 makes the handler show the loading overlay before the blocking
                    // login call starts.
                    Message msg = messageHandler.obtainMessage(0);
                    msg.getData().putString("text",
                            getString(R.string.login_ing_text));
                    messageHandler.sendMessage(msg);
                    loginResult = AccountHelper.login(name, password, mContext);
                    // Message 5 is sent only after loginResult has been assigned, so the handler's
                    // read of it on the UI thread sees the new value.
                    messageHandler.sendEmptyMessage(5);
                };
            }.start();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the default finish is replaced by close().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the UI thread while the activity is built, so every message, including those sent
     * from the background threads below, is handled on the UI thread. Codes: 0 shows loading, 1
     * hides it, 5 judges a password login, 12 means the same account came back, 11 means a
     * different one did.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                loadingView.setText(R.string.pleaseWait);
                loadingView.setVisibility(View.VISIBLE);
                break;
            case 1:
                loadingView.setVisibility(View.GONE);
                break;
            case 5:// 判断是否成功
                loadingView.setVisibility(View.GONE);
                // Code "1000" closes the screen with RESULT_OK whether or not the uid matches; on
                // a mismatch it also shows a toast, and the intent carries no "uid" extra.
                if (loginResult.code.equals("1000")) {
                    Intent intent = new Intent();
                    if(uid.equals(loginResult.uid)){
                        intent.putExtra("uid", loginResult.uid);   
                    }else{
                        CommonUtils.showToast(ReLoginActivity.this, getString(R.string.relogin_not_same));
                    }
                    
                    ReLoginActivity.this.setResult(RESULT_OK, intent);
                    close();
                } else if (loginResult.code.equals("1005")) {
                    passwordEdit.setText("");
                    passwordEdit.requestFocus();// 密码重写获得焦点
                    CommonUtils.showToast(
                            ReLoginActivity.this,
                            R.string.login_userName_or_pwd_err);
                } else if (TextUtils.isEmpty(loginResult.code)) {
                    CommonUtils.showToast(ReLoginActivity.this, R.string.netException);
                }
                break;
            case 12:// 重新登录成功
                loadingView.setVisibility(View.GONE);
                Intent data = new Intent();
                // Returns the stored app uid, because message 12 is only sent after the provider
                // id matched boundUid.
                data.putExtra("uid", uid);   
                ReLoginActivity.this.setResult(RESULT_OK, data);
                close();
                break;
            case 11:// 与原账号不一致
                loadingView.setVisibility(View.GONE);
                Intent intent = new Intent();
                // Like message 12, this closes with RESULT_OK, but without a "uid" extra, so the
                // caller tells the two apart by whether the extra is present.
                CommonUtils.showToast(ReLoginActivity.this, getString(R.string.relogin_not_same));
                ReLoginActivity.this.setResult(RESULT_OK, intent);
                close();
            default:
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled authorisation only hides the overlay and leaves the screen open, so the user
        // can choose again.
        if (resultCode == RESULT_CANCELED) {// 认证取消
            messageHandler.sendEmptyMessage(1);
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // For request codes 1, 3 and 4, the id that just authorised is read from the token
                // map under the "_second" key and compared with boundUid. If the map is null, no
                // message is sent and the screen stays open.
                HashMap<String, String> sinaMap = thirdPartyAuthHelper.getTokenMap(ThirdPartyTokenManager.SINA_TOKEN_KEY);
                if (sinaMap != null) {
                    if (boundUid.equals(sinaMap.get("Sina_uid_second"))) {
                        messageHandler.sendEmptyMessage(12);
                    } else {
                        messageHandler.sendEmptyMessage(11);
                    }
                }
            } else if (requestCode == 2) {
                // Code 2 reads the new id from EventSyncer rather than from a token map, and only
                // when getInstance returns non-null.
                EventSyncer syncer = EventSyncer
                        .getInstance(getApplicationContext());
                if (syncer != null) {
                    if (boundUid.equals(syncer.getSecondUid())) {
                        messageHandler.sendEmptyMessage(12);
                    } else {
                        messageHandler.sendEmptyMessage(11);
                    }
                }
            } else if (requestCode == 3) {
                HashMap<String, String> renrenMap = thirdPartyAuthHelper.getTokenMap(ThirdPartyTokenManager.RENREN_TOKEN_KEY);
                if (renrenMap != null) {
                    if (boundUid.equals(renrenMap.get("Ren_user_id_second"))) {
                        messageHandler.sendEmptyMessage(12);
                    } else {
                        messageHandler.sendEmptyMessage(11);
                    }
                }
            } else if (requestCode == 4) {
                HashMap<String, String> baiduMap = thirdPartyAuthHelper.getTokenMap(ThirdPartyTokenManager.BAIDU_TOKEN_KEY);
                if (baiduMap != null) {
                    if (boundUid.equals(baiduMap.get("Baidu_uid_second"))) {
                        messageHandler.sendEmptyMessage(12);
                    } else {
                        messageHandler.sendEmptyMessage(11);
                    } 
                }
            } else if(requestCode == 1050){
                // Request code 1050 passes straight through as RESULT_OK with no uid check and no
                // "uid" extra.
                setResult(RESULT_OK);
                close();
            }
        }

    }

    /**
     *  进行小米登录
     */
    private void startXiaomiLogin() {
        // startGetAccessToken opens the authorisation UI and returns a future. Its blocking
        // getResult must not run on the UI thread, so it is read on a pool thread below.
        final XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize()
                .setAppId(2882303761517136340L)
                .setRedirectUrl("http://client.calendar.example/oauth/xiaomi_callback").setKeepCookies(false)
                .setNoMiui(false).setSkipConfirm(false)
                .setCustomizedAuthorizeActivityClass(XiaomiTokenActivity.class)
                .startGetAccessToken(ReLoginActivity.this);
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                XiaomiOAuthResults results = null;
                try {
                    // Any of the three exceptions leaves results null, and the finally block then
                    // shows the cancel toast.
                    results = future.getResult();
                } catch (IOException e) {
                    // 结果为空，在finally中提示取消
                } catch (OperationCanceledException e) {
                    // 结果为空，在finally中提示取消
                } catch (XMAuthericationException e) {
                    // 结果为空，在finally中提示取消
                } finally {
                    // Messages 12 and 11 can be sent from this pool thread because the handler
                    // delivers them on the UI thread.
                    if (results != null) {
                        String xiaomiId = results.getExpiresIn();
                       if (TextUtils.equals(boundUid, xiaomiId)) {
                           messageHandler.sendEmptyMessage(12);
                       } else {
                           messageHandler.sendEmptyMessage(11);
                       }
                    } else {
                        // Toasts must be shown from the UI thread, so the cancel notice is posted
                        // with runOnUiThread.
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
     *  进行微信登录
     */
    private void startWeixinLogin(){
        // The app id is chosen by channel index: indices 0 to 3 each map to their own id, and any
        // other index keeps the default set first.
        String weixinAppkey = "WX_APP_ID_PLACEHOLDER_0"; // 默认key
        int channelid = CommonUtils.getChannelIndex(this);
        if(channelid == 0){
            weixinAppkey = "WX_APP_ID_PLACEHOLDER_0";
        }else if(channelid == 1){
            weixinAppkey = "WX_APP_ID_PLACEHOLDER_1";
        }else if(channelid == 2){
            weixinAppkey = "WX_APP_ID_PLACEHOLDER_2";
        }else if(channelid == 3){
            weixinAppkey = "WX_APP_ID_PLACEHOLDER_3";
        }
        IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(ReLoginActivity.this, weixinAppkey,
                true);   
        // If the client app is not installed, only a toast is shown and no request is sent.
        if(mWeixinAPI.isWXAppInstalled())
        {
                // Setting sCounter to 3 marks that this screen started the request, and onEvent
                // checks this before reacting to a LoginEvent.
                ApplicationManager.sCounter = 3;
                mWeixinAPI.registerApp(weixinAppkey); 
                SendAuth.Req req = new SendAuth.Req();  
                req.scope = "snsapi_userinfo";  
                // The state value comes from WXEntryActivity.newAuthState so that the
                // authorisation response can be matched to this request.
                req.state = WXEntryActivity.newAuthState();  
                mWeixinAPI.sendReq(req);
        }else{
            CommonUtils.showToast(this, R.string.WXNotInstalled);
        }
    }
    
    /**
     * Called through EventBus once a LoginEvent is posted. It acts only when sCounter is 3 and
     * then compares the second uid held by AccountSyncer with boundUid, sending 12 if they are
     * equal and 11 otherwise.
     */
    public void onEvent(LoginEvent event){
        if(event != null && ApplicationManager.sCounter == 3){
            String weixinUid = AccountSyncer.getInstance(this).getSecondUid();
            if (boundUid.equals(weixinUid)) {
                messageHandler.sendEmptyMessage(12);
            } else {
                messageHandler.sendEmptyMessage(11);
            }   
        }
    }
    
    @Override   
    protected void onExit() {
        // Closes the soft keyboard before leaving, since password mode opened it in initView. The
        // null check covers an exit before initView has run.
        if(passwordEdit != null){
            CommonUtils.hideKeyboard(passwordEdit);// 隐藏键盘
        }
        super.onExit();
    }
    
    @Override   
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy so no further LoginEvent reaches this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
