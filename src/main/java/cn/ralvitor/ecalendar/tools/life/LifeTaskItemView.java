package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/**
 * A feed row for a task or event card (feed type 117): title, subtitle and its tag text (for
 * example the reward); a tap opens the item.
 */
public class LifeTaskItemView extends BaseLifeItemView implements View.OnClickListener {
    private final ETADLayout rootView;
    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView tagText;
    private LifeItemBean item;

    public LifeTaskItemView(Activity activity) {
        super(activity);
        rootView = new ETADLayout(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = spacing * 3;
        content.setPadding(pad, pad, pad, pad);
        titleText = new TextView(activity);
        titleText.setTextSize(16);
        titleText.setTextColor(Color.parseColor("#333333"));
        subtitleText = new TextView(activity);
        subtitleText.setTextSize(13);
        subtitleText.setTextColor(Color.parseColor("#919191"));
        tagText = new TextView(activity);
        tagText.setTextSize(12);
        tagText.setTextColor(Color.parseColor("#ff8a00"));
        content.addView(titleText);
        content.addView(subtitleText);
        content.addView(tagText);
        rootView.addView(content);
        rootView.setOnClickListener(this);
    }

    public View getRootView() {
        return rootView;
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
        subtitleText.setText(item.subtitle);
        subtitleText.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        tagText.setText(item.tagText);
        tagText.setVisibility(TextUtils.isEmpty(item.tagText) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (item != null) {
            rootView.openLifeItem(item, adIntentListener);
        }
    }
}
