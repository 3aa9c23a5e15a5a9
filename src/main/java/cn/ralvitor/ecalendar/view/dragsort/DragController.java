package cn.ralvitor.ecalendar.view.dragsort;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Touch handling of a DragSortListView: a press on a row's drag handle (or anywhere on the row in
 * init mode 1) picks the row up, the row under the finger becomes the target while moving, and
 * lifting the finger drops it there (onDrop(from, to)). The first fixedItemCount rows are neither
 * picked up nor dropped onto. While dragging, the picked row is tinted with the background colour.
 */
public class DragController implements View.OnTouchListener {

    /** drag starts on the row's handle view */
    public static final int ON_DOWN = 0;
    /** drag starts anywhere on the row */
    public static final int ON_ROW = 1;

    private final DragSortListView listView;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int dragHandleId = 0;
    private int backgroundColor = 0;
    private int fixedItemCount = 0;

    private int dragFrom = -1;
    private int dragTo = -1;
    private View draggedView;
    private Drawable savedBackground;

    public DragController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setFixedItemCount(int count) {
        this.fixedItemCount = count;
    }

    public int getFixedItemCount() {
        return fixedItemCount;
    }

    public boolean isDragging() {
        return dragFrom >= 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!listView.isDragEnabled() || !sortEnabled) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = listView.pointToPosition(x, y);
                if (position == AdapterView.INVALID_POSITION || position < fixedItemCount) {
                    return false;
                }
                View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (row == null || !startsDrag(row, x, y)) {
                    return false;
                }
                startDrag(position, row);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragFrom < 0) {
                    return false;
                }
                int over = listView.pointToPosition(x, y);
                if (over != AdapterView.INVALID_POSITION && over >= fixedItemCount && over != dragTo) {
                    dragTo = over;
                    if (listView.getDropListener() != null) {
                        listView.getDropListener().onDrag(dragFrom, dragTo);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP: {
                if (dragFrom < 0) {
                    return false;
                }
                int from = dragFrom;
                int to = dragTo;
                cancelDrag();
                if (to >= fixedItemCount && to != from && listView.getDropListener() != null) {
                    listView.getDropListener().onDrop(from, to);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (dragFrom < 0) {
                    return false;
                }
                cancelDrag();
                return true;
            default:
                return dragFrom >= 0;
        }
    }

    private boolean startsDrag(View row, int x, int y) {
        if (dragInitMode == ON_ROW || dragHandleId == 0) {
            return true;
        }
        View handle = row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        handle.getHitRect(r);
        // the handle's rect is relative to its parent; walk up to the row
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            r.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        r.offset(row.getLeft(), row.getTop());
        return r.contains(x, y);
    }

    private void startDrag(int position, View row) {
        dragFrom = position;
        dragTo = position;
        draggedView = row;
        savedBackground = row.getBackground();
        row.setBackgroundColor(backgroundColor);
    }

    /** Ends a drag without dropping (the row gets its background back). */
    public void cancelDrag() {
        if (draggedView != null) {
            draggedView.setBackground(savedBackground);
        }
        draggedView = null;
        savedBackground = null;
        dragFrom = -1;
        dragTo = -1;
    }

    boolean isRemoveEnabled() {
        return removeEnabled;
    }
}
