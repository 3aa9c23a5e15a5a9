/*
 * Moves this layout's own content vertically between page 0 (scroll offset 0) and page 1 (offset
 * of minus the screen height minus 20dp), and reports gestures to an OnRefreshListener. A touch
 * first reaches onInterceptTouchEvent or onTouchEvent. Both record the down point through
 * onActionDown and let shouldIntercept classify the gesture as a vertical pull or a horizontal
 * drag. onTouchEvent then follows the finger and, on release, picks a page for scrollToPage.
 * computeScroll steps the Scroller animation through scrollWithAlpha, which also reports a 0–255
 * alpha for every position. A down that reaches onTouchEvent and is neither moved past the slop
 * nor lifted within 800ms fires onRefreshStart; an unmoved release fires onClickEvent instead.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class PullToRefreshImageBg extends RelativeLayout {
	private static final int DURATION = 400;

	private static final int MIN_DURATION = 80;
	
	/**
	 * Pull distance in dp, converted to pixels in pullThreshold, past which a downward release
	 * lands on page 1.
	 */
	private static final int PULL_THREHOLD = 50;

	private boolean canPullToRefresh = true;

	private boolean canPullDown;

	private boolean canPullUp;

	private int scrollStartY = 0;

	private float downX;

	private float downY;

	private boolean isScrolling = false;

	private int touchSlop;

	private boolean isTouchHandled = false;

	private boolean isPulling = false;
	
	private boolean isHorizontalDrag = false;
	
	private Context context;

	private Scroller scroller;

	private int pullThreshold = 0;

	private VerticalPagerView pagerView = null;

	// 记录横向滑动是否已经滑到头
	private boolean isScrollToEnd = true;

	/**
	 * Set when a leftward drag on page 1 starts while isScrollToEnd is true; a later rightward
	 * move then reports onHorizontalScroll(0) instead of onSwipeLeft.
	 */
	private boolean isReleasePending = false;

	// 是否响应左右滑动
	private boolean allowLeftRightScroll = true;

	private ListView listView;

	private ScrollView scrollView;

	private boolean allowClick = true;

	private long touchDownTime = 0;

	/**
	 * Counts delayed refresh checks still pending; each down adds one and each run of
	 * refreshCheckTask removes one. With two downs 300ms apart, the first run leaves 1 and does
	 * nothing, so only the last check can fire.
	 */
	private int pendingRefreshTicks;

	private boolean isRefreshing = false;

	private boolean isTouchReleased = false;
	
	// 当前屏
	private int curScreen;
	
	private OnRefreshListener refreshListener;
	
	Runnable refreshCheckTask = new Runnable() {
		public void run() {
			pendingRefreshTicks--;

			// Fires only if the gesture never became a pull or horizontal drag, never moved past
			// the slop, and the finger is still down.
			if (pendingRefreshTicks <= 0 && !isPulling && !isHorizontalDrag && !isTouchHandled
					&& !isTouchReleased  && refreshListener != null) {
				isRefreshing = true;
				refreshListener.onRefreshStart();
			}
		}
	};

	public PullToRefreshImageBg(Context context) {
		this(context, null);
	}

	public PullToRefreshImageBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(context, new DecelerateInterpolator());
		curScreen = 0;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		pullThreshold = CommonUtils.dip2px(this.context, PULL_THREHOLD);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void setVerticalPagerView(VerticalPagerView pagerView) {
		this.pagerView = pagerView;
	}
	
	public void setIsCanPullToRefresh(boolean able) {
		canPullToRefresh = able;
	}

	public void setIsScrollToEnd(boolean b) {
		isScrollToEnd = b;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	private void onActionDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();

		updateScrollState(ev.getY());

		isTouchHandled = false;
		isPulling = false;
		isHorizontalDrag = false;
		isReleasePending = false;
	}

	/**
	 * Classifies the gesture once: after isTouchHandled is set, later calls return false until the
	 * next down. A vertical move past touchSlop is checked first, so a diagonal move past both
	 * slops counts as vertical. It is intercepted only downward when canPullDown or upward when
	 * canPullUp, and the current scroll offset becomes the pull's start.
	 */
	public boolean shouldIntercept(MotionEvent ev) {
		boolean intercept = false;
		float moveX = ev.getX();
		float moveY = ev.getY();

		if (isTouchHandled)
			return intercept;

		int diffX = (int) Math.abs(downX - moveX);
		int diffY = (int) Math.abs(downY - moveY);

		if (diffY > touchSlop) {
			int moveY2 = (int) (downY - moveY);
			if (moveY2 < 0) {
				if (canPullDown)
					intercept = true;
				else
					intercept = false;

			} else if (moveY2 > 0) {
				if (canPullUp)
					intercept = true;
				else
					intercept = false;
			}

			if (intercept) {
				scrollStartY = getNowScrollY();
				setScrollingCacheEnabled(true);
				isPulling = true;
			}
			isTouchHandled = true;
		} else if (diffX > touchSlop) {
			isTouchHandled = true;
			isHorizontalDrag = true;
		}
		return intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		if (scroller.isFinished()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				intercept = shouldIntercept(ev);
				break;

			default:
				break;
			}
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float moveY = event.getY();
		float moveX = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			pendingRefreshTicks++;
			isTouchReleased = false;
			onActionDown(event);
			// Each down queues its own check; see pendingRefreshTicks.
			postDelayed(refreshCheckTask, 800);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once onRefreshStart has fired, moves are ignored until the release clears
			// isRefreshing.
			if (isRefreshing)
				break;
			shouldIntercept(event);
			if (isPulling) {
				int diffY = (int) (moveY - downY);
				// The content follows the finger one to one and is kept at or above... at offsets
				// of zero or less: from 0, a finger 120px down gives -120, and 30px up gives 30,
				// which becomes 0.
				int toY = scrollStartY - diffY;
				if(toY >= 0) 
					toY = toY > 0 ? 0 : toY;
				
				// Any upward move while page 1 is shown ends the pull and animates straight back
				// to page 0.
				if (diffY < 0 && curScreen == 1) {
					isPulling = false;
					isSnapping = false;
					scrollToPage(0, false);
					break;
				}
				scrollWithAlpha(0, toY, false);
			} else if(isHorizontalDrag && allowLeftRightScroll) {
				int diffX = (int) (moveX - downX);
				// Horizontal drags are reported only while page 1 is shown.
				if(curScreen == 1) {
					if (diffX <= 0) {
						if(!isScrollToEnd)
							isHorizontalDrag = false;
						else 
							isReleasePending = true;
						refreshListener.onHorizontalScroll(diffX);
					} else {
						if(!isReleasePending) {
							isHorizontalDrag = false;
							refreshListener.onSwipeLeft();
						} else {
							refreshListener.onHorizontalScroll(0);
						}
					}
				}
					
			}
			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isTouchReleased = true;
			long interval = System.currentTimeMillis() - touchDownTime;
			if (isPulling) {
				int diffY2 = (int) (moveY - downY);
				// A release more than 100px down lands on page 1 only if the content passed
				// pullThreshold. A release more than 100px up always lands on page 0, since
				// curScreen is 0 or 1 and the sum is clamped. A smaller move keeps the current
				// page.
				if (diffY2 > 100) {// 下拉
					if(getScrollY() < -pullThreshold)
						curScreen = 1;
					else 
						curScreen = 0;
				} else if (diffY2 < -100) {// 上拉
					curScreen += 1;
					if (curScreen > 0) {
						curScreen = 0;
					}
				}

				if (curScreen == 1) {
					// Distance left to the page-1 offset, which scrollWithAlpha uses to raise the
					// alpha from its last value toward 255 during the snap.
					scrollRange =  Math.abs(((-AppConfig.screenHeight - CommonUtils.dip2px(context, 20)) - getScrollY()));
					isSnapping = true;
				} else {
					isSnapping = false;
				}

				scrollToPage(curScreen, false);
				if(refreshListener != null && curScreen == 0)
					refreshListener.onPullCancel();
			} else if(isHorizontalDrag) {
				if(allowLeftRightScroll && refreshListener != null)
					refreshListener.onSwipeRight();
			} else if (!isTouchHandled) {
				// With clicks disabled, a tap or long press only clears the refresh flag.
				if (!allowClick) {
					isRefreshing = false;
					break;
				}
				if (refreshListener != null) {
					// An UP with no long press reports a click with the press duration and screen
					// coordinates; a CANCEL, or an UP after onRefreshStart, just clears
					// isRefreshing.
					if (!isRefreshing && action == MotionEvent.ACTION_UP)
						refreshListener.onClickEvent(interval, event.getRawX(), event.getRawY());
					else
						isRefreshing = false;
				}
				
			}
		default:
			break;
		}

		return true;
	}

	/**
	 * Ignored while another animation runs. Duration is distance over screen height times 400ms,
	 * capped at 400 and raised to 100 below 80. With a 1920px screen, moving 960px takes 200ms,
	 * while 100px gives 20 and so 100. onPageScroll is posted after the duration for page 0 and at
	 * once for page 1.
	 */
	public void scrollToPage(int pageIndex, boolean immediate) {
		if (isScrolling) {
			return;
		}
		int toY = 0;
		if (pageIndex == 0) {
			toY = 0;
		} else if (pageIndex == 1) {
			toY = -AppConfig.screenHeight - CommonUtils.dip2px(context, 20);
		}

		int startY = getNowScrollY();
		setScrollingCacheEnabled(true);
		int delta = toY - startY;
		int duration = (int) ((float) Math.abs(delta) / AppConfig.screenHeight * (float) DURATION);
		curScreen = pageIndex;
		duration = Math.min(duration, DURATION);
		if (duration < MIN_DURATION)
			duration = 100;
		duration = (immediate ? 0 : duration);
		isScrolling = true;
		scroller.startScroll(0, startY, 0, delta, duration);
		invalidate();
		if(getHandler() != null)
			getHandler().postDelayed(new Runnable() {
				public void run() {
					if(refreshListener != null)
						refreshListener.onPageScroll(curScreen);
				}
			}, curScreen != 1 ? duration : 0);
	}

	/** Shows page 0 (the content) or 1 (the picture behind it); smooth animates the move. */
	public void switchBg(int pageIndex, boolean smooth) {
		scrollToPage(pageIndex, !smooth);
	}

	public int getNowScrollY() {
		return this.getScrollY();
	}

	@Override
	public void computeScroll() {
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				int x = scroller.getCurrX();
				int y = scroller.getCurrY();
				scrollWithAlpha(x, y, isSnapping);
				postInvalidate();
				return;
			}
		}

		if (isScrolling) {
			stopRotate();
		} 
	}

	private void stopRotate() {
		isScrolling = false;
		isSnapping = false;
		setScrollingCacheEnabled(false);
	}
	
	private int lastAlpha = 0;
	private int scrollRange = 0;
	private boolean isSnapping = false;

	/**
	 * Outside a snap, alpha grows linearly over 250dp and is kept in lastAlpha: at 3x density
	 * 250dp is 750px, so y -375 gives 127. During a snap it runs up from lastAlpha in proportion
	 * to |y| over scrollRange. Both are capped at 255 before reporting.
	 */
	private void scrollWithAlpha(int x, int y, boolean isSnapping) {
		int alpha = 0;
		if(isSnapping && lastAlpha < 255 && scrollRange != 0)
			alpha = (int) (Math.abs((float) y) / scrollRange * (255 - lastAlpha)) + lastAlpha;
		else {
			alpha = (int) (Math.abs((float) y) / CommonUtils.dip2px(context, 250) * 255);
			lastAlpha = alpha;
		}
		alpha = alpha > 255 ? 255 : alpha;
		if(refreshListener != null) 
			refreshListener.onAlphaChanged(alpha);
		super.scrollTo(x, y);
	}

	/**
	 * On page 1 both directions may pull. On page 0 only a downward pull can start. It needs
	 * pulling enabled and the first attached view found, checked in the order pager, list, scroll
	 * view, to be at its top; with none attached it is always allowed.
	 */
	private void updateScrollState(float moveY) {

		if (curScreen != 0) {
			canPullDown = true;
			canPullUp = true;
		} else {
			if (canPullToRefresh) {
				if (pagerView != null) {
					canPullDown = pagerView.isAtTop();
				} else if (listView != null) {
					canPullDown = listView.getFirstVisiblePosition() == 0;
				} else if (scrollView != null) {
					canPullDown = scrollView.getScrollY() == 0;
				} else {
					canPullDown = true;
				}

			} else {
				canPullDown = false;
			}

			canPullUp = false;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
	
	// 设置左右滑动是否响应
	public void setAllowRespondLeftRightScroll(boolean allow) {
		allowLeftRightScroll = allow;
	}

	/**
	 * 设置点击时是否响应
	 */
	public void setAllowRespondClick(boolean allow) {
		allowClick = allow;
	}

	/**
	 * Turns the drawing cache of non-gone children on for an animation and off when it ends.
	 */
	private void setScrollingCacheEnabled(boolean enabled) {
		int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.setDrawingCacheEnabled(enabled);
			}
		}
	}
	
	/**
	 * Reads the Scroller rather than the isScrolling flag.
	 */
	public boolean getIsScrolling() {
		return !scroller.isFinished();
	}

	public int getCurScreen() {
		return curScreen;
	}

	public interface OnRefreshListener {
		/**
		 * Called when a touch is held for the delay without moving.
		 */
		public void onRefreshStart();

		public void onClickEvent(long milliseconds, float x, float y);
		
		public void onPullCancel();

		public void onHorizontalScroll(int deltaX);

		public void onSwipeLeft();

		public void onSwipeRight();

		public void onAlphaChanged(int alpha);

		public void onPageScroll(int screen);
	}
}
