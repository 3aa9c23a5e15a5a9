package cn.ralvitor.ecalendar.view.dragsort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging: its DragController (set as float view
 * manager and touch listener) follows a drag started on a row's handle and reports the move to
 * the DragSortListener when the finger is lifted.
 */
public class DragSortListView extends ListView {

    public interface DragSortListener {
        /** the dragged row is now over position to */
        void onDrag(int from, int to);

        void onDrop(int from, int to);

        void onRemove(int which);
    }

    private DragController floatViewManager;
    private DragSortListener dropListener;
    private boolean dragEnabled = true;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(DragController manager) {
        this.floatViewManager = manager;
    }

    public DragController getFloatViewManager() {
        return floatViewManager;
    }

    public void setDropListener(DragSortListener listener) {
        this.dropListener = listener;
    }

    public DragSortListener getDropListener() {
        return dropListener;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        if (!enabled && floatViewManager != null) {
            floatViewManager.cancelDrag();
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }
}
