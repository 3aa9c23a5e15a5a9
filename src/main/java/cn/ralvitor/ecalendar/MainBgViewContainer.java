/*
 * Lays out a 100 dp background panel just past its own right edge, so it shows only while the
 * container has a positive scrollX. A caller drives the drag through scrollClamped and calls
 * settleScroll on release. That starts a 300 ms Scroller animation back to 0, which computeScroll
 * advances frame by frame. If the release was past the threshold, the frame after the animation
 * ends logs a click and starts LifeTimeGalleryCycleActivity with circle_id "27".
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryCycleActivity;

public class MainBgViewContainer extends RelativeLayout {
    private View bgView;
    private Scroller scroller;
    private int panelWidth;
    private Context context;
    private boolean shouldOpenGallery = false;

    public MainBgViewContainer(Context context) {
        super(context);
        initView(context);
    }

    public MainBgViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(this.context);
        panelWidth = CommonUtils.dip2px(this.context, 100.0F);
        bgView = LayoutInflater.from(context).inflate(R.layout.layout_main_bg_view_scroll,null);
        LayoutParams params = new LayoutParams(panelWidth,ViewGroup.LayoutParams.MATCH_PARENT);
        addView(bgView,params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Placed from x = width to width + panelWidth, outside the visible area until scrolled.
        bgView.layout(width, 0, width + panelWidth, height);

    }

    public void settleScroll() {
        // Example: at density 2 the panel is 200 px and the threshold is 100 + 20 = 120 px, so
        // releasing at scrollX 130 opens the gallery.
        if(Math.abs(getScrollX()) > panelWidth / 2 + CommonUtils.dip2px(context,10.0F)){
            shouldOpenGallery = true;
        }

        if (getScrollX() != 0) {
            int startX = getScrollX();
            int distance = -getScrollX();
            scroller.startScroll(startX, 0, distance, 0, 300);
            postInvalidate();
        }
    }

    /**
     * 根据偏移量滚动，超出面板宽度时停在面板宽度处
     */
    public void scrollClamped(int totalX, int totalY) {
        // Example with a 200 px panel: totalX -80 gives scrollX 80, and totalX -300 clamps to 200.
        if (Math.abs(totalX) < panelWidth) {
            scrollTo(-totalX, totalY);
        } else {
            scrollTo(panelWidth, totalY);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }else if(shouldOpenGallery){
            StatisticsUtils.logEvent("click",-107,10,0,"","");
            // Cleared before starting the activity so the gallery opens once per settle.
            shouldOpenGallery = false;
            Intent intent = new Intent(context, LifeTimeGalleryCycleActivity.class);
            intent.putExtra("circle_id", "27");
            context.startActivity(intent);
        }
    }
}
