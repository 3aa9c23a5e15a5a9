package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A feed row for a dated event (feed type 105): its title, its date (with the year only when it
 * is not this year: style 2), and a "saved" mark once the user put it into the calendar
 * (localCount > 0). A tap opens the item.
 */
public class LifeDateItemView extends BaseLifeItemView implements View.OnClickListener {
    private final ETADLayout rootView;
    private final TextView titleText;
    private final TextView dateText;
    private final TextView savedText;
    private LifeItemBean item;
    private int dateStyle = 1;

    public LifeDateItemView(Activity activity, int pageFlag) {
        super(activity);
        rootView = new ETADLayout(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = spacing * 3;
        content.setPadding(pad, pad, pad, pad);
        titleText = new TextView(activity);
        titleText.setTextSize(16);
        titleText.setTextColor(Color.parseColor("#333333"));
        dateText = new TextView(activity);
        dateText.setTextSize(13);
        dateText.setTextColor(Color.parseColor("#919191"));
        savedText = new TextView(activity);
        savedText.setTextSize(12);
        savedText.setTextColor(Color.parseColor("#3e7ccb"));
        savedText.setText("已添加到日历");
        content.addView(titleText);
        content.addView(dateText);
        content.addView(savedText);
        rootView.addView(content);
        rootView.setOnClickListener(this);
    }

    public View getRootView() {
        return rootView;
    }

    /** 1: month and day only (this year), 2: with the year. */
    public void setDateStyle(int style) {
        this.dateStyle = style;
    }

    public void setPvAddType(int type) {
        rootView.setItemPvAddType(type);
    }

    public void setAdParams(String cMark, String pos, String args) {
        rootView.setPosInfo(cMark, pos, args);
    }

    public void bindItem(LifeItemBean item, int position, int height) {
        this.item = item;
        this.position = position;
        rootView.setAdInfo(item.id, position, 0);
        titleText.setText(item.title);
        String when = "";
        if (item.date != null && item.date.timeMillis > 0) {
            when = new SimpleDateFormat(dateStyle == 2 ? "yyyy-MM-dd HH:mm" : "MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(item.date.timeMillis));
        } else if (!TextUtils.isEmpty(item.subtitle)) {
            when = item.subtitle;
        }
        dateText.setText(when);
        dateText.setVisibility(TextUtils.isEmpty(when) ? View.GONE : View.VISIBLE);
        savedText.setVisibility(item.localCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (item != null) {
            rootView.openLifeItem(item, adIntentListener);
        }
    }
}
