package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.DestinedBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The "destined" lines on the fortune share card: one line per item (title and text); a tap
 * tells the callback the line's index.
 */
public class DestinedAdapter {
    public interface Callback {
        void onCallback(int index);
    }

    private final Activity activity;
    private final Callback callback;
    private final LinearLayout container;

    public DestinedAdapter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
    }

    public View getView() {
        return container;
    }

    public void setData(DestinedBean bean) {
        container.removeAllViews();
        if (bean == null) {
            return;
        }
        int pad = CommonUtils.dip2px(activity, 4);
        for (int i = 0; i < bean.items.size(); i++) {
            AdBean ad = bean.items.get(i);
            TextView line = new TextView(activity);
            line.setPadding(0, pad, 0, pad);
            line.setTextColor(Color.rgb(0x44, 0x44, 0x44));
            line.setText(ad.title + (ad.desc.length() > 0 ? "：" + ad.desc : ""));
            final int index = i;
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCallback(index);
                    }
                }
            });
            container.addView(line);
        }
    }
}
