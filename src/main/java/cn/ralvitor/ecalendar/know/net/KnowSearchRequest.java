/*
 * Sends a paged article search and reports each reply to the FullCallback set with setListener.
 * search reads that listener once, builds the signed query, and sorts the reply into first-page or
 * later-page outcomes by page number, with onFinish closing every request. setListener must be
 * called before search, or search returns without sending anything.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchResultBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

/**
 * Searches the knowledge articles (articlesSearchUrl: keyword, hot word id, page, size). The reply
 * is {status, nowPage, data:{search_article_list, recommend_article_list}}. The listener hears the
 * same names as the other knowledge net units: onSuccess(null) before the request; for page 1
 * onFailure(reply) with results, onProgress(reply) without, onCancel(error); for later pages
 * onCache(reply), onRetry(reply) when empty, onRedirect(error); onFinish(reply) at the end.
 */
public class KnowSearchRequest extends BaseApi {

    /**
     * Read once per search call, so replacing it later does not redirect the replies of a request
     * already sent.
     */
    private FullCallback listener;

    public KnowSearchRequest() {
        baseUrl = "KnowSearchRequest";
    }

    public void setListener(FullCallback listener) {
        this.listener = listener;
    }

    public void search(Context context, String keyword, String hotId, final int page, int size, boolean isRefresh) {
        if (listener == null) {
            return;
        }
        final FullCallback cb = listener;
        // The start notice goes out only for a fresh first page; a refresh of page 1, and any
        // later page, skips it.
        if (page <= 1 && !isRefresh) {
            cb.onSuccess(null);
        }
        HashMap<String, String> params = new HashMap<>();
        // A null keyword is sent as an empty value instead of leaving the parameter out.
        params.put("keyword", keyword == null ? "" : keyword);
        // hot_id is added only when it is non-empty, so a search by keyword alone carries no
        // hot_id.
        if (hotId != null && hotId.length() > 0) {
            params.put("hot_id", hotId);
        }
        params.put("page_index", String.valueOf(page));
        params.put("page_size", String.valueOf(size));
        CommonParams.addCommonParams(context, params);
        // Signed after every other param is in the map, so the sign covers all of them.
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, ApiUrls.articlesSearchUrl, params, KnowSearchResultBean.class,
                new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        KnowSearchResultBean bean = (KnowSearchResultBean) response;
                        // A status other than 1000 takes the failure path and still reaches
                        // onFinish below.
                        if (bean.status != 1000) {
                            failed(bean);
                        } else {
                            // On page 1 a reply counts as empty only when both lists are missing
                            // or empty, so recommendations alone still count as results.
                            boolean empty = bean.data == null
                                    || ((bean.data.search_article_list == null || bean.data.search_article_list.isEmpty())
                                    && (bean.data.recommend_article_list == null || bean.data.recommend_article_list.isEmpty()));
                            if (page <= 1) {
                                if (empty) {
                                    cb.onProgress(bean);
                                } else {
                                    cb.onFailure(bean);
                                }
                            } else if (bean.data == null || bean.data.search_article_list == null
                                    || bean.data.search_article_list.isEmpty()) {
                                // Later pages look only at search_article_list: page 2 with no
                                // search hits but five recommendations still gets onRetry.
                                cb.onRetry(bean);
                            } else {
                                cb.onCache(bean);
                            }
                        }
                        // Sent after every reply, good or bad, with the reply bean.
                        cb.onFinish(bean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        failed(error);
                        // Here onFinish receives the error object, not a bean.
                        cb.onFinish(error);
                    }

                    private void failed(Object result) {
                        // Same page split as the start notice: page 0 or below counts as the first
                        // page.
                        if (page <= 1) {
                            cb.onCancel(result);
                        } else {
                            cb.onRedirect(result);
                        }
                    }
                });
    }
}
