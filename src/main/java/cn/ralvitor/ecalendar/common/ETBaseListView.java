/*
 * Extends ListView so it can report which way the user scrolls, in two ways: once per gesture when
 * scrolling settles, and continuously while row offsets change. At construction the view sets
 * itself as its own scroll listener and its own touch listener. It keeps the caller's listeners in
 * fields and forwards each event to them first. Touch events fix a gesture's direction, and the
 * idle scroll state delivers it. Scroll callbacks cache row heights to estimate the list's scroll
 * position for the immediate listener.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class ETBaseListView extends ListView {
	private AbsListView.OnScrollListener internalScrollListener;
	private AbsListView.OnScrollListener scrollListener;
	private UpDownScrollListener upDownListener;
	private View.OnTouchListener internalTouchListener;
	private View.OnTouchListener userTouchListener;
	private ImmediateScrollListener immediateScrollListener;

	/**
	 * Height and top of rows, keyed by adapter position. Filled only while an immediate listener
	 * is set; entries are overwritten in place and never removed.
	 */
	private SparseArray<ItemOffset> itemOffsets;

	public int touchSlop = 10;
	private float lastTouchY;
	/**
	 * -1 means no direction yet, 0 means the finger moved down the screen, and 1 means it moved
	 * up. Reset to -1 on each press and after each delivery.
	 */
	private int scrollDirection = -1;
	private boolean touching = false;

	private int lastListTop;
	private int firstVisibleItem;

	// Callers name the callback differently: each name hands on to the next.
	public interface UpDownScrollListener{
		default void onDirectionChanged(int direction) { onScroll(direction); }
		default void onScroll(int direction) { onUpDownScroll(direction); }
		default void onUpDownScroll(int direction) { }
	}

	public interface OnUpDownScrollListener extends UpDownScrollListener{
	}

	public interface ImmediateScrollListener{
		void onDirectionChanged(int direction);
	}

	public ETBaseListView(Context context) {
		super(context);
		init(context);
	}

	public ETBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ETBaseListView(Context context, AttributeSet attrs, int defStyle) {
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
						// Measured from the press point, not the previous move, because lastTouchY
						// is only set when tracking starts. Example: press at 500, slop 16, finger
						// at 480 gives dy -20, which is beyond the slop, so the direction is 1.
						int dy = (int) (event.getY() - lastTouchY);
						if(Math.abs(dy) > touchSlop){
							if(dy > 0){
								scrollDirection = 0;
							} else {
								scrollDirection = 1;
							}
						}
					} else {
						// With no press seen, the first move starts tracking and sets the baseline
						// instead.
						lastTouchY = event.getY();
						scrollDirection = -1;
						touching = true;
					}
					break;
				}
				// Returning false lets ListView's own touch handling run; the user listener's
				// return value is ignored.
				return false;
			}
		};

		internalScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollListener != null){
					scrollListener.onScrollStateChanged(view, scrollState);
				}
				
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && upDownListener != null){
					// Only a direction that passed the slop is delivered, once, when scrolling
					// comes to rest.
					if(scrollDirection >= 0){
						upDownListener.onDirectionChanged(scrollDirection);
						scrollDirection = -1;
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(scrollListener != null){
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}

				// if listener=null,skip it for high performance
				if(immediateScrollListener != null){
					ETBaseListView.this.firstVisibleItem = firstVisibleItem;
					View firstChild = getChildAt(0);
					if(firstChild != null){
						ItemOffset itemOffset = itemOffsets.get(ETBaseListView.this.firstVisibleItem);
						if(itemOffset == null){
							itemOffset = new ItemOffset();
						}
						itemOffset.height = firstChild.getHeight();
						itemOffset.top = firstChild.getTop();
						itemOffsets.put(ETBaseListView.this.firstVisibleItem, itemOffset);

						int listTop = getListViewTop();
						// Positive when the content moved down since the last callback.
						// lastListTop starts at 0, so the first reading is compared against 0.
						int dy = listTop - lastListTop;
						if(dy > 0) {
							immediateScrollListener.onDirectionChanged(0);
						} else if(dy < 0) {
							immediateScrollListener.onDirectionChanged(1);
						}
						lastListTop = listTop;
					}
				}
			}
		};

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		itemOffsets = new SparseArray<>(0);

		super.setOnScrollListener(internalScrollListener);
		// These go to super because the overrides below only store the caller's listener.
		super.setOnTouchListener(internalTouchListener);
	}

	public void setOnUpDownScrollListener(UpDownScrollListener listener){
		this.upDownListener = listener;
	}

	// the internal listener stays registered and forwards to this one
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.scrollListener = l;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		this.userTouchListener = l;
	}

	public void setImmediatelyOnScrollUpDownListener(ImmediateScrollListener listener){
		this.immediateScrollListener = listener;
	}

	/**
	 * 如果当前屏幕是从第n页开始显示，则之前的
	 * n页需要自行加上去
	 */
	private int getListViewTop(){
		// Rows never cached add nothing to the sum. Example: rows 0 and 1 cached at 100 each, and
		// first visible row 2 with top -30, gives -30 - 200 = -230.
		int height = 0;
		for(int i = 0; i < firstVisibleItem; i++){
			ItemOffset itemOffset = itemOffsets.get(i);
			if(itemOffset != null) {
				height += itemOffset.height;
			}
		}
		ItemOffset itemOffset = itemOffsets.get(firstVisibleItem);
		if(itemOffset == null) {
			itemOffset = new ItemOffset();
		}
		return itemOffset.top - height;
	}

	private class ItemOffset {
		int height = 0;
		int top = 0;
	}
}
