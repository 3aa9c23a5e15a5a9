/*
 * Draws a horizontally scrolling hourly temperature curve: a smooth white line through one point
 * per hour, translucent blocks under it that split wherever a weather icon is shown, the icons
 * themselves, labels every two hours, and a floating temperature bubble that follows the scroll
 * position. setData turns the hourly beans into HourPoint entries holding position, label and
 * icon, then precomputes Bezier control points, and it has to run before the first draw. onDraw
 * walks the points in order, and drawCurveSegment builds the shared areaPath across consecutive
 * calls. setScrollPosition maps an external scroll ratio onto a column, which chooses the brighter
 * block and where the bubble sits.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CityWeatherBean;
import cn.ralvitor.ecalendar.bean.DayWeatherBean;
import cn.ralvitor.ecalendar.bean.HourWeatherBean;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class Today24HourView extends View {
    private int viewWidth;
    private int viewHeight;
    /**
     * number of hours shown
     */
    private int hourCount = 24;
    /**
     * width of one hour column
     */
    private int columnWidth = 80; //px
    /**
     * height reserved at the bottom of the view for the hour labels
     */
    private int bottomOffset = 60; //px
    /**
     * scroll range
     */
    private int scrollRange = 1;
    /**
     * scroll offset
     */
    private int scrollOffset = 0;
    /**
     * Hour column under the scroll position, set by setScrollPosition. It picks the brighter fill
     * block and the point whose floating label is drawn.
     */
    private int selectedIndex = 0;
    /**
     * temperature range mapped onto the graph
     */
    private int maxTemp = 26;
    private int minTemp = 21;
    /**
     * Bezier control points of each curve segment
     */
    private ArrayList<BezierCurve> curves = new ArrayList<>();
    /**
     * y of the highest and of the lowest temperature on the curve
     */
    private int graphTop;
    private int graphHeight;
    private Paint linePaint;
    private Paint fillPaint;
    private TextPaint textPaint;

    /**
     * linePath is rebuilt for each segment, while areaPath carries the filled region from one
     * drawCurveSegment call to the next.
     */
    private Path linePath = new Path();
    private Path areaPath = new Path();

    /**
     * setData builds this with hourCount + 2 entries: one per hour, an extra point one column past
     * the last hour carrying its values, and that same extra object once more. It is null until
     * setData runs.
     */
    private List<HourPoint> hourPoints;
    private CityWeatherBean weatherInfo;

    public Today24HourView(Context context) {
        this(context, null);
    }

    public Today24HourView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Today24HourView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions();
    }

    private void initDimensions() {
        columnWidth = UiUtils.dip2px(getContext(), 32.0f);
        // The width leaves 100 px beyond the hour columns. onMeasure forces this size exactly, so
        // a parent has to scroll to show all of it.
        viewWidth = hourCount * columnWidth + 100;
        viewHeight = UiUtils.dip2px(getContext(), 122.0f);
        bottomOffset = UiUtils.dip2px(getContext(), 29.0f);
        graphTop = UiUtils.dip2px(getContext(), 30.0f);
        // With a 122 dp height, a 29 dp label band and a 30 dp top, temperatures map between y =
        // 30 dp for maxTemp and 63 dp for minTemp, above the icon row at 69–89 dp.
        graphHeight = viewHeight - bottomOffset - graphTop;
        initPaints();
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(UiUtils.dip2px(getContext(), 1.0f));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setTextSize(UiUtils.dip2px(getContext(), 13.0f));
        textPaint.setColor(getContext().getResources().getColor(R.color.color_222222));
        textPaint.setAntiAlias(true);
    }

    private String formatHour(String time) {
        // Takes the two characters four and three places before the end, so a time ending in 1400
        // yields 14:00. The string needs at least four characters.
        String substring = time.substring(time.length() - 4, time.length() - 2);
        if (substring.length() <= 1) {
            return "0" + substring + ":00";
        }
        return substring + ":00";
    }

    private int parseHour(String time) {
        return Integer.parseInt(time.substring(time.length() - 4, time.length() - 2));
    }

    /**
     * set the data to show
     *
     * @param todayHourWeather hourly forecast values
     * @param maxTemp the maximum temperature of the graph
     * @param minTemp the minimum temperature of the graph
     */
    public void setData(ArrayList<HourWeatherBean> todayHourWeather, CityWeatherBean cityWeather, int maxTemp, int minTemp) {
        // weatherInfo is set before the loop because isDaytime reads it for every point.
        this.weatherInfo = cityWeather;
        hourCount = todayHourWeather.size();
        viewWidth = hourCount * columnWidth + 100;
        hourPoints = new ArrayList<>();
        this.maxTemp = maxTemp;
        this.minTemp = minTemp;
        // Runs one step past the data. The extra point reuses the last hour's values at x = size *
        // columnWidth, giving the curve one more column.
        for (int i = 0; i < todayHourWeather.size() + 1; i++) {
            HourWeatherBean hourWeather;
            //one extra point repeats the last hour
            if (i >= todayHourWeather.size()) {
                hourWeather = todayHourWeather.get(todayHourWeather.size() - 1);
            } else {
                hourWeather = todayHourWeather.get(i);
            }
            int left = i * columnWidth;
            int right = left + columnWidth - 1;
            // The temperature must be an integer string, because Integer.valueOf throws on
            // anything else.
            int temp = Integer.valueOf(hourWeather.temperature);
            Point centerPoint = valueToPoint(left, right, temp);
            HourPoint point = new HourPoint();
            String hourStr = formatHour(hourWeather.time);
            point.time = hourStr;
            point.temperature = Integer.valueOf(hourWeather.temperature);
            point.point = centerPoint;
            boolean isDay = isDaytime(parseHour(hourWeather.time));
            point.iconRes = WeatherIconUtil.icons[WeatherIconUtil.getIconIndex(hourWeather.weatherCode, "", isDay)];
            //no icon if weather and day/night are the same as the previous hour
            if (i > 0) {
                HourWeatherBean prevHourWeather = todayHourWeather.get(i - 1);
                // The extra point compares the last hour with itself, so its icon is always
                // cleared. Point 0 is never cleared here, and drawCurveSegment relies on that to
                // start the first block.
                if (hourWeather.weatherCode == prevHourWeather.weatherCode && isDay == isDaytime(parseHour(prevHourWeather.time))) {
                    point.iconRes = -1;
                }
            }
            point.description = hourWeather.description;
            hourPoints.add(point);
        }
        //repeat the last point once more to close the curve
        hourPoints.add(hourPoints.get(hourPoints.size() - 1));
        // Control points are rebuilt from the new points before the redraw is scheduled.
        computeCurves();
        invalidate();
    }

    private boolean isDaytime(int hour) {
        boolean isDay = false;
        DayWeatherBean sunBean = getCurrentSunInfo(weatherInfo);
        if (sunBean != null) {
            String[] s_risetimes = sunBean.sunrise.split(":");
            String[] s_falltimes = sunBean.sunset.split(":");
            String rise = s_risetimes[0];
            String fall = s_falltimes[0];
            int sunrise = Integer.parseInt(rise);
            int sunset = Integer.parseInt(fall);
            // Only whole hours are compared: with sunrise 06:12 and sunset 18:40, hours 6 to 17
            // are day. Without today's forecast entry every hour counts as night.
            if (hour >= sunrise && hour < sunset) {
                isDay = true;
            }
        }
        return isDay;
    }

    private DayWeatherBean getCurrentSunInfo(CityWeatherBean mCityWeatherBean) {
        int days = mCityWeatherBean.getTodayIndex();
        // The index from getTodayIndex is used only when it falls inside forecastDays. Otherwise
        // null makes isDaytime report night.
        if (days > -1 && days < mCityWeatherBean.forecastDays.size()) {
            return mCityWeatherBean.forecastDays.get(days);
        } else {
            return null;
        }
    }

    private Point valueToPoint(int start, int end, int temper) {
        double top = graphTop;
        double bottom = graphHeight;
        // A linear map with higher temperatures placed higher up: with minTemp 21, maxTemp 26 and
        // 23.5 °C, the point lies halfway between graphHeight and graphTop. The x is the column's
        // left edge.
        double y = bottom - (bottom - top) * ((temper - minTemp) * 1.0 / (maxTemp - minTemp));
        return new Point(start, (int) y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and takes the width and height derived from the data.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // hourPoints only exists after setData, so drawing requires it to have run.
        for (int i = 0; i < hourPoints.size(); i++) {
            Point point = hourPoints.get(i).point;
            drawCurveSegment(canvas, i);
            //icon centred between this point and the next icon point
            if (hourPoints.get(i).iconRes != -1) {
                // Centres the icon between its own point and the next point showing an icon, or
                // the last point, so it sits in the middle of its block. The icon is 20 dp wide
                // and sits just above the hour labels.
                int nextIndex = findNextIconIndex(i);
                Point nextPoint = hourPoints.get(nextIndex).point;
                Drawable drawable = ContextCompat.getDrawable(getContext(), hourPoints.get(i).iconRes);
                drawable.setBounds((nextPoint.x + point.x) / 2 - UiUtils.dip2px(getContext(), 10.0f),
                        viewHeight - bottomOffset - UiUtils.dip2px(getContext(), 24.0f),
                        (nextPoint.x + point.x) / 2 + UiUtils.dip2px(getContext(), 10.0f),
                        viewHeight - bottomOffset - UiUtils.dip2px(getContext(), 4.0f));
                drawable.draw(canvas);
            }
            //time label every two hours
            if (i % 2 == 0 && i < hourCount) {
                // The condition i < hourCount keeps the extra points unlabelled.
                drawHourLabel(canvas, i);
            }
        }
        // draw the floating label last so that it stays on top
        for (int i = 0; i < hourPoints.size(); i++) {
            drawFloatingTemp(canvas, i);
        }

    }

    private void drawCurveSegment(Canvas canvas, int i) {
        Point point = hourPoints.get(i).point;
        // The last index has no following point and draws no line, so curves has one entry fewer
        // than hourPoints.
        if (i < hourPoints.size() - 1) {
            linePath.reset();
            // start Point
            linePath.moveTo(point.x, point.y);
            // Control Points, terminal Point
            linePath.cubicTo(curves.get(i).controlPoint1.x, curves.get(i).controlPoint1.y,
                    curves.get(i).controlPoint2.x, curves.get(i).controlPoint2.y,
                    hourPoints.get(i + 1).point.x, hourPoints.get(i + 1).point.y);
            canvas.drawPath(linePath, linePaint);
        }
        //each filled block is inset by 2dp on the right so a gap shows between blocks; the last one is not inset
        int dimen = UiUtils.dip2px(getContext(), 2.0f);
        // Each icon point closes the block begun at the previous icon point and starts a new one,
        // while the last point only closes the final block. Point 0 has an icon but no earlier
        // icon point, so its call only starts areaPath.
        if (hourPoints.get(i).iconRes != -1 || i == hourPoints.size() - 1) {
            // fill under the curve, split into blocks at the points that show an icon
            int prevDiffIndex = findPrevIconIndex(i);
            if (i == hourPoints.size() - 1) {
                dimen = 0;
            }
            if (prevDiffIndex > -1) {
                areaPath.lineTo(point.x - dimen, viewHeight - bottomOffset); // Lower-right corner
                areaPath.lineTo(hourPoints.get(prevDiffIndex).point.x, viewHeight - bottomOffset); // Lower-left corner
                areaPath.close();
                // The block containing the selected hour, from its starting icon point up to but
                // not including the next one, gets the brighter white_20 fill.
                if ((selectedIndex >= prevDiffIndex && selectedIndex < i)
                        || selectedIndex == hourPoints.size() - 1) {
                    fillPaint.setColor(getContext().getResources().getColor(R.color.white_20));
                } else {
                    fillPaint.setColor(getContext().getResources().getColor(R.color.white_10));
                }
                canvas.drawPath(areaPath, fillPaint);
            }
            //the last point do not reset
            if (i != hourPoints.size() - 1) {
                areaPath.reset(); // reset and set the start point
                areaPath.moveTo(point.x, point.y);
            }
        }
        // Ending the cubic at the next x minus dimen matches the lower-right corner later drawn at
        // point.x - dimen, so each block's right edge is vertical.
        if (i != hourPoints.size() - 1) {
            if (i + 1 == hourPoints.size() - 1) {
                dimen = 0;
            }
            // the curve on top of the filled region
            areaPath.cubicTo(curves.get(i).controlPoint1.x, curves.get(i).controlPoint1.y,
                    curves.get(i).controlPoint2.x, curves.get(i).controlPoint2.y,
                    hourPoints.get(i + 1).point.x - dimen, hourPoints.get(i + 1).point.y);
        }
    }

    private int findPrevIconIndex(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (hourPoints.get(i).iconRes != -1) {
                return i;
            }
        }
        return -1;
    }

    private int findNextIconIndex(int index) {
        for (int i = index + 1; i < hourPoints.size(); i++) {
            if (hourPoints.get(i).iconRes != -1) {
                return i;
            }
        }
        // With no later icon the last point is returned, so the final icon is centred between its
        // point and the end of the curve.
        return hourPoints.size() - 1;
    }

    /**
     * floating temperature label, used as scroll bar pointer
     */
    private void drawFloatingTemp(Canvas canvas, int i) {
        HourPoint hourPoint = hourPoints.get(i);
        if (selectedIndex == i) {
            // Select floating data display
            int ty = getTempBarY() + 10;
            // weather description, shortened
            String pop = hourPoint.description;
            // A description longer than three characters keeps its first three and gets two dots
            // added.
            if (pop.length() > 3) {
                pop = pop.substring(0, 3) + "..";
            }
            int textWidth = measureTextWidth(textPaint, hourPoint.temperature + "°" + pop);
            int bgWidth = UiUtils.dip2px(getContext(), 51.0f);
            // The background is at least 51 dp wide and grows to the text width plus 6 dp when the
            // text is wider.
            if (textWidth > bgWidth) {
                bgWidth = textWidth + UiUtils.dip2px(getContext(), 6.0f);
            }
            // background
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_hour_24_float);
            drawable.setBounds(getScrollBarX(), ty - UiUtils.dip2px(getContext(), 29.0f), getScrollBarX() + bgWidth, ty - UiUtils.dip2px(getContext(), 4.0f));
            drawable.draw(canvas);

            int width = UiUtils.dip2px(getContext(), 51.0f);
            Rect rect1 = new Rect(getScrollBarX(), ty - UiUtils.dip2px(getContext(), 29.0f), getScrollBarX() + width, ty - UiUtils.dip2px(getContext(), 4.0f));
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // The baseline centres the font's top-to-bottom box vertically in the bubble's 25 dp
            // band.
            int baseline = (rect1.bottom + rect1.top - fontMetrics.bottom - fontMetrics.top) / 2;
            //temperature text
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(getContext().getResources().getColor(R.color.color_222222));
            // Centres the text horizontally inside a background bgWidth wide.
            int left = (bgWidth - textWidth) / 2;
            canvas.drawText(hourPoint.temperature + "°" + pop, getScrollBarX() + left, baseline, textPaint);
        }
    }

    private int measureTextWidth(Paint paint, String str) {
        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);
        int len = widths.length;
        int iRet = 0;
        for (int j = 0; j < len; j++) {
            // Each += truncates the running sum to int, so fractions are dropped at every step.
            iRet += widths[j];
        }
        return iRet;
    }

    private void computeCurves() {
        try {
            curves.clear();
            // Builds one curve per segment between neighbouring points, from the previous, start,
            // end and following point. The first segment uses point 0 as its own predecessor. The
            // last segment has no following point and uses one at the end's x and half the view
            // height.
            for (int i = 0; i < hourPoints.size() - 1; i++) {
                if (i == 0) {
                    curves.add(computeControlPoints(hourPoints.get(0).point.x, hourPoints.get(0).point.y,
                            hourPoints.get(i).point.x, hourPoints.get(i).point.y,
                            hourPoints.get(i + 1).point.x, hourPoints.get(i + 1).point.y,
                            hourPoints.get(i + 2).point.x, hourPoints.get(i + 2).point.y));
                } else if (i == hourPoints.size() - 1 - 1) {
                    curves.add(computeControlPoints(hourPoints.get(i - 1).point.x, hourPoints.get(i - 1).point.y,
                            hourPoints.get(i).point.x, hourPoints.get(i).point.y,
                            hourPoints.get(i + 1).point.x, hourPoints.get(i + 1).point.y,
                            hourPoints.get(i + 1).point.x, getHeight() / 2));
                } else {
                    curves.add(computeControlPoints(hourPoints.get(i - 1).point.x, hourPoints.get(i - 1).point.y,
                            hourPoints.get(i).point.x, hourPoints.get(i).point.y,
                            hourPoints.get(i + 1).point.x, hourPoints.get(i + 1).point.y,
                            hourPoints.get(i + 2).point.x, hourPoints.get(i + 2).point.y));
                }
            }
        } catch (Exception e) {
            // An exception stops the loop and leaves curves holding the entries added so far.
            e.printStackTrace();
        }
    }

    /**
     * calculate the Bezier control points of the segment from (x1, y1) to (x2, y2)
     *
     * @param x0 abscissa of the previous point
     * @param y0 ordinate of the previous point
     * @param x1 abscissa of the segment start
     * @param y1 ordinate of the segment start
     * @param x2 abscissa of the segment end
     * @param y2 ordinate of the segment end
     * @param x3 abscissa of the point after the segment end
     * @param y3 ordinate of the point after the segment end
     */
    private BezierCurve computeControlPoints(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        BezierCurve curve = new BezierCurve();
        // Each control point is the segment's own endpoint shifted by 60% of the distance from a
        // length-weighted point (xm1 or xm2) to the segment midpoint (xc2, yc2).
        float smooth_value = 0.6f;
        float xc1 = (x0 + x1) / 2.0f;
        float yc1 = (y0 + y1) / 2.0f;
        float xc2 = (x1 + x2) / 2.0f;
        float yc2 = (y1 + y2) / 2.0f;
        float len1 = (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        float len2 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        float len3 = (float) Math.sqrt((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
        // k1 and k2 place xm1 and xm2 along the lines joining neighbouring side midpoints, in
        // proportion to the side lengths.
        float k1 = len1 / (len1 + len2);
        float k2 = len2 / (len2 + len3);
        float xm1 = xc1 + (xc2 - xc1) * k1;
        float ym1 = yc1 + (yc2 - yc1) * k1;
        float xc22 = (x2 + x3) / 2.0f;
        float yc22 = (y2 + y3) / 2f;
        float xm2 = xc2 + (xc22 - xc2) * k2;
        float ym2 = yc2 + (yc22 - yc2) * k2;
        // control point near the segment start
        curve.controlPoint1.x = (int) ((xc2 - xm1) * smooth_value + xm1 + x1 - xm1);
        curve.controlPoint1.y = (int) ((yc2 - ym1) * smooth_value + ym1 + y1 - ym1);
        // control point near the segment end
        curve.controlPoint2.x = (int) ((xc2 - xm2) * smooth_value + xm2 + x2 - xm2);
        curve.controlPoint2.y = (int) (smooth_value * (yc2 - ym2) + ym2 + y2 - ym2);
        return curve;
    }

    /**
     * draw the time of the column
     */
    private void drawHourLabel(Canvas canvas, int i) {
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int top = viewHeight - bottomOffset;
        int bottom = viewHeight;
        // The baseline centres the text vertically in the bottom band, from viewHeight -
        // bottomOffset to viewHeight. The label starts at the point's x, which is its column's
        // left edge.
        int baseline = (bottom + top - fontMetrics.bottom - fontMetrics.top) / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(getContext().getResources().getColor(R.color.white));
        canvas.drawText(hourPoints.get(i).time, hourPoints.get(i).point.x, baseline, textPaint);
    }

    /**
     * update the position of the scroll bar
     */
    public void setScrollPosition(int scrollOffset, int scrollRange) {
        this.scrollRange = scrollRange;
        this.scrollOffset = scrollOffset;
        // indexAtScroll reads the new offset and range through getScrollBarX, so they are stored
        // first.
        selectedIndex = indexAtScroll(scrollOffset);
        invalidate();
    }

    /**
     * index of the column under the scroll position
     */
    private int indexAtScroll(int scrollOffset) {
        int scrollEdge = getScrollBarX();
        int columnEdge = 0;
        // Returns the first column whose right edge lies past the bar. With 64 px columns and the
        // bar at 368 px, the edges 64 … 384 give index 5. Past every column it falls back to
        // hourCount - 1.
        for (int i = 0; i < hourCount; i++) {
            columnEdge += columnWidth;
            if (scrollEdge < columnEdge) {
                return i;
            }
        }
        return hourCount - 1;
    }

    /**
     * the position of the scroll bar, calculated from the scroll ratio
     */
    private int getScrollBarX() {
        // Maps the scroll ratio onto the span from the first to the last hour's x, multiplying
        // before dividing to keep integer precision. For 24 hours of 64 px at offset 300 of 1200:
        // 23 * 64 * 300 / 1200 = 368. scrollRange must not be 0.
        return (hourCount - 1) * columnWidth * scrollOffset / scrollRange + 0;
    }

    /**
     * @return ordinate of the temperature curve at the scroll bar position
     */
    private int getTempBarY() {
        int scrollEdge = getScrollBarX();
        int columnEdge = 0;
        Point leftPoint = null;
        int position = 0;
        for (int i = 0; i < hourCount; i++) {
            columnEdge += columnWidth;
            if (scrollEdge < columnEdge) {
                leftPoint = hourPoints.get(i).point;
                position = i;
                break;
            }
        }

        int left2Right;
        if (position + 1 < hourCount && leftPoint != null) {
            Point rightPoint = hourPoints.get(position + 1).point;
            left2Right = scrollEdge - leftPoint.x;
            // Interpolates linearly between the point of the column under the bar and the next
            // point. A bar at 368 over column 5 at x 320 gives 48 / 64 = 0.75 of the way to point
            // 6's y.
            return (int) ((rightPoint.y - leftPoint.y) * (left2Right * 1.0 / columnWidth) + leftPoint.y);
        }
        // In the last column, or past every column, the last hour's y is used.
        return hourPoints.get(hourCount - 1).point.y;
    }

    /**
     * Holds the two control points of one segment, truncated to whole pixels.
     */
    private class BezierCurve {
        ControlPoint controlPoint1 = new ControlPoint();
        ControlPoint controlPoint2 = new ControlPoint();
    }

    private class ControlPoint {
        int x;
        int y;
    }

}
