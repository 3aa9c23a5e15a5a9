/*
 * A ListView that acts as a vertical nested-scrolling parent for a scrolling view inside it, with
 * a footer that can be pinned 46 dp below the status bar. Until the footer is pinned, the list
 * takes the child's pre-scroll and pre-fling and scrolls itself. Once it is pinned, the list stops
 * intercepting and the child scrolls. dispatchTouchEvent switches the inner CanScrollable off when
 * a vertical drag happens during a vertical nested scroll, and back on at each touch down. Newer
 * APIs use the list's own scrollListBy, fling and nested-scroll code; older ones reach AbsListView
 * internals by reflection.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OuterListView extends ETBaseListView implements NestedScrollingParent {

	private NestedScrollingParentHelper nestedHelper;
	private boolean useNativeFling = false;
	private View footerView;
	private Context hostContext;

	private int downX;
	private int downY;
	private CanScrollable innerScrollListener;
	/**
	 * 是否允许拦截触摸事件进行滚动
	 */
	private boolean canScroll = true;

	public OuterListView(Context context) {
		super(context);
		init(context);
	}

	public OuterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OuterListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		this.hostContext = context;
		nestedHelper = new NestedScrollingParentHelper(this);
		int currentVersion = Build.VERSION.SDK_INT;
		// API 21 and later give AbsListView built-in nested scrolling and fling, so the super
		// calls are used there.
		useNativeFling = currentVersion > 20;
	}

	@Override
	public void addFooterView(View v) {
		super.addFooterView(v);
		footerView = v;
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
		footerView = v;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		super.setOnScrollListener(l);
	}

	public void setInnerViewScrollListener(CanScrollable listener) {
		this.innerScrollListener = listener;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result;
		// While the footer is pinned the list never intercepts, leaving the gesture to the inner
		// view. Before API 21 it also stays out while a vertical nested scroll is active.
		if(!canScroll || isFooterShown()) {
			result = false;
		} else if (useNativeFling) {
			result = super.onInterceptTouchEvent(ev);
		} else {
			result =  (getNestedScrollAxes() &
					ViewCompat.SCROLL_AXIS_VERTICAL) == 0 && super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	public int getNestedScrollAxes() {
		return nestedHelper.getNestedScrollAxes();
	}

	@Override
	public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
		// Accepts only vertical nested scrolls.
		return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
	}

	@Override
	public void onNestedScrollAccepted(View child, View target, int axes) {
		nestedHelper.onNestedScrollAccepted(child, target, axes);
	}

	/**
	 * Set once the list has scrolled itself during the current gesture; reset on each ACTION_DOWN.
	 */
	private boolean hasPreScrolled = false;

	@Override
	public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
		// Until the footer is pinned, the list takes the whole dy and scrolls itself. Once pinned,
		// a gesture that already moved the list keeps swallowing dy, so the inner view starts only
		// on a fresh touch. A gesture that began pinned passes dy through.
		consumed[0] = 0;
		if(isFooterShown()) {
			if(hasPreScrolled) {
				consumed[1] = dy;
			} else {
				consumed[1] = 0;
			}
		} else {
			hasPreScrolled = true;
			consumed[1] = dy;
			scrollListByOffset(dy);
		}
	}

	public boolean isFooterShown() {
		// Pinned means the last item is visible and the footer's top on screen is exactly 46 dp
		// below the status bar. For example, at density 3 with a 72 px bar that is 138 + 72 = 210
		// px; any other offset counts as not pinned.
		if(footerView != null && getLastVisiblePosition() == getCount() - 1) {
			int location[] = new int[2];
			footerView.getLocationOnScreen(location);
			if(location[1] == CommonUtils.dip2px(hostContext, 46.0F) + CommonUtils.getStatusBarHeight(hostContext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The footer takes the list's height so it fills the list when pinned.
		if(oldh != h) {
			System.out.println("jdoe xx " + oldh + "  " + h );
			if(footerView != null) {
				ViewGroup.LayoutParams params = footerView.getLayoutParams();
				((LayoutParams)params).height = h;
			}
		}
	}

	public int getLastItemLocationOnScreen() {
		// Footer top in list coordinates when the last item is visible, otherwise -1.
		if(footerView != null && getLastVisiblePosition() == getCount() - 1) {
			return footerView.getTop();
		}
		return -1;
	}

	@Override
	public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		// Scroll the inner view could not use moves the list instead, unless the footer is pinned.
		if(!isFooterShown()) {
			if(useNativeFling) {
				super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed,
						dyUnconsumed);
			} else {
				trackMotionScrollCompat(-dyUnconsumed, -dyUnconsumed);
			}
		}
	}

	@Override
	public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
		// With the footer pinned, the fling is consumed only if the list moved earlier in this
		// gesture. Otherwise the list flings itself with the vertical velocity and the inner view
		// gets none.
		if(isFooterShown()) {
			return hasPreScrolled;
		} else {
			flingList((int)velocityY);
			return true;
		}
	}

	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
		if(useNativeFling) {
			return super.onNestedFling(target, velocityX, velocityY, consumed);
		}
		return false;
	}

	@Override
	public void onStopNestedScroll(View target) {
		nestedHelper.onStopNestedScroll(target);
	}

	/**
	 * Latched on the first mostly-vertical move during a vertical nested scroll, so later moves
	 * can't re-enable the inner view before the next ACTION_DOWN.
	 */
	private boolean isVerticalScrolling = false;

	/**
	 * 按下时允许内部视图滚动；
	 * 纵向拖动且处于纵向嵌套滚动时禁止内部视图滚动
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int y = (int) ev.getY();
		final int x = (int) ev.getX();
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			hasPreScrolled = false;
			downX = x;
			downY = y;
			isVerticalScrolling = false;
			if(innerScrollListener != null) {
				innerScrollListener.setCanScroll(true);
			}
		} else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Compares the total displacement since ACTION_DOWN, not the step from the last move.
			int xDiff = x - downX;
			int yDiff = y - downY;
			int xPaddingDiff = Math.abs(xDiff);
			int yPaddingDiff = Math.abs(yDiff);
			if (!isVerticalScrolling && yPaddingDiff > xPaddingDiff) {
				int dragMode = getNestedScrollAxes() & ViewCompat.SCROLL_AXIS_VERTICAL;
				if(dragMode != 0) {
					if(innerScrollListener != null) {
						innerScrollListener.setCanScroll(false);
					}
					isVerticalScrolling = true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void flingList(int amount) {
		// AbsListView.fling exists from API 21 on.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			fling(amount);
		} else {
			flingLegacy(amount);
		}
	}

	public void scrollListByOffset(int value) {
		// scrollListBy exists from API 19 on; the fallback passes the negated value, the same way
		// scrollListBy calls trackMotionScroll.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			scrollListBy(value);
		} else {
			trackMotionScrollCompat(-value, -value);
		}
	}

	/**
	 * Calls AbsListView's non-public trackMotionScroll; if reflection fails the stack trace is
	 * printed and nothing scrolls.
	 */
	private void trackMotionScrollCompat(int deltaY, int incrementalDeltaY) {
		try {
			Method trackMotionScrollMethod = AbsListView.class
					.getDeclaredMethod("trackMotionScroll", int.class, int.class);
			trackMotionScrollMethod.setAccessible(true);
			trackMotionScrollMethod.invoke(this, deltaY, incrementalDeltaY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void flingLegacy(int amount) {
		// AbsListView creates mFlingRunnable on demand in smoothScrollBy, so this tiny scroll
		// makes the field read below non-null.
		smoothScrollBy(2, 10);
		// 通过反射调用 AbsListView 内部的 FlingRunnable.start 执行惯性滑动
		try {
			Field mFlingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
			mFlingRunnableField.setAccessible(true);
			Method startMethod = mFlingRunnableField.getType()
					.getDeclaredMethod("start", int.class);
			startMethod.setAccessible(true);
			// start takes the initial fling velocity in pixels per second.
			startMethod.invoke(mFlingRunnableField.get(this), amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
