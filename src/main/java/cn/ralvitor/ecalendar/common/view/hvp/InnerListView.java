package cn.ralvitor.ecalendar.common.view.hvp;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list a MagicHeaderViewPager page holds (inflated from the pages' layouts).
 */
public class InnerListView extends HvpListView {
    public InnerListView(Context context) {
        super(context);
    }

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
