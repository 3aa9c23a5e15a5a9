package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsListBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

/**
 * Loads one knowledge item: a lesson (knowArtsUrl + id, with its topic) or a topic (knowUrl + id,
 * its lessons in data.arts), and the free recommendations of a category (knowArtsRcmdUrl). The
 * detail reply is {status, data: ArticleBean}; the trade part (buy_status, price, can_try) comes
 * from the server for the signed-in user and is passed on unchanged.
 *
 * The pages name the moments of a load differently, so each goes out under the names they use:
 * start = onStart(o); data = onSuccess(bean); failure = onFail / onFailure; no data (a status
 * other than 1000) = onNoData / onCancel; end = onEnd / onProgress; last = onFinish().
 */
public class KnowArtsLoader extends BaseApi {

    private ProgressCallback callback;

    public KnowArtsLoader() {
        baseUrl = "KnowArtsLoader";
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /** A lesson page's item; refresh asks the server past any cache. */
    public void requestDetail(Context context, long id, long topicId, boolean refresh) {
        load(context, ApiUrls.knowArtsUrl + id, topicId, callback);
    }

    /** The player service loads the next lesson the same way. */
    public void loadArtsDetail(Context context, long id, long topicId, boolean autoPlay) {
        load(context, ApiUrls.knowArtsUrl + id, topicId, callback);
    }

    /** A topic with its first page of lessons. */
    public void loadDetails(Context context, long topicId, boolean refresh) {
        load(context, ApiUrls.knowUrl + topicId, -1, callback);
    }

    private void load(Context context, String url, long topicId, final BasicCallback cb) {
        if (cb != null) {
            cb.onStart((Object) null);
        }
        HashMap<String, String> params = new HashMap<>();
        if (topicId > 0) {
            params.put("topic_id", String.valueOf(topicId));
        }
        CommonParams.addCommonParams(context, params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, url, params, KnowArtsItemDetailsBean.class,
                new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        if (cb == null) {
                            return;
                        }
                        KnowArtsItemDetailsBean bean = (KnowArtsItemDetailsBean) response;
                        if (bean.status == 1000 && bean.data != null && bean.data.trade != null) {
                            cb.onSuccess(bean);
                        } else {
                            cb.onNoData(bean);
                            cb.onCancel(bean);
                        }
                        end(cb, bean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        if (cb == null) {
                            return;
                        }
                        cb.onFail(error);
                        cb.onFailure(error);
                        end(cb, error);
                    }
                });
    }

    private static void end(BasicCallback cb, Object result) {
        cb.onEnd(result);
        cb.onProgress(result);
        cb.onFinish();
    }

    /**
     * Other free lessons of a category: onStart(o), then onSuccess(KnowArtsListBean) or
     * onFail(reply/error), then onFinish().
     */
    public void requestRecommend(Context context, long catId, final BasicCallback cb) {
        if (cb == null) {
            return;
        }
        cb.onStart((Object) null);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_index", "1");
        CommonParams.addCommonParams(context, params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, String.format(ApiUrls.knowArtsRcmdUrl, catId), params,
                KnowArtsListBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        KnowArtsListBean bean = (KnowArtsListBean) response;
                        if (bean.status == 1000 && bean.data != null && bean.data.content != null) {
                            cb.onSuccess(bean);
                        } else {
                            cb.onFail(bean);
                        }
                        cb.onFinish();
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        cb.onFail(error);
                        cb.onFinish();
                    }
                });
    }
}
