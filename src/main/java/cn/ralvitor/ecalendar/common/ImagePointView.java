/*
 * Draws an image with an optional filled dot in its top-right corner, redrawn when the dot is
 * toggled or recoloured while shown.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImagePointView extends ImageView {
	private Paint paint;
	private boolean pointVisible = false;
	private int pointRadius = 9;
	private int pointColor = 0xffff0000;
	
	public ImagePointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImagePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagePointView(Context context) {
		super(context);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawPoint(canvas);
    }
	
	private void drawPoint(Canvas canvas){
		if(pointVisible){
			if(paint == null){
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
			}
			paint.setColor(pointColor);
			// The centre sits one radius in from the right and top edges, so the dot touches both.
			// Example: width 100 and radius 9 give a centre at (91, 9).
			canvas.drawCircle(getWidth()-pointRadius, pointRadius, pointRadius, paint);
		}
	}
	
	public void setPointVisible(boolean isVisble){
		// Setting the same value again skips the redraw.
		if(isVisble != pointVisible){
			pointVisible = isVisble;
			postInvalidate();
		}
	}
	
	public void setPointColor(int color){
		pointColor = color;
		if(pointVisible){
			postInvalidate();
		}
	}
}
