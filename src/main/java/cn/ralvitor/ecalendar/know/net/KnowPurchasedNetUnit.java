/*
 * Fetches the signed-in user's purchased topic list and reports the result through BasicCallback.
 * The context given at construction is used for both the user lookup and the request; without a
 * user id, only onStart is called. The URL is userPurUrl formatted with the user id, and the
 * request carries the common params without an app_sign. A status-1000 reply with data goes to
 * onFailure, one without data goes to onProgress, and any other status or network error goes to
 * onCancel.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.gson.know.PurchasedBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.util.HashMap;

public class KnowPurchasedNetUnit extends BaseApi {
    private Context context;

    public BasicCallback listener;

    public KnowPurchasedNetUnit(Context context) {
        this.context = context;
        baseUrl = "KnowPurchasedUnit";
    }

    public void setListener(BasicCallback l) {
        listener = l;
    }

    /**
     * 获取已购专题列表
     */
    public void loadPurchased() {
        // Without a listener, nothing is requested.
        if (listener == null) {
            return;
        }

        // Execute
        String userId = AccountManager2.getInstance(context).getUid();
        if (TextUtils.isEmpty(userId)) {
            listener.onStart();
            return;
        }
        String url = String.format(ApiUrls.userPurUrl, userId);
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        HttpRequests.requestJson(baseUrl, context, url,
                params, PurchasedBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final PurchasedBean responseBean = (PurchasedBean) response;
                        handleSuccess(responseBean);
                    }

                    @Override
                    public void onCache(ApiResponse response) {
                        final PurchasedBean responseBean = (PurchasedBean) response;
                        handleCache(responseBean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        listener.onCancel(error);
                    }

                    // Cached replies are ignored; only the fresh response reaches the listener.
                    public void handleCache(PurchasedBean response) {
                    }

                    public void handleSuccess(PurchasedBean response) {
                        // Runs the base JsonCallback onSuccess before dispatching to the listener.
                        super.onSuccess(response);
                        if (response.status == 1000) {
                            if (response.data != null) {
                                listener.onFailure(response);
                            } else {
                                // 结束
                                listener.onProgress(response);
                            }
                        } else {
                            listener.onCancel(response);
                        }
                    }
                });
    }
}
