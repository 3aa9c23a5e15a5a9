/*
 * Keeps a RecyclerView's gestures from its parent: every dispatched event asks the parent not to
 * intercept. onTouchEvent lifts that request when a drag turns vertical or would pull the first or
 * last item off its padded edge. Moves that stay with the list record the swipe direction. On
 * release or cancel, one "scr-swipe" event carrying path, orient and components is sent through
 * PeacockManager, provided setPeacockArgs set a path.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRecyclerView extends RecyclerView {
	private float downX;
	private float downY;
	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int touchSlop;

	// 0没有滑动，1左滑,2右滑
	private int swipeDirection = 0;
	private String eventPath = "";
	private String eventComponents = "";
	
	public WeatherRecyclerView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public WeatherRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public WeatherRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	 
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Set again on every event, so a release from onTouchEvent takes effect at the parent's
		// next intercept check, which runs before this call repeats it.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			float x1 = e.getX();
			float y1 = e.getY();
			downX = x1;
			downY = y1;
			// The paddings captured at down are what the edge checks compare child positions
			// against.
			paddingLeft = getPaddingLeft();
			paddingRight = getPaddingRight();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			boolean isSwipeMove = true;

			float distanceX = Math.abs(ev.getX() - downX);
			float distanceY = Math.abs(ev.getY() - downY);
			
			// With a 24px slop, a move 30px down and 10px across hands the gesture to the parent.
			if(distanceY > touchSlop && distanceX < touchSlop) {
				getParent().requestDisallowInterceptTouchEvent(false);
				isSwipeMove = false;
			}

			if (getChildCount() > 0) {
				View firstChildView = getChildAt(0);
				View lastChildView = getChildAt(getChildCount() - 1);
				int firstChildViewLeft = firstChildView.getLeft();
				int lastChildViewRight = lastChildView.getRight();

				// A rightward drag with the first item's left edge at the left padding goes to the
				// parent.
				if (paddingLeft == firstChildViewLeft && ev.getX() > downX && getChildAdapterPosition(firstChildView) == 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
					isSwipeMove = false;
				}

				// A leftward drag with the list's last item's right edge at the right padding goes
				// to the parent.
				if (paddingRight == (getWidth() - lastChildViewRight) && ev.getX() < downX && getChildAdapterPosition(lastChildView) == getAdapter().getItemCount() - 1) {
					getParent().requestDisallowInterceptTouchEvent(false);
					isSwipeMove = false;
				}
			}

			// 统计左右滑动
			if (isSwipeMove) {
				// Later moves overwrite the direction, so the last move kept by the list decides
				// it: 1 for leftward, 2 for rightward.
				float moveX = ev.getX() - downX;
				if (moveX > 0) {
					swipeDirection = 2;
				} else if (moveX < 0) {
					swipeDirection = 1;
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			if (swipeDirection != 0 && !TextUtils.isEmpty(eventPath)) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("path", eventPath);
					if (swipeDirection == 1) {
						obj.put("orient", "1");
					} else {
						obj.put("orient", "2");
					}
					obj.put("components", eventComponents);
				} catch (JSONException e) {
					// On a JSON error the event is still sent with the fields put so far.
					e.printStackTrace();
				}
				CommonUtils.logDebug("peacock---->args:" + obj);

				PeacockManager.getInstance(ApplicationManager.sContext, AppConfig.peacockAppKey).onEvent(ApplicationManager.sContext, "scr-swipe", obj);
			}

			// Cleared on each release or cancel, whether or not an event was sent.
			swipeDirection = 0;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * An empty path turns the swipe event off.
	 */
	public void setPeacockArgs(String path, String cmponents) {
		eventPath = path;
		eventComponents = cmponents;
	}
}
