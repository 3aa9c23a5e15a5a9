/*
 * Runs the cancel request on a new background thread and hands the outcome to a Handler on the
 * main looper. The device's collect row is deleted only after the server answers with status 1000.
 * A network error, a parse error or any other status leaves the local list as it was and ends in
 * onFail.
 */
package cn.ralvitor.ecalendar.tools.read.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Removes a collect on the server (cancelCollUrl, JSON body {"type":"post","value":id}) and, once
 * it is gone there, from the device's collect list. The callback hears onStart(id), then
 * onSuccess or onFail, then onFinish(), on the main thread.
 */
public class ReadCollectPresenter {
    /**
     * Bound to the main looper, so the result callbacks run on the UI thread whichever thread
     * calls cancelCollect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void cancelCollect(final Context context, final int id, final BaseApi.BasicCallback callback) {
        if (callback != null) {
            // onStart runs synchronously on the caller's thread, before the worker thread exists.
            callback.onStart(id);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    Hashtable<String, String> params = new Hashtable<>();
                    CommonParams.addCommonParams(context, params);
                    AccountManager2 account = AccountManager2.getInstance(context);
                    params.put("uid", account.getUid());
                    params.put("acctk", account.getAccessToken());
                    // getAppSign is handed the table once the common params, uid and acctk are in
                    // it; any key put after this line was not present when it ran.
                    params.put("app_sign", CommonUtils.getAppSign(params));
                    JSONObject body = new JSONObject();
                    body.put("type", "post");
                    body.put("value", id + "");
                    JSONObject json = new JSONObject(CommonParams.getInstance().postJson(ApiUrls.cancelCollUrl, params, body.toString()));
                    // A missing or non-numeric status reads as 0 through optInt, so it counts as
                    // failure just like any other code.
                    ok = json.optInt("status") == 1000;
                    if (ok) {
                        // The local delete sits inside the try, so if it throws, ok is already
                        // true and the callback still hears onSuccess.
                        DBManager.getInstance(context).removeCollect("post", id + "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The posted Runnable can only capture an effectively final value, so the result
                // is copied here.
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
