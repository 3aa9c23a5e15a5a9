/*
 * Loads the paged list of blocked users into a shared PrivateMessageShieldBean and changes one
 * user's block status, reporting both through callbacks. loadShieldList needs setListener and
 * setShieldBean first. Page 1 clears the list and later pages append to it, marking each entry
 * received as shielded. Each outcome maps to its own FullCallback method by page, emptiness and
 * the refresh flag, followed by onStart in every case.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.net.PrivateMessageShieldBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Iterator;

public class PrivateMessageShieldLoader extends BaseApi {
    private Context context;
    private PrivateMessageShieldBean shieldBean;
    private FullCallback listener;

    public PrivateMessageShieldLoader(Context context) {
        super();
        this.context = context;
    }

    public void setListener(FullCallback listener) {
        this.listener = listener;
    }

    public void setShieldBean(PrivateMessageShieldBean shieldBean) {
        this.shieldBean = shieldBean;
    }

    /**
     * Outcomes: a non-empty page 1 calls onFailure and a non-empty later page calls onProgress. An
     * empty page 1 calls onCache and an empty later page calls onRetry. A bad status or error on
     * page 1 calls onFinish if refresh is set, else onCancel; on a later page it calls onRedirect.
     */
    public void loadShieldList(final int page, final boolean refresh) {
        if (listener == null || shieldBean == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("uid", AccountManager2.getInstance(context).getUid());
        params.put("page", page + "");
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.requestJson(baseUrl, context, ApiUrls.dialogShieldListUrl, params,
                PrivateMessageShieldBean.class,
                new HttpRequests.JsonCallback<PrivateMessageShieldBean>() {
                    @Override
                    public void onCache(PrivateMessageShieldBean response) {

                    }

                    @Override
                    public void onSuccess(PrivateMessageShieldBean response) {
                        // page is recorded before the status check, so it updates on failure too.
                        shieldBean.page = page;
                        if (response.status == 1000) {
                            shieldBean.data.hasMore = response.data.hasMore;
                            shieldBean.data.desc = response.data.desc;
                            // Only page 1 clears the list. Example: page 1 gives 10 entries and
                            // page 2 gives 5, so the list holds 15.
                            if (page == 1) {
                                shieldBean.data.list.clear();
                            }
                            if (response.data.list.size() > 0) {
                                Iterator<PrivateMessageShieldBean.List> iter = response.data.list.iterator();
                                while (iter.hasNext()) {
                                    PrivateMessageShieldBean.List item = iter.next();
                                    // Every received entry gets isShield set to true before it is
                                    // appended.
                                    item.isShield = true;
                                }
                                shieldBean.data.list.addAll(response.data.list);
                                if (page == 1) {
                                    listener.onFailure(null);
                                } else {
                                    listener.onProgress(null);
                                }
                            } else {
                                if (page == 1) {
                                    listener.onCache(null);
                                } else {
                                    listener.onRetry(null);
                                }
                            }
                        } else {
                            if (page == 1) {
                                if (refresh) {
                                    listener.onFinish(null);
                                } else {
                                    listener.onCancel(null);
                                }
                            } else {
                                listener.onRedirect(null);
                            }
                        }
                        listener.onStart();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network error follows the same page and refresh mapping as a non-1000
                        // status.
                        if (page == 1) {
                            if (refresh) {
                                listener.onFinish(null);
                            } else {
                                listener.onCancel(null);
                            }
                        } else {
                            listener.onRedirect(null);
                        }
                        listener.onStart();
                    }
                });
    }

    /**
     * With a null callback nothing is sent. true sends status 1 with toStatus 2, and false sends
     * status 2 with toStatus 1.
     */
    public void setShieldStatus(String uuid, boolean status,
                                final BaseApi.BasicCallback callback) {
        if (callback == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("uid", AccountManager2.getInstance(context).getUid());
        params.put("uuid", uuid);
        if (status) {
            params.put("status", "1");
            params.put("toStatus", "2");
        } else {
            params.put("status", "2");
            params.put("toStatus", "1");
        }
        params.put("app_sign", CommonUtils.getAppSign(params));
        HttpRequests.postJsonWithCache(baseUrl, context, ApiUrls.dialogShieldUpdateUrl, params, false,
                ApiResponse.class,
                new HttpRequests.JsonCallback<ApiResponse>() {
                    @Override
                    public void onCache(ApiResponse response) {

                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        super.onSuccess(response);
                        // Status 1000 calls onFailure(null). Any other status, and a network
                        // error, call onFinish(null).
                        if (response.status == 1000) {
                            callback.onFailure(null);
                        } else {
                            callback.onFinish(null);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        callback.onFinish(null);
                    }
                });
    }
}
