/*
 * Fetches where the current dream data package is and its version, and copies the answer into the
 * bean given to the constructor. load calls onStart, then sends the common parameters through
 * HttpRequests.requestJson. When the response arrives, it either fills the bean and calls
 * onSuccess(info) or calls onFailure, and then calls onFinish in both cases. The callback field is
 * read when the response arrives, so setCallback must run before then for the result to be seen.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.DreamDownLoadInfoBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;

import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Asks the server where the current dream data package is (dreamDownUrl →
 * {status:1000, data:{url, version_id}}) and copies the answer into the bean it was given. The
 * callback gets onSuccess(bean) for status 1000, onFailure otherwise.
 */
public class DreamDataLoader extends BaseApi {
    private final DreamDownLoadInfoBean info;
    private BaseApi.ProgressCallback callback;

    public DreamDataLoader(DreamDownLoadInfoBean info) {
        this.info = info;
    }

    public void setCallback(BaseApi.ProgressCallback callback) {
        this.callback = callback;
    }

    public void load(Context context) {
        if (callback != null) {
            callback.onStart();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        CommonParams.addCommonParams(context, params);
        HttpRequests.requestJson("DreamDataLoader", context, ApiUrls.dreamDownUrl, params, DreamDownLoadInfoBean.class,
                new HttpRequests.JsonCallback<DreamDownLoadInfoBean>() {
                    @Override
                    public void onSuccess(DreamDownLoadInfoBean result) {
                        // With no callback the response is dropped and info is left unchanged, and
                        // onFinish is not called either.
                        if (callback == null) {
                            return;
                        }
                        // A null result, a status other than 1000, or a missing data part all
                        // count as failure, and the raw result (possibly null) is passed to
                        // onFailure.
                        if (result != null && result.status == 1000 && result.data != null) {
                            info.status = result.status;
                            // Only fields of info.data are written, so the bean passed in must
                            // already hold a non-null data object.
                            info.data.url = result.data.url;
                            info.data.version_id = result.data.version_id;
                            callback.onSuccess(info);
                        } else {
                            callback.onFailure(result);
                        }
                        callback.onFinish(result);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (callback != null) {
                            // A network error passes null to both onFailure and onFinish, so
                            // callers must accept a null result.
                            callback.onFailure(null);
                            callback.onFinish(null);
                        }
                    }
                });
    }
}
