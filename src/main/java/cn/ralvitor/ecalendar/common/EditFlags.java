package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * A one-field edit dialog (nickname, real name, signature...): a title, the text and OK /
 * Cancel. OK hands the trimmed text to the listener; the listener checks it and, when it is
 * not acceptable, calls showError and sets hasError, which keeps the dialog open.
 * <p>
 * The static flags are shared by the screens that edit: hasError (the last check failed) and
 * phoneChecked (the birthday editor's "phone number checked" mark).
 */
public class EditFlags extends Dialog {

    public static boolean hasError = false;
    public static boolean phoneChecked = false;

    public interface OnEditListener {
        void onConfirm(String str);

        void onCancel();
    }

    private final TextView titleView;
    private final EditText editText;
    private final TextView errorView;
    private OnEditListener listener;

    public EditFlags(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dip2px(context, 16);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(17);
        root.addView(titleView);
        editText = new EditText(context);
        root.addView(editText);
        errorView = new TextView(context);
        errorView.setTextColor(0xffe04040);
        errorView.setVisibility(View.GONE);
        root.addView(errorView);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                cancel();
            }
        });
        Button ok = new Button(context);
        ok.setText(R.string.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasError = false;
                errorView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onConfirm(editText.getText().toString().trim());
                }
                if (!hasError) {
                    dismiss();
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    /** 0 plain text, 1 numbers, 2 a phone number. */
    public void setInputMode(int mode) {
        editText.setInputType(mode == 1 ? InputType.TYPE_CLASS_NUMBER
                : mode == 2 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
    }

    public void setContent(String text) {
        editText.setText(text == null ? "" : text);
        editText.setSelection(editText.getText().length());
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setOnEditListener(OnEditListener listener) {
        this.listener = listener;
    }

    public void showError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
    }
}
