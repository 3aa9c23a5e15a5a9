/*
 * Draws a vertical wheel of adapter texts on a Canvas and turns it by touch. Drags go through the
 * GestureDetector into doScroll, which adds to scrollOffset and moves currentItem by one for every
 * item height passed. Flings and the final settling run on the Scroller, whose positions
 * computeScroll feeds into doScroll as deltas, and justify snaps to the nearest item after a
 * gesture. Every change of currentItem by scrolling or setCurrentItem reaches the listeners
 * through notifyChanged, while setAdapter clamps it silently.
 */
package cn.ralvitor.ecalendar.tools.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A vertical picker wheel: the items of its adapter one under the other, the current one in the
 * middle between two lines. Dragging and flinging turn it; it always comes to rest on an item.
 * A cyclic wheel goes round (after the last item comes the first).
 */
public class WheelView extends View {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private String label = "";
    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height, 2.2 times the text size; it is used for measuring, for drawing and for turning
     * scroll pixels into item steps.
     */
    private int itemHeight;

    /** Offset of the drawing from the current item, in px (positive: the wheel moved down). */
    private int scrollOffset = 0;
    /**
     * Drives flings and the short settle of justify. Its absolute y is turned into deltas through
     * lastScrollerY.
     */
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * The last scroller y seen by computeScroll, reset to 0 before each fling or settle because
     * both start at y 0.
     */
    private int lastScrollerY;
    private boolean scrolling = false;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
        itemPaint.setTextSize(textSize);
        itemPaint.setColor(0xff999999);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(textSize * 1.1f);
        currentPaint.setColor(0xff333333);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setFakeBoldText(true);
        linePaint.setColor(0xffdddddd);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context, new DecelerateInterpolator());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any running fling or settle, so the finger takes over at the
                // wheel's current position.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // distanceY is the old finger position minus the new one, so it is negated: a
                // finger moving down gives a positive delta and moves the wheel down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // A fling may travel at most one full turn of the items either way; for example,
                // 24 items of 40 px allow ±960 px.
                int range = itemHeight * Math.max(1, getItemsCount());
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -range, range);
                scrolling = true;
                invalidate();
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemsCount();
        if (currentItem >= count) {
            // Clamped silently: no listener hears of it. scrollOffset is reset so the wheel draws
            // centred on the item.
            currentItem = Math.max(0, count - 1);
        }
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    /** Text drawn after the current item (e.g. a unit). */
    /** Colour of the current item's text (e.g. the theme colour when the wheel is in use, grey when not). */
    public void setItemColor(int color) {
        currentPaint.setColor(color);
        invalidate();
    }

    /** The hour wheel of a time picker: its items read as hours. */
    public void applyHourStyle() {
        setLabel("时");
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !changingListeners.contains(listener)) {
            changingListeners.add(listener);
        }
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        // Nothing happens on an empty wheel. An out-of-range index is dropped on a plain wheel and
        // wrapped on a cyclic one, so -1 with 24 items becomes 23.
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        // Selecting the item already current neither notifies nor stops a running scroll.
        if (index == currentItem) {
            return;
        }
        // Any fling or settle is stopped and the offset cleared, so the new item is drawn exactly
        // in the middle.
        scroller.forceFinished(true);
        scrollOffset = 0;
        int old = currentItem;
        currentItem = index;
        notifyChanged(old, currentItem);
        invalidate();
    }

    private void notifyChanged(int oldValue, int newValue) {
        // Iterates over a copy, so a listener may add or remove listeners while being called.
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
            l.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** Moves the wheel by delta px, changing the current item for every item height passed. */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scrollOffset += delta;
        // Integer division truncates toward zero, so the leftover offset keeps the sign of the
        // motion and stays under one item height. With itemHeight 40 and currentItem 5, a delta of
        // +95 gives steps 2 and pos 3, leaving an offset of 95 - 80 = 15.
        int steps = scrollOffset / itemHeight;
        int pos = currentItem - steps;
        if (cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            // A plain wheel stops at item 0 but allows half an item of overscroll. With itemHeight
            // 40, currentItem 1 and an offset of 130, steps becomes 1, the offset is capped at 40
            // + 20 = 60 and ends as 20.
            steps = currentItem;
            pos = 0;
            if (scrollOffset > steps * itemHeight + itemHeight / 2) {
                scrollOffset = steps * itemHeight + itemHeight / 2;
            }
        } else if (pos >= count) {
            // The same limit applies at the bottom: pos stops at the last item, and the offset may
            // pass it by at most half an item in the other direction.
            steps = currentItem - count + 1;
            pos = count - 1;
            if (scrollOffset < steps * itemHeight - itemHeight / 2) {
                scrollOffset = steps * itemHeight - itemHeight / 2;
            }
        }
        // Subtracting the steps taken leaves only the sub-item remainder to draw.
        scrollOffset -= steps * itemHeight;
        if (pos != currentItem) {
            int old = currentItem;
            currentItem = pos;
            notifyChanged(old, currentItem);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over vertical drags.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // After a fling the scroller is still running, so settling is left to computeScroll for
        // when it finishes.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return handled || true;
    }

    /** Brings the nearest item back to the middle. */
    private void justify() {
        scrolling = false;
        // When the wheel is more than half an item off, doScroll completes the step at once. With
        // items of 40 px, an offset of 25 gets 15 more, which selects the previous item and leaves
        // 0. A smaller remainder is animated back below over 200 ms.
        if (Math.abs(scrollOffset) > itemHeight / 2) {
            doScroll(scrollOffset > 0 ? itemHeight - scrollOffset : -itemHeight - scrollOffset);
        }
        if (scrollOffset != 0) {
            lastScrollerY = 0;
            // The scroller runs from 0 to -scrollOffset, so the deltas fed into doScroll add up to
            // exactly the opposite of the offset and bring it to 0.
            scroller.startScroll(0, 0, 0, -scrollOffset, 200);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Android calls this while drawing. Each step forwards only the change since the previous
        // one, and postInvalidate keeps frames coming until the scroller stops.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                // A finished fling seldom ends on an item, so justify starts a settle; the wheel
                // counts as still only when no offset is left.
                if (scrollOffset != 0) {
                    justify();
                } else {
                    scrolling = false;
                }
            }
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width allows one text size per character of the longest item, plus the label and one
        // spare; four-digit years with a one-character label take six text sizes. At least two
        // characters are assumed, and four without an adapter.
        int maxLen = adapter == null ? 4 : Math.max(2, adapter.getMaximumLength());
        int wantWidth = (int) (itemPaint.getTextSize() * (maxLen + label.length() + 1)) + getPaddingLeft() + getPaddingRight();
        // The height fits visibleItems rows; resolveSize lets the parent's spec override both
        // wanted sizes.
        int wantHeight = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        // The two lines bound the middle row and are drawn even when there are no items.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (count == 0) {
            return;
        }
        // One extra row on each side: 5 visible items draw rows -3 to 3, so a row scrolling into
        // view is already drawn.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Row i is drawn i item heights from the centre, shifted by the current drag offset.
            float y = centerY + i * itemHeight + scrollOffset;
            Paint paint = (i == 0) ? currentPaint : itemPaint;
            // Only the middle row gets the label.
            if (i == 0 && label.length() > 0) {
                text = text + label;
            }
            // ascent is negative, so this centres the text vertically on y.
            float baseline = y - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }

    /** True while the wheel is moving. */
    public boolean isScrolling() {
        return scrolling;
    }
}
