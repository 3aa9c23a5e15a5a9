/*
 * Recommend data arrives through setRecommendData. refresh turns it into typed rows with
 * buildItems and gives them to KnowRecommendListAdapter. The views are built once, on the first
 * onCreateView. Data set before then is only stored and is applied when the views are built; data
 * set later is applied at once.
 */
package cn.ralvitor.ecalendar.know.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArticleRecommendBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowRcmdBaseBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowTodayHotBean;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.know.adapter.KnowRecommendListAdapter;

import java.util.ArrayList;

/**
 * The recommend tab of the knowledge home (category id -1). It lists what the home's recommend
 * reply holds: today's hot items, each module (its articles under its own title; modules with
 * several pages show as a grid with "more"), then the recommended articles under a header.
 */
public class KnowRecommendFragment extends KnowTopicBaseFragment {

    /**
     * May stay null; buildItems then returns no rows.
     */
    private KnowArticleRecommendBean data;
    private ViewPager viewPager;
    private KnowRecommendListAdapter adapter;

    public static KnowRecommendFragment newInstance() {
        return new KnowRecommendFragment();
    }

    public void setRecommendData(KnowArticleRecommendBean data) {
        this.data = data;
        // Before the views exist the data is only stored; onCreateView applies it.
        if (adapter != null) {
            refresh();
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            FrameLayout root = new FrameLayout(getActivity());
            listView = new ETBaseListView(getActivity());
            adapter = new KnowRecommendListAdapter(getActivity());
            listView.setAdapter(adapter);
            root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contentView = root;
            // Applies any data that was set before the view existed.
            refresh();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Rebuilds the rows from the recommend data. */
    public void refresh() {
        // Nothing to fill until onCreateView has made the adapter.
        if (adapter == null) {
            return;
        }
        adapter.setItems(buildItems(data));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Static and built from its argument alone. Rows come out in a fixed order: hot items as type
     * 1, modules as type 5 or 6, then a type 3 header followed by type 4 articles. Null data gives
     * an empty list.
     */
    static ArrayList<KnowRcmdBaseBean> buildItems(KnowArticleRecommendBean data) {
        ArrayList<KnowRcmdBaseBean> items = new ArrayList<>();
        if (data == null) {
            return items;
        }
        if (data.today_hot != null) {
            for (KnowTodayHotBean hot : data.today_hot) {
                // Hot entries that are null or have no article are left out.
                if (hot != null && hot.article != null) {
                    items.add(item(1, hot));
                }
            }
        }
        if (data.modules != null) {
            for (ArticleModuleBean module : data.modules) {
                // A module with no articles is skipped whole, so it gets no title row either.
                if (module == null || module.arts == null || module.arts.content == null
                        || module.arts.content.isEmpty()) {
                    continue;
                }
                // More than one page picks type 6, the grid with "more". total_page 2 gives 6; 1
                // or 0 gives 5.
                items.add(item(module.arts.total_page > 1 ? 6 : 5, module));
            }
        }
        // The header is added only when at least one article follows it.
        if (data.articles != null && !data.articles.isEmpty()) {
            items.add(item(3, "猜你喜欢"));
            for (ArticleBean article : data.articles) {
                items.add(item(4, article));
            }
        }
        return items;
    }

    /**
     * Wraps any object with its row type, which the adapter reads to choose the layout.
     */
    private static KnowRcmdBaseBean item(int lineType, Object object) {
        KnowRcmdBaseBean bean = new KnowRcmdBaseBean();
        bean.lineType = lineType;
        bean.object = object;
        return bean;
    }
}
