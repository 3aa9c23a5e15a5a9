package cn.ralvitor.ecalendar.tools.pubnotice;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * Asks the user to log in first: type 0 to sync the records, 1 for a feature that needs an
 * account, 2 to publish. "去登录" and "取消" tell their listeners and close the dialog.
 */
public class LoginNoticeDialog extends Dialog {

    public interface OnLoginClickListener {
        void onLoginClick();
    }

    public interface OnCancelClickListener {
        void onCancelClick();
    }

    private static final String[] MESSAGES = {
            "登录后即可同步数据，换手机也不会丢失",
            "登录后即可使用该功能",
            "登录后才能发布内容"};

    private final TextView messageView;
    private OnLoginClickListener loginListener;
    private OnCancelClickListener cancelListener;

    public LoginNoticeDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(40, 60, 40, 60);
        messageView.setTextColor(0xff333333);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        TextView cancel = button(context, "取消", 0xff999999);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancelClick();
                }
            }
        });
        TextView login = button(context, "去登录", AppConfig.themeColor);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (loginListener != null) {
                    loginListener.onLoginClick();
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(login, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        setType(0);
    }

    private static TextView button(Context context, String text, int color) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setTextColor(color);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, 36, 0, 36);
        return b;
    }

    public void setOnLoginClickListener(OnLoginClickListener listener) {
        loginListener = listener;
    }

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        cancelListener = listener;
    }

    /** 0 sync, 1 a feature, 2 publishing. */
    public void setType(int type) {
        messageView.setText(MESSAGES[type >= 0 && type < MESSAGES.length ? type : 0]);
    }

    public void setMode(int type) {
        setType(type);
    }

    public void setNoticeType(int type) {
        setType(type);
    }

    public void setDialogType(int type) {
        setType(type);
    }
}
