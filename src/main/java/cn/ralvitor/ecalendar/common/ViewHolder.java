/*
 * Keeps one holder per inflated layout as its root view's tag, so a recycled row comes back with
 * its cached child lookups. getView finds each id once and then reads it from the SparseArray.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    private View rootView;
    private final SparseArray<View> views = new SparseArray<View>();

    private ViewHolder(View rootView) {
        this.rootView = rootView;
        this.rootView.setTag(this);
    }

    public static ViewHolder obtain(Context context, View rootView, int layoutId) {
        ViewHolder viewHolder;
        // A non-null rootView with some other tag is not reused: a new layout is inflated and
        // rootView is ignored.
        if (rootView == null || !(rootView.getTag() instanceof ViewHolder)) {

            View view = View.inflate(context, layoutId, null);
            viewHolder = new ViewHolder(view);

        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }
        return viewHolder;
    }

    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public View getRootView() {
        return rootView;
    }
}
