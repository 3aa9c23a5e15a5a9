/*
 * Shows a guide overlay with a topic text and a pull-hand image that animates repeatedly while the
 * view is attached. A tap on the view's background goes to an OnSingleClickListener, while a tap
 * on the close image plays an exit animation that ends by removing the view from its parent. When
 * the parent is in a window, that removal runs onDetachedFromWindow, which stops the hand
 * animation and tells the OnDetachedFromWindowListener, so a caller learns of the dismissal
 * through that listener.
 */
package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.ecalendar.R;

public class NightGuideView extends FrameLayout {
	@BindView(R.id.tv_night_topic) TextView mTvNightTopic;
	@BindView(R.id.iv_pull_hand) ImageView mIvPullHand;
	@BindView(R.id.iv_close) ImageView mIvClose;

	private OnDetachedFromWindowListener detachedListener;
	private OnSingleClickListener singleClickListener;
	public NightGuideView(Context context) {
		this(context,null);
	}

	public NightGuideView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	/**
	 * All constructors funnel here, and field initializers such as clickListener have already run
	 * when initView is called, so the listener set there is non-null.
	 */
	public NightGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs,defStyleAttr);
		initView();
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Loaded anew on each attach because onDetachedFromWindow clears the animation.
		Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.top_bottom_repeat);
		if(mIvPullHand !=null) {
			mIvPullHand.startAnimation(anim);
		}
	}

	private void initView(){
		inflate(getContext(), R.layout.include_night_guide,this);
		// ButterKnife finds NightGuideView_ViewBinding for this class; it fills the three fields
		// and wires the close image to onViewClicked.
		ButterKnife.bind(this);
		setOnClickListener(clickListener);
	}

	public void setNightTopic(String topicString){
		// A null or empty topic leaves the inflated text unchanged.
		if(! TextUtils.isEmpty(topicString)){
			mTvNightTopic.setText(topicString);
		}
	}

	private android.view.View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(singleClickListener!=null){
				singleClickListener.onSingleClick();
			}
		}
	};

	public void setOnDetachedFromWindowListener(OnDetachedFromWindowListener detachedListener) {
		this.detachedListener = detachedListener;
	}

	public void setOnSingleClickListener(OnSingleClickListener singleClickListener) {
		this.singleClickListener = singleClickListener;
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mIvPullHand !=null) {
			mIvPullHand.clearAnimation();
		}
		// Fires on any detach, including the removeView at the end of showExitAnimation.
		if(detachedListener!=null){
			detachedListener.onDetached();
		}
	}

	public void showEnterAnimation(){
		Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.anim_top_enter);
		startAnimation(anim);
	}
	public void showExitAnimation(){
		Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.anim_top_exit);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			
			}

			@Override public void onAnimationEnd(Animation animation) {
				final ViewParent parent = getParent();
				// Only a ViewGroup parent can remove the view; with no parent nothing happens and
				// the view stays where it is.
				if(parent != null && parent instanceof ViewGroup) {
					((ViewGroup)parent).removeView(NightGuideView.this);
				}
			}

			@Override public void onAnimationRepeat(Animation animation) {
			
			}
		});
		startAnimation(anim);
	}

	@OnClick public void onViewClicked() {
		showExitAnimation();
	}

	/**
	 * Passing false stops background taps from reaching clickListener, even though
	 * setOnClickListener in initView had made the view clickable.
	 */
	public void setCanClickable(boolean canClickable){
		setClickable(canClickable);
	}
	public interface OnSingleClickListener {
		void onSingleClick();
	}
	interface OnDetachedFromWindowListener{
		void onDetached();
	}
}
