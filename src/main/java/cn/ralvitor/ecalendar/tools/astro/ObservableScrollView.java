package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll step, and when scrolling has come to rest after the
 * finger lifted (including a fling): onScrollStop(atTop, scrollY).
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Callers name the rest callback differently; each name hands on to the next.
     */
    public interface ScrollListener {
        void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

        default void onScrollStop(boolean atTop, int scrollY) {
            onScrollStopped(atTop, scrollY);
        }

        default void onScrollStopped(boolean atTop, int scrollY) {
            onScrollEnd(atTop, scrollY);
        }

        default void onScrollEnd(boolean atTop, int scrollY) {
            onScrollEdge(atTop, scrollY);
        }

        default void onScrollEdge(boolean atTop, int scrollY) {
        }
    }

    public interface ScrollViewListener extends ScrollListener {
    }

    private static final int CHECK_DELAY = 100;
    private ScrollListener listener;
    private int lastScrollY = -1;

    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y == lastScrollY) {
                lastScrollY = -1;
                if (listener != null) {
                    listener.onScrollStop(y == 0, y);
                }
            } else {
                lastScrollY = y;
                postDelayed(this, CHECK_DELAY);
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(stopCheck);
            lastScrollY = getScrollY();
            postDelayed(stopCheck, CHECK_DELAY);
        } else if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(stopCheck);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(stopCheck);
        super.onDetachedFromWindow();
    }
}
