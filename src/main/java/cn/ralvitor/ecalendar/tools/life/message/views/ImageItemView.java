package cn.ralvitor.ecalendar.tools.life.message.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.message.ChatItem;

/** The chat list's tip row (view type 1): a centred notice such as "blocked" or a refusal. */
public class ImageItemView {
    private final TextView tipView;

    public ImageItemView(Context context) {
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextSize(12);
        tipView.setTextColor(Color.GRAY);
        int pad = CommonUtils.dip2px(context, 6);
        tipView.setPadding(pad, pad, pad, pad);
    }

    public View getView() {
        return tipView;
    }

    public void bind(ChatItem item) {
        tipView.setText(item == null || item.text == null ? "" : item.text);
    }
}
