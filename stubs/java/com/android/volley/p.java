/*
 * Stand-in for Volley's RetryPolicy under the obfuscated name com.android.volley.p.
 */
package com.android.volley;

public interface p extends RetryPolicy {
}
