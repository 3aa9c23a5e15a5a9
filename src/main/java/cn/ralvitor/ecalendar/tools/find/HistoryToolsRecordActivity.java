/*
 * Lists the ad tools the user has opened, read from a history table. loadRecords queries DBManager
 * on a background thread, turns each row into a ToolsRecord and posts the list to the main-thread
 * handler as message 0. It then posts message 1 half a second later to track exposure. The handler
 * copies the rows into the activity's list and the adapter's own copy, or shows the empty layout
 * when there are none. Clicking a row opens its ad and sets needRefresh, so the next onResume
 * loads the list again.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.ToolsRecord;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.util.ArrayList;

public class HistoryToolsRecordActivity extends EFragmentActivity implements View.OnClickListener {

    private ETBaseListView listView;
    private ETIconButtonTextView backButton;
    private HistoryRecordAdapter adapter;
    private Activity activity;
    /**
     * The activity's copy of the loaded rows; the adapter keeps its own separate list, filled by
     * setRecords.
     */
    private ArrayList<ToolsRecord> records = new ArrayList<>();
    private LinearLayout noDataLayout;
    /**
     * Set when a row is clicked, so the next onResume reloads the history.
     */
    private boolean needRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_tools_record);
        activity = this;
        initViews();
    }

    private void initViews() {
        setTheme((RelativeLayout) findViewById(R.id.rl_root));
        listView = (ETBaseListView) findViewById(R.id.listView);
        // An 8dp grey spacer added as a list header, so it sits above the first row.
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(getResources().getColor(R.color.color_f7f7f7));
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(activity, 8.0F)));
        listView.addHeaderView(imageView);
        listView.setDividerHeight(0);
        noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);

        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        TextView titleTextView = (TextView) findViewById(R.id.textView_title);

        CommonUtils.setTitleTheme(backButton, this);
        CommonUtils.setTitleTheme(titleTextView, this);
        // The adapter must be attached before loadRecords, because the handler updates it once the
        // background query finishes.
        initAdapter();
        loadRecords();
    }

    /**
     * 加载记录
     */
    private void loadRecords() {
        // The query runs off the main thread, and its results reach the views only through the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ToolsRecord> ls = new ArrayList<>();
                    Cursor cursor = DBManager.getInstance(activity).queryViewHistory();

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ToolsRecord record = new ToolsRecord();
                                record.id = cursor.getInt(0);
                                // Read back in the order insertViewHistory writes the row.
                                record.ad.id = cursor.getInt(1);
                                // adId is set to the same value as id.
                                record.ad.adId = record.ad.id;
                                record.ad.iconUrl = cursor.getString(2);
                                record.ad.title = cursor.getString(3);
                                record.ad.desc = cursor.getString(4);
                                record.ad.actionUrl = cursor.getString(5);
                                record.ad.dexId = cursor.getInt(6);
                                record.ad.key = cursor.getString(7);
                                record.ad.returnType = cursor.getInt(8);
                                record.ad.innerType = cursor.getString(9);
                                record.ad.actionType = cursor.getString(10);
                                record.ad.npath = cursor.getString(11);
                                record.ad.postId = cursor.getString(12);
                                record.ad.requireUserId = cursor.getString(13);
                                // The row stores only innerType, so innerModule and innerKey both
                                // take that value.
                                record.ad.innerModule = record.ad.innerType;
                                record.ad.innerKey = record.ad.innerType;
                                record.count = cursor.getInt(14);
                                record.time = cursor.getLong(15);
                                // An inner action with no icon URL gets its display data from
                                // AdReporter.resolveInner, keyed by innerKey.
                                if ("inner".equals(record.ad.actionType) && TextUtils.isEmpty(record.ad.iconUrl))
                                    record.innerData = AdReporter.resolveInner(record.ad.innerKey);
                                ls.add(record);
                            } while (cursor.moveToNext());
                        }

                    }

                    if (null != cursor)
                        cursor.close();

                    // Any exception before this point is only printed, so no message is sent and
                    // the list on screen stays as it was.
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    message.obj = ls;
                    handler.sendMessage(message);
                    // Message 1 arrives 500 ms after the data and runs adjustListHeight on the
                    // rows by then.
                    handler.sendEmptyMessageDelayed(1, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    private void initAdapter() {
        records.clear();
        adapter = new HistoryRecordAdapter();
        adapter.setRecords(records);
        listView.setAdapter(adapter);
        // Exposure is tracked again each time scrolling comes to rest.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        adjustListHeight();
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Measures nothing itself. It passes the visible band to ExposureTracker, from the status bar
     * plus the 46dp title bar down to the screen height; e.g. a 72px status bar plus 138px for
     * 46dp at 3x density gives a top of 210.
     */
    public void adjustListHeight() {
        try {
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0F);
            int bottom = AppConfig.screenHeight;
            ExposureTracker.trackExposure(listView, top, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-thread handler: message 0 carries the loaded list, and message 1 triggers exposure
     * tracking.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ArrayList<ToolsRecord> ls;
            switch (msg.what) {
                case 0:
                    ls = (ArrayList<ToolsRecord>) msg.obj;
                    records.clear();
                    records.addAll(ls);
                    // An empty result hides the list and shows the no-data layout, and the adapter
                    // is left unchanged.
                    if (records.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        adapter.setRecords(records);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    adjustListHeight();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        }
    }

    private class HistoryRecordAdapter extends BaseAdapter {

        private ArrayList<ToolsRecord> records = new ArrayList<ToolsRecord>();

        /**
         * Copies the given rows into the adapter's own list, so later changes to the caller's list
         * are not seen until this is called again.
         */
        public void setRecords(ArrayList<ToolsRecord> records) {
            this.records.clear();
            this.records.addAll(records);
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.obtain(activity, convertView, R.layout.more_tools_history_item);
            View view = holder.getRootView();
            final ETADLayout adLayout = (ETADLayout) holder.getView(R.id.ll_more_tools_1);
            TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
            // This is the same view as adLayout; it is also the one that takes the click listener.
            ETADLayout container = (ETADLayout) holder.getView(R.id.ll_more_tools_1);
            TextView tvCount = (TextView) holder.getView(R.id.tv_count);
            final ToolsRecord record = (ToolsRecord) getItem(position);
            if (record.ad.id != -1) {
                adLayout.setAdInfo(record.ad.id, 2, record.ad.trackParams);
                // The position string is -2.<row rank>; e.g. the third row gives "-2.3".
                adLayout.setPosInfo("", -2 + "." + (position + 1), "");
                adLayout.setTongjiInfo("", 1, 0);
            }
            tvTitle.setVisibility(TextUtils.isEmpty(record.ad.title) ? View.INVISIBLE : View.VISIBLE);
            tvTitle.setText(record.ad.title);
            // The count is followed by the string resource R.string.ci.
            tvCount.setText(record.count + getString(R.string.ci));
            ImageView imgLine = (ImageView) holder.getView(R.id.image_line);
            // The divider line is hidden under the last row only.
            if (position == getCount() - 1) {
                imgLine.setVisibility(View.GONE);
            } else {
                imgLine.setVisibility(View.VISIBLE);
            }
            // A new listener is created on every getView call and captures this row's record.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adLayout.openAd(record.ad, true);
                    needRefresh = true;
                    AdReporter.onAdClicked(record.ad);
                }
            });
            return view;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page view on every resume, and reloads only after a row has been clicked.
        StatisticsUtils.onEvent("page_view", -107, 2, 0, "", "");
        if (needRefresh) {
            needRefresh = false;
            loadRecords();
        }
    }

}
