/*
 * Both getSize and draw measure the label with the same scaled copy of the host paint, so the
 * width reserved in the line matches the width drawn. The covered characters are never drawn or
 * measured; only the label string is shown. getSize leaves the font metrics alone, so the line
 * height still comes from the surrounding text. The rect field is reused by every draw call
 * instead of being allocated each time.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text range as a small badge (e.g. "楼主" after the poster's name): the label in a
 * rounded outline of the theme colour, a little smaller than the surrounding text.
 */
public class LabelSpan extends ReplacementSpan {
    private final String label;
    private final float padding;
    private final float margin;
    private final float radius;
    private final float stroke;
    private final RectF rect = new RectF();

    public LabelSpan(Context context, String label) {
        this.label = label;
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes scale with screen density; at density 2 this gives padding 6px, margin 8px, radius
        // 4px and stroke 1.5px, while at density 1 the stroke stays at its 1px floor.
        padding = 3 * density;
        margin = 4 * density;
        radius = 2 * density;
        stroke = Math.max(1f, density * 0.75f);
    }

    private Paint labelPaint(Paint paint) {
        // A copy keeps the colour and style changes made in draw off the caller's paint.
        Paint p = new Paint(paint);
        p.setTextSize(paint.getTextSize() * 0.75f);
        return p;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint p = labelPaint(paint);
        // Width is the left margin, padding on both sides and the label; for example 8 + 12 + 30.4
        // rounds up to 51px.
        return (int) Math.ceil(margin + padding * 2 + p.measureText(label));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint p = labelPaint(paint);
        Paint.FontMetrics metrics = p.getFontMetrics();
        float textWidth = p.measureText(label);
        float textHeight = metrics.descent - metrics.ascent;
        float centerY = (top + bottom) / 2f;
        float left = x + margin;
        // The outline is vertically centred on the line box rather than the baseline, and it grows
        // by one stroke width above and below the text.
        rect.set(left, centerY - textHeight / 2f - stroke, left + textWidth + padding * 2, centerY + textHeight / 2f + stroke);
        int color = AppConfig.themeColor;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        canvas.drawRoundRect(rect, radius, radius, p);
        p.setStyle(Paint.Style.FILL);
        // Baseline is chosen so the text's middle lands on centerY; with ascent -12 and descent 4
        // it sits 4px below centerY.
        canvas.drawText(label, left + padding, centerY - (metrics.ascent + metrics.descent) / 2f, p);
    }
}
