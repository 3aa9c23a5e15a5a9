package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;

import cn.ralvitor.ecalendar.common.ETBaseListView;

/**
 * The app's plain list: an ETBaseListView (touch and scroll listeners kept, swipe direction
 * reported).
 */
public class ETListView extends ETBaseListView {
    public ETListView(Context context) {
        super(context);
    }

    public ETListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
