/*
 * Stand-in for an obfuscated page/event statistics agent (com.d.a.b_2). There is no
 * statistics service here: every call is accepted and nothing is sent or shown.
 */
package com.d.a;

import android.content.Context;

public final class b_2 {

    private b_2() {
    }

    /** Records an event with a label. */
    public static void a(Context context, String event, String label) {
    }

    /** Marks the end of a page view. */
    public static void a(String page) {
    }

    /** Marks the start of a page view. */
    public static void b(String page) {
    }
}
