/*
 * A ViewPager whose page swipes can be switched off entirely with setCanScroll or, with
 * setCustomScroll, limited to touches that start near the side edges. Only interception is
 * changed: when it declines, the gesture stays with the children. Each edge strip is
 * 1/scrollableSize of the width read from AppConfig at construction.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.CanScrollable;

public class SetScrollableViewPage extends ViewPager implements CanScrollable {
	private float lastX;
	
	private int screenWidth;
	
	private int scrollableSize = 8;

	private boolean customScroll = false;
	
	private boolean canScroll = true; 
	
	public SetScrollableViewPage(Context context) {
		super(context);
		initScreenWidth();
	}
	
	public SetScrollableViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScreenWidth();
	}
	
	private void initScreenWidth() {
		screenWidth = AppConfig.screenWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		if(canScroll) {
			if(!customScroll) 
				flag = super.onInterceptTouchEvent(ev);
			else {
				// touches that start in the middle area are not intercepted
				switch (ev.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
		    		lastX = ev.getX();
		    		// With width 1080 and size 8, downs between 135 and 945 are left to the
		    		// children, and so are the moves that follow them, since lastX keeps the down
		    		// position.
		    		if(lastX >= 1.0f / scrollableSize * screenWidth && lastX <= (scrollableSize - 1) * 1.0f / scrollableSize * screenWidth){
		    			return flag;
					}
		    		break;
		    		
		    	case MotionEvent.ACTION_MOVE:
		    		if(lastX >= 1.0f / scrollableSize * screenWidth && lastX <= (scrollableSize - 1) * 1.0f / scrollableSize * screenWidth){
		    			return flag;
					}
					break;
				default:
					break;
				}
				flag = super.onInterceptTouchEvent(ev);
			}
		}
		return flag;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	public void setScrollableSize(int size){
		scrollableSize = size;
	}
	
	public void setCustomScroll(boolean flag) {
		customScroll = flag;
	}

	@Override
	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}
}
