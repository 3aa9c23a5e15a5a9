/*
 * Keeps one header above all pages of a ViewPager and moves it with whichever list is shown. Each
 * page that is a ListDataBinder gets this pager as its ListDataSource when BindingAdapter creates
 * it; its list then reserves the header's height at its top and reports its scroll offset.
 * onListScrolled turns the current page's offset into a clamped header shift kept in
 * headerScrollY. On a page change the new list is scrolled so its content starts below the header
 * where it now is, and the lists map lets header height changes and page switches reach the live
 * lists.
 */
package cn.ralvitor.ecalendar.common.view.hvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;

/**
 * A ViewPager of list pages under a header that floats above them: header views, then a tabs
 * area. Scrolling the shown list pushes the header up until the tabs stick topOffset px below
 * the top; switching pages keeps the header where it is. Pages join through ListDataBinder (the
 * pager hands them itself and their position) and HvpListView.
 * Subclasses fill the tabs area in initTabsArea.
 */
public abstract class MagicHeaderViewPager extends FrameLayout implements ListDataSource {

    public interface OnHeaderScrollListener {
        /** The header moved: scrolledY of at most maxY px up. */
        void onScroll(int scrolledY, int maxY);

        /** The header reached an end (fully open, or tabs stuck). */
        void onScrollEnd(int scrolledY, int maxY);

        /** The list that moved the header came to rest. */
        void onScrollFinished();
    }

    /**
     * Added before the header, so the FrameLayout draws the header over the pages.
     */
    private final ViewPager viewPager;
    private final LinearLayout headerLayout;
    private final LinearLayout headViews;
    private final LinearLayout tabsContainer;
    private View tabsArea;
    private TabPageIndicator tabStrip;
    private OnHeaderScrollListener headerScrollListener;
    private PagerAdapter userAdapter;
    private int topOffset = 0;
    /**
     * Pixels the header is currently moved up, always between 0 and maxHeaderScroll as it was when
     * set.
     */
    private int headerScrollY = 0;
    /**
     * Live page lists by position: filled as pages are made or become primary, emptied as pages
     * are destroyed.
     */
    private final android.util.SparseArray<HvpListView> lists = new android.util.SparseArray<>();

    public MagicHeaderViewPager(Context context) {
        super(context);
        viewPager = new ViewPager(context);
        // Fragment pager adapters tag their pages by the container's id, so each pager needs its
        // own.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headViews = new LinearLayout(context);
        headViews.setOrientation(LinearLayout.VERTICAL);
        headerLayout.addView(headViews, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.VERTICAL);
        headerLayout.addView(tabsContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a height change matters, since placeholders copy the header height; the
                // header's translation does not change its layout and so never lands here.
                if (bottom - top != oldBottom - oldTop) {
                    for (int i = 0; i < lists.size(); i++) {
                        lists.valueAt(i).updatePlaceholder();
                    }
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the page shown now starts where the header is
                HvpListView list = lists.get(position);
                // Example: header up 200 px, new list at 50, so it is scrolled to 200 and its
                // first row is not under the header. A list scrolled past 200 is left alone, so
                // the header stays where it is.
                if (list != null && list.getScrolledY() < headerScrollY) {
                    list.scrollToY(headerScrollY);
                }
            }
        });
        // Runs inside this constructor, before any subclass field initializers, so an
        // implementation cannot rely on its own fields yet.
        initTabsArea(tabsContainer);
    }

    /** Fill container with the tabs (then call setTabsArea / setPagerSlidingTabStrip). */
    protected abstract void initTabsArea(LinearLayout container);

    public void setTabsArea(View tabsArea) {
        this.tabsArea = tabsArea;
    }

    public View getTabsArea() {
        return tabsArea;
    }

    public void setPagerSlidingTabStrip(TabPageIndicator strip) {
        this.tabStrip = strip;
        // Without an adapter the strip is bound later, by setPagerAdapter, so the two setters can
        // come in either order.
        if (strip != null && viewPager.getAdapter() != null) {
            strip.setViewPager(viewPager);
        }
    }

    public TabPageIndicator getPagerSlidingTabStrip() {
        return tabStrip;
    }

    /** Where the tabs stick, from the top of this view. */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
        this.headerScrollListener = listener;
    }

    public void addHeaderView(View view) {
        headViews.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public View getHeadView() {
        return headViews;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    /** The pages; those implementing ListDataBinder are handed this pager and their position. */
    public void setPagerAdapter(PagerAdapter adapter) {
        userAdapter = adapter;
        // userAdapter has to be set first, since BindingAdapter's constructor registers on it.
        viewPager.setAdapter(new BindingAdapter());
        if (tabStrip != null) {
            tabStrip.setViewPager(viewPager);
        }
    }

    @Override
    public int getHeaderHeight() {
        int height = headerLayout.getHeight();
        // Before the first layout the height is 0, yet lists ask for it when their pages are made,
        // so the header is measured: exactly at this view's width when known, with free height.
        if (height == 0) {
            headerLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getWidth()), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = headerLayout.getMeasuredHeight();
        }
        return height;
    }

    /** How far the header may go up: until the tabs reach topOffset. */
    private int maxHeaderScroll() {
        // Example: header views 300 px tall and topOffset 50 give 250, leaving the tabs 50 px from
        // the top; a topOffset of 300 or more gives 0 and the header never moves. The tabs' own
        // height is not counted, so they stay in view.
        return Math.max(0, headViews.getHeight() - topOffset);
    }

    @Override
    public void onListScrolled(int position, int scrolledY) {
        // Lists on other pages are ignored, so only the shown one moves the header.
        if (position != viewPager.getCurrentItem()) {
            return;
        }
        int max = maxHeaderScroll();
        // A list whose first header has scrolled off reports Integer.MAX_VALUE / 2, which clamps
        // to max.
        int y = Math.max(0, Math.min(max, scrolledY));
        // Repeats of the same offset return here, so listeners hear only changes.
        if (y == headerScrollY) {
            return;
        }
        headerScrollY = y;
        // Translation moves the header without a new layout, so the pages under it keep their
        // size.
        headerLayout.setTranslationY(-y);
        if (headerScrollListener != null) {
            headerScrollListener.onScroll(y, max);
            // onScrollEnd comes on each change that lands on 0 or max, including a jump straight
            // there (e.g. from 100 to 250 when max is 250).
            if (y == 0 || y == max) {
                headerScrollListener.onScrollEnd(y, max);
            }
        }
    }

    @Override
    public void onListScrollStopped(int position) {
        if (position == viewPager.getCurrentItem() && headerScrollListener != null) {
            headerScrollListener.onScrollFinished();
        }
    }

    /** Hands each page to the user's adapter, binding the list pages to this pager. */
    private class BindingAdapter extends PagerAdapter {
        BindingAdapter() {
            // Changes to the user's page set are passed on so the ViewPager re-reads the count.
            userAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return userAdapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return userAdapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = userAdapter.instantiateItem(container, position);
            // For fragment adapters the item is the fragment itself, so fragments implementing
            // ListDataBinder are bound here.
            if (item instanceof ListDataBinder) {
                ((ListDataBinder) item).setListData(MagicHeaderViewPager.this, position);
                HvpListView list = ((ListDataBinder) item).getListView();
                if (list != null) {
                    lists.put(position, list);
                }
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped before the page goes, so neither a header height change nor a page switch
            // reaches a destroyed list.
            lists.remove(position);
            userAdapter.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            userAdapter.setPrimaryItem(container, position, object);
            // Records the primary page's list again, which also picks up a list that was still
            // null when the page was instantiated.
            if (object instanceof ListDataBinder && ((ListDataBinder) object).getListView() != null) {
                lists.put(position, ((ListDataBinder) object).getListView());
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            userAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            userAdapter.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return userAdapter.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return userAdapter.getPageTitle(position);
        }

        @Override
        public Parcelable saveState() {
            return userAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            userAdapter.restoreState(state, loader);
        }
    }
}
