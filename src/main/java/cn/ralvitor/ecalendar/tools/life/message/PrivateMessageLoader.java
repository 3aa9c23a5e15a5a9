/*
 * Requests one page of a private conversation and copies the reply into the PrivateMessageInfoBean
 * given to the constructor, then reports the outcome through a ProgressCallback. A successful load
 * replaces the bean's list with that page's messages only, so the caller must read the list before
 * the next load. Each response path calls its specific callback first and onStart last.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.PrivateMessageInfoBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import com.android.volley.VolleyError;

import java.util.HashMap;

public class PrivateMessageLoader extends BaseApi {
    private Context context;
    private PrivateMessageInfoBean infoBean;
    private BaseApi.ProgressCallback listener;

    public PrivateMessageLoader(Context context, PrivateMessageInfoBean infoBean) {
        this.context = context;
        this.infoBean = infoBean;
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * Sends nothing if no listener or bean is set. Page size is fixed at 20.
     */
    public void loadMessages(final int page, long uuid, long cursor) {
        if (listener == null || infoBean == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("uid", AccountManager2.getInstance(context).getUid());
        params.put("uuid", uuid + "");
        params.put("page", page + "");
        params.put("count", "20");
        // Example: page 1 with cursor 500 sends no cursor, page 2 with cursor 500 sends
        // cursor=500, and page 2 with cursor -1 sends none.
        if (cursor > -1 && page > 1) {
            params.put("cursor", cursor + "");
        }
        // The signature covers every parameter put so far, so it has to be added last.
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, ApiUrls.dialogDetailsUrl, params,
                PrivateMessageInfoBean.class,
                new HttpRequests.JsonCallback<PrivateMessageInfoBean>() {
                    @Override
                    public void onCache(PrivateMessageInfoBean response) {

                    }

                    @Override
                    public void onSuccess(PrivateMessageInfoBean response) {
                        // page and status are written even when the status is not 1000.
                        infoBean.page = page;
                        infoBean.status = response.status;
                        if (response.status == 1000 && response.data != null) {
                            infoBean.data.hasMore = response.data.hasMore;
                            infoBean.data.nextCursor = response.data.nextCursor;
                            infoBean.data.shield = response.data.shield;
                            // The list is cleared for every page, not only page 1. otherInfo is
                            // taken only from page 1.
                            infoBean.data.list.clear();
                            if (page == 1) {
                                infoBean.data.otherInfo = response.data.otherInfo;
                            }
                            // A non-empty page calls onFailure(null) and an empty page calls
                            // onProgress(null). A non-1000 status or missing data calls
                            // onCancel(page).
                            if (response.data.list.size() > 0) {
                                infoBean.data.list.addAll(response.data.list);
                                listener.onFailure(null);
                            } else {
                                listener.onProgress(null);
                            }
                        } else {
                            listener.onCancel(page);
                        }
                        listener.onStart();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network error is reported the same way as a bad status:
                        // onCancel(page), then onStart.
                        listener.onCancel(page);
                        listener.onStart();
                    }
                });
    }
}
