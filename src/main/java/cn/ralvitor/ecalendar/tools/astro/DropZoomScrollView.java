/*
 * Extends a scroll view so that pulling up at the bottom of its content stretches the last child
 * of that content, then springs it back on release. dispatchTouchEvent records the down position
 * and the upward drag distance for every event, and arms dragging once the content is at the
 * bottom. onTouch, which initScroll installs as this view's own touch listener, turns that
 * distance into extra height and animates it away on release. After release a handler polls the
 * scroll offset to report when scrolling stops, and scroll changes are passed to an optional
 * ScrollListener.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class DropZoomScrollView extends ScrollView implements View.OnTouchListener {

    private ScrollListener scrollListener;

    private View           zoomView;
    /**
     * Height of the stretched view before any zoom. It is read lazily on the first touch, since
     * layout has not run at inflate time.
     */
    private int            originalHeight;
    private int            touchSlop;
    private boolean        dragging = false;
    private boolean        zooming  = false;
    private float          downY;
    /**
     * Positive when the finger has moved up from where it went down.
     */
    private float          deltaY;

    private Handler        scrollHandler;
    private int            lastScrollY;

    public DropZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Reschedules itself every 5 ms while the offset is still changing. Two equal
                // readings in a row count as stopped, which is reported once.
                if (msg.what == 1) {
                    int scrollY = DropZoomScrollView.this.getScrollY();
                    if (lastScrollY != scrollY) {
                        lastScrollY = scrollY;
                        scrollHandler.sendEmptyMessageDelayed(1, 5);
                    } else {
                        scrollHandler.removeMessages(1);
                        if (scrollListener != null) scrollListener.onScrollStopped(scrollY);
                    }
                }
            }
        };
    }

    public DropZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same polling handler as in the three-argument constructor.
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    int scrollY = DropZoomScrollView.this.getScrollY();
                    if (lastScrollY != scrollY) {
                        lastScrollY = scrollY;
                        scrollHandler.sendEmptyMessageDelayed(1, 5);
                    } else {
                        scrollHandler.removeMessages(1);
                        if (scrollListener != null) scrollListener.onScrollStopped(scrollY);
                    }
                }
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Needs the inflated children, hence the call from onFinishInflate; it throws unless the first
     * child is a ViewGroup with at least one child.
     */
    private void initScroll() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // zoomView is the bottom-most child of the scrolled content.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) getChildAt(0);
            if (content.getChildCount() > 0) {
                zoomView = content.getChildAt(content.getChildCount() - 1);
            }
        }
        if (zoomView == null) {
            throw new RuntimeException("DropZoomView can't be null");
        }
        // Routing touches through onTouch lets the zoom consume move events before the scroll
        // view's own handling sees them.
        setOnTouchListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Each new gesture starts unzoomed; dragging is cleared only on ACTION_UP in onTouch.
            zooming = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            deltaY = downY - ev.getY();

            // Dragging arms only when the finger has moved up more than the touch slop while the
            // bottom of the content is visible.
            if (!dragging && deltaY > touchSlop && isAtBottom()) {
                dragging = true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) scrollListener.onScrolled(this, l, t, oldl, oldt);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (originalHeight <= 0) originalHeight = zoomView.getMeasuredHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Below the slop, the move falls through to normal scrolling.
                    if (deltaY - touchSlop < 0) {
                        zooming = false;
                        break;
                    } else {
                        // The extra height is 60 percent of the drag beyond the slop, e.g. a 16 px
                        // slop and a 116 px drag give 60 px.
                        int zoom = (int) ((deltaY - touchSlop) * 0.6);
                        zooming = true;
                        setZoom(zoom);
                        // Returning true consumes the move so the scroll view does not also
                        // scroll.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                animateBack();
                // Starts the stop-polling loop after release.
                scrollHandler.sendEmptyMessageDelayed(1, 5);
                break;
        }
        return false;
    }

    public void animateBack() {

        // The current extra height, which the animation brings back to 0 over 300 ms; if zooming
        // is still set from the drag, each step also scrolls to the bottom.
        final int offset = zoomView.getMeasuredHeight() - originalHeight;

        ValueAnimator anim = ValueAnimator.ofInt(offset, 0).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                setZoom(animatedValue);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A release counts as a completed pull only when the stretch exceeded half the
                // original height, e.g. more than 100 px for a 200 px view.
                if (offset > originalHeight / 2 && scrollListener != null) {
                    scrollListener.onPullReleased();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    public void setZoom(int offset) {
        // Does nothing until a touch has captured originalHeight.
        if (originalHeight > 0) {
            ViewGroup.LayoutParams layoutParams = zoomView.getLayoutParams();
            layoutParams.height = originalHeight + offset;
            zoomView.setLayoutParams(layoutParams);
            // While a drag zoom is active, the growing bottom is kept in view by scrolling to the
            // content's height, which the scroll view limits to its maximum offset.
            if (zooming) {
                scrollTo(0, getChildAt(0).getHeight());
            }
        }
    }

    private boolean isAtBottom() {
        // True when the content's bottom edge is at or above the visible bottom of this view.
        return getChildAt(0).getHeight() <= getHeight() + getScrollY();
    }

    public void setScrollViewListener(ScrollListener sl) {
        this.scrollListener = sl;
    }

    public interface ScrollListener {
        void onPullReleased();

        void onScrollStopped(int y);

        void onScrolled(View who, int left, int top, int oldLeft, int oldTop);
    }
}
