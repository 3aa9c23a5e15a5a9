/*
 * Fills the flow layout with one child per TagAdapter item and reports which child was tapped.
 * onTouchEvent records where the finger was lifted. performClick, which the base View runs after
 * that release once the layout is clickable, maps the point to a child index for the
 * OnSelectListener.
 */
package cn.ralvitor.ecalendar.search.ui.tabflowlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TabFlowLayout extends FlowLayout {
	public interface OnSelectListener {
		void onSelect(int position);
	}

	private OnSelectListener listener;

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
		if (this.listener != null) {
			// Without clickable, the base touch handling never calls performClick.
			setClickable(true);
		}
	}

	private int downX;

	private int downY;

	private TagAdapter adapter;

	public TabFlowLayout(Context context) {
		this(context, null);
	}

	public TabFlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TabFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(TagAdapter adapter) {
		this.adapter = adapter;
		resetRows();
	}

	/**
	 * Separate from FlowLayout's private resetRows; children follow adapter order, so a child's
	 * index is its adapter position.
	 */
	public void resetRows() {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, adapter.getItem(i));
			addView(view);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			downX = (int) event.getX();
			downY = (int) event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// A point at exactly (0, 0), including before any touch, skips the child lookup.
		if (downX == 0 && downY == 0) {
			return super.performClick();
		} else {
			final View child = findChildAt(downX, downY);
			if (child != null && listener != null) {
				listener.onSelect(positionOf(child));
			}
			return super.performClick();
		}
	}

	private View findChildAt(int x, int y) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			Rect hit = new Rect();
			// Both the hit rect and the event point are in this layout's coordinates; the rect
			// includes any stretched width.
			child.getHitRect(hit);
			if (hit.contains(x, y)) {
				return child;
			}
		}

		return null;
	}

	private int positionOf(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			if (view == getChildAt(i)) {
				return i;
			}
		}
		return -1;
	}

}
