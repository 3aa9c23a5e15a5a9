/*
 * Lets the user choose which note a 2x2 note widget shows and which of five background colors it
 * uses. onCreate first checks for an app lock or stored password, and if either is set it sends a
 * broadcast and ends. Otherwise it reads the widget id from the widget host's extras or, when an
 * existing widget is reopened, from the noteId, widgetID and bg extras. Notes arrive page by page
 * from a RecordLoader whose refresh callback is posted to uiHandler and merged by updateList, and
 * both scrolling to the footer and sync events enqueue further refreshes. The choice is written to
 * preferences and pushed to the widget in onExitReport, and only when it changed.
 */
package cn.ralvitor.ecalendar.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.record.RecordLoader;
import cn.ralvitor.ecalendar.tools.record.ListRecordLoader;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ConfigureNote2x2Activity extends EFragmentActivity implements View.OnClickListener {
    private Context context;
    private ETIconButtonTextView backButton;
    private ETIconButtonTextView addButton;
    private ImageButton[] colorButtons = new ImageButton[5];
    private LinearLayout emptyView;
    private ListView listView;
    private View loadingFooter;
    private RecordListAdapter adapter;
    private ListRecordLoader noteDataManager;
    private RecordLoader noteLoader;
    /**
     * Last first-visible index reported by onScroll; the scroll listener needs a non-zero value,
     * meaning the list has been scrolled, before it requests another page.
     */
    private int firstVisibleItem = 0;
    /**
     * Copied from the data manager on each refresh; it decides whether the loading footer is
     * shown, and a visible footer is required before the next page is loaded.
     */
    private boolean hasMore = false;
    /**
     * Set by a sync event so that the next updateList replaces the list instead of appending to
     * it; while it is set, further sync events do not enqueue more refreshes.
     */
    private boolean needRefresh = false;
    /**
     * Page number passed to enqueueRefresh, starting at 1; it is incremented for each extra page
     * and reset to 1 on sync.
     */
    private int page = 1;
    private int appWidgetId;
    /**
     * The selected values hold the current choice and the original values hold what the widget had
     * when opened, and onExitReport compares the two; a note id of -1 means no note, and colors
     * are 1-based numbers of colorButtons.
     */
    private int selectedNoteId = -1;
    private int selectedColor = 1;
    private int originalNoteId = -1;
    private int originalColor = 1;
    private AppPreferences2 preferences;
    /**
     * Message 1 loads the next page, and the page increment and the request happen together on the
     * main thread so the counter matches what was requested.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    page++;
                    noteLoader.enqueueRefresh(-2, page);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen counts as locked when the lock manager is enabled or a password is stored; in
        // that case the broadcast is sent and the activity ends before any widget setup or
        // EventBus registration.
        boolean encrypted = (!ApplicationManager.getInstance().getLockManager().isLockEnabled() && TextUtils.isEmpty(
                AppSettings.getInstance(this).getPassword())) ? false : true;
        if (encrypted) {
            sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.ENCRYPT_DIALOG"));
            finish();
            return;
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // When launched by the widget host, the result starts as RESULT_CANCELED with the
        // widget id, so leaving without a choice cancels the placement.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, resultIntent);
        }
        // A zero id means the host supplied none (0 is the default read above), so this is the
        // path for reopening an existing widget: note id, widget id and background come from
        // custom extras, each with its own default.
        if (appWidgetId == 0) {
            originalNoteId = intent.getIntExtra("noteId", -1);
            appWidgetId = intent.getIntExtra("widgetID", -1);
            originalColor = intent.getIntExtra("bg", 1);
            if (originalColor == -1) {
                close();
            }
        }
        // Because the selection starts from the original values, onExitReport finds no change and
        // writes nothing unless the user picks a note or a color.
        selectedNoteId = originalNoteId;
        selectedColor = originalColor;
        this.context = this;
        this.preferences = AppPreferences2.getInstance(this.context);
        setContentView(R.layout.configure_note2x2_activity);
        setTheme((RelativeLayout) findViewById(R.id.rl_note2x2_root));
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean isNeedUserInputPsw() {
        return true;
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    private void initViews() {
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        addButton = (ETIconButtonTextView) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        colorButtons[0] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color1);
        colorButtons[1] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color2);
        colorButtons[2] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color3);
        colorButtons[3] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color4);
        colorButtons[4] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color5);
        colorButtons[0].setOnClickListener(this);
        colorButtons[1].setOnClickListener(this);
        colorButtons[2].setOnClickListener(this);
        colorButtons[3].setOnClickListener(this);
        colorButtons[4].setOnClickListener(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Five equal columns fill the screen width minus 60dp; for example, 1080 px wide with 60dp
        // equal to 180 px gives (1080 - 180) / 5 = 180 px per button.
        int width = (dm.widthPixels - CommonUtils.dip2px(this, 60.0f)) / 5;
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) colorButtons[i].getLayoutParams();
            param.width = width;
            colorButtons[i].setLayoutParams(param);
        }
        // Marks the button whose 1-based number equals selectedColor, so color 3 marks
        // colorButtons[2]; if selectedColor is outside 1 to 5, no button is marked and the value
        // stays as it was.
        for (int i = 0; i < colorButtons.length; i++) {
            if (i == (selectedColor - 1)) {
                colorButtons[i].setImageResource(R.drawable.btn_sel);
                selectedColor = i + 1;
            } else {
                colorButtons[i].setImageResource(R.drawable.blank);
            }
        }
        listView = (ListView) findViewById(R.id.lv_widgetnote2x2_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging needs an idle list, no load in progress, a visible footer (hasMore was
                // true), the last position on screen and a scrolled list; the request then goes
                // through uiHandler after 100 ms.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && noteDataManager != null && !noteDataManager.isLoading()) {
                    if (adapter != null && firstVisibleItem != 0 && loadingFooter.getVisibility() == View.VISIBLE
                            && view.getLastVisiblePosition() == view.getCount() - 1 && !noteDataManager.isLoading()) {
                        uiHandler.sendEmptyMessageDelayed(1, 100);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ConfigureNote2x2Activity.this.firstVisibleItem = firstVisibleItem;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the record count belong to the footer view, which has no
                // note behind it.
                if (position >= adapter.records.size()) {
                    return;
                }
                CalendarEvent eventBean = (CalendarEvent) adapter.getItem(position);
                // Picking a note ends the screen at once, and the color saved with it is whichever
                // button is selected at that moment.
                selectedNoteId = eventBean.id;
                close();
            }
        });
        emptyView = (LinearLayout) findViewById(R.id.linearLayou_nodata);
        emptyView.setOnClickListener(this);
        // Shared loader state: its loading flag gates paging and is cleared at the end of
        // updateList, and its hasMore value drives the footer.
        noteDataManager = ListRecordLoader.getInstance(ApplicationManager.sContext);
        // Only onRefreshed is handled. Its work is posted to uiHandler so the adapter and views
        // are touched on the main thread.
        noteLoader = new RecordLoader(this.getApplicationContext(), new RecordLoader.RecordLoadListener() {

            @Override
            public void onLoaded(final ArrayList<CalendarEvent> events) {

            }

            @Override
            public void onEventLoaded(final ArrayList<CalendarEvent> events) {

            }

            @Override
            public void onRefreshed(final ArrayList<CalendarEvent> events) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (noteDataManager != null)
                            ConfigureNote2x2Activity.this.hasMore = noteDataManager.isHasMore();
                        updateList(events);
                    }
                });
            }
        });

        loadingFooter = new LoadingViewBottom(this);
        listView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.INVISIBLE);
        // Requests the first page; the result reaches updateList through onRefreshed.
        noteLoader.enqueueRefresh(-2, page);
        CommonUtils.applyThemeColor(backButton, this);
        CommonUtils.applyThemeColor(addButton, this);
        CommonUtils.applyThemeColor((TextView) findViewById(R.id.tv_title), this);
    }


    /**
     * The first result becomes the adapter's list directly. Later results are appended, or replace
     * the list when needRefresh is set; an empty result changes nothing unless needRefresh is set,
     * in which case the list is cleared. The footer and empty view then follow hasMore and the
     * record count, and the loading flag is cleared so the next page can be requested.
     */
    private void updateList(List<CalendarEvent> listDate) {
        if (adapter == null) {
            adapter = new RecordListAdapter(listView, listDate, this);
            listView.setAdapter(adapter);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
            if (listDate != null && (listDate.size() != 0 || needRefresh)) {
                if (needRefresh)
                    adapter.records.clear();
                adapter.records.addAll(listDate);
                adapter.notifyDataSetChanged();
                needRefresh = false;
            }
        }
        loadingFooter.setVisibility(hasMore ? View.VISIBLE : View.INVISIBLE);
        if (adapter != null && adapter.records.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else
            emptyView.setVisibility(View.GONE);
        noteDataManager.setLoading(false);
    }

    @Override
    public void onResume() {
        // The loader is started here and stopped in onPause, so it runs only while the screen is
        // in the foreground.
        if (noteLoader != null)
            noteLoader.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (noteLoader != null)
            noteLoader.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so sync events stop reaching this activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == addButton || v == emptyView) {
            // Both the add button and the empty-state view open UGCDataAddActivity with the
            // widget-add extras.
            Intent intent = new Intent(this, UGCDataAddActivity.class);
            intent.putExtra("selectType", 1);
            intent.putExtra("only_one_str", true);
            intent.putExtra("isWidgetAdd", true);
            startActivity(intent);
        } else {
            // Any other click comes from one of the five color buttons: only the clicked button
            // shows the selection mark, and selectedColor becomes its 1-based number.
            for (int i = 0; i < colorButtons.length; i++) {
                if (v == colorButtons[i]) {
                    colorButtons[i].setImageResource(R.drawable.btn_sel);
                    selectedColor = i + 1;
                } else {
                    colorButtons[i].setImageResource(R.drawable.blank);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through close() like the back button, instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delivered by EventBus on sync status changes. Resetting to page 1 with needRefresh set makes
     * updateList replace the list with fresh data.
     */
    public void onEvent(SyncStatusEvent event) {
        if (!needRefresh) {
            needRefresh = true;
            if (noteLoader != null) {
                page = 1;
                noteLoader.enqueueRefresh(-2, page);
            }
        }
    }

    @Override
    protected void onExitReport() {
        // Saves only when a note has been chosen and the note or color differs from what the
        // widget was opened with. The value is the color digit followed by the note id, so color 3
        // with note 42 gives "342", stored under "note" plus the widget id.
        if (selectedNoteId != -1 && (selectedNoteId != originalNoteId || selectedColor != originalColor)) {
            preferences.putStringValue("note" + appWidgetId, "" + selectedColor + selectedNoteId);
            updateWidget();
        }
        super.onExitReport();
    }

    public void updateWidget() {
        // Pushes an empty widget_note_2_2 layout for this id, then broadcasts the update action
        // with the widget id; RESULT_OK with the id confirms the placement to the host.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        RemoteViews views = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_note_2_2);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Intent backIntent = new Intent();
        backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(intent);
        setResult(RESULT_OK, backIntent);
        // An original note id of -1 means the widget had no note yet, so the start-dialog action
        // is broadcast as well.
        if (originalNoteId == -1) {
            Intent startIntent = new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETNOTE2X2_STARTDIALOG");
            startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            sendBroadcast(startIntent);
        }
    }
}
