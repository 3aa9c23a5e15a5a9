/*
 * The rows are built in code as TextViews from the given strings. A white rounded drawable forms
 * the list background, and the window behind it is cleared. A tap goes straight to the caller's
 * listener with the row position. The dialog does not dismiss itself on a tap, and a touch outside
 * cancels it.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** A dialog listing a few choices; a tap goes to the listener with the choice's position. */
public class ListDialog extends Dialog {
    /**
     * A null items array gives an empty list, because getCount then reports 0.
     */
    public ListDialog(Context context, final String[] items, AdapterView.OnItemClickListener listener) {
        super(context);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(6));
        list.setBackground(bg);
        list.setDivider(new ColorDrawable(Color.rgb(0xe5, 0xe5, 0xe5)));
        // The divider height is in raw pixels, not dp.
        list.setDividerHeight(1);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items == null ? 0 : items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and fully re-styled, so it never keeps the text or
                // padding of an earlier position.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                tv.setText(items[position]);
                tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(dp(20), 0, dp(20), 0);
                tv.setMinHeight(dp(50));
                return tv;
            }
        });
        list.setOnItemClickListener(listener);
        setContentView(list);
        Window window = getWindow();
        if (window != null) {
            // Without a transparent window background, the default dialog frame would show around
            // the list's rounded corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(true);
    }

    private int dp(float v) {
        // The result is truncated to whole pixels; 6dp at density 2.75 gives 16.5, which becomes
        // 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }
}
