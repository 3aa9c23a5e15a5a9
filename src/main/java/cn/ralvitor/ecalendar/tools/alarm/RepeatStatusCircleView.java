/*
 * Draws a single circle centred in the view, filled in the theme colour or outlined in grey
 * depending on the checked flag. setIsChecked calls invalidate, so a change is drawn on the next
 * frame.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.common.AppConfig;

/** A round check mark: a filled circle in the theme colour when checked, a grey ring when not. */
public class RepeatStatusCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public RepeatStatusCircleView(Context context) {
        this(context, null);
    }

    public RepeatStatusCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side less 2 px, leaving room for the 2 px ring; a 40 by 30 view gives
        // 13, and a side of 4 px or less draws nothing.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2;
        if (radius <= 0) {
            return;
        }
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            // Read at every draw, so a changed theme colour shows on the next redraw.
            paint.setColor(AppConfig.themeColor);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xffbbbbbb);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
