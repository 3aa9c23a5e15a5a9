/*
 * Shows a bottom loading panel. A layout with a rotating image and a tip text is inflated into
 * this LinearLayout at construction, and the rotation is started. Visibility, background and text
 * calls go to the inflated panel, not to this view. Detaching sets a flag so the next attach
 * restarts the rotation, but only if this view is visible at that moment.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;

public class LoadingViewBottom extends LinearLayout {
    private Animation anim;

    private ImageView imageView;
    private TextView tipView;

    private LinearLayout dialogView;

    private boolean mIsScreenChange = false;

    public LoadingViewBottom(Context context) {
        super(context, null);
        this.init(context, null);
    }

    public LoadingViewBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public View getControlVisiableVG() {
        // Searches only within the inflated panel.
        return this.dialogView.findViewById(R.id.rl_main);
    }

    public void setDialogVisibility(int visibility) {
        this.dialogView.setVisibility(visibility);
    }

    /**
     * Both visibility setters end in setDialogVisibility, so they toggle the inner panel while
     * this layout keeps its own visibility.
     */
    public void setProgressVisibility(int visibility) { setLoadingVisibility(visibility); }

    public void setLoadingVisibility(int visibility) {
        setDialogVisibility(visibility);
    }

    public void setBackground(int resid) {
        dialogView.setBackgroundResource(resid);
    }

    public void setText(String text) {
        tipView.setText(text);
    }

    public void setTextColor(int color) {
        tipView.setTextColor(color);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View contentView = mInflater.inflate(R.layout.loading_bottom_progress,
                null);
        dialogView = (LinearLayout) contentView.findViewById(R.id.dialog_view);
        imageView = (ImageView) contentView.findViewById(R.id.iv_min);
        tipView = (TextView)contentView.findViewById(R.id.tipTextView);

        anim = AnimationUtils.loadAnimation(context,
                R.anim.loading_clock_min);

        this.startImageViewRotation();

        this.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }


    private void startImageViewRotation() {
        // The animation is attached to the image and started right away, during construction.
        imageView.setAnimation(anim);
        anim.start();
    }

    // restart the rotation when re-attached after a detach
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsScreenChange) {
            if (this.getVisibility() == View.VISIBLE) {
                this.startImageViewRotation();
            }
        }
        // Cleared even when the view is not visible, so a view shown later does not restart the
        // rotation here.
        mIsScreenChange = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsScreenChange = true;
    }
}
