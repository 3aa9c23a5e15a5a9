/*
 * Receives the WeChat SDK's callbacks for both sign-in and sharing. onCreate and onNewIntent hand
 * each incoming intent to the IWXAPI, and it calls back onReq or onResp on this activity. A
 * sign-in answer is accepted only when its state matches the value from newAuthState. Its code is
 * then exchanged for a token on a background thread, which reports back to the main-thread handler
 * by message code. Share answers set ShareData flags and report a numeric result, and each sign-in
 * or share answer ends by finishing the activity, directly or through the handler.
 */
package cn.ralvitor.ecalendar.life.wxapi;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.LoadingActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.event.LoginEvent;
import cn.ralvitor.ecalendar.sync.oauth.AccountSyncer;
import cn.ralvitor.ecalendar.tools.share.ShareData;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录与分享回调
 */
public class WXEntryActivity extends EFragmentActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate. onNewIntent relies on it already existing.
     */
    private IWXAPI wxApi;

    /**
     * appId and appSecret are set in onCreate and later passed to requestAccessToken when a
     * sign-in answer is accepted.
     */
    public String appId;
    public String appSecret;

    /** The state of the last sign-in request; WeChat's answer must carry it back. */
    private static String authState;

    /** A new random state for a sign-in request, kept to check the answer against. */
    public static String newAuthState() {
        // The field is static, so whichever instance of this activity receives the answer can
        // compare against it. Each call overwrites the previous value, so only the latest request
        // can pass the check in onResp.
        authState = UUID.randomUUID().toString();
        return authState;
    }


    /**
     * Created with no Looper argument while the activity is constructed, so messages run on the
     * main thread. The token thread uses it to show toasts and finish: 1000 for a valid token,
     * 1001 for an empty reply, and 1003 for a reply without a token or with bad JSON.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            case 1000:
                // Subscribers are told of the sign-in only after AccountSyncer has already
                // processed the token JSON on the worker thread.
                EventBus.getDefault().post(new LoginEvent());
                finish();
                break;

            case 1001:
                CommonUtils.showToast(WXEntryActivity.this, WXEntryActivity.this.getString(R.string.checknet));
                finish();
                break;

            case 1003:
                CommonUtils.showToast(WXEntryActivity.this, "服务器请求错误");
                finish();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = "YOUR_WECHAT_APP_ID";
        appSecret = "YOUR_WECHAT_APP_SECRET";
        // Dispatches the launching intent to onReq or onResp on this activity.
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onReq reads getIntent() for its extras, so the new intent must replace the old one
        // before handleIntent runs.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public boolean isGotoSlideGuide() {
        return false;
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        // Type 3 is parsed as a GetMessageFromWX request. Its transaction becomes the current
        // share key, and LoadingActivity is started in a new task before this activity finishes.
        case 3:
            Intent intent = new Intent(WXEntryActivity.this, LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GetMessageFromWX.Req request = new GetMessageFromWX.Req(getIntent().getExtras());
            ShareDialog.currentShareKey = request.transaction;
            WXEntryActivity.this.startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) { // 微信登录
            SendAuth.Resp response = (SendAuth.Resp) resp;
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // authState is null when no sign-in was started in this process. A null value or
                // any mismatch is refused with the same message used for a denied authorization.
                if (authState != null && authState.equals(response.state)) {
                    requestAccessToken(appId, appSecret, response.code, "authorization_code");
                } else {
                    CommonUtils.showToast(this, getResources().getString(R.string.errcode_deny));
                    finish();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                CommonUtils.showToast(this, "取消微信登录");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                CommonUtils.showToast(this, getResources().getString(R.string.errcode_deny));
                finish();
                break;
            default:
                CommonUtils.showToast(this, getResources().getString(R.string.errcode_unknown));
                finish();
                break;
            }
        } else { // 微信分享
            // Any answer that is not a SendAuth.Resp is treated as a share result.
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                ShareData.shareSuccess = true;
                // onShareResult receives 0 for success, 1 for a cancel, and 2 for a denial or any
                // other error code.
                ShareData.onShareResult(WXEntryActivity.this, 0);
                CommonUtils.showToast(this, R.string.errcode_success);
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ShareData.shareCanceled = true;
                ShareData.onShareResult(WXEntryActivity.this, 1);
                CommonUtils.showToast(this, R.string.errcode_cancel);
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ShareData.shareFailed = true;
                ShareData.onShareResult(WXEntryActivity.this, 2);
                CommonUtils.showToast(this, R.string.errcode_deny);
                finish();
                break;
            default:
                ShareData.shareFailed = true;
                ShareData.onShareResult(WXEntryActivity.this, 2);
                CommonUtils.showToast(this, R.string.errcode_unknown);
                finish();
                break;
            }
        }
    }

    private void requestAccessToken(final String app_id, final String app_secret, final String code, final String grant_type) {
        // The token exchange is network I/O, so it runs on a plain thread. All UI work goes back
        // through the handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("appid", app_id);
                ht.put("secret", app_secret);
                ht.put("code", code);
                ht.put("grant_type", grant_type);
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?";

                String json = CommonParams.getInstance().doGet(url, ht);
                CommonUtils.printLog(json);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // handleWeixinToken receives every non-empty reply before the access_token
                        // and openid check below.
                        AccountSyncer.getInstance(WXEntryActivity.this).handleWeixinToken(json);
                        JSONObject obj = new JSONObject(json);
                        // optString returns an empty string for a missing key, so both fields must
                        // be present and non-empty for success.
                        if (!TextUtils.isEmpty(obj.optString("access_token")) && !TextUtils.isEmpty(obj.optString("openid"))) {
                            handler.sendEmptyMessage(1000);
                        } else {
                            handler.sendEmptyMessage(1003);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1003);
                    }
                } else {
                    // An empty reply, including a failed request, leads to the check-network
                    // message.
                    handler.sendEmptyMessage(1001);
                }
            }
        }.start();
    }
}
