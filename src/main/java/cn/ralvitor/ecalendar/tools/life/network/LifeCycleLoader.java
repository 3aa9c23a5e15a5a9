/*
 * Loads a circle's post list and the main background gallery. loadCirclePosts sends a signed
 * request and maps each outcome to a callback of the FullCallback set through setListener; without
 * a listener it sends nothing. fetchMainBgGallery, also reached through load and requestData,
 * stores a successful response in the cache under MainBgTimeGallery and posts a sticky
 * LifeTimeLoadedEvent. getCachedMainBgs and getCachedData read that cache back into beans. Which
 * callback receives an outcome depends on the page and on whether data came back, as set out at
 * each branch below.
 */
package cn.ralvitor.ecalendar.tools.life.network;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.bean.net.LifeCycleDetailBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.event.busEvent.LifeTimeLoadedEvent;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleLoader extends BaseApi {
    /**
     * The callbacks read this field when a response arrives, so replacing it redirects results for
     * requests still pending.
     */
    private BaseApi.FullCallback listener;

    public void setListener(BaseApi.FullCallback listener) {
        this.listener = listener;
    }

    /**
     * Page 1 selects different callbacks from later pages; timestamp is sent only when positive,
     * so 0 leaves it out.
     */
    public void loadCirclePosts(final Context context, String circleId, final int page, long timestamp, final boolean handleCache) {
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("publisher", "suishen");
            params.put("circle_id", circleId);
            params.put("page", page + "");
            if (timestamp > 0) {
                params.put("timestamp", timestamp + "");
            }
            // Common parameters are added before signing, and app_sign is computed last over the
            // whole map, so a parameter added after it would not be signed.
            CommonParams.addCommonParams(context, params);
            params.put("app_sign", CommonUtils.getAppSign(params));
            HttpRequests.requestString(baseUrl, context, ApiUrls.lifeCircleUrl, params, new HttpRequests.RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    // An empty response returns without calling any callback.
                    if (TextUtils.isEmpty(response)) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        int status = obj.optInt("status");
                        if (status == 1000) {
                            LifeCycleDetailBean detailBean = new LifeCycleDetailBean(false);
                            detailBean.json2Bean(obj);
                            // The page counts as having data when any of posts, banners or top
                            // entries is non-empty.
                            boolean hasData = detailBean.postList.size() > 0 || detailBean.banners.size() > 0 || detailBean.topDatas.size() > 0;
                            // With data, page 1 goes to onFailure and later pages to onCache;
                            // without data, page 1 goes to onProgress and later pages to onRetry.
                            // Example: page 2 with only banners calls onCache.
                            if (hasData) {
                                if(page == 1) {
                                    listener.onFailure(detailBean);
                                }else{
                                    listener.onCache(detailBean);
                                }
                            } else {
                                if(page == 1) {
                                    listener.onProgress(detailBean);
                                }else{
                                    listener.onRetry(detailBean);
                                }
                            }

                        } else {
                            routeFailure(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception thrown inside a listener callback above also ends up here,
                        // which triggers a failure callback for the same response.
                        routeFailure(response);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    routeFailure(error);
                }

                /**
                 * A status other than 1000, a response that fails to parse and a network error share
                 * this routing. On page 1, handleCache chooses between onFinish and onCancel.
                 */
                private void routeFailure(Object result) {
                    // result is the response text for a server or parse failure and the
                    // VolleyError for a network failure, so receivers must check its type.
                    if (page == 1) {
                        if(handleCache) {
                            listener.onFinish(result);
                        }else{
                            listener.onCancel(result);
                        }
                    }
                    else
                        listener.onRedirect(result);
                }

                // Cached responses are ignored for circle posts.
                @Override
                public void onCache(String response) {

                }
            });
        }
    }

    public void load(Context context) {
        // Only starts a gallery refresh; results arrive through the cache and the event bus, not
        // through a return value.
        fetchMainBgGallery(context);
    }

    public void fetchMainBgGallery(final Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("publisher", "suishen");
        CommonParams.addCommonParams(context, params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        // The response is handled only when HttpRequests delivers it to onCache; onSuccess and
        // onError do nothing.
        HttpRequests.requestString(baseUrl, context, ApiUrls.dayPicsUrl, params, new HttpRequests.RequestCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(VolleyError error) {

            }

            @Override
            public void onCache(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int status = obj.optInt("status");
                        if (status == 1000) {
                            // The whole response is stored with its status envelope, which
                            // getCachedMainBgs parses again. The sticky event lets subscribers
                            // that register later still see that new data was saved.
                            CacheManager.getInstance(context).saveCache("MainBgTimeGallery", response, System.currentTimeMillis());
                            EventBus.getDefault().postSticky(new LifeTimeLoadedEvent());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public ArrayList<LifeTimeMainBgBean> getCachedMainBgs(Context context) {
        ArrayList<LifeTimeMainBgBean> lifeTimeMainBgList = new ArrayList<>();
        String cacheStr = "";
        Cursor c = CacheManager.getInstance(context).getCache("MainBgTimeGallery");
        if (c != null) {
            if (c.moveToFirst()) {
                // Column 2 of the first row is read as the stored response text, and the cursor is
                // closed whether or not a row exists.
                cacheStr = c.getString(2);
            }
            c.close();
        }
        if (!TextUtils.isEmpty(cacheStr)) {
            try {
                JSONObject obj = new JSONObject(cacheStr);
                int status = obj.optInt("status");
                if (status == 1000) {
                    // Expects the array at data.post.data; a missing data object causes a
                    // NullPointerException, which the catch below absorbs, leaving the list empty.
                    obj = obj.optJSONObject("data");
                    JSONObject postJson = obj.optJSONObject("post");
                    if (postJson != null) {
                        JSONArray data = postJson.optJSONArray("data");
                        if (data != null) {
                            // A failing entry ends the loop, but beans parsed before it stay in
                            // the returned list.
                            for (int i = 0; i < data.length(); i++) {
                                LifeTimeMainBgBean bean = new LifeTimeMainBgBean();
                                bean.parseFromJson(data.getJSONObject(i));
                                lifeTimeMainBgList.add(bean);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Never null; the list is empty when there is no cache, the status is not 1000, or parsing
        // fails before any entry.
        return lifeTimeMainBgList;
    }

    /** The gallery page's names for getCachedMainBgs and fetchMainBgGallery. */
    public java.util.ArrayList<LifeTimeMainBgBean> getCachedData(Context context) {
        return getCachedMainBgs(context);
    }

    public void requestData(Context context) {
        // Like load, this starts a fetch and returns at once.
        fetchMainBgGallery(context);
    }
}
