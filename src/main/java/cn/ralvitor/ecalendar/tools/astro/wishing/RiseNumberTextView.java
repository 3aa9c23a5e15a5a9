package cn.ralvitor.ecalendar.tools.astro.wishing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A number that counts up (or down) from one value to another over a duration, e.g. a score
 * rolling from 0 to 86; the listener hears when the count ends.
 */
public class RiseNumberTextView extends TextView {
    public interface OnEndListener {
        void onEnd();
    }

    private int from, to;
    private long duration = 1000;
    private ValueAnimator animator;
    private OnEndListener endListener;

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public void setNumberRange(int from, int to) {
        setRange(from, to);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setOnEndListener(OnEndListener listener) {
        endListener = listener;
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public void start() {
        if (animator != null) {
            animator.cancel();
        }
        setText(String.valueOf(from));
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                setText(String.valueOf(to));
                if (!cancelled && endListener != null) {
                    endListener.onEnd();
                }
            }
        });
        animator.start();
    }
}
