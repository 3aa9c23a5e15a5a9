/*
 * Shows a PullHeaderView above the top edge and reveals it by scrolling this layout to negative
 * offsets. This happens when the user pulls down from the top of an attached list, recycler,
 * scroll view, web view or pager. pullState holds the resting target (0 closed, -1 open by
 * headerHeight), and refreshState holds the header label (0 pull, 1 release, 2 refreshing).
 * onActionDown and shouldIntercept classify touches, onTouchEvent follows them, and smoothScrollTo
 * settles them. computeScroll steps the Scroller, and onScrollFinished tells the listener to
 * refresh. Callers close the header with resetHeader or its aliases once their refresh ends.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.pull.PullHeaderView;

public class PullToRefreshRelativeLayout extends RelativeLayout {
	private AbsListView absListView;
	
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
	
	private LinearLayoutManager linearLayoutManager;

	private ScrollView scrollView;

	private OnPullRefreshListener pullRefreshListener;

	private WebView webView;

	private Context context;

	private Scroller scroller;

	private int pullState;

	private int headerHeight = 0;

	private int refreshState = 0;

	private boolean refreshNotified = false;

	private PullHeaderView headerView = null;

	private int measuredWidth;

	private int measuredHeight;

	private VerticalPagerView verticalPagerView = null;

	public PullToRefreshRelativeLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(context, new DecelerateInterpolator());
		pullState = 0;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// 65dp: the open header's height and the pull distance that arms a refresh.
		headerHeight = CommonUtils.dip2px(this.context, 65.0F);
		headerView = new PullHeaderView(context, 1, getResources().getString(
				R.string.pull_to_refresh_release_down), getResources()
				.getString(R.string.pull_to_refresh_pull_label_down),
				getResources().getString(R.string.pull_to_refresh_refreshing_label));
		headerView.setTag(-1);
		addView(headerView);
	}

	public void setListView(AbsListView listView) {
		this.absListView = listView;
	}
	
	public void setRecyclerView(LinearLayoutManager linearLayoutManager) {
		this.linearLayoutManager = linearLayoutManager;
	}

	public void setWebView(WebView web) {
		this.webView = web;
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void setVerticalPagerView(VerticalPagerView verticalPagerView) {
		this.verticalPagerView = verticalPagerView;
	}

	public void setLabels(String releaseLabel, String pullLabel,
			String refreshingLabel) {
		headerView.setLabels(releaseLabel, pullLabel, refreshingLabel);
	}

	public void setTextColorType(int type) {
		headerView.setTextColorType(type);
	}

	public void setIsCanPullToRefresh(boolean able) {
		canPullToRefresh = able;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();

		if (headerView != null) {
			// The header sits in the strip just above this view's top, so it shows only while
			// scrollY is negative.
			headerView.layout(0, -headerHeight, measuredWidth, 0);
		}
	}

	private void onActionDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();

		updateScrollState(ev.getY());

		isTouchHandled = false;
		isPulling = false;
	}

	/**
	 * Classifies the gesture once per touch. A vertical move past touchSlop is intercepted
	 * downward when canPullDown or upward when canPullUp, and it records the start offset. A
	 * horizontal move past the slop just marks the touch handled, so later moves are left to the
	 * children.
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
		}
		return intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		// No interception while the header animates.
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
		int offset = 0;
		float moveY = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			shouldIntercept(event);
			if (isPulling) {
				// Any position above the top follows half the finger distance, and positions below
				// it become 0: from 0, a 200px drag down gives -100.
				int diffY = (int) (moveY - downY);
				if (pullState == -1) {
					offset = scrollStartY - diffY / 2;
				} else {
					offset = scrollStartY - diffY;
				}
				if (offset < 0) {
					offset = scrollStartY - diffY / 2;
					// The label flips to release once the header is fully shown and back to pull
					// if it goes in again. refreshState makes each flip happen once per crossing,
					// and neither happens while it is 2.
					if (offset > -headerHeight) {
						if (headerView != null && refreshState == 1) {
							headerView.showPullState();
							refreshState = 0;
						}
					} else {
						if (headerView != null && refreshState == 0) {
							headerView.showReleaseState();
							refreshState = 1;
						}
					}
				} else if (offset > 0) {
					offset = 0;
				}

				scrollToOffset(0, offset);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isPulling) {
				int diffY2 = (int) (moveY - downY);
				// A release more than 100px down opens and arms the header only if it was pulled
				// past its full height. A release more than 100px up always closes it. A smaller
				// move keeps the current state.
				if (diffY2 > 100) {// 下拉
					if (getScrollY() < -headerHeight) {
						pullState = -1;
						refreshState = 2;
						headerView.showRefreshingState();
					} else {
						pullState = 0;
					}
				} else if (diffY2 < -100) {// 上拉
					pullState += 1;
					if (pullState > 0) {
						pullState = 0;
					}
				}

				// onPullReset fires whenever the target is closed, including a release that merely
				// keeps it closed.
				smoothScrollTo(pullState, true);
				if(pullRefreshListener != null && pullState == 0)
					pullRefreshListener.onPullReset();
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Ignored while an animation runs, so resetHeader during a slide has no effect. Duration is
	 * distance over headerHeight times 300ms, capped at 300 and raised to 100 below 80. At 3x
	 * density headerHeight is 195px, so opening from 0 takes 300ms, while a 39px move gives 60 and
	 * so 100. pullState changes at once, so isRefreshing reports the target before the slide ends.
	 */
	private void smoothScrollTo(int newDirection, boolean isSmooth) {
		if (isScrolling)
			return;
		int toY = 0;
		if (newDirection == -1) {
			toY = -headerHeight;
		} else if (newDirection == 0) {
			toY = 0;
		}

		int startY = getNowScrollY();
		setScrollingCacheEnabled(true);
		int delta = toY - startY;
		int duration = (int) ((float) Math.abs(delta) / headerHeight * 300.0f);
		pullState = newDirection;
		duration = Math.min(duration, 300);
		if (duration < 80)
			duration = 100;
		isScrolling = true;
		scroller.startScroll(0, startY, 0, delta, duration);
		invalidate();
	}
	
	public boolean isRefreshing() {
		return pullState == -1;
	}
	
	public void resetHeader() {
		refreshNotified = false;
		smoothScrollTo(0, false);
	}

	public int getNowScrollY() {
		return this.getScrollY();
	}

	@Override
	public void computeScroll() {
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = scroller.getCurrX();
				int y = scroller.getCurrY();
				// Scrolls only when the Scroller position differs from the current one.
				if (oldX != x || oldY != y) {
					scrollToOffset(x, y);
				}
				postInvalidate();
				return;
			}
		}

		if (isScrolling) {
			onScrollFinished();
		}
	}

	/**
	 * Labels reset only when not refreshing. onRefresh fires once when the animation first lands at
	 * -1, which covers both a pull release and startRefresh; again only after the header closed or
	 * resetHeader was called.
	 */
	private void onScrollFinished() {
		isScrolling = false;
		if (pullState != -1 && refreshState != 0) {
			refreshState = 0;
			headerView.resetState();
		}

		setScrollingCacheEnabled(false);
		if (pullState != -1) {
			refreshNotified = false;
		} else if (pullRefreshListener != null && !refreshNotified) {
			refreshNotified = true;
			pullRefreshListener.onRefresh();
		}
	}

	private void scrollToOffset(int x, int y) {
		super.scrollTo(x, y);
	}

	private void updateScrollState(float moveY) {

		// While the header is open, pulls can go either way. When it is closed, only down, with
		// pulling enabled and the first attached view found at its top; views are checked in the
		// order pager, list, recycler manager, scroll view, web view, and the recycler needs its
		// first item fully visible. With none attached it is always allowed.
		if (pullState != 0) {
			canPullDown = true;
			canPullUp = true;
		} else {

			if (canPullToRefresh) {
				if (verticalPagerView != null) {
					canPullDown = verticalPagerView.isAtTop();
	
				} else if(absListView != null){
					canPullDown = absListView.getFirstVisiblePosition() == 0;
					
				} else if (linearLayoutManager != null) {
					canPullDown = linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
				} else if (scrollView != null) {
					canPullDown = scrollView.getScrollY() == 0;
				} else if (webView != null) {
					canPullDown = webView.getScrollY() == 0;
				} else {
					canPullDown = true;
				}
			} else {
				canPullDown = false;
			}

			canPullUp = false;
		}
	}

	public void setOnRefreshListener(OnPullRefreshListener pullRefreshListener) {
		this.pullRefreshListener = pullRefreshListener;
	}

	/**
	 * Opens the header with the refreshing label as a release past it would; the listener gets
	 * onRefresh when the slide lands.
	 */
	public void startRefresh() {
		if (headerView != null) {
			refreshState = 2;
			headerView.showRefreshingState();
			smoothScrollTo(-1, false);
		}
	}

	/**
	 * Turns the drawing cache of non-gone children on for each slide; onScrollFinished turns it
	 * off.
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

	public interface OnPullRefreshListener {
		/**
		 * Called once the header has scrolled into the refreshing position.
		 */
		public void onRefresh();
		
		public void onPullReset();
	}

	// Names some pages use for resetHeader.
	public void onRefreshComplete() { resetHeader(); }

	public void finishRefresh() { resetHeader(); }
}
