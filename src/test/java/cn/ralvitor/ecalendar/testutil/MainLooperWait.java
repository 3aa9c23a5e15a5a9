package cn.ralvitor.ecalendar.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * Waits for what the app does on its worker threads and hands back to the main thread: the main
 * looper runs what is due, its clock moving on by the given step each round (Duration.ZERO: the
 * clock stands still), until the condition holds. At most 400 rounds, 25 ms apart, then it fails.
 */
public final class MainLooperWait {
    private MainLooperWait() {
    }

    public interface Condition {
        boolean met();
    }

    public static void until(Duration step, Condition c) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (step.isZero()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            if (c.met()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
