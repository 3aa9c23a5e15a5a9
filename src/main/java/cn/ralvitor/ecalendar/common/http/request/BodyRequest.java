package cn.ralvitor.ecalendar.common.http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * A JsonRequest that sends the given body string as it is: as a form body when isForm is true,
 * as JSON when it is false.
 */
public class BodyRequest<T> extends JsonRequest<T> {

    private final String body;

    public BodyRequest(int method, HashMap<String, String> headers, String url, Class<T> clazz, String body,
            Response.Listener<T> listener, Response.ErrorListener errorListener, CacheListener<T> cacheListener) {
        super(method, headers, url, clazz, null, listener, errorListener, cacheListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body == null) {
            return null;
        }
        try {
            return body.getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
