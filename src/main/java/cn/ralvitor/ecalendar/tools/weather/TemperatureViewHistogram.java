/*
 * Draws a row of up to six day columns, each a rounded bar spanning a day's high and low
 * temperature with both values labelled, plus an optional bitmap icon and a date line above it.
 * onDraw reads the current size and calls computePoints. computePoints maps every temperature to
 * pixel coordinates and stores them back on each DayTemperatureBean, and onDraw then paints from
 * those coordinates, so the layout is redone on every draw. Temperatures of 1000 or more count as
 * missing and are left out of both the scale and the drawing. A single tap is turned into a column
 * index and passed to the registered OnActionListener.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DayTemperatureBean;
import cn.ralvitor.ecalendar.manager.UiUtils;

import java.util.ArrayList;

public class TemperatureViewHistogram extends View implements GestureDetector.OnGestureListener {
    private int textSize = 16;
    private Paint paint;
    /**
     * Days to draw. Only the first six are laid out and painted, and computePoints writes their
     * pixel positions into the beans themselves.
     */
    private ArrayList<DayTemperatureBean> data = new ArrayList<>();
    private float viewWidth = 0;
    private float viewHeight = 0;
    private float topOffset = 0.0f;
    private float leftMargin = 0.0f;
    private float verticalPadding = 0.0f;
    private float columnWidth = 10;
    private float rowHeight = 10;
    private int columnCount = 10;
    private int rowCount = 5;
    private float tempPerRow = 2.0f;
    private float minTemp = 15.0f;
    private GestureDetector gestureDetector;

    public interface OnActionListener {
        void onItemClick(int index);
    }

    private OnActionListener actionListener;
    private final float density;
    float spacing = 10;
    float textOffset = 20;
    float labelWidth = 14;
    private Path highPath;
    private Path lowPath;
    private Path highPastPath;
    private Path lowPastPath;

    private boolean hasSelection = false;
    /**
     * Column drawn as selected. At -1 no column matches, so every bar uses the unselected colours
     * and every point goes into highPath and lowPath.
     */
    private int selectedIndex = -1;
    private boolean computed = false;

    public TemperatureViewHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
        density = getResources().getDisplayMetrics().density;
        labelWidth = 18 * density;
        textSize = (int) (12 * density);
        textOffset = 16 * density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        setBackgroundResource(R.drawable.cards_trans_bg);
    }

    private void computePoints() {
        if (data == null || data.size() == 0)
            return;
        if (viewHeight == 0)
            return;
        leftMargin = 0;
        columnCount = 5;
        // Gives six equal columns: with columnCount 5 the width is viewWidth / 6, matching the six
        // days the loops handle. A 360 px wide view gives 60 px columns centred at 30, 90, … 330.
        columnWidth = (viewWidth - (leftMargin * 2) - (0 * labelWidth)) / (columnCount + 1);

        topOffset = density * 70;

        verticalPadding = density * 10;
        rowCount = 12;
        // The band below topOffset, less padding on both sides and room for the low label, is cut
        // into 11 row gaps (rowCount - 1).
        rowHeight = (viewHeight - topOffset - (verticalPadding * 2) - textOffset) / (rowCount - 1);


        // These start outside any expected temperature so the first valid high and low replace
        // them. Values of 1000 or more are skipped as missing.
        float max = -100;
        float min = 100;
        for (int i = 0; i < this.data.size(); i++) {
            DayTemperatureBean tw = this.data.get(i);
            if (tw.high < 1000 && tw.high > max)
                max = tw.high;
            if (tw.low < 1000 && tw.low < min)
                min = tw.low;
        }
        minTemp = min;
        // The spread covers 9 rows, so minTemp lands on row 10 and the maximum on row 1. For
        // values from 10 to 28, tempPerRow is 2 and 20 °C sits 5 rows above the minimum. The 0.01
        // floor keeps the later division finite when every day has the same temperature.
        tempPerRow = (max - min) / (rowCount - 3);
        if (tempPerRow < 0.01f)
            tempPerRow = 0.01f;
        highPath = null;
        lowPath = null;
        highPastPath = null;
        lowPastPath = null;

        // X is the column centre and is stored even for a missing value, so onDraw can still place
        // the date. A point joins lowPath or highPath when at or after selectedIndex, and the past
        // paths when at or before it, so the selected point ends one path and starts the other.
        // Each path is created with moveTo at its first point.
        for (int i = 0; i < this.data.size() && i < 6; i++) {
            DayTemperatureBean tw = this.data.get(i);
            float drawingPointX = leftMargin + (columnWidth * i) + columnWidth / 2;
            tw.lowX = drawingPointX;
            if (tw.low < 1000) {
                // Y grows downwards: rowHeight * (rowCount - 2) is the bottom of the scale at
                // minTemp, and each tempPerRow above it lifts the point by one row.
                float drawingPointY = verticalPadding + topOffset + rowHeight * (rowCount - 2) - ((tw.low - minTemp) / tempPerRow) * rowHeight;
                tw.lowY = drawingPointY;
                if (i >= selectedIndex) {
                    if (lowPath == null) {
                        lowPath = new Path();
                        lowPath.moveTo(drawingPointX, drawingPointY);
                    } else {
                        lowPath.lineTo(drawingPointX, drawingPointY);
                    }
                }
                if (i <= selectedIndex) {
                    if (lowPastPath == null) {
                        lowPastPath = new Path();
                        lowPastPath.moveTo(drawingPointX, drawingPointY);
                    } else {
                        lowPastPath.lineTo(drawingPointX, drawingPointY);
                    }
                }


            }

            drawingPointX = leftMargin + (columnWidth * i) + columnWidth / 2;
            tw.highX = drawingPointX;
            if (tw.high < 1000) {
                float drawingPointY = verticalPadding + topOffset + rowHeight * (rowCount - 2) - ((tw.high - minTemp) / tempPerRow) * rowHeight;
                tw.highY = drawingPointY;
                if (i >= selectedIndex) {
                    if (highPath == null) {
                        highPath = new Path();
                        highPath.moveTo(drawingPointX, drawingPointY);
                    } else {
                        highPath.lineTo(drawingPointX, drawingPointY);
                    }
                }

                if (i <= selectedIndex) {
                    if (highPastPath == null) {
                        highPastPath = new Path();
                        highPastPath.moveTo(drawingPointX, drawingPointY);
                    } else {
                        highPastPath.lineTo(drawingPointX, drawingPointY);
                    }
                }
            }
        }
        computed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        // With no data only the background is drawn and computePoints is skipped.
        if (data.size() <= 0) {
            super.onDraw(canvas);
            return;
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        computePoints();

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(Color.argb(0x44, 0xff, 0xff, 0xff));
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(UiUtils.dip2px(getContext(), 2.0f));
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        RectF rect = new RectF();

        // Bars are 60 percent of a column wide, 0.3 on each side of the centre.
        int width = (int) (columnWidth * 0.3f);

        for (int i2 = 0; i2 < this.data.size() && i2 < 6; i2++) {
            DayTemperatureBean tw = this.data.get(i2);

            // A bar needs both values. It reaches from one text size above the high point to 6 dp
            // below the low label's baseline, so both labels sit inside it.
            if (tw.low < 1000 && tw.high < 1000) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff00ccff);
                if (i2 == selectedIndex) {
                    paint.setColor(0xff7fbeff);
                } else {
                    paint.setColor(0x20000000);
                }
                rect.left = tw.highX - width;
                rect.top = tw.highY - textSize;
                rect.right = tw.highX + width;
                rect.bottom = tw.lowY + textOffset + 6 * density;
                canvas.drawRoundRect(rect, 3 * density, 3 * density, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);
            paint.setTextAlign(Paint.Align.CENTER);
            if (tw.low < 1000) {
                if (i2 == selectedIndex) {
                    paint.setColor(0xFFFFFFFF);
                } else {
                    paint.setColor(0xff888888);
                }

                // The low label sits textOffset below its point and the high label 3 dp below its
                // point, both centred on the column.
                canvas.drawText(tw.low + "°C", tw.lowX - 0 * textSize, tw.lowY + textOffset, paint);
            }


            if (tw.high < 1000) {
                if (i2 == selectedIndex) {
                    paint.setColor(0xFFFFFFFF);
                } else {
                    paint.setColor(0xff888888);
                }

                canvas.drawText(tw.high + "°C", tw.highX - 0 * textSize, tw.highY - 0 * textOffset / 2 + 3 * density, paint);
            }
            if (i2 == selectedIndex) {
                paint.setColor(0xFF000000);
            } else {
                paint.setColor(0xff888888);
            }
            // The icon's top edge is 45 dp above topOffset and the date's baseline is 5 dp higher
            // still, both centred on highX, which computePoints sets even when the high is
            // missing.
            float y = topOffset - 45 * density;
            if (tw.icon != null && !tw.icon.isRecycled())
                canvas.drawBitmap(tw.icon, tw.highX - tw.icon.getWidth() / 2, y, null);

            y -= 5 * density;
            int fontSize = (int) (12 * density);
            // This text size stays on the paint into the next iteration's labels. It equals
            // textSize (12 dp), so every label keeps one size.
            paint.setTextSize(fontSize);
            canvas.drawText(tw.dateText, tw.highX, y, paint);
        }

        super.onDraw(canvas);

        UiUtils.log("temperatureView draw cost " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event goes to the gesture detector, and the view always reports it as handled.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Maps the tap's x to a column using the columnWidth used for drawing. With 60 px columns
        // a tap at x = 130 gives index 2, which is passed on without a check against the data
        // size.
        int index = (int) (e.getX() / columnWidth);
        if (actionListener != null)
            actionListener.onItemClick(index);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

}
