/*
 * Stand-in for Volley's DefaultRetryPolicy under the obfuscated name com.android.volley.d.
 * a() is getCurrentTimeout(); a subclass that overrides a() sets the timeout Volley uses.
 */
package com.android.volley;

public class d extends DefaultRetryPolicy implements p {

    /** The current timeout in milliseconds. */
    public int a() {
        return super.getCurrentTimeout();
    }

    @Override
    public int getCurrentTimeout() {
        return a();
    }
}
