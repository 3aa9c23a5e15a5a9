/*
 * Builds and binds one comment row. initViews inflates the layout once and wires the avatar and
 * the "more" icon to this listener. bind stores the comment bean, its position and an outside
 * listener, then fills in the nickname, circular avatar, text, formatted time and star score. A
 * null bean hides the row. Tapping the avatar opens ImageViewer with the avatar as its only
 * picture; tapping "more" forwards the click to the listener from bind.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentItemBean;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;

/**
 * 问答详情评论列表项
 */
public class KnowCommentItemView implements View.OnClickListener {
	private Activity activity;
	private KnowCommentItemBean commentBean;
	private View rootView;
	private TextView nickView, descView, timeView;
	private ETNetworkImageView avatarView;
	private ImageView moreView;
	private KnowRateView rateView;
	private ImageView bottomLineView;
	/**
	 * Receives the iv_more view, whose tag holds the bound position, so one listener shared by
	 * many rows can tell which row was tapped.
	 */
	private View.OnClickListener moreListener;
	private int position;

	public KnowCommentItemView(Activity activity) {
		this.activity = activity;
		initViews();
	}

	public View getView() {
		return rootView;
	}

	private void initViews() {
		// The layout is inflated with a null parent, so layout params on the XML root are not
		// applied here.
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_comment_item, null);
		nickView = (TextView) rootView.findViewById(R.id.tv_nick);
		descView = (TextView) rootView.findViewById(R.id.tv_desc);
		rateView = (KnowRateView) rootView.findViewById(R.id.rate_view);
		timeView = (TextView) rootView.findViewById(R.id.tv_time);
		avatarView = (ETNetworkImageView) rootView.findViewById(R.id.iv_avatar);
		avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		avatarView.setOnClickListener(this);
		moreView = (ImageView) rootView.findViewById(R.id.iv_more);
		moreView.setOnClickListener(this);

		bottomLineView = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
	}

	public void bind(KnowCommentItemBean bean, int pos, View.OnClickListener listener) {
		this.commentBean = bean;
		this.position = pos;
		this.moreListener = listener;
		bindData();
	}

	private void bindData() {
		// GONE keeps an empty row from taking up space in the list.
		if (commentBean == null) {
			rootView.setVisibility(View.GONE);
		} else {
			rootView.setVisibility(View.VISIBLE);
			// A non-null bean must carry a non-null user, because its name and avatar are read
			// directly.
			nickView.setText(commentBean.user.user_name);

			avatarView.loadImage(commentBean.user.avatar, R.drawable.person_default);
			// Null or empty content shows a placeholder string instead of a blank line.
			if (TextUtils.isEmpty(commentBean.content)) {
				descView.setText(activity.getString(R.string.know_comment_no_hint));
			} else {
				descView.setText(commentBean.content);
			}
			timeView.setText(CommonUtils.formatTime(commentBean.show_time));
			// The position is stored on the more view's tag, and moreListener reads it back from
			// the clicked view.
			moreView.setTag(position);
			rateView.setStarNum(commentBean.score);
			bottomLineView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_avatar:
				// Only a non-empty avatar path opens the viewer. Any exception from building or
				// starting the Intent is printed and swallowed.
				if (!TextUtils.isEmpty(commentBean.user.avatar)) {
					try {
						Intent viewerIntent = new Intent(activity, ImageViewer.class);
						// A single-entry pic_paths array with position 0 opens the viewer on that
						// one picture.
						viewerIntent.putExtra("pic_paths", new String[]{commentBean.user.avatar});
						viewerIntent.putExtra("position", 0);
						activity.startActivity(viewerIntent);
					} catch (Exception exp) {
						exp.printStackTrace();
					}

				}
				break;
			case R.id.iv_more:
				// Without a listener from bind, the tap does nothing.
				if (moreListener != null) {
					moreListener.onClick(v);
				}
				break;
		}
	}
}
