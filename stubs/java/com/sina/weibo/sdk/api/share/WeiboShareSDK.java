/*
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK). There is no
 * Weibo client here: registerApp answers false (not installed) and a share request is not
 * sent; the reply comes back the way the client's reply would - the sharing activity is
 * brought to the front with a reply intent - carrying errCode 1 (cancelled), which
 * handleWeiboResponse then hands to the caller's handler.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class WeiboShareSDK {

    static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";
    static final String EXTRA_TRANSACTION = "_weibo_transaction";
    static final int ERR_CANCEL = 1;

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_CANCEL);
                response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
                response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                Intent reply = new Intent(activity, activity.getClass());
                reply.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                reply.putExtra(EXTRA_ERR_CODE, ERR_CANCEL);
                reply.putExtra(EXTRA_ERR_MSG, "Weibo client not installed");
                reply.putExtra(EXTRA_TRANSACTION, request != null ? request.transaction : null);
                activity.startActivity(reply);
                return false;
            }
        };
    }
}
