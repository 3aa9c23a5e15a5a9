/*
 * Shows a pull-to-refresh, paged list of either collected items (type 0) or reading history (any
 * other type loads history), with login, empty and error states. The constructor wires one
 * ReadLoader callback, inflates the views, then checks login and requests page 1. Page loads go
 * through loadPage, which uses the loading flag so that only one request runs at a time; the
 * loader's onFinish clears the flag. The loader fills the shared dataModel, whose items list the
 * adapter displays. Scrolling near the end requests the next page, and pulling reloads page 1. A
 * row is removed only after a confirm dialog and a successful presenter call.
 */
package cn.ralvitor.ecalendar.tools.read;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.read.model.ReadDataModel;
import cn.ralvitor.ecalendar.tools.read.presenter.ReadCollectPresenter;
import cn.ralvitor.ecalendar.tools.read.presenter.ReadHistoryPresenter;
import cn.ralvitor.ecalendar.tools.read.presenter.ReadLoader;

public class CollectHistoryPage {
    private Activity activity;
    private View rootView;
    private ReadHistoryAdapter adapter;
    private ReadLoader loader;
    /**
     * The loader writes into this model and the adapter is given its items list, so one list backs
     * both loading and display.
     */
    private ReadDataModel dataModel = new ReadDataModel();
    /**
     * This is the last page requested. It is incremented before a load-more request, decremented
     * again when that request fails, and reset to 1 after a first-page success.
     */
    private int pageIndex = 1;
    private int type = 0;
    private boolean loading = false;
    /**
     * This is the position one past the last visible row. Positions count the 1px header, so item
     * index i sits at list position i + 1.
     */
    private int lastVisiblePos;
    private ListView listView;
    private PullToRefreshRelativeLayout refreshLayout;
    private LoadingView loadingView;
    private LinearLayout noDataLayout;
    private TextView noDataText;
    private TextView noDataButton;
    private LoadingViewBottom footerView;
    private ReadHistoryPresenter historyPresenter;
    private ReadCollectPresenter collectPresenter;
    public CollectHistoryPage(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
        // initViews must run before checkLoginAndLoad because the login check touches loadingView,
        // noDataLayout and refreshLayout. The callbacks set here only fire later, after the views
        // exist.
        initLoaders();
        initViews();
        checkLoginAndLoad();
    }

    private void initLoaders() {
        collectPresenter = new ReadCollectPresenter();
        historyPresenter = new ReadHistoryPresenter();
        loader = new ReadLoader();
        loader.setDataModel(dataModel);
        loader.setCallback(new BaseApi.FullCallback() {
                      @Override
                      public void onStart(Object value) {

                      }

                      @Override
                      public void onSuccess(Object value) {
                          listView.setVisibility(View.VISIBLE);
                          refreshAdapter();
                          loadingView.hideLoading();
                          noDataLayout.setVisibility(View.GONE);
                          // The footer spinner stays visible only while the server reports hasMore
                          // == 1, which is the same condition the scroll listener uses to request
                          // more.
                          footerView.setDialogVisibility(dataModel.hasMore == 1 ? View.VISIBLE : View.GONE);
                          // onSuccess follows a first-page load, either the initial load or a pull
                          // refresh, so paging restarts from page 1.
                          pageIndex = 1;
                          if (refreshLayout.isRefreshing()) {
                              refreshLayout.finishRefresh();
                          }
                          // The delay lets the list lay out the new rows before the exposure check
                          // measures which of them are on screen.
                          new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  adjustListPadding();
                              }
                          }, 500);
                      }

                      @Override
                      public void onFail(Object value) {
                          // The error layout replaces the list only when nothing is loaded. If
                          // rows are already shown they stay, and only the refresh spinner is
                          // stopped.
                          if (dataModel.items.size() == 0) {
                              loadingView.hideLoading();
                              noDataLayout.setVisibility(View.VISIBLE);
                              noDataText.setText(R.string.net_error);
                              noDataButton.setVisibility(View.GONE);
                          }
                          if (refreshLayout.isRefreshing()) {
                              refreshLayout.finishRefresh();
                          }
                      }

                      @Override
                      public void onEmpty(Object value) {
                          if (dataModel.items.size() == 0) {
                              loadingView.hideLoading();
                              noDataLayout.setVisibility(View.VISIBLE);
                              noDataText.setText(R.string.no_novel_collect_history);
                              noDataButton.setVisibility(View.GONE);
                          }
                          if (refreshLayout.isRefreshing()) {
                              refreshLayout.finishRefresh();
                          }
                      }

                      @Override
                      public void onLoadMoreEmpty(Object value) {
                          footerView.setDialogVisibility(View.GONE);
                      }

                      @Override
                      public void onLoadMoreSuccess(Object value) {
                          refreshAdapter();
                          footerView.setDialogVisibility(dataModel.hasMore == 1 ? View.VISIBLE : View.GONE);
                      }

                      @Override
                      public void onLoadMoreFail(Object value) {
                          footerView.setDialogVisibility(View.GONE);
                          // This undoes the increment made in the scroll listener, so the next
                          // scroll to the end retries the same page.
                          pageIndex--;
                      }

                      @Override
                      public void onLoadMoreStart(Object value) {

                      }

                      @Override
                      public void onFinish() {
                          // This is the only place the loading flag is cleared; if onFinish were
                          // not delivered, every later loadPage call would be ignored.
                          loading = false;
                      }
                  }
        );
    }

    private void refreshAdapter() {
        // The adapter is created on the first successful load and keeps a reference to
        // dataModel.items. Later loads and removals therefore only need notifyDataSetChanged.
        if (adapter == null) {
            adapter = new ReadHistoryAdapter(activity, type);
            adapter.setItems(dataModel.items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_reading_collect_history, null);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // This 1-pixel header takes list position 0, which offsets every item by one in the
        // ListView's positions.
        TextView textView = new TextView(activity);
        textView.setHeight(1);
        listView.addHeaderView(textView);
        footerView = new LoadingViewBottom(activity);
        footerView.setDialogVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adjustListPadding();
                    // Example with 10 items: if rows 3 to 9 are visible, lastVisiblePos is 3 + 7 =
                    // 10, which is at least 10. The next page is then requested while the last
                    // item (position 10) is still just below the screen.
                    if (dataModel.hasMore == 1 && !loading && lastVisiblePos >= dataModel.items.size()) {
                        loadPage(++pageIndex);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisiblePos = firstVisibleItem + visibleItemCount;
            }
        });
        refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.rl_pull_refresh);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh requested while another load is running is dropped by loadPage's
                // loading check.
                loadPage(1);
            }

            @Override
            public void onPullReset() {
            }
        });
        refreshLayout.setListView(listView);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
        noDataText = (TextView) rootView.findViewById(R.id.tv_nodata);
        noDataButton = (TextView) rootView.findViewById(R.id.tv_nodata_btn);
        CommonUtils.setButtonStyle(noDataButton, 4);
    }

    /**
     * The method finds the first row whose LifeItemBean id equals tagId and asks for confirmation;
     * if no row matches, nothing happens. Every item's data is cast to LifeItemBean.
     */
    public void confirmRemoveItem(int tagId) {
        for (int position = 0; position < dataModel.items.size(); position++) {
            if (tagId == ((LifeItemBean) (dataModel.items.get(position).data)).id) {
                showRemoveConfirm(position);
                break;
            }
        }
    }

    /**
     * The method is public so it can be run again, for example after the login screen returns, to
     * switch from the login prompt to loading.
     */
    public void checkLoginAndLoad() {
        if (AccountUtils.isLogin(activity)) {
            loadingView.showLoading();
            noDataLayout.setVisibility(View.GONE);
            loadPage(1);
            // Pull-to-refresh is enabled only for a logged-in user, and the else branch disables
            // it.
            refreshLayout.setIsCanPullToRefresh(true);
        } else {
            loadingView.hideLoading();
            noDataLayout.setVisibility(View.VISIBLE);
            noDataText.setText(R.string.login_to_see_novel_collect_history);
            noDataButton.setVisibility(View.VISIBLE);
            refreshLayout.setIsCanPullToRefresh(false);
            noDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login result is delivered to the hosting activity with request code 100,
                    // not to this page.
                    activity.startActivityForResult(new Intent(activity, RegistAndLoginActivity.class), 100);
                }
            });
        }
    }

    private void showRemoveConfirm(final int position) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setTitleText(activity.getString(R.string.wenxintishi));
        // For a type other than 0 or 1, the message stays unset and the OK button does nothing.
        if(type==0) {
            dialog.setMessage("确定取消收藏吗?");
        }else if(type==1){
            dialog.setMessage("确定删除这条历史记录吗?");
        }
        dialog.setPositiveButton(activity.getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    cancelCollect(position);
                } else if (type == 1) {
                    deleteHistory(position);
                }
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.btn_cancel), null);
        dialog.show();
    }

    /**
     * The event value -11 is used for the collect list and -12 for history, the same numbers the
     * adapter uses as position prefixes. The delayed exposure check covers rows that are already
     * laid out when the page becomes visible.
     */
    public void reportPageView() {
        if (type == 0)
            StatisticsUtils.onEvent("page_view", -11, 26, 0, "", "");
        else if (type == 1)
            StatisticsUtils.onEvent("page_view", -12, 26, 0, "", "");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustListPadding();
            }
        }, 100);
    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * The first row with a matching id is removed from the local list only, with no server call,
     * and the list is redrawn. An id that is not found leaves the list unchanged.
     */
    public void removeItemById(int gid) {
        if (dataModel.items.size() > 0) {
            for (int position = 0; position < dataModel.items.size(); position++) {
                if (gid == ((LifeItemBean) (dataModel.items.get(position).data)).id) {
                    dataModel.items.remove(position);
                    refreshAdapter();
                    break;
                }
            }
        }
    }

    /**
     * Type 0 requests the collect list and any other type requests history. The result arrives in
     * the callback set up in initLoaders.
     */
    private void loadPage(int pi) {
        if (loading) {
            return;
        }
        loading = true;
        if (type == 0) {
            loader.loadCollectList(activity, pi);
        } else {
            loader.loadHistoryList(activity, pi);
        }
    }

    /**
     * The row is removed only after the server confirms, using the item captured when the dialog
     * was confirmed.
     */
    private void cancelCollect(final int position) {
        // Removing by object rather than by index keeps the right row even if other removals shift
        // positions before the server replies.
        final Object item = dataModel.items.get(position);
        collectPresenter.cancelCollect(activity,((LifeItemBean) (dataModel.items.get(position).data)).id, new BaseApi.BasicCallback() {
            @Override
            public void onStart(Object value) {

            }

            @Override
            public void onSuccess(Object value) {
                dataModel.items.remove(item);
                refreshAdapter();
            }

            @Override
            public void onFail(Object value) {
                CommonUtils.showToast(activity, "取消收藏失败,请重试");
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * This mirrors cancelCollect for history: the captured row is removed only on success, and a
     * toast is shown on failure.
     */
    private void deleteHistory(final int position) {
        final Object item = dataModel.items.get(position);
        historyPresenter.deleteHistory(activity, ((LifeItemBean) (dataModel.items.get(position).data)).id, new BaseApi.BasicCallback() {
            @Override
            public void onStart(Object value) {

            }

            @Override
            public void onSuccess(Object value) {
                dataModel.items.remove(item);
                refreshAdapter();
            }

            @Override
            public void onFail(Object value) {
                CommonUtils.showToast(activity, activity.getString(R.string.delete_my_thread_failed));
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The method counts only rows lying between the title area (status bar plus 46dp) and the
     * bottom of the screen as exposed.
     */
    private void adjustListPadding() {
        int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f);
        int bottom = AppConfig.screenHeight;
        ExposureTracker.checkExposure(listView, top, bottom);
    }
}
