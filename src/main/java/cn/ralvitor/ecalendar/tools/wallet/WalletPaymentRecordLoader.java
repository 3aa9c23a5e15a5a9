/*
 * Loads one page of wallet payment records at a time and merges it into a
 * WalletPaymentRecordListBean held by the caller, signalling each outcome through a
 * BaseApi.FullCallback. loadPage asks for ten records per page and calls onSuccess(null) before
 * the request goes out, then one result-specific callback and finally onStart() once the response
 * or error arrives. Page 1 replaces the list contents while later pages append, so pages are
 * expected in increasing order starting at 1. Cached responses are routed to an empty overload, so
 * only fresh responses change the list.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.WalletPaymentRecordListBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class WalletPaymentRecordLoader extends BaseApi {
    private Context context;
    private BaseApi.FullCallback callback;
    private WalletPaymentRecordListBean recordList;

    WalletPaymentRecordLoader(Context context, WalletPaymentRecordListBean AList,
                              BaseApi.FullCallback callback) {
        this.context = context;
        this.recordList = AList;
        this.callback = callback;
    }

    public void loadPage(final int index) {
        // Without a target list or a callback nothing is sent and no callback fires.
        if (recordList == null || callback == null) {
            return;
        }
        HashMap<String, String> paramObject = new HashMap<String, String>();
        paramObject.put("page_index", index + "");
        paramObject.put("page_size", "10");
        CommonParams.addCommonParams(context, paramObject);
        callback.onSuccess(null);
        HttpRequests.requestJson(baseUrl, context, ApiUrls.walletRecordsUrl, paramObject, WalletPaymentRecordListBean.class, new HttpRequests.JsonCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                onCache((WalletPaymentRecordListBean) response);
            }

            @Override
            public void onCache(ApiResponse response) {
                onSuccess((WalletPaymentRecordListBean) response);
            }

            public void onSuccess(WalletPaymentRecordListBean result) {

            }

            public void onCache(WalletPaymentRecordListBean result) {
                if (result.status == 1000) {
                    recordList.data.offset = result.data.offset;
                    recordList.data.total_page = result.data.total_page;
                    recordList.data.limit = result.data.limit;
                    // hasMore is 1 while pages remain beyond this one: with total_page 3, index 2
                    // gives 1 and index 3 gives 0.
                    recordList.data.hasMore = recordList.data.total_page > index ? 1 : 0;
                    // Non-empty page: page 1 fires onFailure(null), later pages onCache(null).
                    // Empty page: page 1 fires onProgress(null), later pages onRetry(null).
                    if (result.data.list.size() > 0) {
                        if (index == 1) {
                            recordList.data.list.clear();
                            recordList.data.list.addAll(result.data.list);
                            callback.onFailure(null);
                        } else {
                            recordList.data.list.addAll(result.data.list);
                            callback.onCache(null);
                        }
                    } else {
                        if (index == 1) {
                            callback.onProgress(null);
                        } else {
                            callback.onRetry(null);
                        }
                    }
                } else {
                    // A non-1000 status, like a network error below, fires onCancel for page 1 and
                    // onRedirect for any later page.
                    if (index == 1) {
                        callback.onCancel(null);
                    } else {
                        callback.onRedirect(null);
                    }
                }
                // onStart() runs after every processed response and every error, so it closes out
                // each load.
                callback.onStart();
            }

            @Override
            public void onError(VolleyError error) {
                if (index == 1) {
                    callback.onCancel(null);
                } else {
                    callback.onRedirect(null);
                }
                callback.onStart();
            }
        });
    }
}
