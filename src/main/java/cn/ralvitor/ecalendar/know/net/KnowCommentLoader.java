/*
 * Loads the comment pages of a knowledge item and sends post, report and delete requests, each
 * through HttpRequests with the baseUrl tag. requestComments builds a signed, paged query and
 * turns each reply into the paired callbacks of a FullCallback, ending every reply or error with
 * the finish pair. The other three requests share send, which hands the reply status, or -1 on
 * error, to an optional ResultListener. No state is kept between calls beyond the tag set in the
 * constructor.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentResultBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.HashMap;

/**
 * The comments of a knowledge item (artCommentsUrl, 20 a page): read, post, report
 * (artCommentReportUrl) and delete one's own (artCommentUrl).
 *
 * The two comment lists name the moments of a paged load differently, so each goes out under
 * both names (lesson page / topic page): start onStart(o) / -; first page data onSuccess /
 * onFailure; its failure onFail / onCancel; an empty first page onNoData / onProgress; the page
 * numbers onPageInfo / onRetry; later pages onMoreSuccess / onCache, onMoreFail / onRedirect,
 * onMoreNoData / onFinish(o); last onFinish() / onStart().
 */
public class KnowCommentLoader extends BaseApi {

    /**
     * Sent as page_size on every comment page request; requestComments takes no size argument, so
     * callers choose only the page number.
     */
    public static final int PAGE_SIZE = 20;

    /** The reply status of a report or delete; -1 when the request failed. */
    public interface ResultListener {
        void onResult(int status);
    }

    public KnowCommentLoader() {
        // This tag is passed as the first argument to every HttpRequests call this loader makes.
        baseUrl = "KnowCommentLoader";
    }

    public void requestComments(Context context, final int pageIndex, long itemId, final FullCallback cb) {
        // Without a callback nothing is sent, since no reply could be delivered.
        if (cb == null) {
            return;
        }
        // The cast selects the onStart(Object) overload with a null argument, which is separate
        // from the no-argument onStart sent in finished.
        cb.onStart((Object) null);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_index", String.valueOf(pageIndex));
        params.put("page_size", String.valueOf(PAGE_SIZE));
        CommonParams.addCommonParams(context, params);
        // The sign is computed last, so it covers page, size and the common params; anything put
        // into the map after this line would not be signed.
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, String.format(ApiUrls.artCommentsUrl, itemId), params,
                KnowCommentResultBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        KnowCommentResultBean bean = (KnowCommentResultBean) response;
                        // Page 0 or below is treated like page 1, so such a reply goes to the
                        // first-page callbacks.
                        boolean first = pageIndex <= 1;
                        // Any status other than 1000, or a reply without data, is a failure even
                        // though the request itself got a reply.
                        if (bean.status != 1000 || bean.data == null) {
                            failed(first, bean);
                        } else if (bean.data.content == null || bean.data.content.isEmpty()) {
                            if (first) {
                                cb.onNoData(bean);
                                cb.onProgress(bean);
                            } else {
                                cb.onMoreNoData(bean);
                                cb.onFinish(bean);
                            }
                        } else {
                            if (first) {
                                cb.onSuccess(bean);
                                cb.onFailure(bean);
                            } else {
                                cb.onMoreSuccess(bean);
                                cb.onCache(bean);
                            }
                            // Page info follows the data pair, so the list is handed over first;
                            // for example, page 3 with items yields onMoreSuccess, onCache,
                            // onPageInfo, onRetry, then onFinish and onStart.
                            cb.onPageInfo(bean);
                            cb.onRetry(bean);
                        }
                        // Every branch reaches this call, so each reply ends with the finish pair
                        // whatever its content.
                        finished();
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        // A network error takes the same first-page or later-page split as a bad
                        // status, passing the VolleyError instead of a bean.
                        failed(pageIndex <= 1, error);
                        finished();
                    }

                    private void failed(boolean first, Object result) {
                        if (first) {
                            cb.onFail(result);
                            cb.onCancel(result);
                        } else {
                            cb.onMoreFail(result);
                            cb.onRedirect(result);
                        }
                    }

                    private void finished() {
                        cb.onFinish();
                        cb.onStart();
                    }
                });
    }

    /** Posts a comment with a score (1-5) on an item; the listener gets the reply status. */
    public void postComment(Context context, long itemId, String content, int score, final ResultListener listener) {
        // Unlike requestComments, no start callback is sent, and the content string goes into the
        // map as it is given.
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("score", String.valueOf(score));
        CommonParams.addCommonParams(context, params);
        // Uses the same comment-list URL as requestComments, with method code 1 and the text and
        // score as params.
        send(context, 1, String.format(ApiUrls.artCommentsUrl, itemId), params, listener);
    }

    public void reportComment(Context context, long commentId, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        // Only the common params are sent; the comment is named by its id in the URL.
        send(context, 1, String.format(ApiUrls.artCommentReportUrl, commentId), params, listener);
    }

    public void deleteComment(Context context, int commentId, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        // Delete goes to a single-comment URL with method code 3, unlike the list URL and code 1
        // used for posting.
        send(context, 3, String.format(ApiUrls.artCommentUrl, commentId), params, listener);
    }

    /**
     * Shared by post, report and delete: the reply is parsed as a plain ApiResponse, and only its
     * status reaches the listener.
     */
    private void send(Context context, int method, String url, HashMap<String, String> params, final ResultListener listener) {
        HttpRequests.request(baseUrl, context, method, url, params, true, ApiResponse.class,
                new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        // The listener is optional; without one the request still goes out and the
                        // reply is dropped.
                        if (listener != null) {
                            listener.onResult(response.status);
                        }
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        if (listener != null) {
                            // -1 marks a request that produced no reply to read, so callers can
                            // tell it apart from a server status.
                            listener.onResult(-1);
                        }
                    }
                });
    }
}
