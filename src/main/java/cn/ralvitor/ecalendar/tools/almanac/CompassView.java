package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The compass dial (罗盘): the eight directions, turned by the phone's heading, with the sector
 * of the selected god's direction marked and the gods' names at their directions. The gods'
 * directions come from setData, entries "财神—正北" (AlmanacDataProvider.getZhuShen split on '&').
 * Tilt shifts the level bubble in the middle.
 */
public class CompassView extends View {
    /** Directions clockwise from north, and their angles. */
    private static final String[] DIRECTIONS = {"正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北"};
    private static final String[] GODS = {"财神", "喜神", "福神", "阳贵", "阴贵"};

    private final int viewWidth, viewHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] godDirections = new String[GODS.length];
    private float heading;
    private float pitch, roll;
    private String selectedGod = GODS[0];

    public CompassView(Context context, int width, int height) {
        super(context);
        this.viewWidth = width;
        this.viewHeight = height;
        for (int i = 0; i < godDirections.length; i++) {
            godDirections[i] = "";
        }
    }

    /** Reads "name—direction" entries; unknown names and malformed entries are skipped. */
    public void setData(String[] zhuShen) {
        if (zhuShen == null) {
            return;
        }
        for (String entry : zhuShen) {
            if (entry == null) {
                continue;
            }
            String[] parts = entry.split("—");
            if (parts.length < 2) {
                continue;
            }
            for (int i = 0; i < GODS.length; i++) {
                if (GODS[i].equals(parts[0].trim())) {
                    godDirections[i] = parts[1].trim();
                }
            }
        }
        invalidate();
    }

    /** The direction of a god (e.g. "正北"), "" when unknown. */
    public String getDirection(String god) {
        for (int i = 0; i < GODS.length; i++) {
            if (GODS[i].equals(god)) {
                return godDirections[i];
            }
        }
        return "";
    }

    /** Dial rotation in degrees (the negated azimuth). */
    public void updateHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    public void updateTilt(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    public void selectGod(String god) {
        selectedGod = god;
        invalidate();
    }

    public float getHeading() {
        return heading;
    }

    public void release() {
        selectedGod = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(viewWidth, widthMeasureSpec), resolveSize(viewHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.95f;
        canvas.save();
        canvas.rotate(heading, cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xFE, 0xF6, 0xED));
        canvas.drawCircle(cx, cy, r, paint);
        int selected = directionIndex(getDirection(selectedGod));
        if (selected >= 0) {
            paint.setColor(Color.rgb(0xF6, 0xC8, 0x9B));
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(oval, selected * 45 - 90 - 22.5f, 45, true, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 60f);
        paint.setColor(Color.rgb(0xAA, 0x5F, 0x0D));
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawCircle(cx, cy, r * 0.55f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < DIRECTIONS.length; i++) {
            canvas.save();
            canvas.rotate(i * 45, cx, cy);
            paint.setTextSize(r / 8f);
            paint.setColor(i == 0 ? Color.rgb(0xDF, 0x54, 0x32) : Color.rgb(0xAA, 0x5F, 0x0D));
            canvas.drawText(DIRECTIONS[i], cx, cy - r * 0.8f, paint);
            StringBuilder gods = new StringBuilder();
            for (int g = 0; g < GODS.length; g++) {
                if (DIRECTIONS[i].equals(godDirections[g])) {
                    gods.append(GODS[g]).append(' ');
                }
            }
            paint.setTextSize(r / 11f);
            canvas.drawText(gods.toString().trim(), cx, cy - r * 0.62f, paint);
            canvas.restore();
        }
        canvas.restore();
        // level bubble, moved by the tilt (clamped to the inner circle)
        float bx = cx + Math.max(-1f, Math.min(1f, roll / 90f)) * r * 0.4f;
        float by = cy - Math.max(-1f, Math.min(1f, pitch / 90f)) * r * 0.4f;
        paint.setColor(Color.rgb(0xDF, 0x54, 0x32));
        canvas.drawCircle(bx, by, r / 20f, paint);
    }

    private static int directionIndex(String direction) {
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (DIRECTIONS[i].equals(direction)) {
                return i;
            }
        }
        return -1;
    }
}
