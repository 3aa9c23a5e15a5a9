/*
 * Plots up to six days of high and low temperatures as two polylines on an ImageView, with an icon
 * and a degree label at each point and a date label under each column. setData or setSize stores
 * the input and calls layoutPoints. layoutPoints scales temperatures to rows, writes each point's
 * coordinates back into the DailyWeather entries and builds the paths. onDraw reads those fields
 * and paths, running layoutPoints again first when the measured size differs from the stored one.
 * Values of 1000 or more get no path point, icon or label.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class TemperatureView extends ImageView {
	/**
	 * Label text size in pixels; the constructor replaces the default with 12 times the display
	 * density, truncated to int.
	 */
	private int textSize = 16;
	private ArrayList<DailyWeather> dayList = new ArrayList<DailyWeather>();
	private float viewWidth = 0, viewHeight = 0;
	/**
	 * Layout metrics in pixels set by layoutPoints: stepX is the column width, paddingX centers
	 * each point in its column and stepY is the row height.
	 */
	private float spareOffset = 0, paddingX = 0, paddingTop = 5, stepX = 10, stepY = 20;
	private int columnCount = 6, rowCount = 7;
	/**
	 * Temperature scale set by layoutPoints: minTemp maps to the second-to-last row and
	 * degreeScale is the number of degrees one row spans.
	 */
	private float degreeScale = 2, minTemp = 15;
	/**
	 * Past paths hold points up to and including selectedIndex and future paths hold points from
	 * selectedIndex on, so the two meet at the selected day; a path that receives no point stays
	 * null.
	 */
	private Path highTempFuturePath, highTempPastPath, lowTempFuturePath, lowTempPastPath;
	float iconHalfSize = 10, labelOffset = 20;
	private Paint  linePaint, fillPaint, iconPaint;
	float baseRadius = 20, pointRadius = 17;
	private boolean dirty = false;
	/**
	 * With -1 every point falls on the future paths; with an index at or past the last plotted day
	 * every point falls on the past paths.
	 */
	private int selectedIndex = -1;
	private boolean layoutReady = false;
	/**
	 * In widget mode the date labels are not drawn, and layoutPoints gives their band to the chart
	 * rows.
	 */
	private boolean widgetMode = false;
	private final float density;
	
	private Bitmap dayIcon, nightIcon, greyIcon;

	public TemperatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
		nightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_night);
		greyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_grey);
		// Half the day icon's width is used as both the horizontal and the vertical offset for all
		// three icons.
		iconHalfSize = dayIcon.getWidth()/2;
		textSize = (int) (12*density);
		labelOffset = 20*density;
		baseRadius = 6*density;
		pointRadius = 6*density;
		// 初始化线画笔
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeJoin(Join.ROUND);
		linePaint.setStrokeCap(Cap.ROUND);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(0xa6000000);
		fillPaint.setStrokeJoin(Join.ROUND);
		fillPaint.setStrokeCap(Cap.ROUND);

		iconPaint = new Paint();
		iconPaint.setAntiAlias(true);
		iconPaint.setDither(true);
		iconPaint.setStyle(Style.FILL);
		iconPaint.setStrokeJoin(Join.ROUND);
		iconPaint.setStrokeCap(Cap.ROUND);

	}

	/**
	 * Lays out at once with the given size; onDraw still replaces it with the measured size if the
	 * two differ.
	 */
	public void setSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		layoutPoints();
	}
	private void layoutPoints(){
		// Without data or a height there is nothing to scale, so the previous coordinates and
		// paths are left as they were.
		if (dayList == null || dayList.size() == 0 || viewHeight == 0) {
			return;
		}
		paddingX = 0;

		// 横向步长，纵向步长，空白刻度
		{
			columnCount = 6;
			// The width is always split into six columns whatever the number of days, e.g. 600px
			// gives stepX 100 and the first point at x 50.
			stepX = viewWidth/ columnCount;
			paddingX = stepX/2;

			paddingTop = 10*density;
			rowCount = 7;
			// paddingTop is kept above and below, labelOffset is left for the date labels under the
			// last row (drawn outside widget mode), and the rest is split into six gaps between
			// seven rows.
			stepY = (viewHeight - paddingTop * 2 - (widgetMode ? 0 : labelOffset)) / (rowCount - 1);
		}

		// 计算温差刻度
		float highestTemp = -100;
		float lowestTemp = 100;
		// Scans every entry, including any beyond the six that are plotted; any real reading
		// replaces the -100 and 100 starting values.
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
		minTemp = lowestTemp;
		degreeScale = deltaDegree == 0 ? 1 : deltaDegree / (rowCount - 3);// 保留上面1行空白，下面2行空白

		// 计算出各个气温点坐标
		highTempFuturePath = null;
		lowTempFuturePath = null;
		highTempPastPath = null;
		lowTempPastPath = null;
		// Only the first six days get coordinates and path points, matching the six columns.
		for (int i = 0; i < dayList.size()&&i<6 ; i++) {
			float tmpX;
			float tmpY;
			// 生成低温path
			tmpX = paddingX + stepX * i;
			dayList.get(i).lowX = tmpX;
			if (dayList.get(i).low < 1000) {
				// Example: lows down to 18 and highs up to 30 give degreeScale 3, so 18 lands on
				// row 5 (paddingTop + 5 * stepY) and 30 on row 1; with equal extremes every point
				// sits on row 5.
				tmpY = paddingTop + stepY * (rowCount - 2) - ((dayList.get(i).low - minTemp) / degreeScale) * stepY;
				dayList.get(i).lowY = tmpY;
				// The selected day passes both checks, so it ends the past path and starts the
				// future one. A missing day is skipped, so lineTo joins its neighbours directly.
				if (i >= selectedIndex) {
					if (lowTempFuturePath == null) {
						lowTempFuturePath = new Path();
						lowTempFuturePath.moveTo(tmpX, tmpY);
					} else {
						lowTempFuturePath.lineTo(tmpX, tmpY);
					}
				}
				if (i <= selectedIndex) {
					if (lowTempPastPath == null) {
						lowTempPastPath = new Path();
						lowTempPastPath.moveTo(tmpX, tmpY);
					} else {
						lowTempPastPath.lineTo(tmpX, tmpY);
					}
				}
			}

			// 生成高温path
			tmpX = paddingX + stepX * i;
			dayList.get(i).highX = tmpX;
			if (dayList.get(i).high < 1000) {
				tmpY = paddingTop + stepY * (rowCount - 2) - ((dayList.get(i).high - minTemp) / degreeScale) * stepY;
				dayList.get(i).highY = tmpY;
				if (i >= selectedIndex) {
					if (highTempFuturePath == null) {
						highTempFuturePath = new Path();
						highTempFuturePath.moveTo(tmpX, tmpY);
					} else {
						highTempFuturePath.lineTo(tmpX, tmpY);
					}
				}
				if (i <= selectedIndex) {
					if (highTempPastPath == null) {
						highTempPastPath = new Path();
						highTempPastPath.moveTo(tmpX, tmpY);
					} else {
						highTempPastPath.lineTo(tmpX, tmpY);
					}
				}
			}
		}
		layoutReady = true;
	}
	public void setData(ArrayList<DailyWeather> list, int selectedIndex) {
		this.dayList = list;
		this.selectedIndex = selectedIndex;
		layoutPoints();

		invalidate();
	}
	/**
	 * Takes effect at the next layoutPoints run (setSize, setData or a size change seen in
	 * onDraw); it does not invalidate.
	 */
	public void setWidgetBoolean( boolean widgetMode){
		this.widgetMode = widgetMode;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (dayList.size() <= 0) {
			return;
		}
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		// Keeps the layout in step with the real view size; this also covers data set before
		// measurement, since layoutPoints returns early while the height is 0.
		if(this.viewWidth != viewWidth || this.viewHeight != viewHeight){
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			layoutPoints();
		}
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(Color.argb(68, 0xff, 0xff, 0xff));
		linePaint.setStrokeWidth(1);

		// 画气温折线
			linePaint.setAntiAlias(false);
			linePaint.setAntiAlias(true);
			// Past segments are drawn white; the future low line is blue and the future high line
			// is yellow.
			linePaint.setStrokeWidth(CommonUtils.dip2px(getContext(), 2));
			if (lowTempPastPath != null) {
				linePaint.setColor(Color.WHITE);
				canvas.drawPath(lowTempPastPath, linePaint);
			}
			if (lowTempFuturePath != null) {
				linePaint.setColor(Color.rgb(0, 204, 255));
				canvas.drawPath(lowTempFuturePath, linePaint);
			}

			if (highTempPastPath != null) {
				linePaint.setColor(Color.WHITE);
				canvas.drawPath(highTempPastPath, linePaint);
			}
			if (highTempFuturePath != null) {
				linePaint.setColor(Color.rgb(0xff, 0xcc, 0));
				canvas.drawPath(highTempFuturePath, linePaint);
			}

			// 画星期文字
			linePaint.setStyle(Style.FILL);
			linePaint.setTextSize(textSize);
			for (int i = 0; i < dayList.size() && i < 6; i++) {
				if(!widgetMode){
					if (i == selectedIndex) {
						linePaint.setColor(Color.WHITE);
						// The date sits in the labelOffset band below the last row, shifted left
						// by textSize to roughly center it under the point.
						canvas.drawText(dayList.get(i).dateText, dayList.get(i).highX - textSize, paddingTop + stepY * (rowCount - 1) + labelOffset + 8, linePaint);
					} else {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).dateText, dayList.get(i).highX - textSize, paddingTop + stepY * (rowCount - 1) + labelOffset + 8, linePaint);
					}
				}
				

				// 画最低气温文字
				if (dayList.get(i).low < 1000) {
					// Days before the selected one get the grey icon; the selected day and later
					// ones get the night icon for lows and the day icon for highs.
					if (i < selectedIndex) {
						canvas.drawBitmap(greyIcon, dayList.get(i).lowX - iconHalfSize, dayList.get(i).lowY - iconHalfSize, null);
					} else {
						canvas.drawBitmap(nightIcon, dayList.get(i).lowX - iconHalfSize, dayList.get(i).lowY - iconHalfSize, null);
					}
					if (i == selectedIndex) {
						linePaint.setColor(Color.WHITE);
						// textSize / 3 * 2 is integer arithmetic: a textSize of 36 gives 12 * 2 =
						// 24 pixels left of the point. Low labels go labelOffset below the point,
						// and high labels go labelOffset / 2 above it.
						canvas.drawText(dayList.get(i).low + "°", dayList.get(i).lowX - textSize / 3 * 2, dayList.get(i).lowY + labelOffset, linePaint);
					} else {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).low + "°", dayList.get(i).lowX - textSize / 3 * 2, dayList.get(i).lowY + labelOffset, linePaint);
					}
				}

				// 画最高气温文字
				if (dayList.get(i).high < 1000) {
					if (i < selectedIndex) {
						canvas.drawBitmap(greyIcon, dayList.get(i).highX - iconHalfSize, dayList.get(i).highY - iconHalfSize, null);
					} else {
						canvas.drawBitmap(dayIcon, dayList.get(i).highX - iconHalfSize, dayList.get(i).highY - iconHalfSize, null);
					}
					if (i == selectedIndex) {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).high + "°", dayList.get(i).highX - textSize / 3 * 2, dayList.get(i).highY - labelOffset / 2, linePaint);
					} else {
						linePaint.setColor(Color.WHITE);
						canvas.drawText(dayList.get(i).high + "°", dayList.get(i).highX - textSize / 3 * 2, dayList.get(i).highY - labelOffset / 2, linePaint);
					}
				}
			}

	}

}
