/*
 * Loads search keywords and search hint words, and reports through BasicCallback.
 * loadSearchKeywords always requests over the network, calling onSuccess(null) first, then
 * onFailure on status 1000 or onCancel on any other status or error. loadHintKeywords keeps the
 * hint words in AppPreferences2 together with the day they were saved. A matching day, or force,
 * answers from preferences without a request; a fresh non-empty reply replaces both the words and
 * the day. It reports to the listener passed in, not to the listener field.
 */
package cn.ralvitor.ecalendar.know.net;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchHintKeywordsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchKeywordsBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class KnowSearchNetUnit extends BaseApi {

    public BasicCallback listener;

    public KnowSearchNetUnit() {
        baseUrl = "KnowSearchNetUnit";
    }

    public void setListener(BasicCallback l) {
        listener = l;
    }

    /**
     * 获取搜索关键字
     */
    public void loadSearchKeywords(final Context context) {
        if (listener == null) {
            return;
        }
        // onSuccess(null) is sent before the request goes out.
        listener.onSuccess(null);

        // Execute
        String url = ApiUrls.knowKeywordsUrl;
        HashMap<String, String> params = new HashMap<>();
        // No common params or app_sign are added to this request.
        HttpRequests.request(baseUrl, context, 0, url,
                params, false, KnowSearchKeywordsBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final KnowSearchKeywordsBean responseBean = (KnowSearchKeywordsBean) response;
                        handleSuccess(responseBean);
                    }

                    @Override
                    public void onCache(ApiResponse response) {
                        final KnowSearchKeywordsBean responseBean = (KnowSearchKeywordsBean) response;
                        handleCache(responseBean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        listener.onCancel(error);
                    }

                    public void handleCache(KnowSearchKeywordsBean response) {
                    }

                    public void handleSuccess(KnowSearchKeywordsBean response) {
                        super.onSuccess(response);
                        if (response.status == 1000) {
                            // Any status-1000 reply goes to onFailure without its data being
                            // checked.
                            listener.onFailure(response);
                        } else {
                            listener.onCancel(response);
                        }
                    }
                });
    }

    /**
     * 获取搜索提示语
     */
    public void loadHintKeywords(final Context context, boolean force, final BasicCallback listener) {
        // This parameter shadows the listener field, and only the listener passed in is used here.
        if (listener == null) {
            return;
        }

        // Check
        final AppPreferences2 ap = AppPreferences2.getInstance(context);

        String oDate = ap.getKnowSearchHintDate();
        // Today's date as yyyyMMdd in the default locale, compared as a string with the saved day.
        final String nDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // force also skips the day check and answers from preferences, so a true force never leads
        // to a network request.
        if (oDate.equals(nDate) || force) {
            // Cached
            ArrayList<KnowSearchHintKeywordsBean.HintDataBean> hintWords = ap.getKnowSearchHintWords();
            KnowSearchHintKeywordsBean bean = new KnowSearchHintKeywordsBean();
            // A reply built from the stored words with status 1000, so the listener handles it
            // like a fresh one.
            bean.status = 1000;
            bean.data = hintWords;
            listener.onFailure(bean);
            return;
        }

        // Execute
        listener.onSuccess(null);

        String url = ApiUrls.knowDarkTextsUrl;
        HashMap<String, String> params = new HashMap<>();
        HttpRequests.request(baseUrl, context, 0, url,
                params, false, KnowSearchHintKeywordsBean.class, new HttpRequests.JsonCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final KnowSearchHintKeywordsBean responseBean = (KnowSearchHintKeywordsBean) response;
                        handleSuccess(responseBean);
                    }

                    @Override
                    public void onCache(ApiResponse response) {
                        final KnowSearchHintKeywordsBean responseBean = (KnowSearchHintKeywordsBean) response;
                        handleCache(responseBean);
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        // Network errors and non-1000 statuses both go to onFinish, whereas
                        // loadSearchKeywords uses onCancel.
                        listener.onFinish(error);
                    }

                    public void handleCache(KnowSearchHintKeywordsBean response) {
                    }

                    public void handleSuccess(KnowSearchHintKeywordsBean response) {
                        super.onSuccess(response);
                        if (response.status == 1000) {
                            // The listener is told first. The words and the day are saved only
                            // when the reply holds at least one word, so an empty reply leaves the
                            // old day in place and the next same-day call fetches again.
                            listener.onFailure(response);

                            if (response.data != null && response.data.size() > 0) {
                                ap.setKnowSearchHintDate(nDate);
                                ap.setKnowSearchHintWords(response.data);
                            }
                        } else {
                            listener.onFinish(response);
                        }
                    }
                });
    }
}
