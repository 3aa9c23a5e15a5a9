package cn.ralvitor.ecalendar.tools.life.message.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/** The spinner row on top of the chat list while an older page loads. */
public class HeadLoadingView extends LinearLayout {
    public HeadLoadingView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = CommonUtils.dip2px(context, 8);
        setPadding(0, pad, 0, pad);
        ProgressBar bar = new ProgressBar(context);
        int size = CommonUtils.dip2px(context, 24);
        addView(bar, new LayoutParams(size, size));
    }
}
