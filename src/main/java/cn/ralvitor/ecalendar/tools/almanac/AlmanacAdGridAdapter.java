/*
 * Feeds a grid from a list of AlmanacIconItem. getView builds a fresh ETADLayout for every
 * position, with convertView ignored, holding a vertical box of icon over title, and wires its
 * click to the item's ad. setData replaces the list and refreshes the grid.
 */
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

/**
 * Grid of icon links under the almanac (icon above title); a tap opens the item's ad.
 */
public class AlmanacAdGridAdapter extends BaseAdapter {
    private final Activity activity;
    /** Row style; 1 is the almanac page's icon row. */
    private final int type;
    private ArrayList<AlmanacIconItem> data = new ArrayList<AlmanacIconItem>();

    public AlmanacAdGridAdapter(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void setData(ArrayList<AlmanacIconItem> items) {
        // null becomes an empty list; a non-null list is kept as passed, so later changes to it
        // show on the next refresh.
        data = items == null ? new ArrayList<AlmanacIconItem>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AlmanacIconItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlmanacIconItem item = data.get(position);
        final ETADLayout layout = new ETADLayout(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // Icons are 40 dp square for type 1 and 48 dp otherwise.
        int size = CommonUtils.dip2px(activity, type == 1 ? 40 : 48);
        ETNetworkImageView icon = new ETNetworkImageView(activity);
        // Without an icon url the local default icon is shown; otherwise the url is loaded with
        // the default icon passed along.
        if (TextUtils.isEmpty(item.iconUrl)) {
            icon.setImageResource(item.defaultIcon);
        } else {
            icon.loadImage(item.iconUrl, item.defaultIcon);
        }
        box.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(activity);
        title.setText(item.title);
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        layout.addView(box);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items without an ad ignore the tap.
                if (item.ad != null) {
                    layout.openAd(item.ad);
                }
            }
        });
        return layout;
    }
}
