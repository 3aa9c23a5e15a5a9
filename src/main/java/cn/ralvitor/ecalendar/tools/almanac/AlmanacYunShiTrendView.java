package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The week's trend of one fortune part (type 0 love, 1 career, 2 wealth) as a line over seven
 * points, Monday to Sunday; the selected day (today) is marked with its value (the current
 * score when given, else the point's value).
 */
public class AlmanacYunShiTrendView extends View {
    private static final int[] COLORS = {Color.rgb(0xF2, 0x5D, 0x5D), Color.rgb(0x4A, 0x90, 0xE2),
            Color.rgb(0xF5, 0xA6, 0x23)};
    private static final String[] DAYS = {"一", "二", "三", "四", "五", "六", "日"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int type;
    private int selectItem = -1;
    private int[] values = new int[0];
    private int current;

    public AlmanacYunShiTrendView(Context context) {
        super(context);
    }

    public AlmanacYunShiTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        this.type = Math.max(0, Math.min(2, type));
        invalidate();
    }

    /** Index 0 (Monday) .. 6 (Sunday) of the marked day. */
    public void setSelectItem(int index) {
        selectItem = index;
        invalidate();
    }

    public void setData(int[] values, int current) {
        this.values = values == null ? new int[0] : values.clone();
        this.current = current;
        invalidate();
    }

    public void setData(ArrayList<Integer> values, int current) {
        int[] v = new int[values == null ? 0 : values.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = values.get(i);
        }
        setData(v, current);
    }

    public void setTrendData(int[] values, int current) {
        setData(values, current);
    }

    public void setTrendData(ArrayList<Integer> values, int current) {
        setData(values, current);
    }

    public int[] getValues() {
        return values.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = values.length;
        if (n == 0 || getWidth() == 0) {
            return;
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float w = getWidth(), h = getHeight();
        float textSize = h / 8f;
        float top = textSize * 1.5f, bottom = h - textSize * 1.5f;
        float step = w / n;
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = step * i + step / 2;
            float ratio = max == min ? 0.5f : (values[i] - min) / (float) (max - min);
            ys[i] = bottom - ratio * (bottom - top);
        }
        paint.setColor(COLORS[type]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, h / 60f));
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            path.lineTo(xs[i], ys[i]);
        }
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            boolean selected = i == selectItem;
            paint.setColor(selected ? COLORS[type] : Color.GRAY);
            canvas.drawCircle(xs[i], ys[i], selected ? textSize / 2 : textSize / 4, paint);
            if (i < DAYS.length) {
                canvas.drawText(DAYS[i], xs[i], h - textSize / 3, paint);
            }
            if (selected) {
                canvas.drawText(String.valueOf(current > 0 ? current : values[i]), xs[i], ys[i] - textSize, paint);
            }
        }
    }
}
