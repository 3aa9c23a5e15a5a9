/*
 * Shows one public notice row with its time and title, inflated from a layout and given 6dp side
 * margins and an 8dp bottom margin. setDataToView fills the row, or hides it for null data, and
 * keeps the notice in data. Tapping the row opens the notice's detail screen with its id; tapping
 * the "more" area opens the notice main screen.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.pubnotice.detail.PublicNoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.pubnotice.main.PublicNoticeMainActivity;

public class PublicNoticeItemView extends LinearLayout implements View.OnClickListener {
    private View root;
    private EventInfo data;
    private Activity activity;
    private TextView timeView, titleView;
    private LinearLayout dataLayout, moreLayout;

    public PublicNoticeItemView(Activity activity) {
        super(activity);
        this.activity = activity;
        root = LayoutInflater.from(activity).inflate(R.layout.life_public_notice_item, null);
        addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = CommonUtils.dip2px(activity, 6.0F);
        lp.leftMargin = CommonUtils.dip2px(activity, 6.0F);
        lp.bottomMargin = CommonUtils.dip2px(activity, 8.0F);
        // Replaces the params given to addView with LinearLayout params, so the margins apply.
        root.setLayoutParams(lp);
        dataLayout = (LinearLayout) root.findViewById(R.id.ll_data);
        dataLayout.setOnClickListener(this);
        titleView = (TextView) root.findViewById(R.id.textView_title);
        timeView = (TextView) root.findViewById(R.id.text_time);
        moreLayout = (LinearLayout) root.findViewById(R.id.ll_more);
        moreLayout.setOnClickListener(this);
    }

    public View getRoot() {
        return this;
    }

    @Override
    public void onClick(View v) {
        // Needs bound data. The id is turned into a string and parsed as a long for the "id"
        // extra; if any exception is thrown, no screen opens.
        if (v == dataLayout) {
            try {
                if (data != null) {
                    Intent intent = new Intent(activity, PublicNoticeDetailActivity.class);
                    intent.putExtra("id", Long.parseLong(data.id + ""));
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
            }
        } else if (v == moreLayout) {
            Intent intent = new Intent(activity, PublicNoticeMainActivity.class);
            intent.putExtra("cur_position", 2);
            activity.startActivity(intent);
        }
    }

    /**
     * Null data hides the row and leaves the previously bound notice in the field.
     */
    public void setDataToView(EventInfo data) {
        if (data != null) {
            root.setVisibility(VISIBLE);
            this.data = data;
            // Hour and minute each pass through CommonUtils.formatTime and are joined with ':'.
            timeView.setText(CommonUtils.formatTime(this.data.hour) + ":" + CommonUtils.formatTime(this.data.minute));
            // An empty or null title falls back to the public_notice string.
            if (TextUtils.isEmpty(this.data.title)){
                titleView.setText(R.string.public_notice);
            } else {
                titleView.setText(this.data.title);
            }
            // showMore decides whether the "more" entry is visible.
            if (this.data.showMore) {
                moreLayout.setVisibility(VISIBLE);
            } else {
                moreLayout.setVisibility(GONE);
            }
        } else {
            root.setVisibility(GONE);
        }
    }

}
