/*
 * Adds pull-to-refresh detection on top of ETBaseListView's own touch handling. onTouchEvent
 * records where a gesture started while the list is at its top, and on release it fires the
 * listener if the finger moved down more than pullDistance. Every event is still passed to super,
 * so scrolling and the base behaviour are unchanged.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.ralvitor.ecalendar.common.ETBaseListView;

/**
 * The lists of the record, note, to-do and post screens: an ETBaseListView (swipe direction
 * reported) that can also be pulled down from its top to ask for a refresh.
 */
public class MyListView extends ETBaseListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener refreshListener;
    /**
     * Y where the current pull began, or -1 when no pull is being tracked.
     */
    private float downY = -1;
    /**
     * 80dp in pixels; for example, density 2.0 gives 160 px.
     */
    private final int pullDistance;

    public MyListView(Context context) {
        super(context);
        pullDistance = (int) (80 * context.getResources().getDisplayMetrics().density);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (80 * context.getResources().getDisplayMetrics().density);
    }

    /** null turns pulling to refresh off. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    private boolean isAtTop() {
        // At top means the first item is shown and not scrolled above the top padding. An empty
        // list also counts as at top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = isAtTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture that started mid-list begins tracking once the list reaches its
                    // top, so scrolling up and then pulling works in one gesture.
                    if (downY < 0 && isAtTop()) {
                        downY = ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Fires only when a pull is tracked, the list is still at its top on release,
                    // and the downward move beats the threshold, e.g. 170 px against 160.
                    if (downY >= 0 && isAtTop() && ev.getY() - downY > pullDistance) {
                        refreshListener.onRefresh();
                    }
                    downY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
