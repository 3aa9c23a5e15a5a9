/*
 * Fetches one page of a category's articles from a URL built from the category id and hands the
 * parsed list to a BasicCallback. The callback must be non-null, and every request sent ends with
 * onFinish after either onSuccess or onFail.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsListBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

/**
 * One page of the articles and topics of a knowledge category (knowBaseUrl + catId + "/arts"):
 * data:{total, total_page, page_index, page_size, content:[ArticleBean]}. The callback hears
 * onStart(o), then onSuccess(KnowArtsListBean) or onFail(reply/error), then onFinish().
 */
public class KnowTopicLoader extends BaseApi {

    /**
     * Every page request asks for this many entries; callers choose only the page number.
     */
    public static final int PAGE_SIZE = 20;

    public KnowTopicLoader() {
        baseUrl = "KnowTopicLoader";
    }

    public void loadArticles(Context context, long catId, int page, final BasicCallback cb) {
        // With no callback the method returns before sending anything.
        if (cb == null) {
            return;
        }
        cb.onStart((Object) null);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_index", String.valueOf(page));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        CommonParams.addCommonParams(context, params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        // The path is knowBaseUrl, then the id in decimal, then /arts; for example, id 12 gives
        // knowBaseUrl + "12/arts".
        HttpRequests.requestJson(baseUrl, context, ApiUrls.knowBaseUrl + catId + "/arts", params,
                KnowArtsListBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        KnowArtsListBean bean = (KnowArtsListBean) response;
                        // All three checks must hold for success; an empty but non-null content
                        // list still goes to onSuccess.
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
                        // onFinish follows onFail on a network error just as on a bad reply, so
                        // every request is closed.
                        cb.onFinish();
                    }
                });
    }
}
