/*
 * Sends the delete as a signed POST on a new background thread and reports the outcome through a
 * main-looper Handler. Only the server entry is removed; nothing on the device is changed here. So
 * the caller must drop the row from its own list, typically in onSuccess.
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

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Deletes one read-history entry of the user on the server (userHistoryDetailUrl with the uid and
 * the item id). The callback hears onStart(id), then onSuccess or onFail, then onFinish(), on the
 * main thread.
 */
public class ReadHistoryPresenter {
    /**
     * Ties the callback calls to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void deleteHistory(final Context context, final int id, final BaseApi.BasicCallback callback) {
        if (callback != null) {
            // onStart runs at once on the caller's thread, before the request starts.
            callback.onStart(id);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    AccountManager2 account = AccountManager2.getInstance(context);
                    Hashtable<String, String> params = new Hashtable<>();
                    CommonParams.addCommonParams(context, params);
                    params.put("uid", account.getUid());
                    params.put("acctk", account.getAccessToken());
                    params.put("app_sign", CommonUtils.getAppSign(params));
                    // userHistoryDetailUrl is a format template filled with the uid first and the
                    // item id second. The uid also travels as a parameter.
                    String url = String.format(ApiUrls.userHistoryDetailUrl, account.getUid(), id + "");
                    JSONObject json = new JSONObject(CommonParams.getInstance().doPost(url, params));
                    // Only status 1000 is success. An absent status (0 by optInt) or an exception
                    // leaves ok false.
                    ok = json.optInt("status") == 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An effectively final copy for the posted Runnable.
                final boolean done = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (done) {
                                callback.onSuccess(id);
                            } else {
                                callback.onFail(id);
                            }
                            callback.onFinish();
                        }
                    }
                });
            }
        }).start();
    }
}
