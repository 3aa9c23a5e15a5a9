/*
 * Each load runs one signed GET on a new thread and builds a CardAdapterItem for every list entry.
 * It then posts a Runnable to the main looper that first updates the shared ReadDataModel and then
 * notifies the callback. setDataModel and setCallback should be called before loading. If either
 * is null, the model update or the notifications are simply skipped.
 */
package cn.ralvitor.ecalendar.tools.read.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.read.model.ReadDataModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Loads the user's collects (collsUrl) or read history (userHistoriesUrl) page by page into the
 * data model: page 1 replaces the rows, later pages append. The callback hears, on the main
 * thread: page 1 - onSuccess / onEmpty / onFail; later pages - onLoadMoreSuccess /
 * onLoadMoreEmpty / onLoadMoreFail; and onFinish() after each request.
 */
public class ReadLoader extends BaseApi {
    /**
     * Changed only inside the main-thread Runnable, so the adapter that shares its list sees
     * changes on the UI thread.
     */
    private ReadDataModel dataModel;
    private BaseApi.FullCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setDataModel(ReadDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setCallback(BaseApi.FullCallback callback) {
        this.callback = callback;
    }

    public void loadCollectList(Context context, int page) {
        // The collect list URL has no uid in it; the uid reaches the server only as a parameter.
        load(context, ApiUrls.collsUrl, page);
    }

    public void loadHistoryList(Context context, int page) {
        String uid = AccountManager2.getInstance(context).getUid();
        // The uid goes into the URL template here and is sent again as a parameter inside load.
        load(context, String.format(ApiUrls.userHistoriesUrl, uid), page);
    }

    /** The feed's view type of an item (three pictures 8, one picture 7, text 11). */
    static int viewTypeOf(LifeItemBean item) {
        switch (item.type) {
            case 101:
                return 7;
            case 102:
                return 8;
            // Any type other than 101 or 102, unknown ones included, falls back to the text row.
            default:
                return 11;
        }
    }

    private void load(final Context context, final String url, final int page) {
        if (callback != null) {
            // Only page 1 takes the refresh path; any other number, 0 or negative included, is
            // treated as load-more.
            if (page == 1) {
                callback.onStart(null);
            } else {
                callback.onLoadMoreStart(null);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<CardAdapterItem> rows = new ArrayList<>();
                // Stays 0 if the request or the JSON parse throws, which later makes ok false.
                int status = 0;
                int more = 0;
                try {
                    Hashtable<String, String> params = new Hashtable<>();
                    CommonParams.addCommonParams(context, params);
                    AccountManager2 account = AccountManager2.getInstance(context);
                    params.put("uid", account.getUid());
                    params.put("acctk", account.getAccessToken());
                    params.put("page", page + "");
                    params.put("app_sign", CommonUtils.getAppSign(params));
                    JSONObject json = new JSONObject(CommonParams.getInstance().doGet(url, params));
                    status = json.optInt("status");
                    JSONObject data = json.optJSONObject("data");
                    // A 1000 status without a data object is still ok with no rows, so page 1
                    // reports onEmpty and hasMore stays 0.
                    if (status == 1000 && data != null) {
                        more = data.optInt("hasMore");
                        JSONArray list = data.optJSONArray("list");
                        // A null list ends the loop at once. If one entry throws, the rest are
                        // skipped, but status already holds 1000, so the rows parsed so far are
                        // delivered as success.
                        for (int i = 0; list != null && i < list.length(); i++) {
                            LifeItemBean item = new LifeItemBean();
                            item.parseJson(list.getJSONObject(i));
                            CardAdapterItem row = new CardAdapterItem();
                            row.type = viewTypeOf(item);
                            row.data = item;
                            rows.add(row);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean ok = status == 1000;
                final int hasMore = more;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The model changes only on success, so a failed page leaves the old rows
                        // and hasMore untouched.
                        if (ok && dataModel != null) {
                            if (page == 1) {
                                // Clearing instead of replacing keeps the list object the adapter
                                // holds. For example, page 1 with 20 rows and then page 2 with 20
                                // rows gives 40 items.
                                dataModel.items.clear();
                            }
                            dataModel.items.addAll(rows);
                            // Overwritten on every successful page, so the newest response decides
                            // whether more can be loaded.
                            dataModel.hasMore = hasMore;
                        }
                        if (callback != null) {
                            if (page == 1) {
                                if (!ok) {
                                    callback.onFail(null);
                                } else if (rows.isEmpty()) {
                                    callback.onEmpty(null);
                                } else {
                                    callback.onSuccess(rows);
                                }
                            } else {
                                if (!ok) {
                                    callback.onLoadMoreFail(null);
                                } else if (rows.isEmpty()) {
                                    callback.onLoadMoreEmpty(null);
                                } else {
                                    callback.onLoadMoreSuccess(rows);
                                }
                            }
                            // Follows every outcome, after the model update, and only when a
                            // callback is set.
                            callback.onFinish();
                        }
                    }
                });
            }
        }).start();
    }
}
