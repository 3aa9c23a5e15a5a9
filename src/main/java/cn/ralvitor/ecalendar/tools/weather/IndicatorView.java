/*
 * Draws one circle per page in a centered row, with the dot at index white and the rest
 * translucent. setCount and setIndex store their value and redraw, and onMeasure sizes the view to
 * fit the row exactly.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under the city name: one dot per city, the current one opaque. Nothing is drawn for a
 * single city.
 */
public class IndicatorView extends View {
    private int count = 0;
    private int index = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels once. At density 2 a dot has a radius of 5
        // px and dots are 12 px apart.
        radius = 2.5f * density;
        gap = 6f * density;
    }

    public void setCount(int count) {
        // Negative counts become 0. The index is not checked, so an index outside 0..count-1
        // leaves every dot dimmed.
        this.count = Math.max(0, count);
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is count dots plus count-1 gaps. At density 2 with 3 dots that is 30 + 24 = 54 px
        // plus padding. A count of 1 still reserves room for one dot, although onDraw draws none.
        int w = (int) (count * radius * 2 + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 1) {
            return;
        }
        float total = count * radius * 2 + (count - 1) * gap;
        // The row is centered in the actual width, which can differ from the measured width, and x
        // starts at the first dot's center.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == index ? Color.WHITE : Color.argb(100, 255, 255, 255));
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + gap;
        }
    }
}
