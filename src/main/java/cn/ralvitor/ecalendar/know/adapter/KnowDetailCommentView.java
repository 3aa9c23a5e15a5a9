/*
 * Holds a detail page's comment button area together with an ETADLayout that carries ad section
 * and parameter info. setAdParams configures the ad layout. updateVisibility decides from login
 * state, the ad section and the can-comment flag whether the container is shown. A button click
 * either opens CommentEditActivity for knowId or shows a tip, and reports a click event with the
 * stored section and parameter in both cases. setKnowId and updateVisibility set the state a click
 * reads.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.know.home.CommentEditActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

/**
 * 问答详情页的评价按钮容器
 */
public class KnowDetailCommentView implements View.OnClickListener {
	private Activity activity;
	private LinearLayout container;
	private View rootView;
	private ETADLayout adLayout;
	private int adSection;
	private String adParam;
	private int screenWidth, topOffset;
	private View commentButton;
	private int canComment;
	private long knowId;

	public KnowDetailCommentView(Activity activity) {
		this.activity = activity;
		// The top offset and screen width captured here are what refreshAd passes to reportView.
		topOffset = CommonUtils.getTopOffset(this.activity);
		screenWidth = AppConfig.screenWidth;
		initViews();
	}

	private void initViews() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.layout_know_detail_comment, null);
		container = (LinearLayout) rootView.findViewById(R.id.container_know_detail_pingjia);
		adLayout = (ETADLayout) rootView.findViewById(R.id.etad_view);
		commentButton = rootView.findViewById(R.id.btn_know_detail_comment);
		commentButton.setOnClickListener(this);
	}

	public View getView() {
		return rootView;
	}

	public void setAdParams(int adSection, String adParam) {
		this.adSection = adSection;
		this.adParam = adParam;

		adLayout.setAdInfo(adSection, 27, 0);
		adLayout.setPosInfo("", "", adParam);
	}

	public void refreshAd() {
		adLayout.reportView(topOffset, screenWidth);
	}

	public void setAdSection(int section) {
		// Passes canComment 0, so a later click shows the tip instead of opening the editor.
		updateVisibility(section, 0);
	}

	public void updateVisibility(int adSection, int canComment) {
		this.canComment = canComment;
		// The container is shown only to logged-in users, and then only when the section is 1 or
		// canComment is not 1. For example, section 2 with canComment 1 gives false || false, so
		// the container is hidden.
		boolean visible = AccountUtils.isLoggedIn(activity) && (adSection == 1 || (canComment != 1));
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getVisibility() {
		return container.getVisibility();
	}

	public void setKnowId(long id) {
		this.knowId = id;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_know_detail_comment:
				if (canComment == 1) {
					CommentEditActivity.start(activity, knowId);
				} else {
					CommonUtils.showToast(activity, R.string.know_comment_tips);
				}
				// The event is reported after either branch, so both opening the editor and
				// showing the tip count as clicks.
				StatisticsUtils.reportAdEvent("click", adSection, 27, 0, "", adParam);
				break;
			default:
				break;
		}
	}
}
