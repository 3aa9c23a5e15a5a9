/*
 * Builds a comment's action menu as a fresh horizontal bar of white text items each time show() is
 * called, and drops it below the anchor. setIsMine must be called before show(), since the delete
 * item is added or left out only while the bar is being built. A tap on an item closes the popup
 * and then passes the position given to show() and the item's action to the listener.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The small menu of a comment's "more" button: "report" (action 0) for any comment, plus
 * "delete" (action 1) for one's own. The listener gets the list position given to show() and
 * the action.
 */
public class CommentMenu {

    /** Override onMenuItemClick (or onItemClick, which it calls by default). */
    public static abstract class CommentMenuListener {
        public void onMenuItemClick(int position, int action) {
            onItemClick(position, action);
        }

        public void onItemClick(int position, int action) {
        }
    }

    private final Activity activity;
    private final CommentMenuListener listener;
    /**
     * Read only inside show(), so a change takes effect the next time the menu opens.
     */
    private boolean isMine;
    private PopupWindow popup;

    public CommentMenu(Activity activity, CommentMenuListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setIsMine(boolean isMine) {
        this.isMine = isMine;
    }

    public void setIsMyComment(boolean isMine) {
        setIsMine(isMine);
    }

    public void show(View anchor, final int position) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The popup field is about to be replaced, so a menu that is still open is closed first
        // rather than left on screen with no reference to it.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor("#e6333333"));
        addItem(bar, activity.getString(R.string.jubao), position, 0);
        if (isMine) {
            addItem(bar, activity.getString(R.string.delete), position, 1);
        }
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // The bar has to be measured before it is shown so that its width is known for the offset
        // below.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The x offset lines up the bar's right edge with the anchor's right edge; for example, a
        // 40 px anchor and a 200 px bar give -160.
        popup.showAsDropDown(anchor, -bar.getMeasuredWidth() + anchor.getWidth(), 0, Gravity.START);
    }

    private void addItem(LinearLayout bar, String text, final int position, final int action) {
        TextView item = new TextView(activity);
        int pad = CommonUtils.dip2px(activity, 10);
        item.setPadding(pad * 2, pad, pad * 2, pad);
        item.setTextColor(Color.WHITE);
        item.setText(text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the listener runs, and this refers to whichever popup
                // is current when the item is tapped.
                if (popup != null) {
                    popup.dismiss();
                }
                if (listener != null) {
                    listener.onMenuItemClick(position, action);
                }
            }
        });
        bar.addView(item);
    }
}
