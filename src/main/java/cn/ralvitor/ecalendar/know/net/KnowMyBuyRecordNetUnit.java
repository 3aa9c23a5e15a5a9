/*
 * Loads one page of the signed-in user's purchase records and reports the outcome through
 * FullCallback methods. A missing user id stops before any request. Otherwise a signed request
 * goes to usersUrl + uid + "/records". The reply is routed by its status code, whether the page
 * has content, whether page 1 was asked for, and the more flag. Cached replies reach handleCache,
 * which does nothing, so only fresh responses and errors reach the listener.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.gson.know.KnowMyBuyRecordBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.util.HashMap;

public class KnowMyBuyRecordNetUnit extends BaseApi {

    public FullCallback listener;

    public KnowMyBuyRecordNetUnit() {
        baseUrl = "KnowMyBuyRecordNetUnit";
    }

    public void setListener(FullCallback l) {
        listener = l;
    }

    /**
     * Dispatch below compares pageIndex with exactly 1, so page 0 is treated like a later page; an
     * empty page 0 goes to onRetry.
     */
    public void loadBuyRecords(final Context context, final int pageIndex, final boolean more) {
        if (listener == null) {
            return;
        }
        // Calls onSuccess(null) before the request only for a first load that is not a load-more
        // call.
        if (!more && pageIndex <= 1) {
            listener.onSuccess(null);
        }

        // Execute
        String userId = AccountManager2.getInstance(context).getUid();
        // With no user id, onStart is called and no request is made.
        if (TextUtils.isEmpty(userId)) {
            listener.onStart();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("page_index", pageIndex + "");
        CommonParams.addCommonParams(context, params);
        // The sign is computed over page_index and the common params before app_sign itself is
        // added, so the sign never covers itself.
        String token = CommonUtils.getAppSign(params);
        params.put("app_sign", token);

        String url = ApiUrls.usersUrl + userId + "/records";
        HttpRequests.requestJson(baseUrl, context, url,
                params, KnowMyBuyRecordBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final KnowMyBuyRecordBean responseBean = (KnowMyBuyRecordBean) response;
                        handleSuccess(responseBean);
                    }

                    @Override
                    public void onCache(ApiResponse response) {
                        final KnowMyBuyRecordBean responseBean = (KnowMyBuyRecordBean) response;
                        handleCache(responseBean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        if (more) {
                            listener.onFinish(error);
                        } else {
                            if (pageIndex == 1) {
                                listener.onCancel(error);
                            } else {
                                listener.onRedirect(error);
                            }
                        }
                    }

                    public void handleCache(KnowMyBuyRecordBean response) {
                    }

                    public void handleSuccess(KnowMyBuyRecordBean response) {
                        // Runs the base JsonCallback onSuccess before dispatching to the listener.
                        super.onSuccess(response);
                        // A status-1000 reply has data.content read directly, so such replies must
                        // carry both. A non-empty page goes to onFailure on page 1 and to onCache
                        // on other pages.
                        if (response.status == 1000) {
                            if (response.data.content.size() > 0) {
                                if (pageIndex == 1) {
                                    listener.onFailure(response);
                                } else {
                                    listener.onCache(response);
                                }
                            } else {
                                // 结束
                                if (pageIndex == 1) {
                                    // An empty page goes to onProgress on page 1 and to onRetry on
                                    // later pages.
                                    listener.onProgress(response);
                                } else {
                                    listener.onRetry(response);
                                }
                            }
                        } else {
                            // Any other status is routed like a network error in onError: onFinish
                            // for load-more, onCancel for page 1, onRedirect otherwise.
                            if (more) {
                                listener.onFinish(response);
                            } else {
                                if (pageIndex == 1) {
                                    listener.onCancel(response);
                                } else {
                                    listener.onRedirect(response);
                                }
                            }
                        }
                    }
                });
    }
}
