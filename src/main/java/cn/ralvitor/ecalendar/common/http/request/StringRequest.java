package cn.ralvitor.ecalendar.common.http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose answer is handed on as text. Params given as a map are sent
 * form-encoded in the body (POST/PUT). When caching is on and an earlier answer to the same
 * URL is stored, that answer goes to the CacheListener (on the cache thread) before the
 * network answer reaches the listener; stored answers are never served in place of the network.
 * The network answer itself goes to the CacheListener too (on the network thread, before the
 * listener hears it), as HttpRequests' test:// path does, for callers that keep it themselves.
 */
public class StringRequest extends Request<String> {

    public interface CacheListener {
        void onCache(String json);
    }

    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Response.Listener<String> listener;
    private final CacheListener cacheListener;

    public StringRequest(int method, HashMap<String, String> headers, String url, HashMap<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener, CacheListener cacheListener) {
        super(method, url, errorListener);
        this.headers = headers != null ? headers : new HashMap<String, String>();
        this.params = params;
        this.listener = listener;
        this.cacheListener = cacheListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String answer = text(response.data, response.headers);
            if (cacheListener != null && !isCanceled()) {
                cacheListener.onCache(answer);
            }
            return Response.success(answer, JsonRequest.storedCopy(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Request<?> setCacheEntry(Cache.Entry entry) {
        super.setCacheEntry(entry);
        if (cacheListener != null && entry != null && entry.data != null && !isCanceled()) {
            try {
                cacheListener.onCache(text(entry.data, entry.responseHeaders));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    private static String text(byte[] data, Map<String, String> headers) throws UnsupportedEncodingException {
        return new String(data, HttpHeaderParser.parseCharset(headers, JsonRequest.DEFAULT_CHARSET));
    }
}
