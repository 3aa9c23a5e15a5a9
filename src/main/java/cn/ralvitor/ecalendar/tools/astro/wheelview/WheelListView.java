package cn.ralvitor.ecalendar.tools.astro.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that snaps like a wheel: when scrolling stops, the row nearest the selection slot
 * (WheelView.selectionOffset from the top) becomes selected and is scrolled into the slot.
 */
public class WheelListView extends ListView {
    private WheelAdapter wheelAdapter;

    public WheelListView(Context context) {
        super(context);
        init();
    }

    public WheelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDivider(null);
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && wheelAdapter != null) {
                    int position = pointToPosition(getWidth() / 2, WheelView.selectionOffset + 1);
                    if (position != INVALID_POSITION) {
                        wheelAdapter.setSelected(position);
                        wheelAdapter.scrollToPosition(WheelListView.this, position);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setWheelAdapter(WheelAdapter adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
    }
}
