/*
 * Draws a horizontal icon strip that fills with progress. An "empty" bitmap is stretched over the
 * whole area, and the matching "filled" bitmap is drawn over the left part in proportion to
 * progress/maxProgress. setType picks one of three bitmap pairs, setFilled swaps in an alternate
 * pair for the current type, and setProgress moves the right edge of the filled region. Nothing is
 * drawn until setType or setFilled has loaded bitmaps.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class YunShiProgressView extends View {

	/**
	 * At least 1, taken from the styleable's first attribute when present, so the width
	 * calculation never divides by zero.
	 */
	private int maxProgress = 1;

	private int progress = 0;

	/**
	 * A value of 0, 1 or 2 selects the bitmap pair; any other value leaves the bitmaps unchanged.
	 */
	private int type = 0;
	
	private Paint paint;

	private int mWidth = 0;
	private int mHeight = 0;
	
	private Rect fullRect;
	private Rect progressRect;
	
	private Bitmap emptyBitmap;
	private Bitmap filledBitmap;
	public YunShiProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.yunshi_progress);
		if (a.hasValue(0)) {
			maxProgress = a.getInteger(0, 0);
			maxProgress = Math.max(maxProgress, 1);
		}
		a.recycle();
		// The drawing area is fixed at 80dp by 12dp, independent of the measured view size.
		mWidth = CommonUtils.dip2px(context, 80);
		mHeight = CommonUtils.dip2px(context, 12);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		fullRect = new Rect(0, 0, mWidth, mHeight);
		// Starts at zero width because progress is 0.
		progressRect = new Rect(0, 0, mWidth * progress/maxProgress, mHeight);
	}

	public void setType(int type) {
		this.type = type;
		if (type == 0) {
			emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_gry );
			filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_red);
		} else if (type == 1) {
			emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_gry );
			filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_blue);
		} else if (type == 2) {
			emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_gry );
			filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_yellow);
		}
	}
	
	public void setHighlight(boolean highlight) {
		setFilled(highlight);
	}

	/**
	 * Uses the type set by setType; with the default type 0 it loads a heart pair. Unlike setType,
	 * it also invalidates.
	 */
	public void setFilled(boolean filled) {
		if (type == 0) {
			if (filled) {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_red_2);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_red_1);
			} else {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_gry);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_heart_red);
			}
		} else if (type == 1) {
			if (filled) {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_blue_2);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_blue_1);
			} else {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_gry);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_strar_blue);
			}
		} else if (type == 2) {
			if (filled) {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_yellow_2);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_yellow_1);
			} else {
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_gry);
				filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_luck_money_yellow);
			}
		}
		invalidate();
	}

	public void setProgress(int progress) {
		// Values outside 0..maxProgress are ignored but still trigger a redraw. For example,
		// mWidth 240, max 5 and progress 3 give a right edge of 144.
		if (progress >= 0 && progress <= maxProgress) {
			this.progress = progress;
			progressRect.right = mWidth * this.progress/maxProgress;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (emptyBitmap != null) {
			canvas.drawBitmap(emptyBitmap, null,fullRect, paint);
		}
		if (filledBitmap != null) {
			// The same rect serves as source and destination, so the filled bitmap's own left
			// slice is copied to the same spot without scaling and covers only that part of the
			// empty bitmap.
			canvas.drawBitmap(filledBitmap, progressRect, progressRect, paint);
		}
	}
}
