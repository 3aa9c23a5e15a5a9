/*
 * Builds its one scroll child itself: a vertical LinearLayout holding a header FrameLayout (zoom
 * view underneath, header view on top) and then the content view, and each setter swaps its view
 * in place. The stretch works only after setHeaderLayoutParams has stored a positive header
 * height. onTouchEvent grows that height while the user drags down from scroll position zero and
 * restores it on release. onScrollChanged shifts the header by half the scroll offset and then
 * passes the event on to the listener.
 */
package cn.ralvitor.ecalendar.view.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scroll view with a header picture on top of the content. Pulling down while at the top
 * stretches the header (the picture grows) and it springs back on release. Scroll changes are
 * reported to the listener.
 */
public class PullToZoomScrollViewEx extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Adds nothing to OnScrollChangedListener, so either type can be handed to
     * setScrollViewListener.
     */
    public interface ScrollViewListener extends OnScrollChangedListener {
    }

    /**
     * The only direct child of this ScrollView; a ScrollView takes one child, so header and
     * content both live in here.
     */
    private final LinearLayout rootLayout;
    private final FrameLayout headerContainer;
    private View zoomView;
    private View headerView;
    private View contentView;
    private OnScrollChangedListener listener;
    private boolean parallax = true;
    /**
     * The resting header height in pixels, copied from setHeaderLayoutParams; 0 or a negative
     * LayoutParams constant such as WRAP_CONTENT turns the pull-to-zoom off.
     */
    private int headerHeight = 0;
    /**
     * The finger's y where the current pull began, or -1 when no pull start is known yet.
     */
    private float downY = -1;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new FrameLayout(context);
        rootLayout.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View view) {
        if (zoomView != null) {
            headerContainer.removeView(zoomView);
        }
        zoomView = view;
        detach(view);
        // Index 0 puts the zoom view under anything already in the container, so the header view
        // added later is drawn over it.
        headerContainer.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            headerContainer.removeView(headerView);
        }
        headerView = view;
        detach(view);
        headerContainer.addView(view);
    }

    public void setScrollContentView(View view) {
        if (contentView != null) {
            rootLayout.removeView(contentView);
        }
        contentView = view;
        detach(view);
        rootLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        // Only the numeric height is kept; the stretch adds to this value and the release goes
        // back to it.
        headerHeight = params.height;
        headerContainer.setLayoutParams(params);
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
    }

    public void setScrollViewListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A view that still has a parent cannot be added again, so each setter first takes the view
     * out of its old parent.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Skipped until the header has been laid out. With a scroll of t = 100 the header moves 50
        // px down, so it seems to scroll at half speed.
        if (parallax && headerContainer.getHeight() > 0) {
            headerContainer.setTranslationY(t / 2f);
        }
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pull is anchored only when the touch begins with the view already at the top.
                downY = getScrollY() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() == 0 && headerHeight > 0) {
                    // When scrolling reached the top during this gesture, the anchor is set at the
                    // current point so the stretch starts from zero.
                    if (downY < 0) {
                        downY = ev.getY();
                    }
                    float pull = ev.getY() - downY;
                    if (pull > 0) {
                        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
                        // The header grows by half the drag distance. Dragging 200 px below the
                        // anchor adds 100 px to the resting height.
                        lp.height = headerHeight + (int) (pull / 2);
                        headerContainer.setLayoutParams(lp);
                        // Consuming the move stops the ScrollView from also scrolling while the
                        // header is stretched.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // The resting height comes back at once on release or cancel, and only when the
                // height has changed.
                if (headerHeight > 0 && headerContainer.getLayoutParams().height != headerHeight) {
                    ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
                    lp.height = headerHeight;
                    headerContainer.setLayoutParams(lp);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
