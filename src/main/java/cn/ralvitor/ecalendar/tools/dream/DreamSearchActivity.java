/*
 * Searches dream entries by keyword and lists the matches, each of which opens
 * DreamResultActivity. A key from the searchKey extra is searched at once. Otherwise the keyboard
 * is raised, and searches start from the search button or the keyboard's search action. Each
 * search runs queryDreams on a single-thread executor, which posts the found list to
 * handlerMessage. That method replaces both results and the adapter, so item clicks index the same
 * list the screen shows.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DreamItemBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CalendarDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DreamSearchActivity extends EFragmentActivity
        implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    private LinearLayout searchTab;
    private EditText searchInput;
    private Executor executor;
    private String searchKey;
    private ListView resultList;
    /**
     * Replaced after each finished search. The item click handler reads names and ids from it by
     * position.
     */
    private ArrayList<DreamItemBean> results = new ArrayList<DreamItemBean>();
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private LoadingView loadingView;
    private final int MSG_SEARCH_DONE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_search);
        activity = this;
        searchKey = getIntent().getStringExtra("searchKey");
        // A single thread runs searches one after another, in the order they were started.
        executor = Executors.newSingleThreadExecutor();
        initViews();
    }

    private void initViews() {
        setTheme((LinearLayout) findViewById(R.id.ll_root));
        ETIconButtonTextView backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        searchTab = (LinearLayout) findViewById(R.id.ll_search_tab);
        DreamSearchTabView searchTabView = new DreamSearchTabView(this.activity);
        searchTab.addView(searchTabView.getView());
        searchInput =
                (EditText) searchTabView.getView().findViewById(R.id.editText_dream_search);
        final TextView searchButton = (TextView) searchTabView.getView()
                                              .findViewById(R.id.tv_dream);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action goes through the same path as tapping the search
                // button, including hiding the keyboard and trimming the key.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    onClick(searchButton);
                    return true;
                }
                return false;
            }
        });
        searchButton.setOnClickListener(this);
        resultList = (ListView) findViewById(R.id.lv_search_result);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views count toward position, so they are subtracted. Positions outside
                // the results, such as a header, are ignored.
                int pos = position - resultList.getHeaderViewsCount();
                if (pos >= 0 && pos < results.size()) {
                    Intent intent = new Intent(activity, DreamResultActivity.class);
                    intent.putExtra("secondId", results.get(pos).id);
                    intent.putExtra("secondName", results.get(pos).name);
                    // With is_need_share set to 1, the result screen's bottom text shares the
                    // result instead of opening the main dream screen.
                    intent.putExtra("is_need_share", 1);
                    startActivity(intent);
                }
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.hideLoading();
        // A key passed in is put in the box with the cursor at its end and searched right away.
        if (!TextUtils.isEmpty(searchKey)) {
            searchInput.setText(searchKey);
            searchInput.setSelection(searchKey.length());
            startSearch();
        } else {
            CommonUtils.showKeyboard(searchInput);
        }
        CommonUtils.applyTitleBarTheme(backButton, this);
        CommonUtils.applyTitleBarTheme((TextView) findViewById(R.id.tv_title), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                close();
                break;
            case R.id.tv_dream:
                CommonUtils.hideKeyboard(searchInput);
                // The typed key is trimmed. An empty or all-blank key starts no search and leaves
                // the current results in place.
                searchKey = searchInput.getText().toString().trim();
                if (!TextUtils.isEmpty(searchKey)) {
                    startSearch();
                }
                break;
        }

    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEARCH_DONE:
                // The posted list becomes results, so later item clicks read the list the adapter
                // shows. An empty list hides the list view and shows the no-data view.
                results = (ArrayList<DreamItemBean>) msg.obj;
                if (results.size() <= 0) {
                    resultList.setVisibility(View.GONE);
                    loadingView.showNoData();
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    loadingView.hideLoading();

                    DreamSearchAdapter adapter =
                            new DreamSearchAdapter(activity, results);
                    resultList.setAdapter(adapter);
                }
                break;
        }

    }

    private void startSearch() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                queryDreams();
            }
        });
    }

    /**
     * gets results from the data base
     */
    private synchronized void queryDreams() {
        ArrayList<DreamItemBean> found = new ArrayList<DreamItemBean>();
        // The key gets a % on each side, so "snake" becomes "%snake%", and this value is written
        // back to searchKey.
        searchKey = "%" + searchKey + "%";
        CalendarDataManager calendarDataManager =
                CalendarDataManager.getInstance(activity);
        Cursor dreamSearchCursor = calendarDataManager.searchDreams(searchKey);
        // Column 0 is read as the id and column 1 as the name. A null or empty cursor yields an
        // empty list, which handlerMessage shows as no data.
        if (dreamSearchCursor != null && dreamSearchCursor.moveToFirst()) {
            do {
                found.add(new DreamItemBean(dreamSearchCursor.getInt(0),
                        dreamSearchCursor.getString(1)));
            } while (dreamSearchCursor.moveToNext());
        }
        if (dreamSearchCursor != null) {
            dreamSearchCursor.close();
        }
        Message doneMsg = Message.obtain();
        doneMsg.what = MSG_SEARCH_DONE;
        doneMsg.obj = found;
        // The found list goes back through the handler instead of touching views from the executor
        // thread.
        handler.sendMessage(doneMsg);
    }

    @Override
    protected void exitPage() {
        // Hides the keyboard before the page leaves.
        CommonUtils.hideKeyboard(searchInput);
        super.exitPage();
    }
}
