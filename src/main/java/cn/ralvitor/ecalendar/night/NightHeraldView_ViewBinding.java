/*
 * Fills NightHeraldView's header fields from views found under a source view and routes taps on
 * the topic row to clickNightTopic through a debounced listener; unbind nulls every field and
 * removes that listener. In NightHeraldView the source is the inflated forecast head, so every id
 * here must exist in that layout or binding fails.
 */
package cn.ralvitor.ecalendar.night;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

public class NightHeraldView_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which is how a second unbind is detected.
   */
  private NightHeraldView target;

  /**
   * The topic row, held so that unbind can detach its listener.
   */
  private View viewRlNightTopic;

  /**
   * Lookups run in field order; the first missing id or wrong type throws and leaves the later
   * fields unset.
   */
  public NightHeraldView_ViewBinding(final NightHeraldView target, View source) {
    this.target = target;

    View view;
    target.mTvBanner = Utils.findRequiredViewAsType(source, R.id.tv_banner, "field 'mTvBanner'", TextView.class);
    target.mImgAuthor = Utils.findRequiredViewAsType(source, R.id.img_author, "field 'mImgAuthor'", ETNetworkImageView.class);
    target.mTvAuthor = Utils.findRequiredViewAsType(source, R.id.tv_author, "field 'mTvAuthor'", TextView.class);
    target.mTvAuthorDecs = Utils.findRequiredViewAsType(source, R.id.tv_author_decs, "field 'mTvAuthorDecs'", TextView.class);
    target.mTvSubject = Utils.findRequiredViewAsType(source, R.id.tv_subject, "field 'mTvSubject'", TextView.class);
    target.mTvSubjectDecs = Utils.findRequiredViewAsType(source, R.id.tv_subject_decs, "field 'mTvSubjectDecs'", TextView.class);
    target.mLlAuthor = Utils.findRequiredViewAsType(source, R.id.ll_author, "field 'mLlAuthor'", LinearLayout.class);
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'mLayout'", LinearLayout.class);
    target.mTvNightTopic = Utils.findRequiredViewAsType(source, R.id.tv_night_topic, "field 'mTvNightTopic'", TextView.class);
    // One lookup serves both the field and the click handler, so the quoted text names both in the
    // error message.
    view = Utils.findRequiredView(source, R.id.rl_night_topic, "field 'mRlNightTopic' and method 'clickNightTopic'");
    target.mRlNightTopic = Utils.castView(view, R.id.rl_night_topic, "field 'mRlNightTopic'", RelativeLayout.class);
    viewRlNightTopic = view;
    // Debouncing ignores rapid repeat clicks, so a double tap opens the discussion screen only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNightTopic();
      }
    });
    // These six digit views and their row are the ones that countdownRunnable writes each second.
    target.mTvHour1 = Utils.findRequiredViewAsType(source, R.id.tv_hour_1, "field 'mTvHour1'", TextView.class);
    target.mTvHour2 = Utils.findRequiredViewAsType(source, R.id.tv_hour_2, "field 'mTvHour2'", TextView.class);
    target.mTvMin1 = Utils.findRequiredViewAsType(source, R.id.tv_min_1, "field 'mTvMin1'", TextView.class);
    target.mTvMin2 = Utils.findRequiredViewAsType(source, R.id.tv_min_2, "field 'mTvMin2'", TextView.class);
    target.mTvSecond1 = Utils.findRequiredViewAsType(source, R.id.tv_second_1, "field 'mTvSecond1'", TextView.class);
    target.mTvSecond2 = Utils.findRequiredViewAsType(source, R.id.tv_second_2, "field 'mTvSecond2'", TextView.class);
    target.mLlTime = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'mLlTime'", LinearLayout.class);
    target.mTvSpace = Utils.findRequiredViewAsType(source, R.id.tv_space, "field 'mTvSpace'", TextView.class);
    target.mTvPast = Utils.findRequiredViewAsType(source, R.id.tv_past, "field 'mTvPast'", TextView.class);
    // No type check here, since the field is a plain View.
    target.mViewLine = Utils.findRequiredView(source, R.id.view_line, "field 'mViewLine'");
    target.mLlHead = Utils.findRequiredViewAsType(source, R.id.ll_head, "field 'mLlHead'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    NightHeraldView target = this.target;
    // Throws on a second call instead of going on to null fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvBanner = null;
    target.mImgAuthor = null;
    target.mTvAuthor = null;
    target.mTvAuthorDecs = null;
    target.mTvSubject = null;
    target.mTvSubjectDecs = null;
    target.mLlAuthor = null;
    target.mLayout = null;
    target.mTvNightTopic = null;
    target.mRlNightTopic = null;
    target.mTvHour1 = null;
    target.mTvHour2 = null;
    target.mTvMin1 = null;
    target.mTvMin2 = null;
    target.mTvSecond1 = null;
    target.mTvSecond2 = null;
    target.mLlTime = null;
    target.mTvSpace = null;
    target.mTvPast = null;
    target.mViewLine = null;
    target.mLlHead = null;

    // Removes the route to clickNightTopic, so the row no longer reaches the old target.
    viewRlNightTopic.setOnClickListener(null);
    viewRlNightTopic = null;
  }
}
