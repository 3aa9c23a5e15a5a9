/*
 * ViewPager with a switch for swipe paging. setScrollable(false) makes both touch hooks return
 * false without reaching ViewPager, so it neither intercepts nor drags and the touches go to the
 * pages.
 */
package cn.ralvitor.ecalendar.common.view.hvp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe can be switched off (the pages then change only through
 * setCurrentItem).
 */
public class NewScrollableViewPager extends ViewPager {
    private boolean scrollable = true;

    public NewScrollableViewPager(Context context) {
        super(context);
    }

    public NewScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrollable false, super is never called, so no drag state builds up while paging is
        // off.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
