/*
 * Draws one anti-aliased filled circle centred in the padded area, with the smaller side as its
 * diameter. For example, a 40×30 view with 5 px padding all round leaves 30×20, so the circle has
 * radius 10 at (20, 15).
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled dot (red points, page indicators) as large as the view allows, in roundColor.
 */
public class CustomCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int roundColor = 0xFFF14A4A;

    public CustomCircleView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public CustomCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRoundColor(int color) {
        // Skips the redraw when the colour is unchanged.
        if (roundColor != color) {
            roundColor = color;
            invalidate();
        }
    }

    public int getRoundColor() {
        return roundColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        // Padding that uses up the view leaves a radius of 0 or less, and nothing is drawn.
        if (radius <= 0) {
            return;
        }
        paint.setColor(roundColor);
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, paint);
    }
}
