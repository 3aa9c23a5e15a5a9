/*
 * Moves its content right, by scrolling to negative offsets, while a rightward drag is in
 * progress, then ends each drag with a Scroller animation either back to 0 or out to minus the
 * width. onInterceptTouchEvent claims the gesture, startDrag reports VIEWSTARTSCROLL, onTouchEvent
 * follows the finger and slide starts the animation. computeScroll finishes it, reporting
 * VIEWSCROLLCANCEL or VIEWSCROLLFINISH, and on finish it also ends the hosting activity. The
 * closing flag, set by slide, turns off all gesture handling once the content is on its way out.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds a screen's content and lets the user close the screen by swiping it away to the right.
 * The content follows the finger; let go past a third of the width (or flung) it slides out and
 * the activity finishes, otherwise it slides back. Content that can itself scroll to the left
 * (a pager, a horizontal list) keeps the gesture.
 */
public class MyGestureView extends FrameLayout {

    public enum GestureState {
        /** The content started to follow the finger. */
        VIEWSTARTSCROLL,
        /** The swipe was given up and the content is back in place. */
        VIEWSCROLLCANCEL,
        /** The content slid out; the screen is closing. */
        VIEWSCROLLFINISH
    }

    /** Callers name the callback differently; each name hands on to the next. */
    public interface GestureListener {
        /**
         * Listeners receive states through onGestureStateChanged, which by default forwards to
         * onGestrue.
         */
        default void onGestureStateChanged(GestureState state) {
            onGestrue(state);
        }

        default void onGestrue(GestureState state) {
        }
    }

    private static final int SLIDE_DURATION = 250;
    private GestureListener listener;
    private boolean enabled = true;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private boolean dragging;
    private boolean closing;
    private float downX;
    private float downY;
    private float lastX;

    public MyGestureView(Context context) {
        this(context, null);
    }

    public MyGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        // A doubled touch slop and six times the platform fling minimum make this swipe harder to
        // start than an ordinary scroll.
        touchSlop = config.getScaledTouchSlop() * 2;
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 6;
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    public void setIsGestureViewEnable(boolean enable) {
        this.enabled = enable;
    }

    public boolean isGestureViewEnable() {
        return enabled;
    }

    private void notifyState(GestureState state) {
        if (listener != null) {
            listener.onGestureStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While closing, every event goes to the children untouched.
        if (!enabled || closing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Because closing blocks this path, a running animation here can only be a slide
                // back, so a new touch catches the content where it is and resumes dragging.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Only a rightward move past the slop, with more than twice the vertical travel,
                // counts, and only if nothing under the down point could take the gesture.
                if (dx > touchSlop && dx > Math.abs(dy) * 2
                        && !canChildScrollLeft(this, (int) downX, (int) downY)) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        notifyState(GestureState.VIEWSTARTSCROLL);
    }

    /** Whether a view under (x, y) inside group could scroll its content towards the left. */
    private static boolean canChildScrollLeft(ViewGroup group, int x, int y) {
        // Children are walked top-most first, and the point is converted into each child's
        // coordinates through scroll offsets and left/top. canScrollHorizontally(-1) is true when
        // a child is away from its left edge, so a rightward swipe belongs to that child.
        Rect rect = new Rect();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            child.getHitRect(rect);
            if (!rect.contains(x + group.getScrollX(), y + group.getScrollY())) {
                continue;
            }
            if (child.canScrollHorizontally(-1)) {
                return true;
            }
            if (child instanceof ViewGroup && canChildScrollLeft((ViewGroup) child,
                    x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled || closing) {
            // When disabled or closing, the view falls back to FrameLayout's own touch handling.
            return super.onTouchEvent(ev);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getX() - downX > touchSlop && ev.getX() - downX > Math.abs(ev.getY() - downY) * 2) {
                    startDrag(ev.getX());
                }
                if (dragging) {
                    int target = getScrollX() + (int) (lastX - ev.getX());
                    lastX = ev.getX();
                    // The offset stays between minus the width and 0, so the content only moves
                    // right and never further than one width.
                    scrollTo(Math.min(0, Math.max(-getWidth(), target)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    dragging = false;
                    // With a width of 900, releasing at offset -320 passes the 300 third and
                    // closes; a cancel always slides back.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (-getScrollX() > getWidth() / 3 || velocity > minFlingVelocity);
                    slide(close);
                }
                return true;
        }
        return true;
    }

    private void slide(boolean close) {
        closing = close;
        // The slide starts from the current offset, so a partly dragged screen covers only the
        // distance left.
        int target = close ? -getWidth() : 0;
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SLIDE_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
            // The activity finishes only if the context is one, and overridePendingTransition(0,
            // 0) drops the exit animation because the content has already slid away.
            if (closing) {
                notifyState(GestureState.VIEWSCROLLFINISH);
                Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            } else {
                notifyState(GestureState.VIEWSCROLLCANCEL);
            }
        }
    }
}
