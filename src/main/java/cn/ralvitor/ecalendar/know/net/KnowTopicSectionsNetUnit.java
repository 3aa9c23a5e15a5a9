/*
 * Loads one page of sections for a topic and reports through FullCallback methods. The request is
 * signed over page_index, topic_id and the common params, and is sent to knowBaseUrl + topicId +
 * "/sections"; no user id is checked. Replies are routed by status code, whether the page has
 * content, and whether it is page 1. Cached replies reach handleCache, which does nothing.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowTopicSectionsBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

public class KnowTopicSectionsNetUnit extends BaseApi {

    public FullCallback listener;

    public KnowTopicSectionsNetUnit() {
        baseUrl = "KnowTopicSectionsNetUnit";
    }

    public void setListener(FullCallback l) {
        listener = l;
    }

    public void loadTopicSections(final Context context, final int pageIndex, final long topicId) {
        if (listener == null) {
            return;
        }
        // onSuccess(null) fires before the request for page 1 and also for page 0 or negative
        // pages, while the routing below treats only exactly 1 as the first page.
        if (pageIndex <= 1) {
            listener.onSuccess(null);
        }

        // Execute
        HashMap<String, String> params = new HashMap<>();
        params.put("page_index", pageIndex + "");
        params.put("topic_id", topicId + "");
        CommonParams.addCommonParams(context, params);
        // The sign covers page_index, topic_id and the common params; app_sign is added only after
        // it is computed.
        String token = CommonUtils.getAppSign(params);
        params.put("app_sign", token);

        // topicId appears both in the path and as the topic_id param.
        String url = ApiUrls.knowBaseUrl + topicId + "/sections";
        HttpRequests.requestJson(baseUrl, context, url,
                params, KnowTopicSectionsBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final KnowTopicSectionsBean responseBean = (KnowTopicSectionsBean) response;
                        handleSuccess(responseBean);
                    }

                    @Override
                    public void onCache(ApiResponse response) {
                        final KnowTopicSectionsBean responseBean = (KnowTopicSectionsBean) response;
                        handleCache(responseBean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        // Network errors go to onCancel on page 1 and to onRedirect on any other
                        // page.
                        if (pageIndex == 1) {
                            listener.onCancel(error);
                        } else {
                            listener.onRedirect(error);
                        }
                    }

                    public void handleCache(KnowTopicSectionsBean response) {
                    }

                    public void handleSuccess(KnowTopicSectionsBean response) {
                        super.onSuccess(response);
                        if (response.status == 1000) {
                            // data.content is read without a null check, so a status-1000 reply
                            // must carry it. A non-empty page goes to onFailure on page 1 and to
                            // onCache otherwise.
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
                            // Other statuses are routed the same way as network errors in onError.
                            if (pageIndex == 1) {
                                listener.onCancel(response);
                            } else {
                                listener.onRedirect(response);
                            }
                        }
                    }
                });
    }
}
