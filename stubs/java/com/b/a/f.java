/*
 * Stand-in for nineoldandroids' IntEvaluator under the obfuscated name com.b.a.f.
 * a(fraction, start, end) hands on to IntEvaluator.evaluate.
 */
package com.b.a;

import com.nineoldandroids.animation.IntEvaluator;

public class f extends IntEvaluator {

    public Integer a(float fraction, Integer startValue, Integer endValue) {
        return evaluate(fraction, startValue, endValue);
    }
}
