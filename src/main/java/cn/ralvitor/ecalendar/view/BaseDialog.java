package cn.ralvitor.ecalendar.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the full-screen picker dialogs (repeat, snooze, date and time...). The dialog's window
 * fills the screen; the page's root layout (setRootLayout) is the dim area around the panel, and a
 * tap on it closes the dialog, while taps on the panel itself stay with the panel.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /** The outer layout: tapping it, outside the panel, closes the dialog. */
    public void setRootLayout(ViewGroup root) {
        if (root == null) {
            return;
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!child.isClickable()) {
                child.setClickable(true);
            }
        }
    }
}
