package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll row inside pages that swipe back on a horizontal drag: while it is touched
 * it keeps the drag to itself, and it reports its scrolling (every move, the touch state, and a
 * stop once the position has stayed put for 100 ms after the finger left).
 */
public class HoriScrollViewContainer4GestureActivity extends HorizontalScrollView {

    /**
     * A page overrides what it needs; onScrollStopped and onTouchChanged are the names some
     * pages use for onScrollStop and onScrollStateChanged.
     */
    public static abstract class OnScrollChangedListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
        }

        public void onScrollStop() {
            onScrollStopped();
        }

        public void onScrollStopped() {
        }

        /** true while a finger is on the row. */
        public void onScrollStateChanged(boolean touching) {
            onTouchChanged(touching);
        }

        public void onTouchChanged(boolean touching) {
        }
    }

    private static final int STOP_CHECK_MS = 100;
    private OnScrollChangedListener listener;
    private int lastCheckedX = -1;
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == lastCheckedX) {
                if (listener != null) {
                    listener.onScrollStop();
                }
            } else {
                lastCheckedX = getScrollX();
                postDelayed(this, STOP_CHECK_MS);
            }
        }
    };

    public HoriScrollViewContainer4GestureActivity(Context context) {
        super(context);
    }

    public HoriScrollViewContainer4GestureActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoriScrollViewContainer4GestureActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                removeCallbacks(stopCheck);
                if (listener != null) {
                    listener.onScrollStateChanged(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onScrollStateChanged(false);
                }
                lastCheckedX = getScrollX();
                postDelayed(stopCheck, STOP_CHECK_MS);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
