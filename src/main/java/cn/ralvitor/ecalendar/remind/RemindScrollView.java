/*
 * A vertical drag container that moves all of its content by scrolling itself between minScrollY
 * and maxScrollY. When the finger lifts, it animates to one of three rest positions. onTouchEvent
 * tracks the drag through handleTouchMove, applies clamped positions with applyScroll, and on
 * release calls settle, which starts a Scroller. computeScroll steps that Scroller on each frame;
 * once it is done, finishScroll reports the reached position. The listener gets every offset
 * through onScroll and the end state through onSettle: -1 at or past maxScrollY, 1 at or past
 * minScrollY, and 0 otherwise.
 */
package cn.ralvitor.ecalendar.remind;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class RemindScrollView extends RelativeLayout {
    private boolean moved = false;
    private int touchSlop;
    private int startScrollY = 0;
    private Scroller scroller;
    private boolean isAnimating = false;
    private RemindScrollListener scrollListener;
    private Context context;
    private boolean dragging = false;
    private float downX;
    private float downY;
    private boolean canScrollDown = true;
    /**
     * Positive scroll values move the content up and negative values move it down; the constructor
     * replaces both defaults with density-based bounds.
     */
    private int maxScrollY = 300;//向上可滑动的最大距离
    private int minScrollY = -300;//向下可滑动的最大距离

    public RemindScrollView(Context context) {
        this(context, null);
    }

    public RemindScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        scroller = new Scroller(context, new DecelerateInterpolator());
        // A fixed pixel slop: movement of up to 10px on an axis is not yet treated as a gesture in
        // that direction.
        touchSlop = 10;
        //屏幕高度减去80dp为向上可滑动的最大距离，350dp为向下可滑动的最大距离
        maxScrollY = AppConfig.screenHeight - CommonUtils.dip2px(context, 80.0F);
        minScrollY = -CommonUtils.dip2px(context, 350.0F);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void recordDownPosition(MotionEvent ev) {
        //记录当前x轴、y轴的位置
        downX = ev.getX();
        downY = ev.getY();
        // Clearing both flags on each DOWN makes every gesture decide its direction afresh in
        // handleTouchMove.
        moved = false;
        dragging = false;
    }

    public boolean handleTouchMove(MotionEvent ev) {
        float upX = ev.getX();
        float upY = ev.getY();
        if (!moved) {
            // Direction is decided once per gesture. Vertical movement past the slop is checked
            // first and starts a drag. Horizontal movement past it only sets moved, so that
            // gesture never drags.
            int xDiff = (int) Math.abs(downX - upX);
            int yDiff = (int) Math.abs(downY - upY);
            if (yDiff > touchSlop) {//y轴滑动超出TouchSlop范围
                //重新记录x轴、y轴的位置
                downX = ev.getX();
                // Re-anchoring at the point where the slop is crossed, and taking the current
                // scroll as the base, keeps the content from jumping by the slop distance when
                // dragging starts.
                downY = ev.getY();
                startScrollY = getNowScrollY();
                //改变状态为可滑动
                setScrollingCacheEnabled(true);
                dragging = true;
                moved = true;
            } else if (xDiff > touchSlop) {//x轴滑动超出TouchSlop范围
                moved = true;
            }
        }
        // Always returns false, so onInterceptTouchEvent never takes a gesture from a child.
        // Dragging happens only through onTouchEvent, for events that no child consumed.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag = false;
        // While a settle animation runs, events are not examined, so a new DOWN is not recorded
        // until the animation ends.
        if (scroller.isFinished()) {//动画停止,滑动视图已经停下来
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recordDownPosition(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    flag = handleTouchMove(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int act = ev.getAction();
        float eventY = ev.getY();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                recordDownPosition(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                if (dragging) {
                    // nowScrollY is the start scroll minus the finger's travel. For example, from
                    // startScrollY 0, moving the finger 150px down gives -150, which shifts the
                    // content down; the result is then clamped to the range minScrollY to
                    // maxScrollY.
                    int scrollDis = (int) (eventY - downY);
                    //在这里计算出移动的距离，限定最大最小值
                    int nowScrollY = startScrollY - scrollDis;
                    if (nowScrollY < minScrollY) {
                        nowScrollY = minScrollY;
                    } else if (nowScrollY > maxScrollY) {
                        nowScrollY = maxScrollY;
                    }
                    // When downward scrolling is disabled, a position below 0 is dropped entirely
                    // rather than clamped to 0, so the content stays where the last accepted move
                    // left it.
                    if (!canScrollDown && nowScrollY < 0) {
                        break;
                    }
                    applyScroll(0, nowScrollY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    int scrollDis = (int) (eventY - downY);
                    int settle = 0;
                    // Release distance is measured from the re-anchored down point. More than
                    // 200px down settles to minScrollY, but only if downward scrolling is allowed.
                    // More than 200px up settles to maxScrollY, and anything else returns to 0.
                    if (canScrollDown && scrollDis > 200) {//200为界定阈值
                        settle = 1;
                    } else if (scrollDis < -200) {
                        settle = -1;
                    }
                    settle(settle);
                }
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture once it has taken the
        // DOWN.
        return true;
    }

    /**
     * 根据action的不同滑动到对应位置,使移动过程自然滑动
     *
     * @param action 1为下拉到minScrollY，-1为上拉到maxScrollY，其余回到原点
     */
    synchronized private void settle(int action) {
        // A settle request made while one is still animating is ignored; isAnimating is cleared
        // only by finishScroll.
        if (isAnimating) {
            return;
        }
        //界定值
        float moveHeight = 200.0f;
        //结束时的值，先进行初始化，按action进行改变
        int trueEndScrollY = 0;
        if (action == 1) {//action为1，表示下拉，结束值为minScrollY
            trueEndScrollY = minScrollY;
            moveHeight = -minScrollY;
        } else if (action == -1) {//action为-1，表示上拉，结束值为maxScrollY
            trueEndScrollY = maxScrollY;
            moveHeight = maxScrollY;
        }
        //动画开始的Y轴的值
        int startScrollY = getNowScrollY();
        //开启滑动动画
        setScrollingCacheEnabled(true);
        int duration = 350;
        int dy = trueEndScrollY - startScrollY;
        //实际移动的Y轴大小
        float readHeight = Math.abs(dy);
        //设置动画持续时间
        float duringCoef = Math.min((readHeight / moveHeight) * duration, duration);
        if (duringCoef < 100) {
            duringCoef = 150;
        }
        isAnimating = true;
        scroller.startScroll(0, startScrollY, 0, dy, (int) duringCoef);
        invalidate();
    }

    public int getNowScrollY() {
        return getScrollY();
    }

    @Override
    public void computeScroll() {
        //保证动画在继续完成
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            // Runs during drawing: each step applies the Scroller's current position and requests
            // another frame until the Scroller finishes.
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            applyScroll(x, y);
            postInvalidate();
        } else if (isAnimating) {//动画停止，判断后做响应的改变与处理
            finishScroll();
        }
    }

    private void finishScroll() {
        //动画结束
        isAnimating = false;
        if (scrollListener != null) {
            // The reported type comes from where the content ended, not from the action passed to
            // settle, so a return to 0 reports 0.
            if (getScrollY() >= maxScrollY) {
                scrollListener.onSettle(-1);
            } else if (getScrollY() <= minScrollY) {
                scrollListener.onSettle(1);
            } else {
                scrollListener.onSettle(0);
            }
        }
        //禁止动画
        setScrollingCacheEnabled(false);
    }

    private void applyScroll(int x, int y) {
        //滑动到指定位置
        super.scrollTo(x, y);
        if (scrollListener != null) {
            // The listener receives the requested y, the same value passed to scrollTo.
            scrollListener.onScroll(y);
        }
    }

    /**
     * Turns the drawing cache on for visible children during a drag or animation, and off when a
     * settle finishes; GONE children are skipped.
     */
    private void setScrollingCacheEnabled(boolean enabled) {
        final int size = getChildCount();
        for (int i = 0; i < size; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.setDrawingCacheEnabled(enabled);
            }
        }
    }

    public void setScrollOnListener(RemindScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * With false, drags into negative scroll are dropped, and a downward release no longer settles
     * to minScrollY.
     */
    public void setCanScrollDown(boolean canScrollDown) {
        this.canScrollDown = canScrollDown;
    }

    public interface RemindScrollListener {
        void onScroll(float scrollY);

        void onSettle(int type);
    }
}
