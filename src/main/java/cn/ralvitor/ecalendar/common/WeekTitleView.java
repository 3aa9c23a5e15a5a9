/*
 * Draws seven weekday labels in equal-width cells across the view, rotated so the chosen first day
 * leads. Saturday and Sunday take AppConfig.weekendColor and the other days are gray.
 * setWeekFirstDay changes the order and redraws, and onMeasure asks for a height of twice the text
 * size plus vertical padding.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The row of weekday names over a month or week grid, starting on Sunday (0) or Monday (1);
 * Saturday and Sunday in the weekend colour.
 */
public class WeekTitleView extends View {
    private static final String[] NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int weekFirstDay = 0;
    private final int horizontalPadding;

    public WeekTitleView(Context context) {
        this(context, null);
    }

    public WeekTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        horizontalPadding = (int) (2 * density);
    }

    /** 0: the week starts on Sunday; 1: on Monday. */
    public void setWeekFirstDay(int firstDay) {
        // Any value other than 0 counts as Monday, so weekFirstDay is only ever 0 or 1.
        int day = firstDay == 0 ? 0 : 1;
        if (day != weekFirstDay) {
            weekFirstDay = day;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, at density 2 the text is 24px, so wanted is 48 plus the padding;
        // resolveSize then caps it at an AT_MOST limit or replaces it with an EXACTLY size.
        int wanted = (int) (paint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a width of 724 with 4px taken off each side gives cells of 102.
        float cellWidth = (getWidth() - horizontalPadding * 2) / 7f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean from the half-height
        // centres the glyphs vertically.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < 7; i++) {
            // With weekFirstDay 1, i = 6 gives weekday 0, so Sunday closes the row on the right.
            int weekday = (i + weekFirstDay) % 7;
            paint.setColor(weekday == 0 || weekday == 6 ? AppConfig.weekendColor : Color.GRAY);
            canvas.drawText(NAMES[weekday], horizontalPadding + cellWidth * (i + 0.5f), baseline, paint);
        }
    }
}
