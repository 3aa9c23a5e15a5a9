package cn.ralvitor.ecalendar.testutil;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one JVM for all tests, so an app worker thread of an earlier test can post to the
 * main looper after that test ended and lay out its activity's window again while the next test's
 * application is being set up (before it has an ActivityThread). Before each test this marks the
 * windows of the earlier tests as removed, so such a late post no longer lays them out.
 */
public class LeftoverWindows implements TestEnvironmentLifecyclePlugin {
    private static Object lastWindows;

    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal", true, loader);
            if (lastWindows != null) {
                Field roots = globalClass.getDeclaredField("mRoots");
                roots.setAccessible(true);
                Class<?> rootClass = Class.forName("android.view.ViewRootImpl", true, loader);
                Field added = rootClass.getDeclaredField("mAdded");
                added.setAccessible(true);
                for (Object root : (List<?>) roots.get(lastWindows)) {
                    added.setBoolean(root, false);
                }
            }
            lastWindows = globalClass.getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException(e);
        }
    }
}
