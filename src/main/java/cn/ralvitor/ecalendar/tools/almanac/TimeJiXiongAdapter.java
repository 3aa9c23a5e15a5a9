package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.ShiChenInfo;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

/**
 * The twelve double hours of the hour page: name, ganzhi, 吉/凶, 冲煞, the gods' directions and the
 * hour's 宜/忌. The row of the selected hour (-1 for none) is highlighted.
 */
public class TimeJiXiongAdapter extends BaseAdapter {
    private final Activity activity;
    private final int selected;
    private ArrayList<ShiChenInfo> data = new ArrayList<ShiChenInfo>();

    public TimeJiXiongAdapter(Activity activity, int selected) {
        this.activity = activity;
        this.selected = selected;
    }

    public void setData(ArrayList<ShiChenInfo> list) {
        data = list == null ? new ArrayList<ShiChenInfo>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ShiChenInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShiChenInfo info = data.get(position);
        int pad = CommonUtils.dip2px(activity, 12);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundColor(position == selected ? Color.rgb(0xFD, 0xF1, 0xEC) : Color.WHITE);
        int luckColor = info.luck == 1 ? Color.rgb(0xE8, 0x77, 0x54) : Color.rgb(0x44, 0x44, 0x44);
        row.addView(text(info.shiChen + "  " + info.ganZhi + "  " + (info.luck == 1 ? "吉" : "凶"), 16, luckColor));
        row.addView(text(info.chongSha, 13, Color.GRAY));
        row.addView(text(info.detail.trim(), 13, Color.GRAY));
        row.addView(text("宜：" + info.yiText, 14, Color.rgb(0x4A, 0x92, 0x3E)));
        row.addView(text("忌：" + info.jiText, 14, Color.rgb(0xD4, 0x44, 0x29)));
        return row;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }
}
