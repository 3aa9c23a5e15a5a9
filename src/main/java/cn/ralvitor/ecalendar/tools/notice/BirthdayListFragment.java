/*
 * Shows a row of four text tabs above one child NoticeFragment, where the tab index selects the
 * entry of TYPES passed to that fragment. A tab click goes through selectTab, which recolours the
 * tabs, changes the existing list's type in place rather than replacing the fragment, and reports
 * the new index to the optional page listener. The built view is cached in rootView and reused
 * when the fragment's view is created again.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * Birthdays, memorial days and countdowns: tabs 全部 / 生日 / 纪念日 / 倒数日 over one notice list
 * (NoticeFragment types -8, -4, -5, -6).
 */
public class BirthdayListFragment extends Fragment {
    private static final String[] TABS = {"全部", "生日", "纪念日", "倒数日"};
    /**
     * Parallel to TABS: tab i uses TYPES[i], so both arrays must keep the same length and order.
     */
    private static final int[] TYPES = {-8, -4, -5, -6};

    private final TextView[] tabViews = new TextView[TABS.length];
    /**
     * Starts at 0, so the first list is created with type -8.
     */
    private int selectedIndex = 0;
    private NoticeFragment listFragment;
    private GestureStateListener pageListener;
    private View rootView;

    public static BirthdayListFragment newInstance(boolean isSelect) {
        BirthdayListFragment fragment = new BirthdayListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPageListener(GestureStateListener listener) {
        pageListener = listener;
    }

    /** 0 all, 1 birthdays, 2 memorial days, 3 countdowns. */
    public int getSelectedTypeIndex() {
        return selectedIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached from its old parent before it is returned, since a view can
        // have only one parent. The child fragment is not created again.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(getActivity());
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            tabViews[i] = new TextView(getActivity());
            tabViews[i].setText(TABS[i]);
            tabViews[i].setGravity(Gravity.CENTER);
            tabViews[i].setPadding(0, 24, 0, 24);
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabs.addView(tabViews[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        FrameLayout content = new FrameLayout(getActivity());
        // A generated id is needed for the container of the child fragment transaction.
        content.setId(View.generateViewId());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // isSelect defaults to false when no arguments were set.
        listFragment = NoticeFragment.newInstance(getArguments() != null && getArguments().getBoolean("isSelect"), TYPES[selectedIndex], null);
        // commitAllowingStateLoss lets the commit go ahead even if the state was already saved.
        getChildFragmentManager().beginTransaction().replace(content.getId(), listFragment).commitAllowingStateLoss();
        rootView = root;
        styleTabs();
        return root;
    }

    public void selectTab(int index) {
        // Re-selecting the current tab does nothing, so the list and the listener are not told
        // twice.
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        styleTabs();
        // listFragment is null before onCreateView runs. The index is still stored and used when
        // the view is first built.
        if (listFragment != null) {
            listFragment.setSelectType(TYPES[index]);
        }
        if (pageListener != null) {
            pageListener.onPageChanged(index);
        }
    }

    private void styleTabs() {
        for (int i = 0; i < tabViews.length; i++) {
            // The selected tab uses the app theme colour and the others a fixed grey.
            tabViews[i].setTextColor(i == selectedIndex ? AppConfig.themeColor : 0xff666666);
        }
    }
}
