/*
 * Shows the paged comment list for one topic inside an InnerListView, with a KnowDetailCommentView
 * header, a loading footer and a full-height empty view. All views are built in onCreate, so
 * onCreateView only hands back the same root view. Each loadComments call sends its results back
 * through commentHandler as typed messages. handlerMessage turns those messages into changes to
 * the shared comments list, the page counters, the footer and the adapter. Scrolling to the end of
 * the list while it is idle asks for the next page. setDetails can arrive at any time, but the
 * header only takes the article details once onCreate has set detailsReady.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentItemBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentResultBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.view.hvp.HvpListView;
import cn.ralvitor.ecalendar.common.view.hvp.InnerListView;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataBinder;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataSource;
import cn.ralvitor.ecalendar.know.net.KnowCommentLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a list fragment, a ListDataBinder for the outer paging view, and the MessageCallback
 * that commentHandler delivers to.
 */
public class KnowTopicDetailFragment extends Fragment implements View.OnClickListener, ListDataBinder, HandlerHelper.MessageCallback {

    protected InnerListView listView;
    public KnowCommentAdapter commentAdapter;

    protected Activity activity;
    protected View rootView;

    /**
     * Stays -1 unless readArguments finds a bundle; the value goes to both the loader and the
     * adapter.
     */
    private long topicId = -1; //专题id
    /**
     * Set while a request is running, so an idle scroll does not start a second page load on top
     * of it.
     */
    private boolean loading = false;
    /**
     * These binding values are pushed into listView by initViews and again by setListData each
     * time they change.
     */
    protected ListDataSource listData;
    protected int listPosition;

    private View emptyView;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private LoadingView loadingView;
    private LoadingViewBottom footerLoading;

    /**
     * pageIndex starts at 1 and is then overwritten with the server's page_index, and totalPage
     * with total_page. Another page is requested only while totalPage > pageIndex.
     */
    private int pageIndex = 1;
    private int totalPage;
    private KnowCommentLoader commentLoader;
    /**
     * This same list instance is handed to the adapter through setComments; the handler clears it
     * or appends to it in place.
     */
    private ArrayList<KnowCommentItemBean> comments = new ArrayList<>();

    private final int typeFirstPage = 1;
    private final int typeError = 2;
    private final int typeNextPage = 3;
    /**
     * Messages posted to this handler come back into handlerMessage, keyed by the three type
     * constants above.
     */
    private HandlerHelper.MessageHandler commentHandler = new HandlerHelper.MessageHandler(this);

    private KnowArtsItemDetailsBean articleDetails;
    /**
     * Written by onScroll. lastVisible is first + count, which is one past the last visible row.
     */
    private int firstVisible, lastVisible;
    private KnowDetailCommentView headerHolder;
    private int statusBarHeight = 0;

    /**
     * Becomes true only after onCreate has built headerHolder; until then updateHeader does
     * nothing and setDetails only stores the bean.
     */
    private boolean detailsReady = false;

    /**
     * The id is stored under "item_id", the same key readArguments reads back in onCreate.
     */
    public static KnowTopicDetailFragment newInstance(long itemId) {
        KnowTopicDetailFragment fragment = new KnowTopicDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("item_id", itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            topicId = bundle.getLong("item_id");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Inflated with no parent during onCreate, so the header and list exist before
        // onCreateView and before any later setDetails call.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_know_topic_detail, null);
        statusBarHeight = CommonUtils.getStatusBarHeight(activity.getApplicationContext());
        readArguments();
        initViews();
        commentLoader = new KnowCommentLoader();
        // The first request uses pageIndex, which is still 1 here; updateHeader then applies any
        // details that arrived before onCreate.
        loadComments(pageIndex);
        detailsReady = true;
        updateHeader();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached root view is returned again each time a view is requested. A View can have
        // only one parent, so it is first removed from its old container.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    protected void initViews() {
        listView = (InnerListView) rootView.findViewById(R.id.listView);
        // Passes along whatever binding setListData stored before onCreate; changes made later go
        // through setListData.
        listView.setListData(listData, listPosition);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // A next page loads only when no request is running, the end of the list is on
                    // screen and more pages remain. For example, with one header and 20 comments,
                    // lastVisible must reach 21, which happens once the last comment row is
                    // visible.
                    if (!loading && commentAdapter != null && lastVisible >= (commentAdapter.getCount() + listView.getHeaderViewsCount())
                            && totalPage > pageIndex) {
                        footerLoading.setDialogVisibility(View.VISIBLE);
                        loadComments(pageIndex + 1);
                    }
                    // Exposure tracking runs on every idle scroll, whether or not a page load
                    // started.
                    updateListHeight();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisible = firstVisibleItem;
                lastVisible = firstVisibleItem + visibleItemCount;
            }
        });
        headerHolder = new KnowDetailCommentView(activity);
        // Only KnowDetailCommentView's own code can say what section 0 means.
        headerHolder.setAdSection(0);
        listView.addHeaderView(headerHolder.getView());
        footerLoading = new LoadingViewBottom(activity);
        footerLoading.setDialogVisibility(View.GONE);
        listView.addFooterView(footerLoading);
        emptyView = LayoutInflater.from(activity).inflate(R.layout.view_know_topic_comment_nodata, null);
        RelativeLayout rl_root = (RelativeLayout) emptyView.findViewById(R.id.rl_root);
        // The empty view fills the screen minus 147dp and the status bar; updateHeader recomputes
        // this once the article details are known.
        int height = AppConfig.screenHeight - CommonUtils.dip2px(activity, 147) - CommonUtils.getStatusBarHeight(activity);
        ((RelativeLayout.LayoutParams)rl_root.getLayoutParams()).height = height;
        emptyLayout = (LinearLayout) emptyView.findViewById(R.id.ll_no_data);
        emptyLayout.setOnClickListener(this);
        emptyText = (TextView) emptyView.findViewById(R.id.tv_nodata);
        loadingView = (LoadingView) emptyView.findViewById(R.id.loadingView);
        // The spinner stays up until the first typeFirstPage or typeError message hides it.
        loadingView.showLoading();

        if (getListView() != null) {
            getListView().setCustomEmptyView(emptyView);
            getListView().setEmptyViewHeight(height, 0);
        }

        updateAdapter();
    }

    /**
     * Marks loading, then maps each callback onto the handler: onFailure posts typeFirstPage,
     * onCache posts typeNextPage, onCancel posts typeError with 0, and onProgress posts typeError
     * with 1. onRetry updates the counters directly, without posting a message.
     */
    private void loadComments(final int page) {
        loading = true;
        commentLoader.requestComments(activity, page, topicId, new BaseApi.FullCallback() {
            @Override
            public void onStart() {
                loading = false;
            }

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(Object o) {
                loading = false;
                KnowCommentResultBean dataBean = (KnowCommentResultBean) o;
                commentHandler.obtainMessage(typeFirstPage, dataBean).sendToTarget();
            }

            @Override
            public void onCancel(Object o) {
                loading = false;
                commentHandler.obtainMessage(typeError, 0).sendToTarget();
            }

            @Override
            public void onProgress(Object o) {
                loading = false;
                commentHandler.obtainMessage(typeError, 1).sendToTarget();
            }

            @Override
            public void onRetry(Object o) {
                loading = false;
                KnowCommentResultBean dataBean = (KnowCommentResultBean) o;
                if (dataBean != null) {
                    // This updates the page counters and the footer right here, without going
                    // through handlerMessage or touching the comments list.
                    totalPage = dataBean.data.total_page;
                    pageIndex = dataBean.data.page_index;
                    footerLoading.setDialogVisibility(totalPage > pageIndex ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onCache(Object o) {
                loading = false;
                KnowCommentResultBean dataBean = (KnowCommentResultBean) o;
                commentHandler.obtainMessage(typeNextPage, dataBean).sendToTarget();
            }

            @Override
            public void onFinish(Object o) {
                loading = false;
                // Every finished request hides the footer spinner, whatever the outcome was.
                footerLoading.setDialogVisibility(View.GONE);
            }

            @Override
            public void onRedirect(Object o) {
            }
        });
    }

    /**
     * Safe to call before onCreate: the bean is only stored until detailsReady lets updateHeader
     * use it.
     */
    public void setDetails(KnowArtsItemDetailsBean itemDetails) {
        this.articleDetails = itemDetails;
        updateHeader();
    }

    private void updateHeader() {
        if (articleDetails != null && detailsReady) {
            // buy_status falls back to 0 when the article has no trade data.
            headerHolder.updateVisibility(articleDetails.data.can_comment,
                    articleDetails.data.trade != null ? articleDetails.data.trade.buy_status : 0);
            headerHolder.setKnowId(articleDetails.data.id);
            JSONObject extraParams = new JSONObject();
            try {
                // The header's extra ad parameters carry the article id under "topic_id".
                extraParams.put("topic_id", articleDetails.data.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            headerHolder.setAdParams(-204, extraParams.toString());
            if (getListView() != null) {
                // Starts from the same base height as initViews, subtracts 45dp if the header is
                // visible and adds 53dp if buy_status is 1. At density 3 with a 1920px screen and
                // a 72px status bar: 1920-441-72=1407, then -135 gives 1272, then +159 gives 1431.
                int emptyHeight = AppConfig.screenHeight - CommonUtils.dip2px(activity, 147) - CommonUtils.getStatusBarHeight(activity);
                if (headerHolder.getVisibility() == View.VISIBLE) {
                    emptyHeight -= CommonUtils.dip2px(activity, 45);
                }
                if (articleDetails != null && articleDetails.data.trade != null
                        && articleDetails.data.trade.buy_status == 1) {
                    emptyHeight += CommonUtils.dip2px(activity, 53);
                }
                getListView().setEmptyViewHeight(emptyHeight, 0);
            }
        }
    }

    /**
     * Uses headerHolder, so it must run after onCreate. It resets the header visibility to (0, 1)
     * and then requests page 1, which arrives as a typeFirstPage message.
     */
    public void reloadFirstPage() {
        headerHolder.updateVisibility(0, 1);
        loadComments(1);
    }

    private void updateAdapter() {
        // The first call creates the adapter and attaches it to the list; later calls re-pass the
        // same list and notify, so the list view keeps a single adapter.
        if (commentAdapter == null) {
            commentAdapter = new KnowCommentAdapter(activity, topicId);
            commentAdapter.setActionListener(new KnowCommentAdapter.OnCommentActionListener() {
                @Override
                public void onItemAction(int position, int actionId) {
                }

                @Override
                public void onCommentsEmpty() {
                    updateEmptyView();
                }
            });
            commentAdapter.setComments(comments);
            listView.setAdapter(commentAdapter);
        } else {
            commentAdapter.setComments(comments);
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        // Messages can arrive after the fragment is detached; they are dropped then so no detached
        // views are touched.
        if (isDetached()) {
            return;
        }
        KnowCommentResultBean dataBean;
        switch (msg.what) {
            // The first page replaces the list: it clears it, copies the counters, shows the
            // footer only if more pages remain, appends the content, and runs exposure tracking
            // 500 ms later.
            case typeFirstPage:
                loadingView.hideLoading();
                comments.clear();
                dataBean = (KnowCommentResultBean) msg.obj;
                if (dataBean != null) {
                    totalPage = dataBean.data.total_page;
                    pageIndex = dataBean.data.page_index;
                    footerLoading.setDialogVisibility(totalPage > pageIndex ? View.VISIBLE : View.GONE);
                    if (dataBean.data != null && dataBean.data.content.size() > 0) {
                        comments.addAll(dataBean.data.content);
                    }
                }
                updateEmptyView();
                updateAdapter();
                commentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateListHeight();
                    }
                }, 500);
                break;
            case typeError:
                loadingView.hideLoading();
                // Argument 1 empties the list and sets both counters to 0, so the test totalPage >
                // pageIndex fails and no further page loads. Argument 0 keeps the comments already
                // loaded.
                if (((int) msg.obj) == 1) {
                    comments.clear();
                    pageIndex = 0;
                    totalPage = 0;
                    updateAdapter();
                }
                updateEmptyView();
                footerLoading.setDialogVisibility(View.GONE);
                break;
            // Later pages are appended to the existing list without clearing it.
            case typeNextPage:
                dataBean = (KnowCommentResultBean) msg.obj;
                if (dataBean != null) {
                    totalPage = dataBean.data.total_page;
                    pageIndex = dataBean.data.page_index;
                    footerLoading.setDialogVisibility(totalPage > pageIndex ? View.VISIBLE : View.GONE);
                    if (dataBean.data != null && dataBean.data.content.size() > 0) {
                        comments.addAll(dataBean.data.content);
                    }
                }
                updateEmptyView();
                updateAdapter();
                break;
        }
    }

    private void updateEmptyView() {
        // The no-data layout is tied only to the comment count, not to whether the last request
        // succeeded.
        if (comments.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the no-data area retries from page 1. loading is set at once so a scroll cannot
        // start its own request at the same time.
        if (v == emptyLayout) {
            loading = true;
            emptyLayout.setVisibility(View.GONE);
            loadingView.showLoading();
            loadComments(1);
        }
    }

    @Override
    public void setListData(ListDataSource parent, int position) {
        // The change is forwarded to the list only when the source or the position actually
        // differs.
        if (this.listData != parent || position != this.listPosition) {
            this.listData = parent;
            this.listPosition = position;
            if (getListView() != null) {
                getListView().setListData(this.listData, this.listPosition);
            }
        }
    }

    public HvpListView getListView() {
        return listView;
    }

    /**
     * Tracks exposure with a top offset of the status bar plus 86dp, measured against the full
     * screen height. Any exception is printed and ignored.
     */
    protected void updateListHeight() {
        try {
            int headHeight = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 86);
            ExposureTracker.trackExposure(listView, headHeight, AppConfig.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The public, delayed form of updateListHeight: it runs the update 500 ms later on
     * commentHandler.
     */
    public void postListHeightUpdate() {
        commentHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateListHeight();
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
