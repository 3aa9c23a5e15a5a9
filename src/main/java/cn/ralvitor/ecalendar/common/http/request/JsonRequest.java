package cn.ralvitor.ecalendar.common.http.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose JSON answer is read into an object of the given class with Gson.
 * Params given as a map travel in the body (POST/PUT): form-encoded when isForm is true (the
 * default), as one JSON object when it is false. When caching is on and an earlier answer to
 * the same URL is stored, that answer is handed to the CacheListener (on the cache thread)
 * before the network answer reaches the listener; stored answers are never served in place of
 * the network.
 */
public class JsonRequest<T> extends Request<T> {

    public interface CacheListener<T> {
        void onCache(T json);
    }

    static final String DEFAULT_CHARSET = "UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private final CacheListener<T> cacheListener;
    private boolean isForm = true;

    public JsonRequest(int method, HashMap<String, String> headers, String url, Class<T> clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener, CacheListener<T> cacheListener) {
        this(method, headers, url, clazz, null, listener, errorListener, cacheListener);
    }

    public JsonRequest(int method, HashMap<String, String> headers, String url, Class<T> clazz,
            HashMap<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener, CacheListener<T> cacheListener) {
        super(method, url, errorListener);
        this.headers = headers != null ? headers : new HashMap<String, String>();
        this.params = params;
        this.clazz = clazz;
        this.listener = listener;
        this.cacheListener = cacheListener;
    }

    /**
     * true: the params are sent form-encoded; false: they are sent as one JSON object.
     */
    public JsonRequest<T> setForm(boolean isForm) {
        this.isForm = isForm;
        return this;
    }

    protected boolean isForm() {
        return isForm;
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
    public String getBodyContentType() {
        return isForm ? super.getBodyContentType() : JSON_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (isForm) {
            return super.getBody();
        }
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(params).toString().getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T bean = parse(response.data, response.headers);
            if (bean == null) {
                return Response.error(new VolleyError("Empty response"));
            }
            return Response.success(bean, storedCopy(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Request<?> setCacheEntry(Cache.Entry entry) {
        super.setCacheEntry(entry);
        if (cacheListener != null && entry != null && entry.data != null && !isCanceled()) {
            try {
                T bean = parse(entry.data, entry.responseHeaders);
                if (bean != null) {
                    cacheListener.onCache(bean);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    private T parse(byte[] data, Map<String, String> headers) throws UnsupportedEncodingException {
        String json = new String(data, HttpHeaderParser.parseCharset(headers, DEFAULT_CHARSET));
        return gson.fromJson(json, clazz);
    }

    /**
     * The copy of an answer that Volley stores when caching is on. It is marked expired at once,
     * so Volley always asks the network again and the copy only feeds the CacheListener.
     */
    static Cache.Entry storedCopy(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
            entry.allResponseHeaders = response.allHeaders;
        }
        entry.etag = null;
        entry.lastModified = 0;
        entry.ttl = 0;
        entry.softTtl = 0;
        return entry;
    }
}
