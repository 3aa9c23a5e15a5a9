/*
 * Sends a private message to the user given by uuid. sendMessage does it asynchronously with a
 * ProgressCallback, and sendMessageSync returns a PrivateMessageResponseBean. Both methods put the
 * same parameters, add height and width only for type 2, and sign last with app_sign. localMsgId
 * is never sent; it is attached to the reply, or passed to onCancel, so the caller can match the
 * result to its pending message.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.net.PrivateMessageResponseBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class PrivateMessageSender extends BaseApi {
    private Context context;

    public PrivateMessageSender(Context context) {
        this.context = context;
    }

    /**
     * With a null callback nothing is sent.
     */
    public void sendMessage(long uuid, int type, String content, String height, String width,
                            final String localMsgId, final ProgressCallback callback) {
        if (callback == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("uid", AccountManager2.getInstance(context).getUid());
        params.put("uuid", uuid + "");
        params.put("type", type + "");
        params.put("content", content);
        // Image messages carry their dimensions
        if (type == 2) {
            params.put("height", height);
            params.put("width", width);
        }
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.postJsonWithCache(baseUrl, context, ApiUrls.dialogSendUrl, params, false,
                PrivateMessageResponseBean.class,
                new HttpRequests.JsonCallback<PrivateMessageResponseBean>() {
                    @Override
                    public void onCache(PrivateMessageResponseBean response) {

                    }

                    @Override
                    public void onSuccess(PrivateMessageResponseBean response) {
                        // Status 1000 writes localMsgId into response.data and passes the whole
                        // response to onFailure, so data must be non-null for that status. Any
                        // other status calls onCancel with localMsgId.
                        if (response.status == 1000) {
                            response.data.localMsgId = localMsgId;
                            callback.onFailure(response);
                        } else {
                            callback.onCancel(localMsgId);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network error is reported the same way as a bad status, with only
                        // localMsgId.
                        callback.onCancel(localMsgId);
                    }
                });
    }

    /**
     * Waits for the result string from doRequest and parses it by hand. The bean is returned even
     * when the result is empty or unparseable; it then holds only what was parsed before the stop.
     */
    public PrivateMessageResponseBean sendMessageSync(long uuid, int type, String content,
                                                      String height, String width, String localMsgId) {
        PrivateMessageResponseBean bean =
                new PrivateMessageResponseBean();
        // Hashtable rejects null values, so content, and for type 2 also height and width, must be
        // non-null or put throws NullPointerException.
        Hashtable<String, String> params = new Hashtable<>();
        CommonParams.addCommonParams(context, params);
        params.put("uid", AccountManager2.getInstance(context).getUid());
        params.put("uuid", uuid + "");
        params.put("type", type + "");
        params.put("content", content);
        // Image messages carry their dimensions
        if (type == 2) {
            params.put("height", height);
            params.put("width", width);
        }
        params.put("app_sign", CommonUtils.getAppSign(params));
        String result = CommonParams.getInstance().doRequest(ApiUrls.dialogSendUrl, params);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject response = new JSONObject(result);
                // optInt returns 0 and optString returns an empty string when a key is absent, so
                // a reply with no status leaves status at 0.
                bean.status = response.optInt("status");
                bean.desc = response.optString("desc");
                if (bean.status == 1000) {
                    // data is read only for status 1000. A missing data object leaves the bean's
                    // data fields as the constructor set them.
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        bean.data.messageId = data.optLong("messageId");
                        bean.data.result = data.optInt("result");
                        bean.data.message = data.optString("message");
                        bean.data.localMsgId = localMsgId;
                    }
                }
            } catch (Exception e) {
            }
        }
        return bean;
    }
}
