/*
 * Lays its children side by side, each the view's full width, and pages between them by scrolling
 * this view horizontally. A Scroller animates each snap, and computeScroll steps that animation
 * frame by frame. autoScroll reposts itself every longTime ms and moves on one page unless a touch
 * is in progress. onInterceptTouchEvent decides whether a horizontal drag has begun, then
 * onTouchEvent drags, flings or treats a touch that never dragged as a tap. endTouch clears the
 * touch state and restarts auto play.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/**
 * A row of banner pages (its children) shown one at a time: swiped by hand, or turned every
 * setADLongTime ms while auto play is on, wrapping from the last page to the first. A tap
 * reports the page shown. While the user swipes, the scrolling parents bound to it (lists,
 * pagers, scroll views) are kept from taking the gesture.
 */
public class ETBannerView extends ViewGroup {

    /**
     * Callers name the callbacks differently; each name hands on to the next.
     */
    public interface IndicatorListener {
        /**
         * The default chain runs onPageSelected, then onPageChanged, then onIndicatorChanged, so
         * overriding any one of them is enough to receive the page changes sent by snapToScreen.
         */
        default void onPageSelected(int index) {
            onPageChanged(index);
        }

        default void onPageChanged(int index) {
            onIndicatorChanged(index);
        }

        default void onIndicatorChanged(int index) {
        }

        /**
         * Taps follow the same pattern: onItemClick, then onIndicatorClicked, then onPageClick.
         */
        default void onItemClick(int index) {
            onIndicatorClicked(index);
        }

        default void onIndicatorClicked(int index) {
            onPageClick(index);
        }

        default void onPageClick(int index) {
        }

        /** The paging state (idle, dragging, settling), for cards that follow it. */
        default void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Length in ms of each snap animation.
     */
    private static final int SNAP_DURATION = 400;

    private IndicatorListener indicatorListener;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * The page shown, or being snapped to; snapToScreen keeps it within 0..childCount-1 and
     * setADCustomView resets it to 0.
     */
    private int mCurrentScreen = 0;
    private boolean autoPlay = true;
    private int longTime = 5000;
    /**
     * dragging turns true once a horizontal move passes touchSlop; touching runs from down to up
     * or cancel and pauses autoScroll meanwhile.
     */
    private boolean dragging;
    private boolean touching;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * Ancestors beyond the direct parent that are also asked not to intercept during a touch.
     */
    private final List<ViewGroup> scrollParents = new ArrayList<>();

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // With three pages the order is 0, 1, 2, then back to 0, which animates back across
            // the row.
            if (autoPlay && !touching && getChildCount() > 1) {
                snapToScreen((mCurrentScreen + 1) % getChildCount());
            }
            // Reposts even when it skipped a turn, so the loop runs on until removeCallbacks stops
            // it.
            postDelayed(this, longTime);
        }
    };

    public ETBannerView(Context context) {
        this(context, null);
    }

    public ETBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // Four times the system minimum, so only a quick flick changes page without regard to how
        // far the drag went.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setIndicatorListener(IndicatorListener listener) {
        this.indicatorListener = listener;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        startAutoScroll();
    }

    /** Time each page stays before auto play turns to the next one, in ms. */
    public void setADLongTime(int millis) {
        // Values below 1000 are raised to 1000.
        this.longTime = Math.max(1000, millis);
        startAutoScroll();
    }

    public void startAutoScroll() {
        // Removing first keeps at most one pending autoScroll, so repeated calls do not make pages
        // turn faster.
        removeCallbacks(autoScroll);
        if (autoPlay && getChildCount() > 1) {
            postDelayed(autoScroll, longTime);
        }
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScroll);
    }

    public int getmCurrentScreen() {
        return mCurrentScreen;
    }

    /** The pages, replacing any shown before; the first one is shown. */
    public void setADCustomView(List<View> views) {
        removeAllViews();
        if (views != null) {
            for (View view : views) {
                // A view can have only one parent, and addView throws if it already has one.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        // Stops any snap in flight so the jump back to page 0 sticks.
        scroller.forceFinished(true);
        mCurrentScreen = 0;
        scrollTo(0, 0);
        startAutoScroll();
    }

    public void setADCustomView(View[] views) {
        List<View> list = new ArrayList<>();
        if (views != null) {
            for (View view : views) {
                list.add(view);
            }
        }
        setADCustomView(list);
    }

    /** One network picture page per address. */
    public void setADContent(String[] imageUrls) {
        List<View> pages = new ArrayList<>();
        if (imageUrls != null) {
            for (String url : imageUrls) {
                ETNetworkImageView image = new ETNetworkImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.loadImage(url, -1);
                pages.add(image);
            }
        }
        setADCustomView(pages);
    }

    /** parent and list (either may be null) scroll around this banner. */
    public void setParentViews(ViewGroup parent, ViewGroup list) {
        scrollParents.clear();
        if (parent != null) {
            scrollParents.add(parent);
        }
        if (list != null) {
            scrollParents.add(list);
        }
    }

    public void setScrollParents(ViewGroup parent, ViewGroup list) {
        setParentViews(parent, list);
    }

    public void bindScrollParent(ViewGroup parent, ViewGroup list) {
        setParentViews(parent, list);
    }

    public void bindListView(ViewGroup parent, ViewGroup list) {
        setParentViews(parent, list);
    }

    public void bindScrollView(ViewGroup parent, ViewGroup scrollView) {
        setParentViews(parent, scrollView);
    }

    /**
     * true asks the direct parent (which passes the request up its own chain) and each bound view
     * to stop taking the following move events; false releases them.
     */
    private void holdParents(boolean hold) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(hold);
        }
        for (ViewGroup parent : scrollParents) {
            parent.requestDisallowInterceptTouchEvent(hold);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children get exactly the full width; an exact height stays exact, an unspecified one
            // stays unspecified, and anything else becomes an AT_MOST limit.
            int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Without an exact height, the banner is as tall as its tallest page.
        setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? height : maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i starts at x = i * width, so page i is shown when scrollX equals i * width;
            // for example, with width 1080, page 2 sits at 2160.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Only realigns when no snap is running, so a relayout mid-animation does not jump, while
        // a finished state follows a change of width.
        if (scroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    private void snapToScreen(int screen) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Clamps the target; for example, 5 with three pages becomes 2.
        int which = Math.max(0, Math.min(count - 1, screen));
        // Measured from the current scroll, so a snap also starts cleanly from a half-dragged
        // position.
        int dx = which * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
        // The listener hears only real page changes; snapping back to the same page is silent.
        if (which != mCurrentScreen) {
            mCurrentScreen = which;
            if (indicatorListener != null) {
                indicatorListener.onPageSelected(which);
            }
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation ends, which ends the redraw loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here because when a child consumes the down event, onTouchEvent never
                // sees it.
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                touching = true;
                holdParents(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Horizontal movement wins only when it passes touchSlop and is larger than the
                // vertical movement.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    lastX = ev.getX();
                } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // a vertical move belongs to the parents
                    holdParents(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                holdParents(false);
                break;
        }
        // Children keep receiving the gesture until this returns true, after which the banner
        // takes the rest of it.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                touching = true;
                holdParents(true);
                // Touching during a snap freezes the animation where it is, so the drag carries on
                // from there.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // Claiming the down event keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // max is the last page's left edge, so a drag cannot pass the first or last
                    // page.
                    int max = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Moving the finger left lowers ev.getX(), raising scrollX and showing later
                    // pages.
                    int target = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(max, target)), 0);
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                if (dragging) {
                    int width = Math.max(1, getWidth());
                    // The nearest page; for example, with width 1000 and scrollX 1600, (1600 +
                    // 500) / 1000 = 2.
                    int screen = (getScrollX() + width / 2) / width;
                    // A fling overrides the nearest page and is counted from mCurrentScreen: a
                    // positive velocity (finger moving right) goes back one page, a negative one
                    // forward.
                    if (velocity > minFlingVelocity && mCurrentScreen > 0) {
                        screen = mCurrentScreen - 1;
                    } else if (velocity < -minFlingVelocity && mCurrentScreen < getChildCount() - 1) {
                        screen = mCurrentScreen + 1;
                    }
                    snapToScreen(screen);
                } else if (getChildCount() > 0) {
                    performClick();
                    if (indicatorListener != null) {
                        indicatorListener.onItemClick(mCurrentScreen);
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // mCurrentScreen still holds the page the drag began on, so a cancelled drag
                    // snaps back to it.
                    snapToScreen(mCurrentScreen);
                }
                endTouch();
                return true;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        touching = false;
        holdParents(false);
        if (velocityTracker != null) {
            // Recycled at the end of each touch and obtained again by the next event.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Auto play restarts with a full longTime wait after each touch.
        startAutoScroll();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending runnable stops it from reposting itself once the view is off the
        // window.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
