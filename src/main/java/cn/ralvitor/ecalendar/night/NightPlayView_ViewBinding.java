/*
 * Connects a NightPlayView's view fields to the views inside a source layout, and routes clicks on
 * nine of them to the target's onViewClicked methods through ButterKnife's Unbinder contract. The
 * constructor looks up each view by resource id, casts it to the field's type and stores it on the
 * target. Clickable views are also kept in private fields here. unbind reverses all of it once: it
 * clears the target's fields, detaches the click listeners from the kept views and drops its own
 * references; a second call throws.
 */
package cn.ralvitor.ecalendar.night;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.ImagePointView;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;

public class NightPlayView_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. unbind uses the null value to detect a repeated
     * call.
     */
    private NightPlayView target;

    /**
     * source must contain every listed id. ButterKnife's Utils lookups throw IllegalStateException
     * when a required view is missing or has the wrong type, and the quoted text names the field
     * in that message.
     */
    public NightPlayView_ViewBinding(NightPlayView target, View source) {
        this.target = target;

        // Views without click handlers are fetched and cast in a single call.
        target.mPlayTitle = Utils.findRequiredViewAsType(source, R.id.play_title, "field 'mPlayTitle'", TextView.class);
        target.mTvPlayTitle = Utils.findRequiredViewAsType(source, R.id.tv_play_title, "field 'mTvPlayTitle'", TextView.class);
        target.mTvPlayAuthor = Utils.findRequiredViewAsType(source, R.id.tv_play_author, "field 'mTvPlayAuthor'", TextView.class);
        target.mTvNowProgress = Utils.findRequiredViewAsType(source, R.id.tv_now_progress, "field 'mTvNowProgress'", TextView.class);
        target.mLlProgress = Utils.findRequiredViewAsType(source, R.id.ll_progress, "field 'mLlProgress'", LinearLayout.class);
        target.mMediaProgress = Utils.findRequiredViewAsType(source, R.id.media_progress, "field 'mMediaProgress'", SeekBar.class);
        target.mTvTotalProgress = Utils.findRequiredViewAsType(source, R.id.tv_total_progress, "field 'mTvTotalProgress'", TextView.class);
        target.mLayout1 = Utils.findRequiredViewAsType(source, R.id.layout1, "field 'mLayout1'", LinearLayout.class);
        View view;
        // Clickable views are looked up once as a plain View and then cast for the field, so the
        // same object gets both the field assignment and the listener.
        view = Utils.findRequiredView(source, R.id.iv_zan, "field 'mIvZan' and method 'onViewClicked'");
        target.mIvZan = Utils.castView(view, R.id.iv_zan, "field 'mIvZan'", ImageView.class);
        // Kept so unbind can remove the listener from exactly this view, even after the target's
        // field has been cleared.
        ivZanView = view;
        // DebouncingOnClickListener drops a click that arrives before the previous one has been
        // handled, so rapid taps reach the target once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_night_click, "field 'mTvNightClick' and method 'onViewClicked'");
        target.mTvNightClick = Utils.castView(view, R.id.tv_night_click, "field 'mTvNightClick'", TextView.class);
        tvNightClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mViewZan = Utils.findRequiredViewAsType(source, R.id.view_zan, "field 'mViewZan'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.img_play, "field 'mImgPlay' and method 'onViewClicked'");
        target.mImgPlay = Utils.castView(view, R.id.img_play, "field 'mImgPlay'", ImageView.class);
        imgPlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Unlike the other click bindings, the play image calls the no-argument
                // onViewClicked, so the target gets no view for this click.
                target.onViewClicked();
            }
        });
        target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoading'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_discuss, "field 'mIvDiscuss' and method 'onViewClicked'");
        target.mIvDiscuss = Utils.castView(view, R.id.iv_discuss, "field 'mIvDiscuss'", ImageView.class);
        ivDiscussView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_night_discuss, "field 'mTvNightDiscuss' and method 'onViewClicked'");
        target.mTvNightDiscuss = Utils.castView(view, R.id.tv_night_discuss, "field 'mTvNightDiscuss'", TextView.class);
        tvNightDiscussView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The field and the id keep the spelling dicuss. Renaming the field in NightPlayView means
        // changing this line and its line in unbind together.
        target.mIvDicussHint = Utils.findRequiredViewAsType(source, R.id.iv_dicuss_hint, "field 'mIvDicussHint'", CustomCircleView.class);
        target.mViewDiscuss = Utils.findRequiredViewAsType(source, R.id.view_discuss, "field 'mViewDiscuss'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.img_history, "field 'mImgHistory' and method 'onViewClicked'");
        target.mImgHistory = Utils.castView(view, R.id.img_history, "field 'mImgHistory'", ImagePointView.class);
        imgHistoryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mViewHistory = Utils.findRequiredViewAsType(source, R.id.view_history, "field 'mViewHistory'", FrameLayout.class);
        target.mRlPlay = Utils.findRequiredViewAsType(source, R.id.rl_play, "field 'mRlPlay'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_scale, "field 'mIvScale' and method 'onViewClicked'");
        target.mIvScale = Utils.castView(view, R.id.iv_scale, "field 'mIvScale'", ImageView.class);
        ivScaleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_share, "field 'mIvShare' and method 'onViewClicked'");
        target.mIvShare = Utils.castView(view, R.id.iv_share, "field 'mIvShare'", ETIconButtonTextView.class);
        ivShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mFlTitle = Utils.findRequiredViewAsType(source, R.id.fl_title, "field 'mFlTitle'", FrameLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_timer, "field 'mIvTimer' and method 'onViewClicked'");
        target.mIvTimer = Utils.castView(view, R.id.iv_timer, "field 'mIvTimer'", ImageView.class);
        ivTimerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mTvUpHint = Utils.findRequiredViewAsType(source, R.id.tv_up_hint, "field 'mTvUpHint'", TextView.class);
    }

    @Override
    public void unbind() {
        // Copying target to a local lets the field clearing below run after this.target is already
        // null.
        NightPlayView target = this.target;
        // Guards against unbinding twice, because the first call leaves target null.
        if (target == null) 
            throw new IllegalStateException("Bindings already cleared.");
    
        this.target = null;

        // Each field set in the constructor is cleared here, so the target no longer holds views
        // of the unbound layout. A field added to the constructor needs a matching line here.
        target.mPlayTitle = null;
        target.mTvPlayTitle = null;
        target.mTvPlayAuthor = null;
        target.mTvNowProgress = null;
        target.mLlProgress = null;
        target.mMediaProgress = null;
        target.mTvTotalProgress = null;
        target.mLayout1 = null;
        target.mIvZan = null;
        target.mTvNightClick = null;
        target.mViewZan = null;
        target.mImgPlay = null;
        target.mLoading = null;
        target.mIvDiscuss = null;
        target.mTvNightDiscuss = null;
        target.mIvDicussHint = null;
        target.mViewDiscuss = null;
        target.mImgHistory = null;
        target.mViewHistory = null;
        target.mRlPlay = null;
        target.mIvScale = null;
        target.mIvShare = null;
        target.mFlTitle = null;
        target.mIvTimer = null;
        target.mTvUpHint = null;

        // Listeners are removed before the references are dropped. All nine clickable views are
        // handled the same way.
        this.ivZanView.setOnClickListener(null);
        this.ivZanView = null;
        this.tvNightClickView.setOnClickListener(null);
        this.tvNightClickView = null;
        this.imgPlayView.setOnClickListener(null);
        this.imgPlayView = null;
        this.ivDiscussView.setOnClickListener(null);
        this.ivDiscussView = null;
        this.tvNightDiscussView.setOnClickListener(null);
        this.tvNightDiscussView = null;
        this.imgHistoryView.setOnClickListener(null);
        this.imgHistoryView = null;
        this.ivScaleView.setOnClickListener(null);
        this.ivScaleView = null;
        this.ivShareView.setOnClickListener(null);
        this.ivShareView = null;
        this.ivTimerView.setOnClickListener(null);
        this.ivTimerView = null;
    }

    /**
     * One field per click-bound view. Each is filled in the constructor in the same order as these
     * declarations and emptied in unbind.
     */
    private View ivZanView;
    private View tvNightClickView;
    private View imgPlayView;
    private View ivDiscussView;
    private View tvNightDiscussView;
    private View imgHistoryView;
    private View ivScaleView;
    private View ivShareView;
    private View ivTimerView;
}
