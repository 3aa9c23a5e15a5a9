/*
 * Lists the user's wallet payment records page by page. A WalletPaymentRecordLoader fills the
 * shared records bean, and the adapter reads that same bean. The loader's callbacks switch between
 * the full-screen loading view, the list and the footer spinner. Once scrolling comes to rest near
 * the end, the next page is requested if the bean reports more and the loading flag is clear. page
 * counts from 1 and is decremented again by the redirect callback.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.WalletPaymentRecordListBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.net.BaseApi;

import java.text.SimpleDateFormat;

public class PaymentRecordActivity extends EFragmentActivity implements View.OnClickListener {

    /**
     * One past the last visible position; onScroll writes it and the idle-state check reads it.
     */
    private int lastVisibleIndex;

    private ETBaseListView listView;

    /**
     * Handed to the loader in initLoader; the adapter renders from this same object, and nothing
     * here reassigns it.
     */
    private WalletPaymentRecordListBean records = new WalletPaymentRecordListBean();

    private RecordAdapter adapter;

    private int page = 1;

    /**
     * A next-page request is blocked while this is true; onSuccess sets it and onStart clears it.
     */
    private boolean loading = false;

    private LoadingView loadingView;

    private LoadingViewBottom footerLoading;

    private WalletPaymentRecordLoader dataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_record);
        // Views are set up first because the loader callbacks touch loadingView, listView and
        // footerLoading, and the loader must exist before loadData uses it.
        initViews();
        initLoader();
        loadData();
    }

    private void initViews() {
        setTheme((ViewGroup) findViewById(R.id.ll_root));
        findViewById(R.id.tv_back).setOnClickListener(this);
        listView = (ETBaseListView) findViewById(R.id.lv_record);
        footerLoading = new LoadingViewBottom(this);
        // Added before any adapter is set, which older Android versions require for list footers;
        // it stays hidden until a callback reports more pages.
        listView.addFooterView(footerLoading);
        footerLoading.setLoadingVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Load the next page once scrolling stops near the end of the list
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: with 20 records loaded, first visible item 12 and 9 items on
                    // screen, lastVisibleIndex is 21, which is at least 19, so page goes from 1 to
                    // 2 when hasMore is 1.
                    if (records.data.hasMore == 1 && !loading
                            && (lastVisibleIndex >= records.data.list.size() - 1)) {
                        page++;
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        loadingView.showLoading();
    }

    private void initLoader() {
        dataLoader = new WalletPaymentRecordLoader(this, records, new BaseApi.FullCallback() {
            @Override
            public void onStart() {
                // Together with onSuccess below, this decides whether the scroll listener may
                // request another page.
                loading = false;
            }

            @Override
            public void onProgress(Object o) {
                // Shows the empty state and removes any retry handler that the error state
                // installed.
                loadingView.showNoData();
                loadingView.setClicklistener(null);
            }

            @Override
            public void onFinish(Object o) {

            }

            @Override
            public void onSuccess(Object o) {
                loading = true;
            }

            @Override
            public void onFailure(Object o) {
                // This callback hides the full-screen loader, reveals the list, redraws it from
                // records and shows the footer only while more pages exist.
                loadingView.hideLoading();
                listView.setVisibility(View.VISIBLE);
                refreshList();
                footerLoading.setLoadingVisibility(records.data.hasMore == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancel(Object o) {
                loadingView.showError();
                loadingView.setClicklistener(new LoadingView.ClickListener() {
                    @Override
                    public void onRetryClick() {
                        loadingView.showLoading();
                        // A retry restarts from the first page, however far paging had got.
                        page = 1;
                        loadData();
                    }
                });
            }

            @Override
            public void onCache(Object o) {
                // Redraws from records without touching the full-screen loader.
                refreshList();
                footerLoading.setLoadingVisibility(records.data.hasMore == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onRedirect(Object o) {
                // Undoes the increment made by the scroll listener, so the same page is requested
                // on the next attempt.
                page--;
                footerLoading.setLoadingVisibility(View.GONE);
            }

            @Override
            public void onRetry(Object o) {
                footerLoading.setLoadingVisibility(View.GONE);
            }
        });
    }

    private void refreshList() {
        // The adapter is created by the first callback that redraws; later calls only notify it.
        if (adapter == null) {
            adapter = new RecordAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                close();
                break;
        }
    }

    private void loadData() {
        dataLoader.loadPage(page);
    }

    private class RecordAdapter extends BaseAdapter {

        /**
         * Formats with the device's default locale and time zone.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        @Override
        public int getCount() {
            return records == null ? 0 : records.data.list.size();
        }

        @Override
        public Object getItem(int i) {
            return records.data.list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its holder stored as the tag only when no
            // convert view is passed in.
            if(view == null) {
                view = LayoutInflater.from(PaymentRecordActivity.this).inflate(R.layout.view_item_payment_record, null);
                holder = new ViewHolder();
                holder.orderId = (TextView) view.findViewById(R.id.tv_order_id);
                holder.time = (TextView) view.findViewById(R.id.tv_time);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.money = (TextView) view.findViewById(R.id.tv_money);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            WalletPaymentRecordListBean.List info = (WalletPaymentRecordListBean.List) getItem(i);
            holder.orderId.setText(getString(R.string.order_id_, info.trade_no));
            // create_time is parsed as milliseconds since the epoch; a non-numeric value throws
            // NumberFormatException out of getView.
            holder.time.setText(dateFormat.format(Long.valueOf(info.create_time)));
            holder.title.setText(info.title);
            // Status 1 is drawn as income with a plus sign; every other status is shown as free or
            // as an expense, depending on the amount.
            if (info.status == 1) {
                // 收入
                holder.money.setTextColor(getResources().getColor(R.color.color_e04d31));
                holder.money.setText("+" + info.amount);
            } else {
                // Starts at 1 so that an amount which fails to parse is shown as an expense rather
                // than as free; for example "0.00" parses to 0 and shows the free label, while "5"
                // shows "-5".
                float amount = 1;
                try {
                    amount = Float.parseFloat(info.amount);
                } catch (Exception e) {
                }
                if (amount == 0) {
                    // 免费
                    holder.money.setTextColor(getResources().getColor(R.color.color_17b826));
                    holder.money.setText(R.string.free);
                } else {
                    // 支出
                    holder.money.setTextColor(getResources().getColor(R.color.color_587cc1));
                    holder.money.setText("-" + info.amount);
                }
            }
            return view;
        }

        class ViewHolder {
            TextView orderId;
            TextView time;
            TextView title;
            TextView money;
        }
    }
}
