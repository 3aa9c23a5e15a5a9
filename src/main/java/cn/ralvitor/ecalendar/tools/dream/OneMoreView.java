package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/** The "draw again" badge on the lot result page; the page's own button starts the new draw. */
public class OneMoreView {
    private final TextView view;

    public OneMoreView(Activity activity) {
        view = new TextView(activity);
        int pad = CommonUtils.dip2px(activity, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.rgb(0xA9, 0x69, 0x2D));
        view.setText("心诚则灵，一事一签");
    }

    public View getView() {
        return view;
    }
}
