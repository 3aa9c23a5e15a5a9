/*
 * Gives RecyclerView the same once-per-gesture direction report as the list view. Touch events
 * record whether the finger moved beyond the slop up or down. The next idle scroll state hands
 * that direction to the up/down listener. The view installs its own touch and scroll listeners at
 * construction, keeps one caller listener of each kind in fields, and calls them before its own
 * handling.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ETBaseRecyclerView extends RecyclerView {
	private OnScrollListener internalScrollListener;
	private OnScrollListener scrollListener;
	private RecyclerUpDownScrollListener upDownListener;
	private OnTouchListener internalTouchListener;
	private OnTouchListener userTouchListener;

	public int touchSlop = 10;
	private float lastTouchY;
	/**
	 * -1 means none, 0 means the finger moved down, and 1 means it moved up.
	 */
	private int scrollDirection = -1;
	private boolean touching = false;
	
	public interface RecyclerUpDownScrollListener{
        void onDirectionChanged(int direction);
	}
	
	public ETBaseRecyclerView(Context context) {
		super(context);
		init(context);
	}

	public ETBaseRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ETBaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		internalTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(userTouchListener != null){
					userTouchListener.onTouch(v, event);
				}

				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					scrollDirection = -1;
					touching = true;
					break;
				case MotionEvent.ACTION_UP:
					touching = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if(touching){
						// Measured from the press point. With slop 16, a finger moving from 300 to
						// 320 gives dy 20 and direction 0.
						int dy = (int) (event.getY() - lastTouchY);
						if(Math.abs(dy) > touchSlop){
							if(dy > 0){
								scrollDirection = 0;
							} else {
								scrollDirection = 1;
							}
						}
					} else {
						lastTouchY = event.getY();
						scrollDirection = -1;
						touching = true;
					}
					break;
				}
				// False keeps RecyclerView's own touch handling running.
				return false;
			}
		};

		internalScrollListener = new OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int state) {
				if(scrollListener != null){
					scrollListener.onScrollStateChanged(recyclerView, state);
				}

				// 0 is the idle state, so the direction goes out once after the drag or fling
				// settles, then resets.
				if(state == 0 && upDownListener != null){
					if(scrollDirection >= 0){
						upDownListener.onDirectionChanged(scrollDirection);
						scrollDirection = -1;
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if(scrollListener != null){
					scrollListener.onScrolled(recyclerView, dx, dy);
				}
			}
		};

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// super is needed here because this class's override only stores the listener.
		super.addOnScrollListener(internalScrollListener);
		super.setOnTouchListener(internalTouchListener);
	}

	public void setOnUpDownScrollListener(RecyclerUpDownScrollListener listener){
		this.upDownListener = listener;
	}
	
	// the internal listener stays registered and forwards to this one
	@Override
	public void addOnScrollListener(OnScrollListener listener) {
		// Only one caller listener is kept; a later call replaces the earlier one rather than
		// adding to it.
		this.scrollListener = listener;
	}

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l) {
		this.userTouchListener = l;
	}

}
