package cn.ralvitor.ecalendar.know.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.gson.know.KnowRcmdRootBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

/**
 * The knowledge home's recommend data (knowRcmdUrl): data:{categories, today_hot, modules,
 * articles}. The last good reply is kept on the device, so the tabs show at once next time
 * (getCache). The listener hears the names of the other knowledge net units: onSuccess(null)
 * before the request, onFailure(bean) with the reply, onProgress(null) for an empty reply,
 * onCancel(error) on failure.
 */
public class RcmdLoader extends BaseApi {

    private static final String PREFS_NAME = "KnowRcmd";
    private static final String KEY_JSON = "rcmd_json";

    private final Context context;
    private ProgressCallback listener;

    public RcmdLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        baseUrl = "RcmdLoader";
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    /** The reply saved last, or null when there is none. */
    public KnowRcmdRootBean getCache() {
        String json = prefs().getString(KEY_JSON, "");
        return TextUtils.isEmpty(json) ? null : KnowRcmdRootBean.fromJson(json);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Asks the server; refresh only says the user pulled to refresh (the request is the same). */
    public void loadData(boolean refresh) {
        final ProgressCallback cb = listener;
        if (cb != null) {
            cb.onSuccess(null);
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestString(baseUrl, context, ApiUrls.knowRcmdUrl, params, new HttpRequests.RequestCallback() {
            @Override
            public void onSuccess(String result) {
                KnowRcmdRootBean bean = KnowRcmdRootBean.fromJson(result);
                if (bean == null || bean.status != 1000) {
                    if (cb != null) {
                        cb.onCancel(bean);
                    }
                    return;
                }
                if (bean.data == null) {
                    if (cb != null) {
                        cb.onProgress(null);
                    }
                    return;
                }
                prefs().edit().putString(KEY_JSON, result).apply();
                if (cb != null) {
                    cb.onFailure(bean);
                }
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                if (cb != null) {
                    cb.onCancel(error);
                }
            }

            @Override
            public void onCache(String result) {
            }
        });
    }
}
