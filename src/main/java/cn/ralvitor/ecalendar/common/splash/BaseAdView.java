/*
 * Splash-ad base that adds a skip label at the top right of the ad's layout and counts down once a
 * second on the main thread. A subclass calls initSkipView in its constructor and startTimer once
 * the ad shows. It calls stopTimer when the user leaves early. The countdown ends by calling the
 * listener's onTimeout, and destroy stops it and runs recycleLater at most once.
 */
package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * A splash ad drawn by the app itself, with a "skip" button in rootLayout that counts the display
 * time down once the ad shows.
 */
public abstract class BaseAdView extends AdController {

	public interface SkipListener {
		void onTimeout();

		void onSkipClick();
	}

	protected RelativeLayout rootLayout;
	protected boolean released = false;
	private TextView skipView;
	private SkipListener skipListener;
	private long remaining;

	BaseAdView(Activity activity, ViewGroup container, AdCallback callback) {
		super(activity, container, callback);
	}

	/**
	 * Must run before startTimer, since the timer updates the label and listener set here; the
	 * label starts hidden so nothing shows while the ad loads.
	 */
	void initSkipView(RelativeLayout rootLayout, long duration, SkipListener listener) {
		this.rootLayout = rootLayout;
		this.remaining = duration;
		this.skipListener = listener;
		skipView = new TextView(activity);
		skipView.setTextColor(Color.WHITE);
		skipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		skipView.setBackgroundColor(0x66000000);
		int padding = CommonUtils.dip2px(activity, 8);
		skipView.setPadding(padding, padding / 2, padding, padding / 2);
		skipView.setVisibility(View.GONE);
		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skipListener != null) {
					skipListener.onSkipClick();
				}
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(skipView, params);
	}

	/** Shows the skip button and counts down; at zero the listener gets onTimeout. */
	void startTimer() {
		if (skipView != null) {
			skipView.setVisibility(View.VISIBLE);
		}
		// Clearing pending ticks first keeps a second call from running two countdowns at once,
		// which would count down twice as fast.
		timerHandler.removeMessages(1);
		timerHandler.sendEmptyMessage(1);
	}

	void stopTimer() {
		timerHandler.removeMessages(1);
	}

	/** Frees the ad's images once nothing draws them any more. */
	public void recycleLater() {
	}

	@Override
	public void destroy() {
		super.destroy();
		stopTimer();
		// The released flag makes repeated destroy calls recycle only once; subclasses also read
		// it to skip showing an ad after destroy.
		if (!released) {
			released = true;
			recycleLater();
		}
	}

	private Handler timerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				return;
			}
			if (remaining <= 0) {
				if (skipView != null) {
					skipView.setVisibility(View.GONE);
				}
				if (skipListener != null) {
					skipListener.onTimeout();
				}
			} else {
				if (skipView != null) {
					// Shows whole seconds rounded up: a duration of 2500 shows 3, 2, 1 (remaining
					// 2500, 1500, 500), and the fourth tick, a second later, finds -500 and times
					// out.
					skipView.setText("跳过 " + ((remaining + 999) / 1000));
				}
				remaining -= 1000;
				sendEmptyMessageDelayed(1, 1000);
			}
		}
	};
}
