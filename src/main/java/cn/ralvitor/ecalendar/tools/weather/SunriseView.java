/*
 * Draws a dashed upper half circle whose left end stands for sunrise and right end for sunset, and
 * places the sun on it by how much of that span has passed. setTime stores the two "HH:mm" strings
 * and redraws. onDraw turns them into minutes of the day through minutes and dayFraction. The
 * clock is read only when the view draws, so the sun moves only when something invalidates the
 * view.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Sunrise and sunset of the day: a dashed half circle from sunrise (left) to sunset (right) with
 * the sun on it at the current time, and both times written under its ends.
 */
public class SunriseView extends View {
    private String sunrise = "";
    private String sunset = "";
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SunriseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(1.5f * density);
        arcPaint.setColor(Color.argb(160, 255, 255, 255));
        arcPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
        sunPaint.setColor(Color.rgb(255, 200, 60));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(13 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** times as "HH:mm" */
    public void setTime(String sunrise, String sunset) {
        // Null is stored as "" so onDraw always has strings to draw. minutes then returns -1 for
        // them.
        this.sunrise = sunrise == null ? "" : sunrise;
        this.sunset = sunset == null ? "" : sunset;
        invalidate();
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    static int minutes(String time) {
        // Only the first two parts count: "06:30" and "6:30:15" both give 390. Text without a
        // colon, or with non-digits, gives -1.
        String[] p = time.split(":");
        if (p.length < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return how far the day has gone between sunrise and sunset at minute now: 0 before sunrise,
     * 1 after sunset
     */
    static float dayFraction(String sunrise, String sunset, int now) {
        int rise = minutes(sunrise);
        int set = minutes(sunset);
        // Unreadable times, or a sunset that is not after sunrise, put the sun at the sunrise end.
        if (rise < 0 || set <= rise) {
            return 0;
        }
        // For example, sunrise 06:00 (360), sunset 18:00 (1080) and now 12:00 (720) give 360 / 720
        // = 0.5. Times outside the span are clamped to 0 or 1.
        return Math.max(0, Math.min(1, (now - rise) / (float) (set - rise)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float textHeight = textPaint.getTextSize() * 1.6f;
        // The radius leaves two text heights free beside and above the arc, so the time labels fit
        // under its ends.
        float radius = Math.min(w / 2f - textHeight * 2, h - textHeight * 2);
        if (radius <= 0) {
            return;
        }
        float cx = w / 2f;
        // The arc's center sits one text height above the bottom edge, and the labels are drawn
        // below it.
        float cy = h - textHeight;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, 180, 180, false, arcPaint);
        Calendar c = Calendar.getInstance();
        float f = dayFraction(sunrise, sunset, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        // f = 0 gives angle π, the left end. f = 1 gives 0, the right end. f = 0.5 puts the sun at
        // the top, where sin is 1. y is subtracted because screen y grows downwards.
        double angle = Math.PI * (1 - f);
        float sx = cx + (float) (radius * Math.cos(angle));
        float sy = cy - (float) (radius * Math.sin(angle));
        canvas.drawCircle(sx, sy, textPaint.getTextSize() * 0.6f, sunPaint);
        canvas.drawText(sunrise, cx - radius, cy + textHeight * 0.8f, textPaint);
        canvas.drawText(sunset, cx + radius, cy + textHeight * 0.8f, textPaint);
    }
}
