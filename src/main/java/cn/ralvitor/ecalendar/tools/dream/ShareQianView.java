package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The "share to friends" badge under a dream interpretation or a drawn lot. The page's own share
 * button does the sharing.
 */
public class ShareQianView {
    private final TextView view;

    public ShareQianView(Activity activity) {
        view = new TextView(activity);
        int pad = CommonUtils.dip2px(activity, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.rgb(0xA9, 0x69, 0x2D));
        view.setText("分享给好友，一起看看");
    }

    public View getView() {
        return view;
    }
}
