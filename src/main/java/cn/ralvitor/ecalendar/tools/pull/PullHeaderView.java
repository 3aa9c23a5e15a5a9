package cn.ralvitor.ecalendar.tools.pull;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The header above a pull-to-refresh list: the hint for pulling, for releasing, and a spinner
 * with the refreshing text. Text colour type 0 is dark (light pages), 1 white (over pictures).
 */
public class PullHeaderView extends LinearLayout {
    private final TextView labelView;
    private final ProgressBar progressBar;
    private String releaseLabel;
    private String pullLabel;
    private String refreshingLabel;

    /** mode: 1 = pulled down from the top. */
    public PullHeaderView(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        int size = CommonUtils.dip2px(context, 20);
        LayoutParams params = new LayoutParams(size, size);
        params.rightMargin = CommonUtils.dip2px(context, 8);
        addView(progressBar, params);
        labelView = new TextView(context);
        labelView.setTextSize(13);
        addView(labelView);
        setTextColorType(0);
        resetState();
    }

    public void setLabels(String releaseLabel, String pullLabel, String refreshingLabel) {
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;
        resetState();
    }

    public void setTextColorType(int type) {
        labelView.setTextColor(type == 1 ? Color.WHITE : Color.parseColor("#919191"));
    }

    public void showPullState() {
        progressBar.setVisibility(GONE);
        labelView.setText(pullLabel);
    }

    public void showReleaseState() {
        progressBar.setVisibility(GONE);
        labelView.setText(releaseLabel);
    }

    public void showRefreshingState() {
        progressBar.setVisibility(VISIBLE);
        labelView.setText(refreshingLabel);
    }

    public void resetState() {
        showPullState();
    }
}
