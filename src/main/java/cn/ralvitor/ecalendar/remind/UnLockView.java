/*
 * A swipe-up unlock surface: the content scrolls upward with the finger between 0 and the view's
 * height. On release it animates either to the full height (unlocked) or back to 0 (locked).
 * handleTouchMove decides per gesture whether the motion is vertical. onInterceptTouchEvent can
 * take vertical drags from children, optionally only in a bottom band of the screen. onTouchEvent
 * applies clamped positions and picks the settle target. settle starts a Scroller, computeScroll
 * advances it each frame, and finishScroll reports onUnlocked or onLocked. An optional touch
 * listener sees each event first and can take it over.
 */
package cn.ralvitor.ecalendar.remind;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.common.AppConfig;

import java.lang.reflect.Method;

public class UnLockView extends RelativeLayout {
    /**
     * 松手时触发解锁的最小上滑距离，按下时取视图高度的1/7
     */
    private static int swipeThreshold = 200;
    private boolean moved = false;
    private int touchSlop;
    /**
     * Taken from the measured height on the first DOWN that finds it below 1, then kept. It is
     * both the upper scroll bound and the unlock position.
     */
    private int viewHeight;
    private int startScrollY = 0;
    private Scroller scroller;
    private boolean animating = false;
    private UnLockScrollListener scrollListener;
    private Context context;
    private boolean dragging = false;
    private float downX;
    private float downY;
    private float dragRatio = 1;
    private float settleRatio = 1;
    private boolean canScroll = true;
    private boolean swipingUp = true; //是否向上滑动
    private OnTouchListener touchListener;
    /**
     * The finger Y at the last counted direction change; new positions are compared with it to
     * update swipingUp.
     */
    private int lastY;
    private int screenHeight;
    private boolean interceptFullScreen = true;//是否在整个视图范围内拦截滑动
    private int disallowInterceptArea; //底部允许拦截滑动的区域高度

    public UnLockView(Context context) {
        this(context, null);
    }

    public UnLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        scroller = new Scroller(context, new DecelerateInterpolator());
        touchSlop = 10;

        // context is assigned above because getRealScreanHeight reads it.
        screenHeight = getRealScreanHeight();
    }

    private void recordDownPosition(MotionEvent ev) {
        //记录当前x轴、y轴的位置
        downX = ev.getX();
        downY = ev.getY();
        if (viewHeight < 1) {
            viewHeight = getMeasuredHeight();
            // A 1400px tall view gives a threshold of 200px. The field is static, so every
            // instance shares it, and whichever instance computes it last sets it for all.
            swipeThreshold = viewHeight / 7;
        }
        moved = false;
        dragging = false;
    }

    public boolean handleTouchMove(MotionEvent ev) {
        float upX = ev.getX();
        float upY = ev.getY();
        // With canScroll false, no new gesture becomes a drag, though a drag that has already
        // started continues.
        if (!moved && canScroll) {
            int xDiff = (int) Math.abs(downX - upX);
            int yDiff = (int) Math.abs(downY - upY);
            if (yDiff > touchSlop) {
                //重新记录x轴、y轴的位置
                downX = ev.getX();
                downY = ev.getY();
                startScrollY = getNowScrollY();
                setScrollingCacheEnabled(true);
                dragging = true;
                moved = true;
                // Returning true here is what lets onInterceptTouchEvent take a vertical drag away
                // from a child.
                return true;
            }
            if (xDiff > touchSlop) {
                moved = true;
            }
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag = false;

        // During a settle animation, nothing is intercepted or recorded.
        if (scroller.isFinished()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recordDownPosition(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    flag = handleTouchMove(ev);
                    break;
            }
            //整个视图范围内都可拦截
            if (interceptFullScreen) {
                return flag;
            } else {
                // ev.getY() is in this view's coordinates but is compared with the real screen
                // height. For example, with a 2340px screen and a 300px area, only events with y
                // greater than 2040 may be intercepted.
                flag = flag && (ev.getY() > (screenHeight - disallowInterceptArea));
                return flag;
            }
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean processed = false;
        int act = ev.getAction();
        if (touchListener != null) {
            // A listener that returns true consumes the event and skips the view's own drag
            // handling, yet the method still returns true.
            processed = touchListener.onTouch(UnLockView.this, ev);
        }
        if (!processed) {
            float eventY = ev.getY();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    recordDownPosition(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouchMove(ev);
                    if (dragging) {
                        int distance = (int) (eventY - downY);
                        // Moving the finger up gives a negative distance and so a larger scroll;
                        // the result is clamped to the range 0 to viewHeight.
                        int nowScrollY = startScrollY - distance;
                        if (nowScrollY < 0) {
                            nowScrollY = 0;
                        } else if (nowScrollY > viewHeight) {
                            nowScrollY = viewHeight;
                        }
                        applyScroll(0, nowScrollY);

                        int dis = (int) (eventY - lastY);
                        // Direction updates only after more than 20px of travel since lastY, so
                        // small jitters at the end of a swipe do not flip it.
                        if (Math.abs(dis) > 20) {//Y轴发生位移时
                            swipingUp = dis < 0;//判断手指向上还是向下滑动
                            lastY = (int) eventY;
                        }

                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        int distance = (int) (eventY - downY);
                        // Unlocking needs both a net upward travel beyond swipeThreshold and an
                        // upward last direction. With a threshold of 200, moving up 250px while
                        // still moving up settles with 1. Moving up 250px but ending with a
                        // downward move of over 20px settles with 0.
                        int settle = distance < -swipeThreshold && swipingUp ? 1 : 0;

                        settle(settle);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(null);
        // The listener is kept here so onTouchEvent can call it directly; it is not handed to the
        // framework, so each event reaches it once.
        this.touchListener = listener;
    }

    /**
     * 根据action的不同滑动到解锁位置或回到原位,使移动过程自然滑动
     *
     * @param action 1为滑动至解锁位置，其余回到原位
     */
    synchronized private void settle(int action) {
        // Repeated requests while animating are dropped until finishScroll clears the flag.
        if (animating) {
            return;
        }
        int trueEndScrollY = 0;
        float totalHeight = viewHeight;//一共需要移动的高度
        if (action == 1) {//自然向上展开
            trueEndScrollY = viewHeight;
        }
        //动画开始的Y轴的值
        int startScrollY = getNowScrollY();
        //开启滑动动画
        setScrollingCacheEnabled(true);
        int duration = 400;
        int dy = trueEndScrollY - startScrollY;
        float readHeight = Math.abs(dy);
        // Duration scales with distance over the full height, is capped at 400ms, and results
        // under 120ms become 150ms. In a 1400px view, unlocking from 700 gives 700 / 1400 * 400 =
        // 200ms. Falling back from 100 gives about 29ms, which is raised to 150ms.
        float duringCoef = Math.min((readHeight / totalHeight) * duration, duration);
        if (duringCoef < 120) {
            duringCoef = 150;
        }
        animating = true;
        scroller.startScroll(0, startScrollY, 0, dy, (int) duringCoef);
        invalidate();
    }

    public int getNowScrollY() {
        return getScrollY();
    }

    @Override
    public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            applyScroll(x, y);

            // Keep on drawing until the animation has finished.
            postInvalidate();
        } else if (animating) {
            finishScroll();
        }
    }

    private void finishScroll() {
        animating = false;
        if (scrollListener != null) {
            // Reaching viewHeight counts as unlocked; any other end position, including a partial
            // one, counts as locked.
            if (getScrollY() >= viewHeight) {
                scrollListener.onUnlocked();
            } else {
                scrollListener.onLocked();
            }
        }
        setScrollingCacheEnabled(false);
    }

    private void applyScroll(int x, int y) {
        super.scrollTo(x, y);
        float mPageOffset = (float) ((Math.abs(y - startScrollY)) * 4) / viewHeight;
        if (scrollListener != null) {
            // The listener gets the view's scroll as read after scrollTo.
            scrollListener.onScroll(getScrollY());
        }
    }

    private void setScrollingCacheEnabled(boolean enabled) {
        final int size = getChildCount();
        for (int i = 0; i < size; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.setDrawingCacheEnabled(enabled);
            }
        }
    }

    /**
     * Passing true allows interception anywhere in the view; false restricts it to the bottom
     * disallowInterceptArea pixels of the screen height.
     */
    public void setDisallowInterceptTouchEvent(boolean mInterceptFullScreen) {
        this.interceptFullScreen = mInterceptFullScreen;
    }

    /**
     * Height in pixels of that bottom band. Until it is set it is 0, so y must exceed the full
     * screen height to qualify.
     */
    public void setDisAllowInterceptTouchEventArea(int mDisallowInterceptArea) {
        this.disallowInterceptArea = mDisallowInterceptArea;
    }

    public void setScrollOnListener(UnLockScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setIsCanScroll(boolean isCanScroll) {
        this.canScroll = isCanScroll;
    }

    /**
     * 获取设备屏幕的真实高度（像素）
     */
    public int getRealScreanHeight() {
        // Returns the pixel height including system decorations, via getRealMetrics. From API 17
        // the method is called directly, and below that through reflection. On that older path it
        // falls back to AppConfig.screenHeight on failure and never returns less than it.
        int dpi = 0;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager == null) {
            return AppConfig.screenHeight;
        }
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
            dpi = displayMetrics.heightPixels;
        } else {
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, displayMetrics);
                dpi = displayMetrics.heightPixels;
            } catch (Exception e) {
                e.printStackTrace();
                dpi = AppConfig.screenHeight;
            }
            if (dpi < AppConfig.screenHeight) {
                dpi = AppConfig.screenHeight;
            }
        }
        return dpi;
    }

    /**
     * A class with empty defaults rather than an interface, so callers override only what they
     * need. onLocked and onUnlocked forward to onCancel and onUnlock, so overriding either name of
     * each pair works.
     */
    public static class UnLockScrollListener {
        public void onScroll(int scrollY) {

        }

        public void onLocked() {
            onCancel();
        }

        public void onUnlocked() {
            onUnlock();
        }

        public void onUnlock() {
        }

        public void onCancel() {
        }
    }
}
