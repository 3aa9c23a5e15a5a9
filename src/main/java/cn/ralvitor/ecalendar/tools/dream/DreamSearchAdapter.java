/*
 * Feeds a list with one plain text row per search result, showing the entry's name. The
 * constructor copies the result list, so the adapter only ever shows what the caller passed in at
 * that moment.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.DreamItemBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

/** Rows of the dream search result: the entry names. */
public class DreamSearchAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<DreamItemBean> items;

    public DreamSearchAdapter(Activity activity, ArrayList<DreamItemBean> items) {
        this.activity = activity;
        // Because of this copy, later edits to the caller's list change nothing here; new results
        // need a new adapter.
        this.items = new ArrayList<DreamItemBean>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DreamItemBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry's own id becomes the row id, so item click listeners receive it directly.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView. Padding, size, color and text are
        // applied again each time, since the row is built entirely in code.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        int pad = CommonUtils.dip2px(activity, 15);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        row.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        row.setText(items.get(position).name);
        return row;
    }
}
