package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.CalendarDataPager;
import cn.ralvitor.ecalendar.CalendarMonthController;
import cn.ralvitor.ecalendar.OuterListView;
import cn.ralvitor.ecalendar.R;

/**
 * The calendar tab's two vertical screens. Its children are, in order, the month view, the day
 * page list and the one-row week strip. Screen 0 shows the whole month with the day list below
 * it; screen 1 scrolls the month away so the day list fills the page under the week strip.
 * Dragging up on screen 0 collapses to screen 1; dragging down on screen 1 while the list is at
 * its top opens screen 0 again. Once the day list has scrolled to its feed (the footer pinned at
 * the list's top), the list comes over the month and the strip, so the feed shows whole.
 */
public class VerticalPagerView extends ViewGroup {

    public interface OnPageChangeListener {
        /** The pages settled on curScreen. */
        void onPageChanged(int curScreen);

        /** The pages start to move away from curScreen. */
        void onPageChangeStart(int curScreen);

        /** The pages are moving, still counted on curScreen. */
        void onPageScrolling(int curScreen);

        /** The finger moved down (0) or up (1). */
        void onScrollDirection(int direction);
    }

    private static final int SNAP_DURATION = 300;

    private OnPageChangeListener listener;
    private CalendarMonthController monthView;
    private CalendarDataPager dataListView;
    private FlipWeekView flipWeekView;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private int curScreen = 0;
    private int targetScreen = 0;
    private boolean dragging;
    private boolean changeStarted;
    private float downX;
    private float downY;
    private float lastY;
    private int monthHeight;
    private int weekHeight;
    private int year;
    private int month;
    private boolean feedPinned;

    public VerticalPagerView(Context context) {
        this(context, null);
    }

    public VerticalPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setMainMonthView(CalendarMonthController monthView) {
        this.monthView = monthView;
    }

    public void setMainDataListView(CalendarDataPager dataListView) {
        this.dataListView = dataListView;
    }

    public void setFlipWeekView(FlipWeekView flipWeekView) {
        this.flipWeekView = flipWeekView;
        updateWeekStrip();
    }

    /** The month shown; its number of week rows may change the month view's height. */
    public void setCurrentMonth(int year, int month) {
        if (this.year != year || this.month != month) {
            this.year = year;
            this.month = month;
            relayout();
        }
    }

    /** Measures and lays the screens out again (e.g. after the calendar style changed). */
    public void relayout() {
        requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                if (scroller.isFinished() && !dragging) {
                    scrollTo(0, curScreen == 0 ? 0 : maxScroll());
                    updateWeekStrip();
                }
            }
        });
    }

    public int getCurScreen() {
        return curScreen;
    }

    public boolean isAnimating() {
        return !scroller.isFinished() || dragging;
    }

    /** The month screen is fully open and nothing is moving. */
    public boolean isAtTop() {
        return curScreen == 0 && getScrollY() == 0 && !isAnimating();
    }

    public void scrollToScreen(int screen) {
        snapToScreen(screen, SNAP_DURATION);
    }

    /** Moves to screen (0 or 1) in duration ms; 0 jumps there at once. */
    public void snapToScreen(int screen, int duration) {
        int which = screen <= 0 ? 0 : 1;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (which != curScreen && !changeStarted && listener != null) {
            listener.onPageChangeStart(curScreen);
        }
        changeStarted = false;
        targetScreen = which;
        int target = which == 0 ? 0 : maxScroll();
        int dy = target - getScrollY();
        if (duration <= 0 || dy == 0) {
            scrollTo(0, target);
            finishScroll();
            return;
        }
        scroller.startScroll(0, getScrollY(), 0, dy, duration);
        postInvalidateOnAnimation();
    }

    private int maxScroll() {
        int max = monthHeight - weekHeight;
        return max > 0 ? max : monthHeight;
    }

    /** The child playing a role: the registered controller's view, else the child at index. */
    private View child(int index) {
        View view = null;
        if (index == 0 && monthView != null) {
            view = monthView.getView();
        } else if (index == 1 && dataListView != null) {
            view = dataListView.getView();
        } else if (index == 2 && flipWeekView != null) {
            view = flipWeekView.getView();
        }
        if (view != null && view.getParent() == this) {
            return view;
        }
        return index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        View month = child(0);
        View list = child(1);
        View week = child(2);
        monthHeight = 0;
        weekHeight = 0;
        if (month != null) {
            month.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            monthHeight = month.getMeasuredHeight();
        }
        if (week != null) {
            week.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            weekHeight = week.getMeasuredHeight();
            if (weekHeight >= monthHeight) {
                // a strip laid out to fill the page: keep it to about one week row and the title
                weekHeight = monthHeight / 4;
            }
            week.measure(widthSpec, MeasureSpec.makeMeasureSpec(weekHeight, MeasureSpec.EXACTLY));
        }
        if (list != null) {
            // on screen 1 the list fills the page, its own week strip (header) under the pinned one
            list.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (other != month && other != list && other != week) {
                other.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View month = child(0);
        View list = child(1);
        View week = child(2);
        if (month != null) {
            month.layout(0, 0, width, monthHeight);
        }
        if (list != null) {
            // the list's week strip header sits behind the month's last row, so one strip shows
            list.setTranslationZ(feedPinned ? 0 : -1);
            list.layout(0, maxScroll(), width, maxScroll() + list.getMeasuredHeight());
        }
        if (week != null) {
            // the strip is pinned to the top of the page, whatever the scroll
            week.layout(0, 0, width, week.getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (other != month && other != list && other != week) {
                other.layout(0, 0, width, other.getMeasuredHeight());
            }
        }
        if (scroller.isFinished() && !dragging) {
            scrollTo(0, curScreen == 0 ? 0 : maxScroll());
        }
        updateWeekStrip();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        updateWeekStrip();
    }

    /** Keeps the strip at the top and slides its row in as the month scrolls away. */
    private void updateWeekStrip() {
        View strip = child(2);
        if (strip == null || getChildCount() < 3) {
            return;
        }
        int scrollY = getScrollY();
        strip.setTranslationY(scrollY);
        int max = maxScroll();
        float fraction = max <= 0 ? 0f : Math.min(1f, scrollY / (float) max);
        strip.setVisibility(scrollY > 0 && !feedPinned ? View.VISIBLE : View.INVISIBLE);
        if (flipWeekView != null) {
            flipWeekView.scrollByFraction(1f - fraction, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(feedWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(feedWatcher);
        super.onDetachedFromWindow();
    }

    /** The list scrolls without telling this view: whether its feed is pinned is seen before each frame. */
    private final ViewTreeObserver.OnPreDrawListener feedWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            updateFeedPinned();
            return true;
        }
    };

    private void updateFeedPinned() {
        View list = child(1);
        View inner = list == null ? null : list.findViewById(R.id.list);
        boolean pinned = getScrollY() > 0 && getScrollY() >= maxScroll() && inner instanceof OuterListView
                && ((OuterListView) inner).getLastItemLocationOnScreen() == 0;
        if (pinned != feedPinned) {
            feedPinned = pinned;
            list.setTranslationZ(pinned ? 0 : -1);
            updateWeekStrip();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scroller.isFinished()) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    boolean collapse = curScreen == 0 && dy < 0;
                    boolean expand = curScreen == 1 && dy > 0 && (dataListView == null || dataListView.isAtTop());
                    if (collapse || expand) {
                        startDrag(ev.getY(), dy);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return false;
    }

    private void startDrag(float y, float dy) {
        dragging = true;
        lastY = y;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            listener.onScrollDirection(dy > 0 ? 0 : 1);
            if (!changeStarted) {
                changeStarted = true;
                listener.onPageChangeStart(curScreen);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = ev.getY() - downY;
                    boolean collapse = curScreen == 0 && dy < -touchSlop;
                    boolean expand = curScreen == 1 && dy > touchSlop && (dataListView == null || dataListView.isAtTop());
                    if (collapse || expand) {
                        startDrag(ev.getY(), dy);
                    }
                }
                if (dragging) {
                    int target = getScrollY() + (int) (lastY - ev.getY());
                    lastY = ev.getY();
                    scrollTo(0, Math.max(0, Math.min(maxScroll(), target)));
                    if (listener != null) {
                        listener.onPageScrolling(curScreen);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    dragging = false;
                    int target;
                    if (velocity < -minFlingVelocity) {
                        target = 1;
                    } else if (velocity > minFlingVelocity) {
                        target = 0;
                    } else {
                        target = getScrollY() > maxScroll() / 2 ? 1 : 0;
                    }
                    snapToScreen(target, SNAP_DURATION);
                }
                return true;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            if (scroller.isFinished()) {
                finishScroll();
            } else {
                if (listener != null) {
                    listener.onPageScrolling(curScreen);
                }
                postInvalidateOnAnimation();
            }
        }
    }

    private void finishScroll() {
        curScreen = targetScreen;
        changeStarted = false;
        updateWeekStrip();
        if (listener != null) {
            listener.onPageChanged(curScreen);
        }
    }
}
