/*
 * Fetches the share link for one item on a worker thread and delivers it on the main thread. load
 * builds the request from the signed-in account and the sid, sends a GET, and reads the link out
 * of the JSON reply; answer then picks which of the two callbacks to call. No state is shared
 * between calls except the listener, which can be set at any time before the reply arrives.
 */
package cn.ralvitor.ecalendar.tools.notice.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.sync.AccountManager2;

/**
 * Asks the account server for the share page of a synced birthday / memorial (share_request with
 * its sid) and hands the link on: onLoaderStatusChange(link), or onLoaderStatusChange() when
 * there is none.
 */
public class NoticeLoader {

    public interface NoticeListener {
        void onLoaderStatusChange(String shareLink);

        void onLoaderStatusChange();
    }

    private final Context context;
    private NoticeListener listener;
    /**
     * Bound to the main looper so that the listener always runs on the UI thread, even though the
     * request runs on a worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public NoticeLoader(Context context) {
        // Keeps the application context when there is one, so the worker thread does not hold on
        // to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setNoticeListener(NoticeListener listener) {
        this.listener = listener;
    }

    public void load(final String sid) {
        // An empty sid skips the request, but the answer is still posted, so the listener always
        // hears back.
        if (TextUtils.isEmpty(sid)) {
            answer(null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String link = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    AccountManager2 account = AccountManager2.getInstance(context);
                    params.put("uid", account.getUid());
                    params.put("acctk", account.getAccessToken());
                    params.put("sid", sid);
                    CommonParams.addCommonParams(context, params);
                    String result = CommonParams.getInstance().doGet(ApiUrls.authShareRequestUrl, params);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject o = new JSONObject(result);
                        // Only a status of 1000 yields a link; it is read from data.url, or from a
                        // top-level url when the reply has no data object.
                        if (o.optInt("status") == 1000) {
                            JSONObject data = o.optJSONObject("data");
                            link = data != null ? data.optString("url", null) : o.optString("url", null);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including bad JSON, leaves link null, so the no-argument
                    // callback is called.
                    e.printStackTrace();
                }
                answer(link);
            }
        }).start();
    }

    private void answer(final String link) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when load was called, so clearing
                // it in the meantime drops the answer.
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(link)) {
                    listener.onLoaderStatusChange();
                } else {
                    listener.onLoaderStatusChange(link);
                }
            }
        });
    }
}
