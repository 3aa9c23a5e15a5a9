/*
 * Shows a rotating one-line bar of KnowInfoBarBean texts in a ViewFlipper, using two TextViews
 * that take turns. Every 3000 ms the handler advances currentIndex, writes the next text into the
 * hidden TextView, flips to it and schedules itself again. Each item shown is registered on the
 * ETADLayout with its id and position, and then its exposure is reported. A click opens the topic
 * or class detail for the current item, chosen by level_type. pause and resume stop and restart
 * the timer; setData restarts rotation only when given a different list instance.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowInfoBarBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.know.home.KnowClassDetailActivity;
import cn.ralvitor.ecalendar.know.home.KnowTopicDetailsActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识库信息栏轮播view
 */
public class KnowInfoBarView implements View.OnClickListener {
	private Activity activity;
	private LinearLayout rootLayout,tipsLayout;
	private ViewFlipper flipper;
	/**
	 * This root is both the click target and the carrier of the current item's ad and position
	 * info.
	 */
	private ETADLayout rootView;
	private TextView firstText,secondText;
	private ArrayList<KnowInfoBarBean> infoBars;
	/**
	 * The only message code the handler acts on. Removing it cancels any pending rotation.
	 */
	private final int msgWhat = 1;
	/**
	 * Index in infoBars of the text now visible. Clicks and reporting read it.
	 */
	private int currentIndex = 0;

	public KnowInfoBarView(Activity activity) {
		this.activity = activity;
		initViews();
	}

	private void initViews() {
		rootLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.view_know_info_bar, null);
		flipper = (ViewFlipper) rootLayout.findViewById(R.id.view_flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_gold_task_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_gold_task_out));
		// These two TextViews are reused in turn. firstText is added in setData and secondText on
		// the first rotation.
		firstText = new TextView(activity);
		firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		firstText.setGravity(Gravity.CENTER_VERTICAL);
		firstText.setMaxLines(1);
		firstText.setEllipsize(TextUtils.TruncateAt.END);
		firstText.setTextColor(activity.getResources().getColor(R.color.color_333333));
		secondText = new TextView(activity);
		secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		secondText.setGravity(Gravity.CENTER_VERTICAL);
		secondText.setMaxLines(1);
		secondText.setEllipsize(TextUtils.TruncateAt.END);
		secondText.setTextColor(activity.getResources().getColor(R.color.color_333333));
		rootView = (ETADLayout) rootLayout.findViewById(R.id.ll_root);
		tipsLayout = (LinearLayout)rootLayout.findViewById(R.id.ll_tips);
		applyTipsBackground();
		rootView.setOnClickListener(this);
	}

	public View getView() {
		return rootLayout;
	}

	public void setData(ArrayList<KnowInfoBarBean> beans) {
		try {
			if (beans != null && beans.size() > 0) {
				// The lists are compared by reference. Passing the same instance again leaves
				// rotation as it is, even if its contents changed.
				if (this.infoBars != beans) {
					applyTipsBackground();
					this.infoBars = beans;
					rootView.setVisibility(View.VISIBLE);
					// Clearing the flipper and pending messages before restarting at index 0 keeps
					// a second timer or stale views from carrying over.
					flipper.removeAllViews();
					handler.removeMessages(msgWhat);
					currentIndex = 0;
					KnowInfoBarBean bean = infoBars.get(currentIndex);
					firstText.setText(bean.content);
					flipper.addView(firstText);
					reportItem(bean);
					updateLayout();
					// A single item is shown with no timer.
					if (beans.size() > 1) {
						handler.sendEmptyMessageDelayed(msgWhat, 3000);
					}
				}
			} else {
				// A null or empty list hides the bar. Any exception while binding also hides it,
				// in the catch below.
				rootView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootView.setVisibility(View.GONE);
		}
	}

	private void reportItem(KnowInfoBarBean bean) {
		if (bean != null) {
			String contentStr = "";
			if (bean.content_model != null) {
				contentStr = bean.content_model.toString();
			}
			JSONObject posJson = new JSONObject();
			try {
				posJson.put("category_id", -4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The id is narrowed to int for setAdInfo. The position string is "-1.6." followed by
			// the 1-based index, so index 2 gives "-1.6.3". The extra JSON carries category_id -4.
			rootView.setAdInfo((int) bean.id, 27, 0);
			rootView.setPosInfo(contentStr, "-1.6." + (currentIndex + 1),
					posJson.toString());
		}
	}

	public void updateLayout() {
		// The height is the top offset plus 46 dp and 40 dp, and the width is the screen width
		// minus 50 dp. Both are passed with the root view to ExposureTracker.
		int itemHeight = CommonUtils.getTopOffset(activity) + CommonUtils.dip2px(activity, 46.0F) + CommonUtils.dip2px(activity, 40.0F);
		int itemWidth = AppConfig.screenWidth - CommonUtils.dip2px(activity, 50.0F);
		ExposureTracker.reportExposure(rootView, itemHeight, itemWidth);
	}

	@Override
	public void onClick(View view) {
		if (view == rootView) {
			// The bounds check keeps currentIndex inside infoBars before reading it.
			if (infoBars != null && infoBars.size() > 0 && infoBars.size() > currentIndex && currentIndex >= 0) {
				KnowInfoBarBean bean = infoBars.get(currentIndex);
				if (bean != null) {
					rootView.reportClick();
					// level_type 0 opens a topic and 1 opens a class. Other values report the
					// click but open nothing.
					if (bean.level_type == 0) {
						// 跳转到topic
						Intent intent = new Intent(activity, KnowTopicDetailsActivity.class);
						intent.putExtra("item_id", bean.article_id);
						activity.startActivity(intent);
					} else if(bean.level_type == 1) {
						// 跳转到class
						Intent intent = new Intent(activity, KnowClassDetailActivity.class);
						intent.putExtra("item_id", bean.article_id);
						activity.startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this view, so
	 * rotation runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case msgWhat:
					// 发一条，去掉一条，替换为第二条
					if (infoBars != null && infoBars.size() > 0) {
						// The index wraps to 0 after the last item. With 3 items it goes 0, 1, 2,
						// 0.
						if (currentIndex + 1 < infoBars.size()) {
							currentIndex++;
						}else {
							currentIndex = 0;
						}
						KnowInfoBarBean bean = infoBars.get(currentIndex);
						// The new text goes into whichever view is not showing, so it is ready
						// before showNext animates it in.
						if (flipper.getCurrentView() == firstText) {
							secondText.setText(bean.content);
							// secondText has no parent only on the first rotation. After that the
							// flipper holds both views and alternates between them.
							if (secondText.getParent() == null) {
								flipper.addView(secondText);
							}
						}else if (flipper.getCurrentView() == secondText) {
							firstText.setText(bean.content);
						}
						flipper.showNext();
						reportItem(bean);
						updateLayout();
						// Schedules the next rotation. The cycle continues until pause or setData
						// removes the pending message.
						handler.sendEmptyMessageDelayed(msgWhat, 3000);
					}
					break;
			}
		}
	};

	private void applyTipsBackground(){
		if (tipsLayout != null) {
			CommonUtils.setRoundBackground(tipsLayout, 1, activity.getResources().getColor(R.color.color_f5f5f5),
					activity.getResources().getColor(R.color.color_f5f5f5), activity.getResources().getColor(R.color.color_f5f5f5),
					activity.getResources().getColor(R.color.color_f5f5f5),
					CommonUtils.dip2px(activity, 4.0F));
		}
	}

	/**
	 * Set only by pause. resume acts only while it is true.
	 */
	private boolean paused = false;

	public void pause() {
		this.paused = true;
		if (handler.hasMessages(msgWhat)) {
			handler.removeMessages(msgWhat);
		}
	}

	/**
	 * Acts only after pause() has been called since the last resume(), and only when there is more
	 * than one item to rotate.
	 */
	public void resume() {
		if (paused) {
			paused = false;
			// Removing before sending keeps at most one rotation pending.
			handler.removeMessages(msgWhat);
			if (infoBars != null && infoBars.size() > 1) {
				handler.sendEmptyMessageDelayed(msgWhat, 3000);
			}
		}
	}
}
