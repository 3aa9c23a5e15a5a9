package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import org.json.JSONObject;

import cn.ralvitor.ecalendar.common.StatisticsUtils;

/**
 * HorizontalScrollView for a row of columns. When the row is narrower than the screen, the
 * leftover width (setDelaWidth) is split as padding on both sides so the row sits centred. The
 * first time the user slides the row after setStatisticsData, a "slide" event is logged.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    private int delaWidth = 0;
    private String statsPage;
    private String statsType;
    private boolean slideLogged = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelaWidth(int delaWidth) {
        this.delaWidth = Math.max(0, delaWidth);
        setPadding(this.delaWidth / 2, getPaddingTop(), this.delaWidth - this.delaWidth / 2, getPaddingBottom());
    }

    public int getDelaWidth() {
        return delaWidth;
    }

    /** page: the class the row belongs to; type: what the row shows (e.g. "day"). */
    public void setStatisticsData(String page, String type) {
        this.statsPage = page;
        this.statsType = type;
        this.slideLogged = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slideLogged && ev.getAction() == MotionEvent.ACTION_MOVE && statsPage != null) {
            slideLogged = true;
            JSONObject args = new JSONObject();
            try {
                args.put("path", statsPage);
                args.put("type", statsType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatisticsUtils.logEvent("slide", -1, 0, 0, "", args.toString());
        }
        return super.onTouchEvent(ev);
    }
}
