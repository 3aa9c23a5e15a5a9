/*
 * Sends one request telling the server that the dream entry with the given id was read. The
 * success, error and cache callbacks are all empty, so the caller never learns the outcome.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;

import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Reports that a dream entry was read (dreamStatisUrl, param id), for the server's reading
 * counts. Failures are ignored.
 */
public class DreamRecordHelper {

    public void record(Context context, int dreamId) {
        // Ids of zero or below, and devices without a network, send nothing at all.
        if (dreamId <= 0 || !CommonParams.isNetworkAvailable(context)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The id travels as the "id" parameter next to the common parameters added below.
        params.put("id", String.valueOf(dreamId));
        CommonParams.addCommonParams(context, params);
        HttpRequests.requestString("DreamRecordHelper", context, ApiUrls.dreamStatisUrl, params,
                new HttpRequests.RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }

                    @Override
                    public void onCache(String result) {
                    }
                });
    }
}
