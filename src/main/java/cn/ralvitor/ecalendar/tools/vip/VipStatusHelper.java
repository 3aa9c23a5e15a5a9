/*
 * Fetches the logged-in user's expert and VIP status, stores it in AccountManager, then tells the
 * caller and broadcasts a VipStatusEvent on EventBus. Values are written before the callback runs,
 * so a callback that reads AccountManager sees the new status. Subscribers get the event after the
 * callback returns. With no login the method returns without a request or any callback.
 */
package cn.ralvitor.ecalendar.tools.vip;

import android.content.Context;

import cn.ralvitor.ecalendar.event.busEvent.VipStatusEvent;
import cn.ralvitor.ecalendar.bean.net.ExpertVipStatusBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class VipStatusHelper extends BaseApi {

    public void requestVipStatus(final Context context, final BaseApi.BasicCallback callback) {
        // A logged-out user gets neither onSuccess nor onFail, so callers must not wait on this
        // callback.
        if (!AccountUtils.isLogin(context)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        HttpRequests.requestJson(baseUrl, context, ApiUrls.expertVipStatusUrl, params, ExpertVipStatusBean.class, new HttpRequests.JsonCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                handleStatus((ExpertVipStatusBean) response);
            }

            @Override
            public void onCache(ApiResponse response) {
                // handleCache is empty, so cached status is never applied.
                handleCache( (ExpertVipStatusBean) response);
            }

            @Override
            public void onError(VolleyError error) {
                // The callback is optional here; null is checked before each use.
                if (null != callback) {
                    callback.onFail(null);
                }
            }

            public void handleCache(ExpertVipStatusBean response){

            }

            public void handleStatus(ExpertVipStatusBean expertVipStatusBean){
                // Only status 1000 updates the stored values; any other status leaves them as they
                // were and reports failure.
                if (expertVipStatusBean.status == 1000) {
                    AccountManager accountManager = AccountManager.getInstance(context);
                    accountManager.setExpertStatus(expertVipStatusBean.data.expert_status);
                    accountManager.setVipStatus(expertVipStatusBean.data.vip_status);
                    accountManager.setVipExpireTime(expertVipStatusBean.data.vip_expire_date);
                    if (null != callback) {
                        // Unlike the failure path, success passes the parsed bean to the callback.
                        callback.onSuccess(expertVipStatusBean);
                    }

                    VipStatusEvent vipStatusEvent = new VipStatusEvent();
                    vipStatusEvent.expertStatus = expertVipStatusBean.data.expert_status;
                    vipStatusEvent.vipExpireDate = expertVipStatusBean.data.vip_expire_date;
                    vipStatusEvent.vipStatus = expertVipStatusBean.data.vip_status;

                    EventBus.getDefault().post(vipStatusEvent);
                } else {
                    if (null != callback) {
                        callback.onFail(null);
                    }
                }
            }
        });
    }
}
