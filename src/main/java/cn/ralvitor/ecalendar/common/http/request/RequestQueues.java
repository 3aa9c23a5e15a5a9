package cn.ralvitor.ecalendar.common.http.request;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's single Volley queue: HttpURLConnection for the network and a disk cache in the
 * app's cache folder. It is started on first use and lives as long as the process.
 */
public class RequestQueues {

    private static RequestQueues instance;

    private final Queue requestQueue;

    private RequestQueues(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        requestQueue = new Queue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized RequestQueues getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueues(context.getApplicationContext());
        }
        return instance;
    }

    public Queue getRequestQueue() {
        return requestQueue;
    }

    /**
     * The Volley RequestQueue with the short names the callers use.
     */
    public static class Queue extends RequestQueue {

        Queue(Cache cache, Network network) {
            super(cache, network);
        }

        /** add(request) */
        public <T> Request<T> a(Request<T> request) {
            return add(request);
        }

        /** Cancels every queued request carrying an equal tag. */
        public void a(final Object tag) {
            if (tag == null) {
                return;
            }
            cancelAll(new RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return tag.equals(request.getTag());
                }
            });
        }
    }
}
