/*
 * The views are built once and kept in contentView: a list with a bottom loading footer, and a
 * full-screen LoadingView over it. The first onCreateView starts page 1. loadPage marks loading,
 * asks KnowTopicLoader for a page, and in its callbacks replaces (page 1) or extends the shared
 * article list. It then updates pageIndex and totalPage, shows or hides the footer, and sets the
 * loading view's state; onFinish clears loading. The scroll listener asks for the next page only
 * when the footer is reached, more pages exist and no load is running.
 */
package cn.ralvitor.ecalendar.know.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsListBean;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.know.adapter.KnowCategoryArticleAdapter;
import cn.ralvitor.ecalendar.know.net.KnowTopicLoader;

import java.util.ArrayList;

/**
 * A category tab of the knowledge home: the category's articles and topics, 20 a page, the next
 * page loading when the list is scrolled to its end.
 */
public class KnowCategoryFragment extends KnowTopicBaseFragment {

    /**
     * -1 until onCreate reads the argument; -1 is also used when the argument is missing.
     */
    private long categoryId = -1;
    private ViewPager viewPager;
    private KnowCategoryArticleAdapter adapter;
    /**
     * Final and changed only in place by loadPage; this same list object is handed to the adapter.
     */
    private final ArrayList<ArticleBean> articles = new ArrayList<>();
    /**
     * Makes sure page 1 loads only on the first onCreateView; later view creations reuse the rows
     * already loaded.
     */
    private boolean loadedOnce;

    public static KnowCategoryFragment newInstance(long categoryId) {
        KnowCategoryFragment fragment = new KnowCategoryFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so onCreate can restore the category after the fragment is
        // recreated.
        args.putLong("cat_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getLong("cat_id", -1);
        }
        loader = new KnowTopicLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only once; later calls reuse contentView and its state.
        if (contentView == null) {
            FrameLayout root = new FrameLayout(getActivity());
            listView = new ETBaseListView(getActivity());
            bottomLoading = new LoadingViewBottom(getActivity());
            // The footer stays hidden until a reply shows more pages remain.
            bottomLoading.setDialogVisibility(View.GONE);
            listView.addFooterView(bottomLoading);
            adapter = new KnowCategoryArticleAdapter(getActivity(), categoryId);
            adapter.setArticles(articles);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // With no header rows, the footer sits at position adapter.getCount(). With 20
                    // rows the footer is position 20, and seeing it makes lastVisible 20, which is
                    // at least 20, so page pageIndex + 1 loads if pageIndex < totalPage and
                    // nothing is loading.
                    if (scrollState == SCROLL_STATE_IDLE && lastVisible >= adapter.getCount()
                            && pageIndex < totalPage && !loading) {
                        loadPage(pageIndex + 1);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                    // Index of the last visible row; first 15 with 6 visible gives 20.
                    lastVisible = first + visibleCount - 1;
                }
            });
            root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            loadingView = new LoadingView(getActivity());
            loadingView.setClicklistener(new LoadingView.ClickListener() {
                @Override
                public void onClick() {
                    // Retrying from the error or empty state starts over at page 1.
                    loadPage(1);
                }
            });
            root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contentView = root;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only the first view creation triggers a load.
        if (!loadedOnce) {
            loadedOnce = true;
            loadPage(1);
        }
        return view;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh and loadData both restart at page 1, which replaces the rows on success.
        loadPage(1);
    }

    @Override
    public void loadData() {
        loadPage(1);
    }

    private void loadPage(final int page) {
        // No request is made without a loader or once the fragment has no activity.
        if (loader == null || getActivity() == null) {
            return;
        }
        // Set before the request and cleared in onFinish; while true, scrolling cannot start
        // another page.
        loading = true;
        loader.loadArticles(getActivity(), categoryId, page, new BaseApi.BasicCallback() {
            @Override
            public void onStart(Object o) {
                // The full-screen loading view appears only for a first page with nothing shown
                // yet; otherwise the current rows stay visible.
                if (page == 1 && articles.isEmpty() && loadingView != null) {
                    loadingView.showLoading();
                }
            }

            @Override
            public void onSuccess(Object o) {
                KnowArtsListBean bean = (KnowArtsListBean) o;
                // Old rows are cleared only once page 1 succeeds, so a failed refresh keeps them.
                if (page == 1) {
                    articles.clear();
                }
                articles.addAll(bean.data.content);
                // Uses the server's page_index when positive, else the page that was asked for.
                // Asking for page 3 and getting page_index 0 gives 3.
                pageIndex = bean.data.page_index > 0 ? bean.data.page_index : page;
                totalPage = bean.data.total_page;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (bottomLoading != null) {
                    // The footer shows while pages remain: pageIndex 2 of 5 shows it, 5 of 5 hides
                    // it.
                    bottomLoading.setDialogVisibility(pageIndex < totalPage ? View.VISIBLE : View.GONE);
                }
                if (loadingView != null) {
                    // A successful reply with no rows at all shows the empty state instead of a
                    // blank list.
                    if (articles.isEmpty()) {
                        loadingView.showEmpty();
                    } else {
                        loadingView.hideLoading();
                    }
                }
            }

            @Override
            public void onFail(Object o) {
                if (loadingView != null) {
                    // The error view is shown only when there is nothing to show; otherwise the
                    // rows stay and the overlay is hidden.
                    if (articles.isEmpty()) {
                        loadingView.showError();
                    } else {
                        loadingView.hideLoading();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Cleared after success or failure alike, so the next page can be requested again
                // only after this point.
                loading = false;
            }
        });
    }
}
