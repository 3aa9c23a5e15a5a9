package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import java.util.ArrayList;

/** The fortune page's tool grid; a tap opens the entry's ad or inner module. */
public class FortuneGridAdapter extends BaseAdapter {
    private final Activity activity;
    /** Row style: 2 is the fortune page (icon left of the title). */
    private final int style;
    private ArrayList<FortuneGridItem> data = new ArrayList<FortuneGridItem>();

    public FortuneGridAdapter(Activity activity, int style) {
        this.activity = activity;
        this.style = style;
    }

    public void setData(ArrayList<FortuneGridItem> items) {
        data = items == null ? new ArrayList<FortuneGridItem>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FortuneGridItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FortuneGridItem item = data.get(position);
        final ETADLayout layout = new ETADLayout(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(style == 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = CommonUtils.dip2px(activity, 8);
        box.setPadding(pad, pad, pad, pad);
        int size = CommonUtils.dip2px(activity, 32);
        ETNetworkImageView icon = new ETNetworkImageView(activity);
        if (TextUtils.isEmpty(item.iconUrl)) {
            icon.setImageResource(item.iconRes);
        } else {
            icon.loadImage(item.iconUrl, item.iconRes);
        }
        box.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(activity);
        title.setText(item.title);
        title.setPadding(pad, 0, 0, 0);
        box.addView(title);
        layout.addView(box);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.ad != null) {
                    layout.openAd(item.ad);
                }
            }
        });
        return layout;
    }
}
