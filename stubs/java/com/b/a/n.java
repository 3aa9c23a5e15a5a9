/*
 * Stand-in for nineoldandroids' ValueAnimator under the obfuscated name com.b.a.n that the
 * first commit uses. It is a com.nineoldandroids.animation.ValueAnimator; the short names
 * hand on to its own methods.
 */
package com.b.a;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.ValueAnimator;

public class n extends ValueAnimator {

    /** AnimatorUpdateListener */
    public interface b_2 {
        void onAnimationUpdate(n animation);
    }

    /** ValueAnimator.ofInt(values) */
    public static n b(int... values) {
        n animator = new n();
        animator.setIntValues(values);
        return animator;
    }

    /** ValueAnimator.ofFloat(values) */
    public static n b(float... values) {
        n animator = new n();
        animator.setFloatValues(values);
        return animator;
    }

    /** setDuration(duration) */
    public n c(long duration) {
        setDuration(duration);
        return this;
    }

    /** addUpdateListener(listener) */
    public void a(final b_2 listener) {
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onAnimationUpdate(n.this);
            }
        });
    }

    /** setInterpolator(interpolator) */
    public void a(Interpolator interpolator) {
        setInterpolator(interpolator);
    }

    /** start() */
    public void a() {
        start();
    }

    /** cancel() */
    public void b() {
        cancel();
    }

    /** getAnimatedValue() */
    public Object k() {
        return getAnimatedValue();
    }
}
