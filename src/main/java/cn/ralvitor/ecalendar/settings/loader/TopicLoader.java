package cn.ralvitor.ecalendar.settings.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import cn.ralvitor.ecalendar.bean.gson.TagResponseBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The interest tags (ApiUrls.cusTagsUrl): loadTopics reads the personal properties (gender) and
 * the topics one may like; submitTopics saves the chosen tag ids for the user. Each runs off the
 * main thread and reports on it: onStart, then onSuccess (the TagResponseBean, or the
 * ApiResponse of the save) or onFail, then onComplete.
 */
public class TopicLoader {

    public interface ProgressCallback {
        void onStart(Object initData);

        void onSuccess(Object obj);

        void onFail(Object initData);

        void onDoing(Object doingData);

        void onComplete(Object obj);

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressCallback loadCallback;
    private ProgressCallback submitCallback;

    public void setLoadCallback(ProgressCallback callback) {
        loadCallback = callback;
    }

    public void setSubmitCallback(ProgressCallback callback) {
        submitCallback = callback;
    }

    public void loadTopics(final Context context) {
        final ProgressCallback callback = loadCallback;
        start(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                CommonParams.addCommonParams(context, (Map) params);
                params.put("app_sign", CommonUtils.getAppSign(params));
                String json = CommonParams.getInstance().request(ApiUrls.cusTagsUrl, params);
                TagResponseBean response = null;
                try {
                    if (!TextUtils.isEmpty(json)) {
                        response = new Gson().fromJson(json, TagResponseBean.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish(callback, response != null && response.status == 1000 ? response : null, response);
            }
        }).start();
    }

    /** Saves the chosen tags (topics and the gender tag) as "tags" = comma-separated ids. */
    public void submitTopics(final Context context, List<Integer> tagIds) {
        final ProgressCallback callback = submitCallback;
        final StringBuilder ids = new StringBuilder();
        for (Integer id : tagIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        start(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                CommonParams.addCommonParams(context, (Map) params);
                params.put("tags", ids.toString());
                params.put("app_sign", CommonUtils.getAppSign(params));
                String json = CommonParams.getInstance().doPost(ApiUrls.cusTagsUrl, params);
                ApiResponse response = null;
                try {
                    if (!TextUtils.isEmpty(json)) {
                        response = new Gson().fromJson(json, ApiResponse.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish(callback, response != null && response.status == 1000 ? response : null, response);
            }
        }).start();
    }

    private void start(final ProgressCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(null);
                }
            });
        }
    }

    private void finish(final ProgressCallback callback, final Object ok, final Object response) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok != null) {
                    callback.onSuccess(ok);
                } else {
                    callback.onFail(response);
                }
                callback.onComplete(response);
            }
        });
    }
}
