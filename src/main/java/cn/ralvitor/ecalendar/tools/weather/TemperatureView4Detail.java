/*
 * Draws a smoothed high and low temperature curve over every day in the list, with a dot and
 * degree label on each point and a date under each column. setData supplies the list, the selected
 * index and the pixel size. It runs layoutPoints to store each point's coordinates in the
 * DailyWeather entries, then buildCurves to derive two Bézier control points per segment from
 * them, then requestLayout so onMeasure adopts the size. onDraw only reads these stored
 * coordinates and control points, dimming everything before the selected day. Values of 1000 or
 * more count as missing.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class TemperatureView4Detail extends View {
	private int textSize = 16;
	private ArrayList<DailyWeather> dayList = new ArrayList<DailyWeather>();
	private int viewWidth = 0, viewHeight = 0;
	/**
	 * Pixel layout set by layoutPoints: stepX is one column per day, halfStep centers points in it
	 * and stepY is the row height.
	 */
	private float halfStep = 0, paddingTop = 5, stepX = 10, stepY = 20;
	private int columnCount = 6, rowCount = 7;
	private Path highTempPath, highTempPastPath, lowTempPath, lowTempPastPath;
	/**
	 * Reused for every segment in onDraw and reset before each cubic.
	 */
	private Path curvePath = new Path();
	float margin = 10, labelOffset = 20;
	private Paint linePaint, circlePaint;
	private float pointRadius;
	private int selectedIndex = -1;
	private final float density;
	
	/**
	 * Index i joins day i to day i + 1; both lists are rebuilt by buildCurves.
	 */
	private ArrayList<BezierSegment> highCurves, lowCurves;

	public TemperatureView4Detail(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Forces a software layer on API 11 and up, where layer types exist; the saveLayer and
		// SRC-mode dots in onDraw draw on it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		highCurves = new ArrayList<BezierSegment>();
		lowCurves = new ArrayList<BezierSegment>();
		
		density = getResources().getDisplayMetrics().density;
		
		textSize = (int) (12*density);
		
		labelOffset = 20*density;
		pointRadius = 3*density;

		// 初始化线画笔
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeJoin(Join.ROUND);
		linePaint.setStrokeCap(Cap.ROUND);

		
		circlePaint = new Paint();
	    circlePaint.setAntiAlias(true);
	    circlePaint.setColor(getResources().getColor(R.color.white_50));
	    circlePaint.setDither(true);
	    // SRC makes each dot replace the layer pixels beneath it instead of blending, so a
	    // half-transparent dot shows no curve line through it.
	    circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and takes exactly the size passed to setData; before
		// that call both are 0.
		super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
	}
	
	private void layoutPoints() {
		if (dayList == null || dayList.size() == 0 || viewHeight == 0) {
			return;
		}

		// 横向步长，纵向步长，空白刻度
		{
			// Both operands are int, so the column width is truncated before it becomes a float:
			// 1000px over 7 days gives 142, and halfStep 71. Every day gets its own column.
			stepX = viewWidth / dayList.size();
			halfStep = stepX / 2;

			paddingTop = 10*density;
			rowCount = 7;
			// labelOffset is always reserved under the last row for the dates.
			stepY = (viewHeight - paddingTop * 2-labelOffset) / (rowCount - 1);
		}

		// 计算温差刻度
		float highestTemp = -100;
		float lowestTemp = 100;
		for (int i = 0; i < dayList.size(); i++) {
			DailyWeather dw = dayList.get(i);
			if (dw.high < 1000) {// 大于等于1000为数据不存在
				if (dw.high > highestTemp) {
					highestTemp = dw.high;
				}
			}
			if (dw.low < 1000) {// 大于等于1000为数据不存在
				if (dw.low < lowestTemp) {
					lowestTemp = dw.low;
				}
			}
		}
		// 将各个温度点坐标计算出来：x,y
		// 方式：根据天数序号和行列数算出X
		// 根据最高和最低气温和行数算出Y
		float deltaDegree = highestTemp - lowestTemp;
		float minTemp = lowestTemp;
		float degreeScale = deltaDegree == 0 ? 1 : deltaDegree / (rowCount - 3);// 保留上面1行空白，下面2行空白

		// 计算出各个气温点坐标
		highTempPath = null;
		lowTempPath = null;
		highTempPastPath = null;
		lowTempPastPath = null;
		for (int i = 0; i < dayList.size(); i++) {
			float tmpX;
			float tmpY;
			// 低温点坐标
			tmpX = halfStep + stepX * i;
			dayList.get(i).lowX = tmpX;
			if (dayList.get(i).low < 1000) {
				// Same mapping as the six-day chart: with a range of 18 to 30, degreeScale is 3
				// and a reading of 24 sits on row 5 - 2 = 3.
				tmpY = paddingTop + stepY * (rowCount - 2) - ((dayList.get(i).low - minTemp) / degreeScale) * stepY;
				dayList.get(i).lowY = tmpY;
			}

			// 高温点坐标
			tmpX = halfStep + stepX * i;
			dayList.get(i).highX = tmpX;
			if (dayList.get(i).high < 1000) {
				tmpY = paddingTop + stepY * (rowCount - 2) - ((dayList.get(i).high - minTemp) / degreeScale) * stepY;
				dayList.get(i).highY = tmpY;
			}
		}
	}

	/**
	 * Control point stored as whole pixels.
	 */
	private class ControlPoint{
		public ControlPoint() {
		}
		int pointX;
		int pointY;
	}

	/**
	 * Both control points of one cubic segment.
	 */
	private class BezierSegment{
		ControlPoint controlPoint1;
		ControlPoint controlPoint2;
		public BezierSegment(){
			controlPoint1 = new ControlPoint();
			controlPoint2 = new ControlPoint();
		}
	}
	
	/**
	 * Returns the control points of the cubic from the second to the third point, with the first
	 * and fourth as neighbours. Each control point is its end point plus 0.6 times the vector from
	 * a split point to the middle segment's midpoint (X2, Y2). Each split point lies between
	 * adjacent midpoints at the ratio of adjacent segment lengths. Example:
	 * (0,10),(10,10),(20,10),(30,10) give split points at x 10 and 20 and control points at x 13
	 * and 17, y 10, a straight segment.
	 */
	private BezierSegment controlSegment(float firstX, float firstY,
            float secondX, float secondY, float thirdX, float thirdY, float fourthX, float fourthY) {
        
        float X1 = (firstX + secondX) / 2;                 
        float Y1 = (firstY + secondY) / 2;                 
        float X2 = (secondX + thirdX) / 2;                 
        float Y2 = (secondY + thirdY) / 2;                 
        float X3 = (thirdX + fourthX) / 2;                 
        float Y3 = (thirdY + fourthY) / 2;                 
  
        float distance1 = (float) Math.sqrt((secondX - firstX) * (secondX - firstX) + (secondY - firstY) * (secondY - firstY));                 
        float distance2 = (float) Math.sqrt((thirdX - secondX) * (thirdX - secondX) + (thirdY - secondY) * (thirdY - secondY));                 
        float distance3 = (float) Math.sqrt((fourthX - thirdX) * (fourthX - thirdX) + (fourthY - thirdY) * (fourthY - thirdY));  
        
        // The longer the earlier segment is relative to the next, the closer the split point moves
        // toward the later midpoint.
        float scaleSegmentsA = distance1 / (distance1 + distance2);                 
        float scaleSegmentsB = distance2 / (distance2 + distance3);                 
  
        float newMiddle1X = X1 + scaleSegmentsA * (X2 - X1);                 
        float newMiddle1Y = Y1 + scaleSegmentsA * (Y2 - Y1);                 
        float newMiddle2X = X2 + scaleSegmentsB * (X3 - X2);                 
        float newMiddle2Y = Y2 + scaleSegmentsB * (Y3 - Y2);                            
        
        BezierSegment curve = new BezierSegment();
        // The int cast truncates toward zero, so control points snap to whole pixels.
        curve.controlPoint1.pointX = (int) ((X2 - newMiddle1X) * 0.6f + newMiddle1X + secondX - newMiddle1X);
        curve.controlPoint1.pointY = (int) ((Y2 - newMiddle1Y) * 0.6f + newMiddle1Y + secondY - newMiddle1Y);
        curve.controlPoint2.pointX = (int) ((X2 - newMiddle2X) * 0.6f + newMiddle2X + thirdX - newMiddle2X);
        curve.controlPoint2.pointY = (int) (0.6f * (Y2 - newMiddle2Y) + newMiddle2Y + thirdY - newMiddle2Y);
        return curve;
    }
	
	private void buildCurves() {
		try {
			highCurves.clear();
			lowCurves.clear();

			// One segment per adjacent pair of days; a single day yields none.
			for (int i = 0; i < dayList.size() - 1; i++) {
				if (i == 0) {
					// 第一个点只有3个控制点
					int next = Math.min(i + 2, dayList.size() - 1);
					// getHeight() is the height from the last layout pass, not the viewHeight just
					// passed to setData, because requestLayout runs after this.
					highCurves.add(controlSegment(dayList.get(0).highX - stepX, getHeight() / 2, dayList.get(i).highX, dayList
							.get(i).highY, dayList.get(i + 1).highX, dayList.get(i + 1).highY, dayList.get(next).highX,
							dayList.get(next).highY));

					lowCurves.add(controlSegment(dayList.get(0).lowX - stepX, getHeight() / 2, dayList.get(i).lowX, dayList
							.get(i).lowY, dayList.get(i + 1).lowX, dayList.get(i + 1).lowY, dayList.get(next).lowX, dayList
							.get(next).lowY));
				} else if (i == dayList.size() - 2) {
					// 最后个点只有3个控制点
					highCurves.add(controlSegment(dayList.get(i - 1).highX, dayList.get(i - 1).highY, dayList.get(i).highX,
							dayList.get(i).highY, dayList.get(i + 1).highX, dayList.get(i + 1).highY, dayList.get(i + 1).highX,
							getHeight() / 2));

					lowCurves.add(controlSegment(dayList.get(i - 1).lowX, dayList.get(i - 1).lowY, dayList.get(i).lowX,
							dayList.get(i).lowY, dayList.get(i + 1).lowX, dayList.get(i + 1).lowY, dayList.get(i + 1).lowX,
							getHeight() / 2));
				} else {
					// 中间的点有4个控制点
					highCurves.add(controlSegment(dayList.get(i - 1).highX, dayList.get(i - 1).highY, dayList.get(i).highX,
							dayList.get(i).highY, dayList.get(i + 1).highX, dayList.get(i + 1).highY, dayList.get(i + 2).highX,
							dayList.get(i + 2).highY));

					lowCurves.add(controlSegment(dayList.get(i - 1).lowX, dayList.get(i - 1).lowY, dayList.get(i).lowX,
							dayList.get(i).lowY, dayList.get(i + 1).lowX, dayList.get(i + 1).lowY, dayList.get(i + 2).lowX,
							dayList.get(i + 2).lowY));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The sizes drive both onMeasure and the layout, and buildCurves must follow layoutPoints
	 * because it reads the coordinates just written.
	 */
	public void setData(ArrayList<DailyWeather> list, int selectedIndex, int viewWidth, int viewHeight) {
		this.dayList = list;
		this.selectedIndex = selectedIndex;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		layoutPoints();
		buildCurves();
		requestLayout();
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dayList.size() <= 0) {
			return;
		}
		// Draws into an offscreen layer, so the SRC dots overwrite only curve pixels drawn in this
		// pass; restoreToCount composites the layer at the end.
		int saveCount = canvas.saveLayer(0,0, viewWidth, viewHeight, null, Canvas.MATRIX_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				|Canvas.FULL_COLOR_LAYER_SAVE_FLAG| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(Color.argb(68, 0xff, 0xff, 0xff));
		linePaint.setStrokeWidth(CommonUtils.dip2px(getContext(), 1));
		linePaint.setAntiAlias(true);
	    
		// 画气温曲线
			linePaint.setTextSize(textSize);
			for (int i = 0; i < dayList.size(); i++) {
				linePaint.setStyle(Style.STROKE);
				// A segment is drawn only when both of its ends have data; segments starting
				// before the selected day use the _50 colour, so the one leaving the selected day
				// is already full colour.
				if (i < dayList.size() - 1 && dayList.get(i).low < 1000 && dayList.get(i + 1).low < 1000) {
					if (i < selectedIndex) {
						linePaint.setColor(getResources().getColor(R.color.color_f9ca1b_50));
					} else {
						linePaint.setColor(getResources().getColor(R.color.color_f9ca1b));
					}
					curvePath.reset();
					curvePath.moveTo(dayList.get(i).lowX,dayList.get(i).lowY);
					curvePath.cubicTo(lowCurves.get(i).controlPoint1.pointX, lowCurves.get(i).controlPoint1.pointY, lowCurves.get(i).controlPoint2.pointX, lowCurves.get(i).controlPoint2.pointY, dayList.get(i + 1).lowX, dayList.get(i + 1).lowY);
					canvas.drawPath(curvePath, linePaint);
				}
				if (i < dayList.size() - 1 && dayList.get(i).high < 1000 && dayList.get(i + 1).high < 1000) {
					if (i < selectedIndex) {
						linePaint.setColor(getResources().getColor(R.color.color_fe9c32_50));
					} else {
						linePaint.setColor(getResources().getColor(R.color.color_fe9c32));
					}
					curvePath.reset();
					curvePath.moveTo(dayList.get(i).highX,dayList.get(i).highY);
					curvePath.cubicTo(highCurves.get(i).controlPoint1.pointX, highCurves.get(i).controlPoint1.pointY, highCurves.get(i).controlPoint2.pointX, highCurves.get(i).controlPoint2.pointY, dayList.get(i + 1).highX, dayList.get(i + 1).highY);
					canvas.drawPath(curvePath, linePaint);
				}
				linePaint.setStyle(Style.FILL);
				if (i == selectedIndex) {
					linePaint.setColor(Color.WHITE);
					// The date baseline sits labelOffset + 8 below the last row, in the band
					// reserved by layoutPoints.
					canvas.drawText(dayList.get(i).dateText, dayList.get(i).highX - textSize, paddingTop + stepY * (rowCount - 1) + labelOffset + 8, linePaint);
				} else {
					linePaint.setColor(Color.WHITE);
					canvas.drawText(dayList.get(i).dateText, dayList.get(i).highX - textSize, paddingTop + stepY * (rowCount - 1) + labelOffset + 8, linePaint);
				}
				// 画最低气温文字
				if (dayList.get(i).low < 1000) {
					if (i < selectedIndex) {
						circlePaint.setColor(getResources().getColor(R.color.white_50));
						canvas.drawCircle(dayList.get(i).lowX, dayList.get(i).lowY, pointRadius, circlePaint);
					}else{
						circlePaint.setColor(getResources().getColor(R.color.color_f9ca1b));
						canvas.drawCircle(dayList.get(i).lowX, dayList.get(i).lowY, pointRadius, circlePaint);
					}
					// Labels for past days use white_50 and the rest plain white; low labels sit
					// below the dot and high labels half a labelOffset above it.
					if (i < selectedIndex) {
						linePaint.setColor(getResources().getColor(R.color.white_50));
						canvas.drawText(dayList.get(i).low + "°", dayList.get(i).lowX - textSize / 3 * 2, dayList.get(i).lowY + labelOffset, linePaint);
					} else {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).low + "°", dayList.get(i).lowX - textSize / 3 * 2, dayList.get(i).lowY + labelOffset, linePaint);
					}
				}

				// 画最高气温文字
				if (dayList.get(i).high < 1000) {
					if (i < selectedIndex) {
						circlePaint.setColor(getResources().getColor(R.color.white_50));
						canvas.drawCircle(dayList.get(i).highX, dayList.get(i).highY, pointRadius, circlePaint);
					}else{
						circlePaint.setColor(getResources().getColor(R.color.color_fe9c32));
						canvas.drawCircle(dayList.get(i).highX, dayList.get(i).highY, pointRadius, circlePaint);
					}
					if (i < selectedIndex) {
						linePaint.setColor(getResources().getColor(R.color.white_50));
						canvas.drawText(dayList.get(i).high + "°", dayList.get(i).highX - textSize / 3 * 2, dayList.get(i).highY - labelOffset / 2, linePaint);
					} else {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).high + "°", dayList.get(i).highX - textSize / 3 * 2, dayList.get(i).highY - labelOffset / 2, linePaint);
					}
				}
			}
			canvas.restoreToCount(saveCount);
		}

}
