/*
 * Feeds a wheel-style list with name and date pairs that repeat endlessly. getCount reports
 * Integer.MAX_VALUE and every lookup wraps the position modulo the names array length, so the list
 * can scroll far in either direction. setSelected records the chosen row and redraws; getView
 * draws that row at full size and opacity and every other row at 0.8. scrollToPosition defers its
 * scroll to the wheel's message queue.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.astro.wheelview.WheelAdapter;
import cn.ralvitor.ecalendar.tools.astro.wheelview.WheelListView;
import cn.ralvitor.ecalendar.tools.astro.wheelview.WheelView;

public class AstroPairAdapter extends WheelAdapter {

    private String[]        names, dates;
    private LayoutInflater  inflater;
    /**
     * Holds the raw list position, not the wrapped index, so only one row on the wheel matches it.
     */
    private int             selectedIndex;

    public AstroPairAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    public void setData(String[] names, String[] dates) {
        this.names = names;
        this.dates = dates;
    }

    @Override
    public void setSelected(int position) {
        selectedIndex = position;
        // Forces the visible rows to redraw so the scale and alpha change right away.
        notifyDataSetChanged();
    }

    @Override
    public void scrollToPosition(final WheelListView wheelView, final int position) {
        try {
            // Posting runs the scroll after the view has handled what is already queued, such as a
            // pending layout.
            wheelView.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Scrolls over 200 ms so the target row lands selectionOffset pixels from
                        // the top; older platforms jump there at once.
                        wheelView.smoothScrollToPositionFromTop(position, WheelView.selectionOffset, 200);
                    } else {
                        wheelView.setSelectionFromTop(position, WheelView.selectionOffset);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Wraps the position, e.g. with 12 names position 25 maps to index 1; names must be set
        // and non-empty before this runs.
        return names[position % names.length];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PairViewHolder vHolder;
        if (convertView == null) {
            vHolder = new PairViewHolder();
            convertView = inflater.inflate(R.layout.astro_pair_item, null);
            convertView.setTag(vHolder);
            vHolder.nameView = (TextView) convertView.findViewById(R.id.tv_astro);
            vHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            vHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
        } else {
            vHolder = (PairViewHolder) convertView.getTag();
        }
        vHolder.nameView.setText(names[position % names.length]);
        // Dates use the names length as modulus, so dates needs at least as many entries as names.
        vHolder.dateView.setText(dates[position % names.length]);
        // The same 0.8 value serves as both scale and alpha for unselected rows.
        float alpha = selectedIndex == position ? 1f : 0.8f;
        com.nineoldandroids.view.ViewHelper.setScaleX(vHolder.layout, alpha);
        com.nineoldandroids.view.ViewHelper.setScaleY(vHolder.layout, alpha);
        com.nineoldandroids.view.ViewHelper.setAlpha(vHolder.layout, alpha);
        return convertView;
    }

    private class PairViewHolder {
        public LinearLayout layout;
        public TextView     nameView;
        public TextView     dateView;
    }
}
