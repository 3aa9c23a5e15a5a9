package cn.ralvitor.ecalendar.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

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

    /**
     * Waits (as until, by the given step) for the started-for-result entry of the target class and
     * hands it back. Robolectric keeps plain startActivity calls (requestCode -1) in the same list,
     * so the entries before it are passed over.
     */
    public static ShadowActivity.IntentForResult startedForResult(Duration step, ShadowActivity shadow,
                                                                  Class<?> target) throws InterruptedException {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        until(step, () -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadow.getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null
                        && target.getName().equals(next.intent.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
