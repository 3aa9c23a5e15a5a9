/*
 * Sends the two payment requests to the server through HttpRequests: requestPayOrder posts an
 * order for an item, and queryPayResult asks for the state of an existing order. Both add the
 * common parameters from CommonParams and turn the parsed response into calls on the caller's
 * BaseApi.BasicCallback, with status 1000 as the only success. A null callback means no request is
 * sent at all. The context given to the constructor is used for the pay mode, the common
 * parameters and the request itself.
 */
package cn.ralvitor.ecalendar.tools.pay;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.net.PayOrderBean;
import cn.ralvitor.ecalendar.bean.net.PayResultBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class PayNetManager extends BaseApi {
    public Context context;

    public PayNetManager(Context context) {
        this.context = context;
    }

    /**
     * The new order reaches the caller only through onSuccess; failures pass the server status to
     * onFail, or 0 when the request itself fails, and onFinish is never called here.
     */
    public void requestPayOrder(long itemId, String payMethod, final BasicCallback callback) {
        if (callback != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("item_id", "" + itemId);
            // With pay mode 0 the method is always sent; in any other mode "wx" and "alipay" are
            // left out, so mode 1 with "ssyw" sends pay_method=ssyw but mode 1 with "wx" sends
            // only item_id and the common parameters.
            if (CommonUtils.getPayMode(context) == 0) {
                params.put("pay_method", payMethod);
            } else if (!TextUtils.equals(payMethod, "wx") && !TextUtils.equals(payMethod, "alipay")) {
                params.put("pay_method", payMethod);
            }
            CommonParams.addCommonParams(context, params);
            HttpRequests.postJson(baseUrl, context, ApiUrls.tradeOrderUrl, params, PayOrderBean.class, new HttpRequests.JsonCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    handleSuccess((PayOrderBean) response);
                }

                @Override
                public void onCache(ApiResponse response) {
                    handleCache((PayOrderBean) response);
                }

                @Override
                public void onError(VolleyError error) {
                    callback.onFail(0);
                }

                // Cached responses are ignored, so only a network response or an error reaches the
                // callback.
                public void handleCache(PayOrderBean response) {

                }

                public void handleSuccess(PayOrderBean response) {
                    if (response.status == 1000) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFail(response.status);
                    }
                }
            });
        }
    }

    /**
     * Unlike requestPayOrder, every outcome ends with onFinish after onSuccess or onFail, and
     * failures pass null rather than a status code.
     */
    public void queryPayResult(long orderNo, String payMethod, final BasicCallback callback) {
        if (callback != null) {
            HashMap<String, String> params = new HashMap<>();
            CommonParams.addCommonParams(context, params);
            params.put("pay_method", payMethod);
            // The order number fills the placeholder in the payment URL template; pay_method is
            // put after the common parameters, so this value replaces any pay_method key they add.
            HttpRequests.requestJson(baseUrl, context, String.format(ApiUrls.tradePaymentUrl, "" + orderNo), params, PayResultBean.class, new HttpRequests.JsonCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    handleSuccess((PayResultBean) response);
                }

                @Override
                public void onCache(ApiResponse response) {
                    handleCache((PayResultBean) response);
                }

                @Override
                public void onError(VolleyError error) {
                    callback.onFail(null);
                    callback.onFinish();
                }

                public void handleCache(PayResultBean response) {

                }

                public void handleSuccess(PayResultBean response) {
                    if (response.status == 1000) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFail(null);
                    }
                    callback.onFinish();
                }
            });
        }
    }
}
