/*
 * Stand-in for Volley's Response under the obfuscated name com.android.volley.n: the first
 * commit uses only its two listener types, n.b_2 (Response.Listener) and n.a_2
 * (Response.ErrorListener). Requests built on com.android.volley.l hand results on to them.
 */
package com.android.volley;

public class n {

    /** Response.Listener: receives a parsed response. */
    public interface b_2<T> {
        void a(T response);
    }

    /** Response.ErrorListener: receives the error of a failed request. */
    public interface a_2 {
        void a(s error);
    }
}
