/*
 * Draws a water-filling gauge inside a fixed 208dp square: a content bitmap, scrolled sideways and
 * pushed down by an offset, sits under a fixed cover bitmap. setData turns a percentage into a
 * target water line and restarts the rise from the bottom. start launches a background thread
 * that, every 40 ms, moves the wave one step, raises the water toward that line and asks for a
 * redraw; stop ends that loop. The offsets and the target are shared between the caller's thread
 * and the animation thread under the view's monitor, and onDraw reads them on the UI thread.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class TimeMindView extends View implements Runnable {
    private Context context;
    /**
     * Checked together with animThread on each pass of the loop, so clearing both in stop ends the
     * loop after the current sleep.
     */
    private volatile boolean running = false;
    private volatile Thread animThread;
    private Bitmap coverBitmap, contentBitmap;
    private int waveOffsetX, waveOffsetY;
    private int viewWidth, viewHeight;
    private Paint paint;
    private Rect destRect, srcRect;
    /**
     * progress starts at -1 so the first setData call, even with 0, counts as a change and sets
     * targetY.
     */
    private int targetY, progress = -1;
    private int stepX, stepY;
    
    public TimeMindView(Context context) {
        super(context);
        init(context);
    }

    public TimeMindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeMindView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        this.context = context;
        animThread = new Thread(this);
        coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chart_water_cover);
        contentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chart_water_content);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        viewWidth = CommonUtils.dip2px(context, 208.0F);
        viewHeight = CommonUtils.dip2px(context, 208.0F);
        stepX = CommonUtils.dip2px(context, 4.0F);
        stepY = CommonUtils.dip2px(context, 3.0F);
        // Starting the offset at the full height puts the top of the water at the bottom edge,
        // which shows an empty gauge.
        waveOffsetY = viewHeight;
        destRect = new Rect(0, 0, viewWidth, viewHeight);
        srcRect = new Rect();
    }
    
    public void setData(int progress) {
        // Only the upper bound is clamped; any value above 100 is treated as a full gauge.
        if(progress > 100)
            progress = 100;
        synchronized (this) {
            if(this.progress != progress) {
                this.progress = progress;
                // water level the animation rises to, measured from the top
                targetY = (int) (viewHeight - (progress * 1f / 100 * viewHeight));
                // With viewHeight 400 px and progress 25, targetY is 400 - 0.25 * 400 = 300.
                // Resetting waveOffsetY to 400 here makes the water rise again from empty to that
                // line instead of jumping straight to it.
                waveOffsetY = viewHeight;
                waveOffsetX = 0;
            }
        }
    }
    
    public void start() {
        if(!running) {
            running = true;
            // A fresh Thread is needed because a finished Thread cannot be started again. An old
            // thread that is still sleeping sees it is no longer animThread and exits.
            animThread = new Thread(this);
            animThread.start();
        }
    }
    
    public void stop() {
        running = false;
        animThread = null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip leaves out a 2dp strip at the bottom, so no part of the shifted content bitmap
        // is drawn there.
        canvas.clipRect(0, 0, viewWidth, viewHeight - CommonUtils.dip2px(context, 2.0F));
        canvas.drawColor(Color.WHITE);
        canvas.save();
        // Shifting the canvas down by waveOffsetY moves the whole content bitmap down, so its top
        // edge becomes the water line. save and restore keep the cover bitmap drawn without this
        // shift.
        canvas.translate(0, waveOffsetY);
        // A window half the view's width, starting at waveOffsetX, is stretched over the full
        // destRect. Moving its left edge on each tick makes the wave appear to scroll.
        srcRect.set(waveOffsetX, 0, waveOffsetX + viewWidth / 2, viewHeight);
        canvas.drawBitmap(contentBitmap, srcRect, destRect, paint);
        canvas.restore();
        canvas.drawBitmap(coverBitmap, null, destRect, paint);
    }
    
    @Override
    public void run() {
        while(running && Thread.currentThread() == animThread) {
            try {
                Thread.sleep(40);
                // Example with viewWidth 400 px and stepX 8 px: waveOffsetX goes 0, 8, ..., 192,
                // then 192 + 8 reaches 200 and it resets to 0. The rise is clamped so that
                // waveOffsetY stops exactly at targetY.
                synchronized (this) {
                    // scroll the wave horizontally, wrapping after half the width
                    if(waveOffsetX + stepX >= viewWidth / 2)
                        waveOffsetX = 0;
                    else
                        waveOffsetX += stepX;
                    // raise the water until it reaches the target level
                    if(waveOffsetY - stepY <= targetY)
                        waveOffsetY = targetY;
                    else
                        waveOffsetY -= stepY;
                }
            } catch (InterruptedException e) {
                // After an interrupt the exception is printed and the loop goes on, so only
                // running or a replaced animThread stops it.
                e.printStackTrace();
            }
            // postInvalidate is used because this runs off the UI thread. A redraw is requested on
            // every tick, even after the water has reached targetY.
            postInvalidate();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints are ignored, so the view always measures to exactly its 208dp
        // square.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }
    
}
