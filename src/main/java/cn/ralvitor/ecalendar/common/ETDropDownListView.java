/*
 * Lets a header image grow as the list is pulled down past its top, and fires a refresh callback
 * after release if the pull went far enough. overScrollBy enlarges the image during the pull and
 * sets a pending flag. onTouchEvent starts a shrink animation on release or cancel. The
 * animation's end listener then consumes the flag and calls the refresh listener. Without a view
 * from setParallaxImageView, pulls leave everything unchanged.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.HeightAnimation;

/** 
 * 可下拉刷新的listview,可以视差放大header图片
 */
public class ETDropDownListView extends ETBaseListView {
	private ImageView parallaxImageView;
	private FindRefreshListener findRefreshListener;
	private int imageHeight;
	private int maxHeight;
	/**
	 * Read as each instance is built, so ApplicationManager.sContext must already be set.
	 */
	private int overscrollLimit = CommonUtils.dip2px(ApplicationManager.sContext, 40.0F);
	private boolean refreshPending = false;
	
	public interface FindRefreshListener{
		void onFindRefresh();
	}
	
	public ETDropDownListView(Context context) {
		super(context);
	}

	public ETDropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ETDropDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Heights are read at call time. If the image has not been laid out yet, they are read at the
	 * first pull instead.
	 * Example: a 200px image with a 120px limit allows up to 440px.
	 */
	public void setParallaxImageView(ImageView parallaxImageView){
		if(parallaxImageView != null){
			this.parallaxImageView = parallaxImageView;
			imageHeight = parallaxImageView.getHeight();
			maxHeight = imageHeight + 2 * overscrollLimit;
		}
	}
	
	@Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
		// A negative deltaY from touch is the finger dragging the content downward.
		if (isTouchEvent && deltaY < 0 && parallaxImageView != null && parallaxImageView.getVisibility() == View.VISIBLE) {
			if (imageHeight == 0) {
				imageHeight = parallaxImageView.getHeight();
				maxHeight = imageHeight + 2 * overscrollLimit;
			}
			// Only a third of the drag reaches the image. Example: resting height 200, limit 120,
			// current 300 and deltaY -90 give dy -30 and height 330, below the 440 cap. That is
			// 130 beyond rest, which exceeds 120, so a refresh becomes pending.
			int dy = (int) (deltaY/3f);
			int h = parallaxImageView.getHeight() + Math.abs(dy);
			int nextH = Math.min(h, maxHeight);
			// Once set, the flag stays until a shrink animation ends or the pull is cancelled.
			if(nextH - imageHeight > overscrollLimit){
				refreshPending = true;
			}
			ViewGroup.LayoutParams lp = parallaxImageView.getLayoutParams();
			lp.height = nextH;
			parallaxImageView.requestLayout();
		}
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
	
	public void setOnFindRefreshListener(FindRefreshListener listener){
		this.findRefreshListener = listener;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		// super runs first so the list handles the event before the image resets; its result is
		// returned unchanged.
		boolean ret = super.onTouchEvent(ev);
		
		switch (ev.getAction()) {
        case MotionEvent.ACTION_CANCEL:
        	refreshPending = false;
        	// fall through: the image still shrinks back
        case MotionEvent.ACTION_UP:
        	// 手指抬起，做动画
        	if(parallaxImageView != null){
        		// Built with the resting height. The pending refresh is only consumed when this
        		// animation ends, so when the image is hidden no animation starts and no refresh
        		// fires.
        		HeightAnimation anim = new HeightAnimation(parallaxImageView, imageHeight);
        		anim.setAnimationListener(new RefreshAnimationListener());
        		if(parallaxImageView.getVisibility() == View.VISIBLE){
        			parallaxImageView.startAnimation(anim);
        		}
        	}
            break;
		default:
			break;
        }
		return ret;
	}
	
	private class RefreshAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clearing the flag before the callback means each qualifying pull triggers at most
			// one refresh.
			if(refreshPending){
				refreshPending = false;
				if(findRefreshListener != null){
					findRefreshListener.onFindRefresh();
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
}
