package cn.ralvitor.ecalendar.testutil;

import android.view.View;
import android.view.ViewGroup;

/** Finding views in a drawn screen. */
public final class Views {
    private Views() {
    }

    /** The first view of the given type in the tree (depth first, the root included), or null. */
    @SuppressWarnings("unchecked")
    public static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
