package cn.ralvitor.ecalendar.common.view.hvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that is one page of a MagicHeaderViewPager. It keeps an empty first header as tall as
 * the pager's floating header, so its rows start below it, and reports its scrolling to the
 * pager. An optional empty view (setCustomEmptyView) is shown as a footer of the given height
 * while the list has no rows, so the page can still push the header up.
 */
public class HvpListView extends ListView {
    private ListDataSource source;
    private int position;
    private View placeholder;
    private FrameLayout emptyHolder;
    private View customEmptyView;
    private int emptyHeight = 0;
    private int filledHeight = 0;
    private AbsListView.OnScrollListener userScrollListener;
    private ListAdapter observedAdapter;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onInvalidated() {
            updateEmptyView();
        }
    };

    public HvpListView(Context context) {
        super(context);
        init();
    }

    public HvpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (scrollState == SCROLL_STATE_IDLE && source != null) {
                    source.onListScrollStopped(position);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (source != null) {
                    source.onListScrolled(position, getScrolledY());
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.userScrollListener = l;
    }

    /** Joins the list to its pager as page position. */
    public void setListData(ListDataSource source, int position) {
        this.source = source;
        this.position = position;
        if (source == null) {
            return;
        }
        if (placeholder == null) {
            placeholder = new View(getContext());
            placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, source.getHeaderHeight()));
            addHeaderView(placeholder, null, false);
        } else {
            updatePlaceholder();
        }
    }

    public void setDataSource(ListDataSource source, int position) {
        setListData(source, position);
    }

    /** Follows a change of the pager's header height. */
    void updatePlaceholder() {
        if (placeholder != null && source != null) {
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) placeholder.getLayoutParams();
            if (params.height != source.getHeaderHeight()) {
                params.height = source.getHeaderHeight();
                placeholder.setLayoutParams(params);
            }
        }
    }

    /** How far the content has scrolled up; a large value once the first header is gone. */
    public int getScrolledY() {
        if (getChildCount() == 0) {
            return 0;
        }
        if (getFirstVisiblePosition() > 0) {
            return Integer.MAX_VALUE / 2;
        }
        return -getChildAt(0).getTop() + getPaddingTop();
    }

    /** Puts the content back scrolledY px up from its start (no further than the list allows). */
    public void scrollToY(int scrolledY) {
        setSelectionFromTop(0, -scrolledY);
    }

    public void setCustomEmptyView(View view) {
        if (emptyHolder == null) {
            emptyHolder = new FrameLayout(getContext());
            emptyHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            addFooterView(emptyHolder, null, false);
        }
        emptyHolder.removeAllViews();
        customEmptyView = view;
        if (view != null) {
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            emptyHolder.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        updateEmptyView();
    }

    /**
     * emptyHeight: the empty view's height while the list has no rows; filledHeight: the space
     * kept below the rows once there are some (0: none).
     */
    public void setEmptyViewHeight(int emptyHeight, int filledHeight) {
        this.emptyHeight = emptyHeight;
        this.filledHeight = filledHeight;
        updateEmptyView();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyHolder == null) {
            return;
        }
        boolean empty = observedAdapter == null || observedAdapter.isEmpty();
        if (customEmptyView != null) {
            customEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) emptyHolder.getLayoutParams();
        int height = empty ? emptyHeight : filledHeight;
        if (params.height != height) {
            params.height = height;
            emptyHolder.setLayoutParams(params);
        }
    }
}
