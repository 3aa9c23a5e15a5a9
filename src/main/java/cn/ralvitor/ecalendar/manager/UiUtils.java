/*
 * The static helpers convert dp to pixels and log under the tag UiUtils. An instance builds the
 * comment menu on demand: callers set the comment and the listener, then call show. Each show
 * rebuilds the bar from the comment's flags and opens a new PopupWindow centred above the anchor.
 * Tapping an item closes the popup and reports that item's action to the listener.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.net.CommentBean;

/**
 * Small view helpers (dp to px, a debug log) and, as an object, the long-press menu of a comment:
 * a dark bubble above the pressed view with "赞"/"取消赞" (action 0), "举报" (action 1, not on
 * one's own comment) and "删除" (action 2, only on one's own comment).
 */
public class UiUtils {
    public static final int ACTION_PRAISE = 0;
    public static final int ACTION_REPORT = 1;
    public static final int ACTION_DELETE = 2;

    public interface OnMenuClickListener {
        void onMenuClick(int action);
    }

    private final Activity activity;
    private CommentBean comment;
    private OnMenuClickListener listener;
    private PopupWindow popup;

    public UiUtils(Activity activity) {
        this.activity = activity;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static void log(String message) {
        Log.d("UiUtils", message);
    }

    public void setComment(CommentBean comment) {
        this.comment = comment;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Closes the previous popup before the field is replaced, since after that nothing here
        // could reach it.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(0xe6, 0x33, 0x33, 0x33));
        bg.setCornerRadius(dip2px(activity, 4));
        bar.setBackground(bg);
        // With no comment set, both flags are false, so the menu shows "赞" and "举报".
        boolean mine = comment != null && comment.is_my_commont == 1;
        boolean praised = comment != null && comment.has_praised != 0;
        addItem(bar, praised ? "取消赞" : "赞", ACTION_PRAISE);
        if (!mine) {
            addItem(bar, "举报", ACTION_REPORT);
        } else {
            addItem(bar, "删除", ACTION_DELETE);
        }
        // The bar is measured before showing, because the placement below needs its size.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Focusable and touchable outside, so a tap outside the bar closes it.
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The bar is centred over the anchor: an anchor at x 100 that is 300 wide, with a 200-wide
        // bar, gives 100 + 50 = 150.
        int x = loc[0] + (anchor.getWidth() - bar.getMeasuredWidth()) / 2;
        // The bar sits just above the anchor's top. Both coordinates are clamped to 0, so a bar
        // near the screen's top or left edge stays on screen.
        int y = loc[1] - bar.getMeasuredHeight();
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    private void addItem(LinearLayout bar, String text, final int action) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int h = dip2px(activity, 14), v = dip2px(activity, 8);
        item.setPadding(h, v, h, v);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before the listener runs, so a listener that calls show again
                // starts from a closed popup.
                if (popup != null) {
                    popup.dismiss();
                }
                if (listener != null) {
                    listener.onMenuClick(action);
                }
            }
        });
        bar.addView(item);
    }
}
