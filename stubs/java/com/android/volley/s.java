/*
 * Stand-in for Volley's VolleyError under the obfuscated name com.android.volley.s that the
 * first commit uses. It is a com.android.volley.VolleyError, so it carries the same data.
 */
package com.android.volley;

public class s extends VolleyError {

    public s(String message) {
        super(message);
    }

    /** Wraps an error Volley itself raised (timeout, no connection, server error...). */
    public s(VolleyError cause) {
        super(cause.networkResponse);
        initCause(cause);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message == null && getCause() != null) {
            return getCause().toString();
        }
        return message;
    }
}
