package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does between the steps of a start under Robolectric's paused main looper: the
 * app's background threads post to the main thread, and the splash waits on delayed messages.
 */
public final class StartSteps {
    private StartSteps() {
    }

    /**
     * Frames come only as the tests move the clock: the day list's feed footer (LoadingViewBottom)
     * spins without end, and an unpaused choreographer would run its frames in one idle for ever.
     */
    static void pauseFrames() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper (letting background work finish and the clock advance) until the
     * activity starts another one; returns that intent, or null after the given time.
     */
    public static Intent waitForNextActivity(Activity activity, Duration max) throws InterruptedException {
        long steps = max.toMillis() / 100;
        for (long i = 0; i < steps; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets background loads (data threads, the web stand-in) come back and be shown. */
    public static void settle(Duration max) throws InterruptedException {
        long steps = max.toMillis() / 100;
        for (long i = 0; i < steps; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lets animations run: the view tree is drawn frame by frame (which runs the views' scrollers)
     * while the main looper's clock moves on.
     */
    public static void animate(View root, Duration duration) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (long t = 0; t < duration.toMillis(); t += 16) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        layout(root);
    }

    /** Drags the calendar page down by most of the screen, as a finger does, and lets go. */
    public static void pullDown(View page) {
        long down = SystemClock.uptimeMillis();
        touch(page, down, MotionEvent.ACTION_DOWN, 300);
        for (int y = 320; y <= 1100; y += 30) {
            touch(page, down, MotionEvent.ACTION_MOVE, y);
        }
        touch(page, down, MotionEvent.ACTION_UP, 1100);
    }

    private static void touch(View v, long down, int action, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 360, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Measures and lays the view out at the screen size. */
    static void layout(View root) {
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }
}
