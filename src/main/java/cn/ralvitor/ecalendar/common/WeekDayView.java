/*
 * Draws a week of CalendarDay entries straight onto the canvas, with no child views. Each column
 * is the view width divided by the number of entries, and a 60dp header band sits above that
 * column's event titles. Touches go through a GestureDetector, and positionAt turns the x
 * coordinate into a column index for the listeners. Today's date is cached by readToday, which
 * runs at construction and again on refresh, so the today mark only moves when refresh is called.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;

/**
 * One week of the landscape week view: seven columns, each with the weekday, the day number,
 * the lunar/festival label and the titles of that day's events. Today is marked in the theme
 * colour, the selected day is filled with it. A tap or long press reports the column's index in
 * the data list.
 */
public class WeekDayView extends View {
    /**
     * This is indexed by weekdayOf's result: 0 is Sunday through 6 is Saturday, which is
     * Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public interface OnDayClickListener {
        void onDayClick(int position);
    }

    public interface OnDayLongClickListener {
        void onDayLongClick(int position);
    }

    private ArrayList<CalendarDay> data = new ArrayList<>();
    /**
     * This holds a day of month, not a column index. onDraw marks any column whose day equals it,
     * and 0 marks none, because a day is only drawn selected when it is above 0.
     */
    private int selectedDay = 0;
    private OnDayClickListener clickListener;
    private OnDayLongClickListener longClickListener;
    private final GestureDetector gestureDetector;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float density;
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    public WeekDayView(Context context) {
        this(context, null);
    }

    public WeekDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFE5E5E5);
        // The line is half a dp wide but never thinner than one pixel: density 3 gives 1.5px,
        // while density 1 gives 1px.
        linePaint.setStrokeWidth(Math.max(1f, density / 2));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what lets the GestureDetector go on to report the
                // tap and the long press for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e.getX());
                if (position >= 0 && clickListener != null) {
                    // The selection only moves when a click listener is set. A non-negative
                    // position from positionAt is always inside the data list, so this get cannot
                    // go out of range.
                    selectedDay = data.get(position).day;
                    invalidate();
                    clickListener.onDayClick(position);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e.getX());
                if (position >= 0 && longClickListener != null) {
                    longClickListener.onDayLongClick(position);
                }
            }
        });
        readToday();
    }

    private void readToday() {
        Calendar today = Calendar.getInstance();
        todayYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to match CalendarDay.month; weekdayOf
        // subtracts it again when building a date.
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);
    }

    public void setOnItemClickListener(OnDayClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnDayLongClickListener listener) {
        this.longClickListener = listener;
    }

    /** The week's days (seven, in column order) and the day of month to mark as selected. */
    public void setData(ArrayList<CalendarDay> days, int selectedDay) {
        // A null list is replaced with an empty one, so positionAt and onDraw see a size of 0.
        // Otherwise the given list is kept by reference.
        this.data = days == null ? new ArrayList<CalendarDay>() : days;
        this.selectedDay = selectedDay;
        invalidate();
    }

    public ArrayList<CalendarDay> getData() {
        return data;
    }

    public void setSelectedDay(int day) {
        this.selectedDay = day;
        invalidate();
    }

    /** The page fills the screen height below the title bar. */
    public void updateSize(int screenHeight, int titleHeight) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The height is clamped at 0 when the title is taller than the screen.
        int height = Math.max(0, screenHeight - titleHeight);
        // With no layout params yet, new ones are made with MATCH_PARENT width. Existing params
        // are only re-set when the height actually differs, which avoids needless layout passes.
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else if (params.height != height) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    /** Redraws with the current data (and today's date read again). */
    public void refresh() {
        readToday();
        invalidate();
    }

    private int positionAt(float x) {
        if (data.isEmpty() || getWidth() == 0) {
            return -1;
        }
        // Example: width 700 with 7 days gives 100px columns, and x = 250 falls in column 2. An x
        // exactly at the right edge gives 7, which the range check turns into -1.
        int position = (int) (x / (getWidth() / (float) data.size()));
        return position >= 0 && position < data.size() ? position : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The label is chosen in this order: primaryLabel, then secondaryLabel, then highlightLabel
     * (only when labelHighlight is 1), and finally normalLabel, which may itself be empty.
     */
    private static String labelOf(CalendarDay day) {
        if (!TextUtils.isEmpty(day.primaryLabel)) {
            return day.primaryLabel;
        }
        if (!TextUtils.isEmpty(day.secondaryLabel)) {
            return day.secondaryLabel;
        }
        if (day.labelHighlight == 1 && !TextUtils.isEmpty(day.highlightLabel)) {
            return day.highlightLabel;
        }
        return day.normalLabel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = data.size();
        if (count == 0) {
            return;
        }
        float cellWidth = getWidth() / (float) count;
        float headTextSize = 13 * density;
        float numberSize = 22 * density;
        float labelSize = 11 * density;
        float eventSize = 12 * density;
        // The header band is 60dp tall; the weekday, number and label baselines at 16, 40 and 54dp
        // all fall inside it.
        float headBottom = 60 * density;
        int themeColor = AppConfig.themeColor;
        for (int i = 0; i < count; i++) {
            CalendarDay day = data.get(i);
            float left = i * cellWidth;
            float centerX = left + cellWidth / 2;
            boolean isToday = day.year == todayYear && day.month == todayMonth && day.day == todayDay;
            // The day > 0 test stops placeholder entries with day 0 from counting as selected when
            // selectedDay is also 0.
            boolean isSelected = day.day > 0 && day.day == selectedDay;
            if (isSelected) {
                fillPaint.setColor(themeColor);
                canvas.drawRect(left, 0, left + cellWidth, headBottom, fillPaint);
            }
            // Each column after the first gets a full-height separator along its left edge.
            if (i > 0) {
                canvas.drawLine(left, 0, left, getHeight(), linePaint);
            }
            int weekday = weekdayOf(day);
            // Weekday 0 (Sunday) and 6 (Saturday) use the weekend colour; an invalid date (-1)
            // uses dark grey.
            int normalColor = weekday == 0 || weekday == 6 ? AppConfig.weekendColor : Color.DKGRAY;
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(headTextSize);
            textPaint.setColor(isSelected ? Color.WHITE : Color.GRAY);
            canvas.drawText(weekday >= 0 ? WEEK_NAMES[weekday] : "", centerX, 16 * density, textPaint);
            textPaint.setTextSize(numberSize);
            textPaint.setFakeBoldText(isToday);
            textPaint.setColor(isSelected ? Color.WHITE : (isToday ? themeColor : normalColor));
            canvas.drawText(day.day > 0 ? String.valueOf(day.day) : "", centerX, 40 * density, textPaint);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(labelSize);
            textPaint.setColor(isSelected ? Color.WHITE : Color.GRAY);
            String label = labelOf(day);
            if (!TextUtils.isEmpty(label)) {
                // Labels longer than four characters are cut to their first four so they fit the
                // column.
                canvas.drawText(label.length() > 4 ? label.substring(0, 4) : label, centerX, 54 * density, textPaint);
            }
            canvas.drawLine(left, headBottom, left + cellWidth, headBottom, linePaint);
            drawEvents(canvas, day, left, cellWidth, headBottom, eventSize);
        }
    }

    /** The events' titles one under the other, cut to the column, as many as fit. */
    private void drawEvents(Canvas canvas, CalendarDay day, float left, float cellWidth, float top, float textSize) {
        if (day.events == null) {
            return;
        }
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Each line is 1.6 times the text size, and the first baseline sits one line below the
        // header.
        float lineHeight = textSize * 1.6f;
        float y = top + lineHeight;
        float padding = 3 * density;
        for (CalendarEvent event : day.events) {
            // A title is drawn only while its baseline is within the view height; later events are
            // skipped.
            if (y > getHeight()) {
                break;
            }
            if (event == null || TextUtils.isEmpty(event.title)) {
                continue;
            }
            // breakText counts how many characters fit within the column less 3dp of padding on
            // each side. The title is cut there, with no ellipsis.
            int chars = textPaint.breakText(event.title, true, cellWidth - padding * 2, null);
            canvas.drawText(event.title, 0, chars, left + padding, y, textPaint);
            y += lineHeight;
        }
        // textPaint is shared, so its centre alignment is restored here for the header text drawn
        // in the next column.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static int weekdayOf(CalendarDay day) {
        if (day.year <= 0 || day.month <= 0 || day.day <= 0) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        // Only the date fields are set; the current time of day left in the instance does not
        // affect DAY_OF_WEEK. For example, Sunday (1) maps to 0.
        calendar.set(day.year, day.month - 1, day.day);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
