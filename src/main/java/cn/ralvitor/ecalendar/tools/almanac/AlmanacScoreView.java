/*
 * Draws a faint full ring with a solid arc over it, starting at 12 o'clock and going clockwise;
 * the arc's sweep is the score out of 100. setScore clamps the new score and animates the arc from
 * its currently drawn value to the new one. The animation runs as a chain of message 100 on a
 * HandlerHelper handler, ticking every 50 ms for 800 ms, with fraction eased by a
 * DecelerateInterpolator.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

public class AlmanacScoreView extends View implements HandlerHelper.MessageCallback {
	private RectF arcRect = new RectF();
	private Paint paint;
	private int strokeWidth;
	private int score;
	/**
	 * previousScore is where the current animation started; fraction runs from 0 to 1 across it,
	 * and onDraw interpolates between the two scores with it.
	 */
	private int previousScore;
	private int elapsed;
	private final int animDuration = 800;
	private float fraction;
	private DecelerateInterpolator interpolator;
	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
	private final int maxScore = 100;

	public AlmanacScoreView(Context context) {
		super(context);
		initPaint();
	}

	public AlmanacScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		strokeWidth = CommonUtils.dip2px(getContext(), 6.0F);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(getResources().getColor(R.color.color_e04d31_10));
		paint.setStrokeCap(Paint.Cap.ROUND);
		interpolator = new DecelerateInterpolator();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(getResources().getColor(R.color.color_e04d31_10));
		// The radius is inset by half the stroke width so the stroke stays inside the view; the
		// arc rectangle below uses the same inset.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeWidth / 2, paint);
		// Example: with previousScore 0, score 75 and fraction 1, the sweep is 360 * 75 / 100 =
		// 270 degrees, so the arc ends at 9 o'clock.
		paint.setColor(getResources().getColor(R.color.color_e04d31));
		arcRect.left = strokeWidth / 2;
		arcRect.top = strokeWidth / 2;
		arcRect.right = getWidth() - strokeWidth / 2;
		arcRect.bottom = getHeight() - strokeWidth / 2;
		// sweep animates from the previous score towards the current one
		canvas.drawArc(arcRect, -90, 360.0f * ((previousScore + (score - previousScore) * fraction) * 1.0f / maxScore),
				false, paint);
	}

	public void setScore(int newScore) {
		if (score == newScore) {
			return;
		}
		// The value drawn right now becomes the new start, so a score set mid-animation continues
		// from where the arc is. Example: previous 20, score 80, fraction 0.5 gives a start of 50.
		previousScore = Math.round(previousScore + (score - previousScore) * fraction);
		score = newScore;
		// The score is clamped to 0..maxScore, so the sweep stays within one full turn.
		if (score < 0) {
			score = 0;
		}
		if (score > maxScore) {
			score = maxScore;
		}
		elapsed = 0;
		// Pending ticks are removed first so that only one animation chain runs.
		handler.removeMessages(100);
		handler.sendEmptyMessage(100);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case 100:
			// The animation takes 16 ticks (elapsed 50, 100, ... 800). The last tick uses
			// interpolation(1) = 1, so the arc lands exactly on score, and the chain stops once
			// elapsed reaches 800.
			if (elapsed < animDuration) {
				elapsed += 50;
				fraction = interpolator.getInterpolation(1.0f * elapsed / animDuration);
				invalidate();
				handler.sendEmptyMessageDelayed(100, 50);
			}
			break;
		default:
			break;
		}
	}

}
