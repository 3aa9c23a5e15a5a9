/*
 * Stand-in for a view-property compatibility helper (com.compat.view.ViewPropertyCompat);
 * hands on to the platform View property.
 */
package com.compat.view;

import android.view.View;

public final class ViewPropertyCompat {

    private ViewPropertyCompat() {
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
