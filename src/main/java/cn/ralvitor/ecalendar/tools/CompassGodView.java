package cn.ralvitor.ecalendar.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Round badge of one god on the compass page: a filled circle with a ring and the god's
 * character in the middle. The colors show whether the god is the selected one.
 */
public class CompassGodView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int ringColor = Color.rgb(0xEC, 0x9E, 0x48);
    private int circleContentColor = Color.rgb(0xFE, 0xF6, 0xED);

    public CompassGodView(Context context) {
        super(context);
    }

    public CompassGodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompassGodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRingColor(int color) {
        ringColor = color;
    }

    public void setCircleContentColor(int color) {
        circleContentColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float ring = Math.max(2f, getWidth() / 24f);
        float r = Math.min(cx, cy) - ring / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleContentColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, r, paint);
        super.onDraw(canvas);
    }
}
