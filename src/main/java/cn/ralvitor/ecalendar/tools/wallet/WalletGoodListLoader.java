/*
 * Fetches the user's wallet goods list, stores the returned credit total and wallet balance in
 * AppPreferences2, and reports the outcome to one ProgressCallback. setListener must be called
 * before loadGoodList, which otherwise returns without sending a request. The request carries "up"
 * = "ANDROID" plus the shared common parameters.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.WalletGoodListBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;

import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.HashMap;

public class WalletGoodListLoader extends BaseApi {
    private BaseApi.ProgressCallback listener;

    public void setListener(BaseApi.ProgressCallback listener) {
        this.listener = listener;
    }

    public void loadGoodList(final Context context) {
        if (listener == null) {
            return;
        }
        final DecimalFormat df = new DecimalFormat("0.00");

        HashMap<String, String> paramObject = new HashMap<String, String>();
        paramObject.put("up", "ANDROID");
        CommonParams.addCommonParams(context, paramObject);

        HttpRequests.requestJson(baseUrl, context, ApiUrls.walletGoodListUrl, paramObject, WalletGoodListBean.class, new HttpRequests.JsonCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The cast makes Java pick the WalletGoodListBean overload of onCache, so a fresh
                // network response reaches the status check below; onCache(ApiResponse) likewise
                // routes cached data to the empty onSuccess overload.
                onCache((WalletGoodListBean) response);
            }

            @Override
            public void onCache(ApiResponse response) {
                onSuccess((WalletGoodListBean) response);
            }

            public void onSuccess(WalletGoodListBean result) {

            }

            public void onCache(WalletGoodListBean result) {
                if (result.status == 1000) {
                    AppPreferences2 appPreferences = AppPreferences2.getInstance(context);
                    appPreferences.setUserTotalCredits(result.data.credits);
                    try {
                        // The balance is stored with two decimals, e.g. "12.5" becomes "12.50"; a
                        // value that does not parse as a float is stored exactly as received.
                        float f = Float.parseFloat(result.data.balance);
                        appPreferences.setUserWalletMoney(df.format(f));
                    } catch (Exception e) {
                        appPreferences.setUserWalletMoney(result.data.balance);
                    }
                    // Status 1000 hands the result to onFailure; any other status, and a network
                    // error, call onCancel(null) instead.
                    listener.onFailure(result);
                } else {
                    listener.onCancel(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                listener.onCancel(null);
            }
        });
    }

}
