/*
 * Stand-in for nineoldandroids' ViewHelper under the obfuscated name com.b.c.a_2 that the
 * first commit uses; each call hands on to com.nineoldandroids.view.ViewHelper.
 */
package com.b.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {

    private a_2() {
    }

    /** ViewHelper.setAlpha */
    public static void a(View view, float alpha) {
        ViewHelper.setAlpha(view, alpha);
    }

    /** ViewHelper.setRotation */
    public static void b(View view, float rotation) {
        ViewHelper.setRotation(view, rotation);
    }

    /** ViewHelper.setScaleX */
    public static void c(View view, float scaleX) {
        ViewHelper.setScaleX(view, scaleX);
    }

    /** ViewHelper.setScaleY */
    public static void d(View view, float scaleY) {
        ViewHelper.setScaleY(view, scaleY);
    }

    /** ViewHelper.setTranslationX */
    public static void e(View view, float translationX) {
        ViewHelper.setTranslationX(view, translationX);
    }
}
