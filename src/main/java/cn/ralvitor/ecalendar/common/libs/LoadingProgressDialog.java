/*
 * Builds its whole view in code: a vertical card on a translucent dark rounded background, holding
 * a 40 dp indeterminate spinner and a tip text that starts hidden. setTipText sets the tip and
 * shows or hides it. The window background is cleared so only the card is seen, and touches
 * outside do not cancel the dialog.
 */
package cn.ralvitor.ecalendar.common.libs;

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
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small "please wait" dialog: a spinner on a dark rounded card, with an optional tip line under
 * it. The tip is hidden while it is empty.
 */
public class LoadingProgressDialog extends Dialog {

    private final TextView tipView;

    public LoadingProgressDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(18), dp(20), dp(18));
        card.setMinimumWidth(dp(120));
        GradientDrawable bg = new GradientDrawable();
        // An alpha of 0xcc is 204 out of 255, about 80% opaque.
        bg.setColor(Color.argb(0xcc, 0, 0, 0));
        bg.setCornerRadius(dp(8));
        card.setBackground(bg);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        card.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

        tipView = new TextView(context);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipView.setTextColor(Color.WHITE);
        tipView.setGravity(Gravity.CENTER);
        tipView.setPadding(0, dp(10), 0, 0);
        tipView.setVisibility(View.GONE);
        card.addView(tipView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(card);
        Window window = getWindow();
        if (window != null) {
            // Clearing the default window background lets the card's rounded corners show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }

    public void setTipText(String text) {
        tipView.setText(text);
        // Null or empty text hides the tip, so the card does not keep its 10 dp top padding below
        // the spinner.
        tipView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
