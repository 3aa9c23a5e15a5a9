package cn.ralvitor.ecalendar.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.ralvitor.ecalendar.manager.AlmanacDbInstaller;

/**
 * Installs the almanac and dream data as the app's start task does, off the main thread: the app may be
 * installing them at the same moment, and under Robolectric a background SharedPreferences commit waits for
 * the main looper, so the main thread keeps running its tasks until the install is done.
 */
public final class AlmanacAssets {
    private AlmanacAssets() {
    }

    public static void install(final Context context) throws InterruptedException {
        Thread installer = new Thread(new Runnable() {
            @Override
            public void run() {
                AlmanacDbInstaller.install(context);
            }
        });
        installer.start();
        long deadline = System.currentTimeMillis() + 120000;
        while (installer.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            installer.join(10);
            if (System.currentTimeMillis() > deadline) {
                StringBuilder dump = new StringBuilder("almanac install did not end; threads:\n");
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    dump.append(t.getKey().getName()).append('\n');
                    for (StackTraceElement e : t.getValue()) {
                        dump.append("  at ").append(e).append('\n');
                    }
                }
                throw new AssertionError(dump.toString());
            }
        }
    }
}
