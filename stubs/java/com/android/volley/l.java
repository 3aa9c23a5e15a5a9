/*
 * Stand-in for Volley's Request under the obfuscated name com.android.volley.l. It is a
 * com.android.volley.Request; the short names hand on to Request's own methods.
 */
package com.android.volley;

public abstract class l<T> extends Request<T> {

    public l(int method, String url, final n.a_2 errorListener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.a(error instanceof s ? (s) error : new s(error));
                }
            }
        });
    }
}
