/*
 * Shows a list of strings in a fixed-width popup that drops below an anchor view. The constructor
 * styles the list as a white rounded card and wraps it in a focusable PopupWindow. Each row tap
 * goes through a click listener that closes the popup and then passes the same arguments on. show
 * and dismiss only place or remove that one popup.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A small menu dropping down under a button; a tap closes it and goes to the listener. */
public class ActionPopupMenu {
    private final PopupWindow popup;
    private final int width;

    public ActionPopupMenu(Activity activity, String[] items, final AdapterView.OnItemClickListener listener) {
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, activity.getResources().getDisplayMetrics());
        ListView list = new ListView(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The radius scales with the width: 140dp at density 2 is 280px wide, so the corners round
        // by about 9.3px.
        bg.setCornerRadius(width / 30f);
        bg.setStroke(1, Color.rgb(0xe5, 0xe5, 0xe5));
        list.setBackground(bg);
        list.setDivider(new ColorDrawable(Color.rgb(0xe5, 0xe5, 0xe5)));
        list.setDividerHeight(1);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This relies on simple_list_item_1 being a single TextView, and every row,
                // recycled or new, is restyled here.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        });
        popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        // A background drawable together with outside touch lets a tap outside the popup close it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /** Drops the menu down under anchor, right edges aligned. */
    public void show(View anchor) {
        // The x offset moves the popup left from the anchor's left edge. A 100px anchor with a
        // 280px popup gives -180, which lines up the right edges.
        popup.showAsDropDown(anchor, anchor.getWidth() - width, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
