/*
 * Draws a row of star icons from the view's top-left corner, with the count set by setStarNum,
 * which triggers a redraw. Each star starts 18dp after the previous one (12dp step plus 6dp
 * spacing), and the bitmap is drawn at its decoded size.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class KnowRateView extends View {
    private final Context context;
    private Paint paint;
    private int starWidth;
    private int starSpacing;
    private Bitmap starBitmap;

    /**
     * Number of stars to draw; zero or a negative value draws nothing.
     */
    private int starNum;

    public KnowRateView(Context context) {
        this(context, null);
    }

    public KnowRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        starWidth = CommonUtils.dip2px(context, 12);
        starSpacing = CommonUtils.dip2px(context, 6);
        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_rate_star);
    }

    public void setStarNum(int num) {
        starNum = num;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int offset = 0;
        for (int i = 0; i < starNum; i++) {
            canvas.drawBitmap(starBitmap, offset, 0, paint);
            // With 3 stars, the bitmaps start at x = 0, 18dp and 36dp. starWidth only sets the
            // step; the bitmap is not scaled to it.
            offset += starWidth + starSpacing;
        }
    }
}
