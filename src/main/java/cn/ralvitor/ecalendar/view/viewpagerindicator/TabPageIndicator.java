/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout, and keeps
 * selectedIndex as the one piece of state that the text styling, the underline and the auto-scroll
 * all read. It registers itself on the ViewPager, so page changes arrive here through
 * onPageSelected, move the selection, and are then passed on to the listener set with
 * setOnPageChangeListener. Tabs are rebuilt by notifyDataSetChanged whenever the pager or the
 * width mode changes. Style setters restyle the existing tabs without rebuilding them.
 */
package cn.ralvitor.ecalendar.view.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * A row of tabs, one per page of a ViewPager (the adapter's page titles), with the selected tab
 * in the theme colour and underlined. Tabs share the width (setIsAverageView(true)) or keep their
 * own width and scroll sideways. A tap selects its page; a tap on the selected tab is reported
 * as a reselect.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);

        void onTabSelected(int position);
    }

    private final LinearLayout tabLayout;
    /**
     * Paint for the underline; its colour is set again on every draw from the current theme
     * colour.
     */
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private OnTabReselectedListener reselectedListener;
    private boolean averageView = true;
    private boolean lineFitsText = false;
    private int textColor = 0xFF333333;
    private float textSizeSp = 15;
    private float selectTextSizeSp = 15;
    /**
     * Index of the tab shown as selected; it may differ from the pager's page until onPageSelected
     * or setCurrentItem runs.
     */
    private int selectedIndex = 0;
    private final int lineHeight;
    private final int tabPadding;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the tab row to at least the view's width, which the equal-width
        // mode needs for its weights to share the space.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        float density = context.getResources().getDisplayMetrics().density;
        // Underline thickness of 2 dp and side padding of 12 dp per tab, both turned into pixels
        // once here.
        lineHeight = (int) (2 * density);
        tabPadding = (int) (12 * density);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without this the scroll view, as a ViewGroup, would skip onDraw and the underline would
        // never appear.
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager pager) {
        // Passing the same pager again only rebuilds the tabs, so this indicator is never
        // registered twice as its listener.
        if (viewPager == pager) {
            notifyDataSetChanged();
            return;
        }
        // Unhooks from the old pager so its page changes stop moving this selection.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
        }
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        this.reselectedListener = listener;
    }

    /** true: the tabs share the width equally; false: each as wide as its title, scrolling. */
    public void setIsAverageView(boolean average) {
        this.averageView = average;
        notifyDataSetChanged();
    }

    /** true: the underline is as wide as the title; false: as wide as the tab. */
    public void setIndicatorWidthSelfAdaption(boolean fitText) {
        this.lineFitsText = fitText;
        // Only the underline width depends on this, so a redraw is enough and the tabs are not
        // rebuilt.
        invalidate();
    }

    public void setTextSize(int sp) {
        this.textSizeSp = sp;
        updateTabStyles();
    }

    public void setSelectTextSize(int sp) {
        this.selectTextSizeSp = sp;
        updateTabStyles();
    }

    /** textColor: the titles not selected; backgroundColor: behind the tabs. */
    public void setTextColors(int textColor, int backgroundColor) {
        this.textColor = textColor;
        setBackgroundColor(backgroundColor);
        updateTabStyles();
    }

    public void setColors(int textColor, int backgroundColor) {
        setTextColors(textColor, backgroundColor);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item, smoothScroll);
        }
        // Selected directly as well, because choosing the page already shown, or having no pager,
        // raises no onPageSelected.
        setSelected(item);
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // The old page is read before the switch, so a tap on the tab already shown counts as
            // a reselect. For a new page, setCurrentItem also reaches onPageSelected, which moves
            // the selection.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int old = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(index);
                    if (reselectedListener != null) {
                        if (old == index) {
                            reselectedListener.onTabReselected(index);
                        } else {
                            reselectedListener.onTabSelected(index);
                        }
                    }
                }
            });
            // Zero width with weight 1 shares the row equally; otherwise each tab is as wide as
            // its title plus padding, and the row scrolls.
            LinearLayout.LayoutParams params = averageView
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabLayout.addView(tab, params);
        }
        // Clamps the pager's page to the last tab. For example, page 5 with 3 tabs gives 2, and no
        // tabs gives 0.
        selectedIndex = Math.min(viewPager.getCurrentItem(), Math.max(0, adapter.getCount() - 1));
        updateTabStyles();
        requestLayout();
    }

    private void setSelected(int index) {
        selectedIndex = index;
        updateTabStyles();
        View tab = tabLayout.getChildAt(index);
        if (tab != null) {
            // Scrolls so the tab sits in the middle of the view. A tab at left 500 and 100 wide in
            // a view 400 wide gives 500 - 150 = 350; tabs near the start clamp to 0.
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    private void updateTabStyles() {
        // The theme colour is read again on each restyle, so a changed theme shows at the next
        // selection or setter call.
        int themeColor = AppConfig.themeColor;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == selectedIndex;
            tab.setTextColor(selected ? themeColor : textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? selectTextSizeSp : textSizeSp);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No tab at the selected index, for example with an empty adapter, means no underline.
        TextView tab = (TextView) tabLayout.getChildAt(selectedIndex);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        if (lineFitsText) {
            // Measured with the tab's own paint, which already has the selected text size. A tab
            // from 200 to 400 with text 80 wide gives a line from 260 to 340.
            float textWidth = tab.getPaint().measureText(tab.getText().toString());
            float center = (left + right) / 2f;
            left = center - textWidth / 2f;
            right = center + textWidth / 2f;
        }
        linePaint.setColor(AppConfig.themeColor);
        // Drawn along the bottom edge in content coordinates, so the line scrolls together with
        // the tabs.
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), linePaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setSelected(position);
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }
}
