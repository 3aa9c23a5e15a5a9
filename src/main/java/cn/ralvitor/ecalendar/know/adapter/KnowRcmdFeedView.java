/*
 * Inflates a footer with a feedback text. Tapping the footer opens LifePublishActivity with
 * feedBackSelectId 601 and flag 1. updateTextColor copies AppConfig.textColor onto the text, and
 * setVisible shows or hides the footer row while the root view stays in place.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.tools.life.LifePublishActivity;

/**
 * 知识库反馈 foot view
 */
public class KnowRcmdFeedView implements View.OnClickListener {
	private Activity activity;
	private View rootView;
	private LinearLayout footLayout;
	private TextView feedText;

	public KnowRcmdFeedView(Activity activity) {
		this.activity = activity;
		// rootView is inflated before initViews because initViews looks up its children.
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_rcmd_feed, null);
		initViews();
	}

	private void initViews() {
		footLayout = (LinearLayout)rootView.findViewById(R.id.ll_feed_foot);
		feedText = (TextView)rootView.findViewById(R.id.text_feed);
		footLayout.setOnClickListener(this);
		updateTextColor();
	}

	public void updateTextColor() {
		if (feedText != null) {
			// The color is read at call time, so calling this again after AppConfig.textColor
			// changes repaints the text.
			feedText.setTextColor(AppConfig.textColor);
		}
	}

	public View getView() {
		return rootView;
	}

	public void setVisible(boolean visible) {
		if (footLayout != null) {
			// GONE, not INVISIBLE, so a hidden footer takes no space.
			footLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == footLayout) {
			Intent intent = new Intent(activity, LifePublishActivity.class);
			intent.putExtra("feedBackSelectId", 601);
			intent.putExtra("flag", 1);
			activity.startActivity(intent);
		}
	}
}
