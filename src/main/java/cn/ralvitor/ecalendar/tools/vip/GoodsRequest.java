/*
 * Loads the VIP goods list and cancels monthly subscriptions through the shared HTTP helper,
 * reporting each outcome to a callback with a null argument. requestGoods fills the caller's
 * VipGoodsListBean in place, so a screen that already holds its data list sees new items without
 * swapping references. An empty reply leaves that list as it was. In both calls only a response
 * status of 1000 counts as success, and cached replies are ignored.
 */
package cn.ralvitor.ecalendar.tools.vip;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.VipGoodsListBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class GoodsRequest extends BaseApi {
    private Context context;
    public VipGoodsListBean goodsList;
    public ProgressCallback callback;

    public GoodsRequest(Context context, VipGoodsListBean goodsList, ProgressCallback callback) {
        this.context = context;
        this.goodsList = goodsList;
        this.callback = callback;
    }

    public void requestGoods() {
        // With no target list or callback the method returns before any request, so no callback
        // ever fires.
        if (null == goodsList || null == callback) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("key_words", "vip");
        HttpRequests.requestJson(baseUrl, context, ApiUrls.tradeItemListUrl, params, VipGoodsListBean.class, new HttpRequests.JsonCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                handleGoods((VipGoodsListBean) response);
            }

            @Override
            public void onCache(ApiResponse response) {
                handleCache((VipGoodsListBean) response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onFail(null);
            }

            // Cached responses are dropped, so the callback only hears from the network reply or
            // an error.
            public void handleCache(VipGoodsListBean response){

            }

            public void handleGoods(VipGoodsListBean vipGoodsListBean){
                if (vipGoodsListBean.status == 1000) {
                    if (vipGoodsListBean.data.size()>0) {
                        // Clearing and refilling the existing list, rather than assigning a new
                        // one, keeps any adapter holding goodsList.data in step.
                        goodsList.data.clear();
                        goodsList.data.addAll(vipGoodsListBean.data);
                        callback.onSuccess(null);
                    }else {
                        // An empty but successful reply leaves goodsList.data unchanged.
                        callback.onEmpty(null);
                    }
                } else {
                    callback.onFail(null);
                }
            }
        });
    }

    public void cancelMonthly(long orderId, final BasicCallback callback) {
        if (null == callback) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        // The order id is formatted into the URL template as a decimal string, e.g. 4521 becomes
        // "4521".
        HttpRequests.postJson(baseUrl, context, String.format(ApiUrls.tradeUnsubscribeUrl, "" + orderId), params, ApiResponse.class, new HttpRequests.JsonCallback<ApiResponse>() {
            @Override
            public void onError(VolleyError error) {
                callback.onFail(null);
            }

            @Override
            public void onCache(ApiResponse response) {

            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (response.status == 1000) {
                    callback.onSuccess(null);
                } else {
                    callback.onFail(null);
                }
            }
        });
    }
}
