/*
 * Builds the whole dialog in code: a white rounded card with a title, a message, a hairline
 * divider, and a row holding the negative button, a thin divider and the positive button. A new
 * dialog shows no title and only a positive button labelled with the system OK string. The text
 * setters then decide what appears, since a title or button is shown only while it has text. The
 * many setter names (the …Text and …Res forms, setConfirmButton/setCancelButton, setContent) all
 * end in setTitle, setMessage or bind.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's question dialog: an optional title, a message and one or two buttons. A button runs
 * its listener (if any) and closes the dialog; a button without a text stays hidden.
 */
public class ConfirmDialog2 extends Dialog {
    protected final TextView titleView;
    protected final TextView messageView;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final View buttonDivider;

    public ConfirmDialog2(Context context) {
        super(context);
        // Must run before setContentView below, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // dp reads getContext(), so it can only be used after super(context) has run.
        bg.setCornerRadius(dp(6));
        card.setBackground(bg);
        card.setMinimumWidth(dp(280));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(20), dp(18), dp(20), 0);
        titleView.setVisibility(View.GONE);
        card.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(dp(20), dp(16), dp(20), dp(18));
        card.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(Color.rgb(0xe5, 0xe5, 0xe5));
        // Height 1 is one pixel, not one dp, so the line stays a hairline on every density.
        card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = makeButton(context, Color.rgb(0x66, 0x66, 0x66));
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(Color.rgb(0xe5, 0xe5, 0xe5));
        // AppConfig.themeColor is read once here; a later theme change does not recolour a dialog
        // already built.
        positiveButton = makeButton(context, AppConfig.themeColor);
        // Width 0 with weight 1 splits the row equally between the buttons. A GONE button takes no
        // space, so a lone positive button fills the row.
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        buttons.addView(buttonDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        card.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(card);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // With a null listener the OK button still dismisses the dialog, because bind always
        // dismisses first.
        setPositiveButton(context.getString(android.R.string.ok), null);
        // Hidden until setNegativeButton gets a non-empty text; the divider follows it.
        negativeButton.setVisibility(View.GONE);
        buttonDivider.setVisibility(View.GONE);
    }

    private TextView makeButton(Context context, int color) {
        TextView b = new TextView(context);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(color);
        return b;
    }

    protected int dp(float v) {
        // Converts dp to pixels and truncates: for example, 6 dp at density 2.75 gives 16.5,
        // stored as 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Null or empty text hides the title row, so it takes no space above the message.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // getText keeps any styling in the resource string.
        setTitle(getContext().getText(titleId));
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * Unlike the String overloads, the resource overloads return this so calls can be chained.
     */
    public ConfirmDialog2 setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
        return this;
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setContent(int messageId) {
        setMessage(messageId);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        bind(positiveButton, text, listener);
    }

    public ConfirmDialog2 setPositiveButton(int textId, View.OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
        return this;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        bind(negativeButton, text, listener);
        // The divider shows only with the negative button, so a single positive button has no
        // stray line at its left.
        buttonDivider.setVisibility(negativeButton.getVisibility());
    }

    public ConfirmDialog2 setNegativeButton(int textId, View.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
        return this;
    }

    public void setPositiveButtonRes(int textId, View.OnClickListener listener) {
        setPositiveButton(textId, listener);
    }

    public void setNegativeButtonRes(int textId, View.OnClickListener listener) {
        setNegativeButton(textId, listener);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        setNegativeButton(text, listener);
    }

    private void bind(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        // Null or empty text hides the button, and each call replaces the button's earlier click
        // handler.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the dialog is dismissed before the listener runs, it closes even if the
                // listener throws.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
