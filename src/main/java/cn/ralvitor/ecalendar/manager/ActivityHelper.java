package cn.ralvitor.ecalendar.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The stack of the app's live activities, oldest first. ApplicationManager adds each activity when
 * it is created and removes it when it is destroyed; pages also remove themselves in onDestroy, and
 * a page that stops while finishing leaves at once, so the counts never include a closing page.
 */
public class ActivityHelper {
    private static final ArrayList<WeakReference<Activity>> stack = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        if (activity != null && indexOf(activity) < 0) {
            stack.add(new WeakReference<>(activity));
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        int index = indexOf(activity);
        if (index >= 0) {
            stack.remove(index);
        }
    }

    public static void onActivityStop(Activity activity) {
        if (activity != null && activity.isFinishing()) {
            removeActivity(activity);
        }
    }

    /** The live activities, oldest first. */
    public static synchronized ArrayList<Activity> getActivities() {
        ArrayList<Activity> list = new ArrayList<>();
        Iterator<WeakReference<Activity>> it = stack.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null) {
                it.remove();
            } else {
                list.add(a);
            }
        }
        return list;
    }

    private static int indexOf(Activity activity) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }
}
