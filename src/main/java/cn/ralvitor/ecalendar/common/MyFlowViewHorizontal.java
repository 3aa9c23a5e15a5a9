/*
 * Lays three full-width pages side by side and scrolls between them, handling both the finger drag
 * and the snap after it. onInterceptTouchEvent decides when a horizontal drag starts, and
 * onTouchEvent turns finger motion into the scroll offset. On release, settle picks a target page
 * and starts the Scroller, which computeScroll advances each frame. finishFlip then rotates the
 * pages array, sets the offset back to 0 and lays the pages out again, so the visible page stays
 * put, and it reports the direction to the listener. Nothing reacts to touch or flips until
 * setViews has supplied the pages.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal flow of three pages (previous, current, next) that the user flips by swiping.
 * After a flip the pages rotate: flipping to the next one makes the old next page current, the
 * old current page previous, and reuses the old previous page as the new next one; the listener
 * then fills the page that came free. Swiping left (to the next page) is a "left flip", swiping
 * right a "right flip"; either can be switched off at the ends of a list.
 */
public class MyFlowViewHorizontal extends ViewGroup {

    /**
     * isNext: the flow moved on to the next page. Callers name the callback differently; each
     * name hands on to the next.
     */
    public interface FlowListener {
        /**
         * finishFlip calls onPageChanged, and each default forwards down the chain, so overriding
         * any one of the four names receives the flip unless an earlier name is overridden without
         * forwarding.
         */
        default void onPageChanged(boolean isNext) {
            onFlip(isNext);
        }

        default void onFlip(boolean isNext) {
            onPageFlipped(isNext);
        }

        default void onPageFlipped(boolean isNext) {
            onViewSwitched(isNext);
        }

        default void onViewSwitched(boolean isNext) {
        }
    }

    private static final int SNAP_DURATION = 300;
    /** Drag resistance towards a direction that is switched off. */
    private static final float BLOCKED_DRAG = 0.25f;

    /** [0] previous, [1] current, [2] next. */
    private final View[] pages = new View[3];
    private FlowListener listener;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * canLeftFlip governs positive scroll offsets (towards pages[2]), and canRightFlip governs
     * negative ones (towards pages[0]).
     */
    private boolean canLeftFlip = true;
    private boolean canRightFlip = true;
    private boolean useAnimationWhenScroll = true;
    /**
     * Either touch method sets this once a drag is recognised, so interception and touch handling
     * agree on it.
     */
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    /** The page being settled on: -1 previous, 0 back to current, 1 next. */
    private int pendingFlip = 0;

    public MyFlowViewHorizontal(Context context) {
        this(context, null);
    }

    public MyFlowViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // This is four times the platform minimum, in pixels per second, so only a firm fling
        // flips a page before a third of it is in view.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setMyFlowViewHorizontalListener(FlowListener listener) {
        this.listener = listener;
    }

    /** The three pages, left to right: previous, current, next. */
    public void setViews(View previous, View current, View next) {
        // Each page is first detached from any former parent because a View can have only one
        // parent. All three views must be non-null, since getParent is called on each.
        removeAllViews();
        pages[0] = previous;
        pages[1] = current;
        pages[2] = next;
        for (View page : pages) {
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A running snap is dropped without finishFlip, so its pending rotation never applies to
        // the new pages.
        scroller.forceFinished(true);
        pendingFlip = 0;
        requestLayout();
    }

    public void setFlowViews(View previous, View current, View next) {
        setViews(previous, current, next);
    }

    public boolean hasViews() {
        return pages[1] != null;
    }

    public boolean isInitialized() {
        return hasViews();
    }

    public boolean isReady() {
        return hasViews();
    }

    public View getPreView() {
        return pages[0];
    }

    public View getNowSelectView() {
        return pages[1];
    }

    public View getNextView() {
        return pages[2];
    }

    /** left: may flip to the next page; right: may flip to the previous one. */
    public void setIsCanFlip(boolean left, boolean right) {
        canLeftFlip = left;
        canRightFlip = right;
    }

    public void setIsCanLeftFlip(boolean canLeftFlip) {
        this.canLeftFlip = canLeftFlip;
    }

    public void setIsCanRightFlip(boolean canRightFlip) {
        this.canRightFlip = canRightFlip;
    }

    /** Allows the given directions again and puts the current page back in place. */
    public void resetFlow(boolean left, boolean right) {
        setIsCanFlip(left, right);
        // abortAnimation jumps the Scroller to its end, and finishFlip then applies that flip and
        // notifies the listener before the offset is reset.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            finishFlip();
        }
        scrollTo(0, 0);
        updatePageAlpha();
    }

    /**
     * true (the default): the side pages fade in as they are dragged into view; false: all pages
     * stay fully opaque while dragging.
     */
    public void setIsUseAnimationWhenScroll(boolean use) {
        this.useAnimationWhenScroll = use;
        updatePageAlpha();
    }

    public void showNext() {
        startFlip(1);
    }

    public void showPrevious() {
        startFlip(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured at exactly this view's width. An exact height is passed on;
        // otherwise this view takes the height of its tallest child, so AT_MOST 800 with children
        // of 600, 650 and 700 gives 700.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? height : maxChildHeight);
    }

    /** previous at -width, current at 0, next at +width; the scroll offset shows the drag. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With a width of 1080, pages[0] spans -1080 to 0, pages[1] spans 0 to 1080 and pages[2]
        // spans 1080 to 2160; a page not attached here is skipped.
        int width = r - l;
        for (int i = 0; i < 3; i++) {
            View page = pages[i];
            if (page != null && page.getParent() == this) {
                int left = (i - 1) * width;
                page.layout(left, 0, left + width, page.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!hasViews()) {
            return false;
        }
        // Once this returns true, the children get a cancel and later events go to onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                if (!scroller.isFinished()) {
                    // catch the page mid-flight: the flip completes at once
                    scroller.abortAnimation();
                    finishFlip();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag starts only when horizontal travel exceeds the touch slop and outweighs
                // vertical travel, which leaves vertical gestures to children or ancestors.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // lastX restarts here so the first scroll step in onTouchEvent does not jump
                    // by the slop distance.
                    lastX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!hasViews()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Claiming the down event keeps the rest of the gesture here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Unlike the interception test, this one does not weigh vertical travel.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // delta is positive when the finger moves left, which raises the offset
                    // towards the next page.
                    float delta = lastX - ev.getX();
                    lastX = ev.getX();
                    int target = getScrollX() + (int) delta;
                    // dragging towards a switched-off direction moves only a little
                    if ((target > 0 && !canLeftFlip) || (target < 0 && !canRightFlip)) {
                        // For example, with left flips off, 40 px of finger travel to the left
                        // from offset 0 moves the content 10 px.
                        target = getScrollX() + (int) (delta * BLOCKED_DRAG);
                    }
                    int width = getWidth();
                    // The offset stays within one page width either way, so no blank area past a
                    // side page shows.
                    target = Math.max(-width, Math.min(width, target));
                    scrollTo(target, 0);
                    updatePageAlpha();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; a negative value means the finger was moving
                // left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                int scrollX = getScrollX();
                int width = getWidth();
                int flip = 0;
                // A cancel, or a release without a drag, always settles back on the current page.
                if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // With a width of 1080, an offset of 400 passes the 360 third and flips
                    // forward, while an offset of 200 flips forward only if flung left faster than
                    // minFlingVelocity.
                    if ((velocity < -minFlingVelocity && scrollX > 0) || scrollX > width / 3) {
                        flip = 1;
                    } else if ((velocity > minFlingVelocity && scrollX < 0) || scrollX < -width / 3) {
                        flip = -1;
                    }
                }
                if ((flip == 1 && !canLeftFlip) || (flip == -1 && !canRightFlip)) {
                    flip = 0;
                }
                dragging = false;
                // A tap leaves the offset at 0, so settle finishes at once with no flip.
                settle(flip);
                return true;
        }
        return true;
    }

    /**
     * Flips started by code do not check canLeftFlip or canRightFlip.
     */
    private void startFlip(int direction) {
        if (!hasViews()) {
            return;
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            finishFlip();
        }
        settle(direction);
    }

    private void settle(int flip) {
        pendingFlip = flip;
        // For example, flip 1 with width 1080 and offset 400 animates the remaining 680 px over
        // SNAP_DURATION. When there is nothing to move, or no width yet, the flip completes at
        // once.
        int target = flip * getWidth();
        int dx = target - getScrollX();
        if (dx == 0 || getWidth() == 0) {
            finishFlip();
            return;
        }
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        // The redraw scheduled here calls computeScroll, which carries the animation on frame by
        // frame.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            updatePageAlpha();
            if (scroller.isFinished()) {
                finishFlip();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /** Rotates the pages for a completed flip and tells the listener. */
    private void finishFlip() {
        int flip = pendingFlip;
        // Clearing pendingFlip first means a later finishFlip without a new settle only resets the
        // offset.
        pendingFlip = 0;
        if (flip == 1) {
            // Flipping forward turns [A, B, C] into [B, C, A], so A, now pages[2], is the page the
            // listener should refill; flipping back turns [A, B, C] into [C, A, B].
            View oldPrevious = pages[0];
            pages[0] = pages[1];
            pages[1] = pages[2];
            pages[2] = oldPrevious;
        } else if (flip == -1) {
            View oldNext = pages[2];
            pages[2] = pages[1];
            pages[1] = pages[0];
            pages[0] = oldNext;
        }
        // The new current page is laid out at 0, so resetting the offset keeps the same content on
        // screen.
        scrollTo(0, 0);
        if (flip != 0) {
            requestLayout();
            // layoutNow positions the pages immediately, because requestLayout alone would leave
            // one frame with the old positions at offset 0, showing the page just left.
            layoutNow();
        }
        updatePageAlpha();
        if (flip != 0 && listener != null) {
            listener.onPageChanged(flip == 1);
        }
    }

    private void layoutNow() {
        if (getWidth() > 0) {
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            invalidate();
        }
    }

    /**
     * progress is the visible share of the side page, capped at 1. With width 1000 and offset 250,
     * the next page gets alpha 0.625, the previous page 0.5 and the current page 1.
     */
    private void updatePageAlpha() {
        if (!hasViews()) {
            return;
        }
        float progress = getWidth() == 0 ? 0f : Math.min(1f, Math.abs(getScrollX()) / (float) getWidth());
        pages[1].setAlpha(1f);
        View incoming = getScrollX() >= 0 ? pages[2] : pages[0];
        View other = incoming == pages[2] ? pages[0] : pages[2];
        incoming.setAlpha(useAnimationWhenScroll ? 0.5f + progress * 0.5f : 1f);
        other.setAlpha(useAnimationWhenScroll ? 0.5f : 1f);
    }
}
