package cn.ralvitor.ecalendar.tools.astro.wheelview;

import android.widget.BaseAdapter;

/** Adapter of a WheelListView: rows plus the selected row and how to bring a row to the middle. */
public abstract class WheelAdapter extends BaseAdapter {

    /** Marks the row at position as selected (drawn highlighted). */
    public abstract void setSelected(int position);

    /** Scrolls the wheel so that position sits in the selection slot. */
    public abstract void scrollToPosition(WheelListView wheelView, int position);
}
