package cn.ralvitor.ecalendar.tools.life.message.views;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.message.ChatItem;

/** The chat list's time divider row (view type 0): the time of the messages below it. */
public class TextItemView {
    private final Context context;
    private final TextView timeView;

    public TextItemView(Context context) {
        this.context = context;
        timeView = new TextView(context);
        timeView.setGravity(Gravity.CENTER);
        timeView.setTextSize(11);
        timeView.setTextColor(Color.GRAY);
        int pad = CommonUtils.dip2px(context, 6);
        timeView.setPadding(0, pad, 0, pad);
    }

    public View getView() {
        return timeView;
    }

    public void bind(ChatItem item) {
        if (item == null) {
            timeView.setText("");
            return;
        }
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(item.time)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        timeView.setText(DateUtils.formatDateTime(context, item.time, flags));
    }
}
