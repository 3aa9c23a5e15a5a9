/*
 * Draws an animated header background: a vertical colour gradient, a bitmap stretched to the
 * screen width, falling meteor bitmaps, and two fixed curves with a dot gliding along each. init
 * sizes everything from the screen width and a fixed height and builds the curves in advance.
 * While the view is attached, a background thread advances both dot positions every 80 ms and
 * requests a redraw. onDraw then moves the meteors, refills them to two, and draws the dots from
 * the shared position fields.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class AstroStarBgView extends View implements Runnable {

    private Random               random;
    private LinearGradient       gradient;
    private Thread               thread;
    /**
     * Set by the UI thread on attach and detach, and read by the worker loop to decide when to
     * stop.
     */
    private boolean              running = false;
    private Context              context;
    private Paint                gradientPaint;
    private Paint                linePaint;
    private Paint                dotPaint;

    private Bitmap               bgBitmap;
    private Bitmap               meteorBitmap;

    private Paint                bitmapPaint;
    private ArrayList<Star>      stars;
    private Iterator<Star>       starIterator;
    private PathMeasure          pathMeasure;
    private Path                 path1;
    /**
     * Distance along path1 in pixels; the worker adds 2 per tick and drawTrails wraps it back to
     * 0.
     */
    private int                  firstTrailPos;
    private Path                 path2;
    private int                  secondTrailPos;
    /**
     * Extra distance past path1's end during which no dot is drawn, giving a pause before the dot
     * restarts.
     */
    private int                  firstTrailLength;
    private int                  secondTrailLength;
    private Rect                 srcRect;
    private Rect                 dstRect;
    private float[]              pos1 = new float[2];
    private float[]              pos2 = new float[2];

    private int                  width;
    private int                  height;
    private final int            lowStarCount  = 2, midStarCount = 3, highStarCount = 1;

    public AstroStarBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AstroStarBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        pathMeasure = new PathMeasure();
        this.context = context;
        // Created but not started here; onAttachedToWindow replaces it with a fresh thread
        // whenever the current one is not alive.
        thread = new Thread(this);
        random = new Random();
        stars = new ArrayList<>();
        width = AppConfig.screenWidth;
        firstTrailLength = CommonUtils.dip2px(context, 50);
        secondTrailLength = CommonUtils.dip2px(context, 80);
        // From KitKat on, the drawn height is 176 dp plus the status bar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            height = CommonUtils.dip2px(context, 176);
        } else {
            height = CommonUtils.dip2px(context, 176) + CommonUtils.getStatusBarHeight(context);
        }
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.astro_star_bg);
        meteorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.astro_meteor);

        gradient = new LinearGradient(0, 0, 0, height, Color.parseColor("#ff3d4090"),
                Color.parseColor("#ff3496cd"), Shader.TileMode.MIRROR);
        gradientPaint = new Paint();
        gradientPaint.setShader(gradient);
        gradientPaint.setDither(true);
        gradientPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.white_10));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(CommonUtils.dip2px(context, 1));
        linePaint.setAntiAlias(true);
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        // Used as the source rectangle in onDraw, covering the whole bitmap.
        dstRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
        // Used as the destination rectangle: the full view width at the bitmap's own height, so
        // the bitmap stretches horizontally only.
        srcRect = new Rect(0, 0, width, bgBitmap.getHeight());

        path1 = new Path();
        path1.moveTo(0, height / 3.f);
        // The curve runs from a third of the height at the left edge to three quarters of the
        // height at the right edge, with its control point 8 dp lower at mid-width.
        path1.quadTo(width / 2.f, height / 3.f + CommonUtils.dip2px(context, 8), width, height * 3.f / 4);
        pathMeasure.setPath(path1, false);
        // The first dot starts two thirds of the way along its curve and the second starts halfway
        // along its own, so the two are apart on the first draw.
        firstTrailPos = (int) (pathMeasure.getLength() * 2.f / 3.f);

        path2 = new Path();
        path2.moveTo(0, height / 3.f + CommonUtils.dip2px(context, 16));
        path2.quadTo(width / 2.f - CommonUtils.dip2px(context, 16), height / 3.f + CommonUtils.dip2px(context, 18),
                width * 7.f / 8f, height);
        pathMeasure.setPath(path2, false);
        secondTrailPos = (int) (pathMeasure.getLength() / 2.f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // A thread that has left its loop is replaced by a new one. If the old loop is still
        // sleeping, setting running back to true keeps it going instead.
        if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The worker sees this after its current 80 ms sleep and ends.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All drawing below is limited to the width-by-height band computed in init, whatever the
        // view's measured size.
        canvas.clipRect(0, 0, width, height);
        canvas.drawRect(0, 0, width, height, gradientPaint);
        canvas.drawBitmap(bgBitmap, dstRect, srcRect, bitmapPaint);
        starIterator = stars.iterator();
        while (starIterator.hasNext()) {
            Star star = starIterator.next();
            // A star whose start time is still ahead is neither moved nor drawn.
            if (star.expireTime > System.currentTimeMillis()) {
                continue;
            }
            // A star is removed once it is fully past the left edge or below the band; the list is
            // refilled below.
            if (star.x < -meteorBitmap.getWidth() || star.y > height) {
                starIterator.remove();
                continue;
            }
            // Movement happens per frame, not per worker tick, so meteor speed follows how often
            // onDraw runs.
            star.move();
            canvas.drawBitmap(meteorBitmap, star.x, star.y, bitmapPaint);
        }
        // Keeps two meteors in flight, e.g. after one is removed a single new one is added with
        // its own start delay.
        if (stars.size() < 2) {
            addStars(2 - stars.size());
        }
        drawTrails(canvas);
    }

    private void drawTrails(Canvas canvas) {
        canvas.drawPath(path1, linePaint);
        canvas.drawPath(path2, linePaint);
        pathMeasure.setPath(path1, false);
        // While the position lies on the curve, the dot is drawn there. Past the end nothing is
        // drawn until the position reaches length plus trail length, and then it restarts at 0.
        // For example, a 50 dp trail at density 2 is 100 px, which takes 50 ticks of 2 px, about 4
        // seconds.
        if (firstTrailPos < pathMeasure.getLength()) {
            pathMeasure.getPosTan(firstTrailPos, pos1, null);
            dotPaint.setColor(getResources().getColor(R.color.horoscope_plane1));
            canvas.drawCircle(pos1[0], pos1[1], CommonUtils.dip2px(context, 3), dotPaint);
        } else {
            if (firstTrailPos >= pathMeasure.getLength() + firstTrailLength) {
                firstTrailPos = 0;
            }
        }
        pathMeasure.setPath(path2, false);
        if (secondTrailPos < pathMeasure.getLength()) {
            pathMeasure.getPosTan(secondTrailPos, pos2, null);
            dotPaint.setColor(getResources().getColor(R.color.horoscope_plane2));
            canvas.drawCircle(pos2[0], pos2[1], CommonUtils.dip2px(context, 4), dotPaint);
        } else {
            if (secondTrailPos >= pathMeasure.getLength() + secondTrailLength) {
                secondTrailPos = 0;
            }
        }
    }

    private class Star {
        private int  x;
        private int  y;
        /**
         * Each frame moves the meteor this many pixels left and the same number down, a 45 degree
         * diagonal.
         */
        private int  speed = CommonUtils.dip2px(context, 15);
        private long expireTime;

        public Star() {
        }

        public void reset() {
            // Starts at a random x across the width, on the top edge.
            x = random.nextInt(width);
            y = 0;
            // the meteor starts 0.5 to 1.5 seconds from now
            expireTime = System.currentTimeMillis() + (random.nextInt(3) + 1) * 500;
        }

        public void move() {
            x -= speed;
            y += speed;
        }
    }

    private void addStars(int size) {
        // This guard repeats the caller's check, so nothing is added when two or more stars
        // already exist.
        if (stars.size() < 2) {
            for (int i = 0; i < size; i++) {
                Star star = new Star();
                star.reset();
                stars.add(star);
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The sleep sets the tick rate: 2 px per 80 ms, or 25 px per second along each
                // curve.
                Thread.sleep(80);
                firstTrailPos += 2;
                secondTrailPos += 2;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs even after an interrupt; postInvalidate is used because this loop is not on the
            // UI thread.
            postInvalidate();
        }
    }

}
