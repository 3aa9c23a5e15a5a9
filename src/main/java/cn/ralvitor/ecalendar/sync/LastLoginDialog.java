/*
 * Confirmation dialog that shows a title and a name, with a confirm button and a cancel button,
 * each wired to a listener the caller supplies. The caller fills the text through setTitle and
 * setName. Click handling is attached only by setConfirmButton and setCancelButton, so a button
 * left unset does nothing. onClick runs the matching listener and then always dismisses the
 * dialog.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;

public class LastLoginDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private Button confirmButton, cancelButton;
    private View.OnClickListener onConfirmListener = null;
    private View.OnClickListener onCancelListener = null;
    private LinearLayout rootView;
    private TextView titleText, nameText;

    public LastLoginDialog(Context context) {
        super(context, R.style.no_background_dialog);
        this.context = context;
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_last_login, null);
        titleText = (TextView) rootView.findViewById(R.id.text_title);
        nameText = (TextView) rootView.findViewById(R.id.text_name);
        confirmButton = (Button) rootView.findViewById(R.id.button1);
        confirmButton.setTextColor(AppConfig.themeColor);
        cancelButton = (Button) rootView.findViewById(R.id.button2);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Inflated without a parent, so the root is given the full screen width in pixels and a
        // wrapped height.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, leaving the layout's own title text.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    public void setName(String name) {
        // Null or empty names are ignored, so the layout's text stays.
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
    }

    public void setConfirmButton(String confirmText, View.OnClickListener listener) {
        this.onConfirmListener = listener;

        // A null label becomes an empty string; the listener itself may be null.
        confirmText = (confirmText == null) ? "" : confirmText;
        confirmButton.setText(confirmText);
        // Clicks go through this dialog's onClick rather than straight to the listener, so the
        // dialog can dismiss after the listener returns.
        confirmButton.setOnClickListener(this);
    }

    public void setCancelButton(String cancelText, View.OnClickListener listener) {
        this.onCancelListener = listener;

        cancelText = (cancelText == null) ? "" : cancelText;
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            if (onConfirmListener != null) {
                onConfirmListener.onClick(v);
            }

        } else if (v == cancelButton) {
            if (onCancelListener != null) {
                onCancelListener.onClick(v);
            }
        }
        // Runs after every click, even with no listener set, so a listener cannot keep the dialog
        // open.
        this.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only delegates to the default Dialog touch handling.
        return super.onTouchEvent(event);
    }

}
