package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The loading / empty / error cover of a page. It fills its place in the layout and shows one of:
 * a spinner with a text (loading), a "no data" text (empty) or a "load failed, tap to retry" text
 * (error), whose tap goes to the ClickListener. hide() (or hideLoading()) takes the cover away.
 * The cover swallows taps so the half-loaded page under it is not touched.
 */
public class LoadingView extends RelativeLayout {
    /** What a tap on the error text does. Pages override one of the two names. */
    public static abstract class ClickListener {
        public void onRetryClick() {
            onClick();
        }

        public void onClick() {
        }
    }

    private final LinearLayout content;
    private final ProgressBar progress;
    private final TextView textView;
    private ClickListener listener;
    private boolean autoAnim = true;
    private String loadingText = "正在加载...";
    private String emptyText = "暂无数据";
    private String errorText = "加载失败，点击重试";
    private boolean errorShown = false;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // a cover that its layout declares hidden stays hidden until the page shows it
        int declared = getVisibility();
        setClickable(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        progress = new ProgressBar(context);
        content.addView(progress, new LinearLayout.LayoutParams(dp(36), dp(36)));
        textView = new TextView(context);
        textView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(16), dp(10), dp(16), dp(10));
        content.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(content, lp);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorShown && listener != null) {
                    listener.onRetryClick();
                }
            }
        });
        showLoading();
        if (declared != VISIBLE) {
            setVisibility(declared);
        }
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setClicklistener(ClickListener listener) {
        this.listener = listener;
    }

    /** Fades the cover in when it appears. */
    public void setAutoAnim(boolean autoAnim) {
        this.autoAnim = autoAnim;
    }

    /** The text under the spinner. */
    public void setText(String text) {
        loadingText = text == null ? "" : text;
        if (!errorShown && progress.getVisibility() == VISIBLE) {
            textView.setText(loadingText);
        }
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    public void setEmptyText(String text) {
        emptyText = text == null ? "" : text;
    }

    public void setErrorText(String text) {
        errorText = text == null ? "" : text;
    }

    public void showLoading() {
        errorShown = false;
        progress.setVisibility(VISIBLE);
        textView.setText(loadingText);
        appear();
    }

    public void show() {
        showLoading();
    }

    public void showEmpty() {
        errorShown = false;
        progress.setVisibility(GONE);
        textView.setText(emptyText);
        appear();
    }

    public void showEmptyView() {
        showEmpty();
    }

    public void showNoData() {
        showEmpty();
    }

    public void showError() {
        errorShown = true;
        progress.setVisibility(GONE);
        textView.setText(errorText);
        appear();
    }

    public void showErrorView() {
        showError();
    }

    public void hide() {
        errorShown = false;
        setVisibility(GONE);
    }

    public void hideLoading() {
        hide();
    }

    private void appear() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (autoAnim) {
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(200);
                startAnimation(anim);
            }
        }
    }
}
