/*
 * Binds NightGuideView's fields to views found under a source view and makes the close image call
 * onViewClicked; unbind undoes both.
 */
package cn.ralvitor.ecalendar.night;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.R;

public class NightGuideView_ViewBinding implements Unbinder {
  private NightGuideView target;

  /**
   * Kept so that unbind can remove the click listener from the same view.
   */
  private View viewIvClose;

  public NightGuideView_ViewBinding(final NightGuideView target, View source) {
    this.target = target;

    View view;
    target.mTvNightTopic = Utils.findRequiredViewAsType(source, R.id.tv_night_topic, "field 'mTvNightTopic'", TextView.class);
    target.mIvPullHand = Utils.findRequiredViewAsType(source, R.id.iv_pull_hand, "field 'mIvPullHand'", ImageView.class);
    // One lookup serves both the field and the click method, and the quoted text names both for
    // the error that findRequiredView raises when the id is absent.
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'mIvClose' and method 'onViewClicked'");
    target.mIvClose = Utils.castView(view, R.id.iv_close, "field 'mIvClose'", ImageView.class);
    viewIvClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    NightGuideView target = this.target;
    // A second unbind throws rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvNightTopic = null;
    target.mIvPullHand = null;
    target.mIvClose = null;

    viewIvClose.setOnClickListener(null);
    viewIvClose = null;
  }
}
