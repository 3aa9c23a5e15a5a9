/*
 * Builds a bottom sheet of tappable text rows in code and shows it as a full-width dialog pinned
 * to the bottom edge of the screen. The constructor adds each row through addItem, which sets up
 * its click: a row with a non-zero action id goes to the listener, while the last row (id 0)
 * cancels the dialog, as does any row when no listener is set. The share and edit rows are kept so
 * setOptions can hide them later, which also removes the space they take.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The long-press menu of an item, sliding up from the bottom: 分享 (action 1), 编辑 (2),
 * 删除 (3), 查看详情 (4) and 取消. setOptions / setOptionsVisible show or hide share and edit.
 * The listener gets the action id; it closes the dialog itself (cancel()).
 */
public class ActionDialog extends Dialog {
    public static final int ACTION_SHARE = 1;
    public static final int ACTION_EDIT = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_DETAIL = 4;

    public interface ActionListener {
        void onAction(int actionId);
    }

    private final TextView shareItem;
    private final TextView editItem;
    private ActionListener listener;

    public ActionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.rgb(0xf5, 0xf5, 0xf5));
        // The theme colour is read once here, so a theme change only shows in dialogs created
        // afterwards.
        shareItem = addItem(sheet, "分享", ACTION_SHARE, AppConfig.themeColor);
        editItem = addItem(sheet, "编辑", ACTION_EDIT, AppConfig.themeColor);
        addItem(sheet, "删除", ACTION_DELETE, Color.rgb(0xe1, 0x4d, 0x31));
        addItem(sheet, "查看详情", ACTION_DETAIL, AppConfig.themeColor);
        TextView cancel = addItem(sheet, "取消", 0, Color.rgb(0x66, 0x66, 0x66));
        ((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = dp(6);
        setContentView(sheet);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background removes the dialog's default frame and padding, so
            // the sheet runs edge to edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
    }

    private int dp(float v) {
        // The cast truncates rather than rounds: 50dp at density 1.5 gives 75px, and 6dp at
        // density 1.33 gives 7px (7.98 cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    private TextView addItem(LinearLayout sheet, String text, final int action, int color) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextColor(color);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setGravity(Gravity.CENTER);
        item.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        // A one-pixel gap under each white row lets the grey sheet colour show through as a
        // divider line.
        lp.bottomMargin = 1;
        sheet.addView(item, lp);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == 0 || listener == null) {
                    cancel();
                } else {
                    listener.onAction(action);
                }
            }
        });
        return item;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the share and edit entries. */
    public void setOptions(boolean share, boolean edit) {
        shareItem.setVisibility(share ? View.VISIBLE : View.GONE);
        editItem.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    public void setOptionsVisible(boolean share, boolean edit) {
        setOptions(share, edit);
    }
}
