/*
 * Shows the future records of one category inside a plain title-bar screen. onCreate reads the
 * "catid" extra (default -2), resolves its name for the title, and embeds the view of a
 * FutureListController, whose resume, pause and release follow this activity's lifecycle. Tapping
 * the title opens the notebook group picker with request code 105, and the chosen category is
 * handed to the controller in onActivityResult. Sync and tag events arrive through EventBus
 * between register in onCreate and unregister in onDestroy. A sync event either refreshes the list
 * at once while resumed or sets pendingRefresh so that onResume refreshes it.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarDataUtil;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import de.greenrobot.event.EventBus;

public class RecordFutureActivity extends EFragmentActivity implements View.OnClickListener {
    private RelativeLayout rootLayout;// 主布局
    private ETIconButtonTextView backButton;
    private TextView titleView;
    /**
     * -2 is used when the intent has no "catid" extra, and again after the shown category is
     * removed (RecordTag action 2).
     */
    private int categoryId = -2;
    private String categoryName = "";
    private FutureListController listController = null;
    protected ApplicationManager appManager = null;
    /**
     * Set by sync events that need a refresh while the activity is not resumed, so the refresh is
     * deferred to onResume.
     */
    private boolean pendingRefresh = false;
    /**
     * True between onResume and onPause; onEvent refreshes immediately only while this is true.
     */
    private boolean resumed = false;

    @Override
    public void onDestroy() {
        // The controller is released before unregistering so no list work outlives the screen.
        if (listController != null) listController.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = ApplicationManager.getInstance();
        categoryId = getIntent().getIntExtra("catid", -2);
        categoryName = CalendarDataUtil.getCategoryName(ApplicationManager.sContext, categoryId, false);
        setContentView(R.layout.activty_future_record);
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (listController != null) listController.resume();
        // Catches up on sync events that arrived while the activity was paused.
        if (pendingRefresh && listController != null) listController.refresh("");
    }

    @Override
    public void onPause() {
        resumed = false;
        if (listController != null) listController.pause();
        super.onPause();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(categoryName);
        backButton = (ETIconButtonTextView) findViewById(R.id.button1);
        backButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        // Built after categoryId is read, so the controller starts on the requested category; its
        // view then fills the list container.
        listController = new FutureListController(this, true, categoryId);
        LinearLayout list_container = (LinearLayout) findViewById(R.id.ll_listArea);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                .LayoutParams.MATCH_PARENT);
        list_container.addView(listController.getView(), params);
        setTheme(rootLayout);
        CommonUtils.applyThemeColor(backButton, this);
        CommonUtils.applyThemeColor((ETIconButtonTextView) findViewById(R.id.tv_arrow_down), this);
        CommonUtils.applyThemeColor(titleView, this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) finish();
        else if (v == titleView) {
            Intent noteGroupIntent = new Intent(this, NoteBookGroupActivity.class);
            noteGroupIntent.putExtra("type", "TASK");
            startActivityForResult(noteGroupIntent, 105);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 105) {
                if (data != null) {
                    // Falls back to -2 when the picker result carries no category id.
                    categoryId = data.getIntExtra("catid", -2);
                    categoryName = data.getStringExtra("labelName");
                    titleView.setText(categoryName);
                    if (listController != null) listController.changeCategory(categoryId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Events this class sent itself only clear the pending flag. For others, type 0 marks a
     * refresh only when isRefreshEvent matches, and any other type always marks one. Example: type
     * 0, lineType 5, code 5001 is not a refresh event, so pendingRefresh keeps its previous value;
     * type 2 sets it, and if resumed refreshForEvent runs but has no case for 2, so the flag is
     * cleared without a refresh.
     */
    public void onEvent(SyncStatusEvent event) {
        final String cls = this.getClass().getName();
        if (event.senderClass.equals(cls)) {
            pendingRefresh = false;
        } else {
            if (event.type == 0) {
                pendingRefresh = pendingRefresh || isRefreshEvent(event);
            } else {
                pendingRefresh = true;
            }
            // refresh now if visible, otherwise onResume does it
            if (resumed && pendingRefresh) {
                refreshForEvent(event);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Only reacts to tags of the category being shown. Action 2 switches the screen back to -2 and
     * reloads the list; in every matching case the title is re-read from the stored category name.
     */
    public void onEvent(RecordTag event) {
        if (event != null && event.catId == categoryId) {
            if (event.action == 2) {
                categoryId = -2;
                if (listController != null) listController.changeCategory(categoryId);
            }
            categoryName = CalendarDataUtil.getCategoryName(this, categoryId, false);
            titleView.setText(categoryName);
        }
    }

    /**
     * True for lineType 3, for lineType 5 unless code is 5001, or for code 8001 with any lineType.
     * Example: lineType 5 with code 8001 matches the second branch; lineType 2 with code 5001
     * returns false.
     */
    public boolean isRefreshEvent(SyncStatusEvent event) {
        if (event.lineType == 3) {
            return true;
        } else if (event.lineType == 5 && event.code != 5001) {
            return true;
        } else if (event.code == 8001) {
            return true;
        }
        return false;
    }

    /**
     * Type 0 repeats the isRefreshEvent tests before refreshing; types 1, 3, 7, 8, 9 and 10 always
     * refresh; all other types do nothing.
     */
    public void refreshForEvent(SyncStatusEvent event) {
        switch (event.type) {
        case 0:
            if (event.lineType == 3) {
                listController.refresh("");
            } else if (event.lineType == 5 && event.code != 5001) {
                listController.refresh("");
            } else if (event.code == 8001) {
                listController.refresh("");
            }
            break;
        case 1:
        case 3:
        case 7:
        case 8:
        case 9:
        case 10:
            // 刷新本地数据列表
            listController.refresh("");
            break;
        default:
            break;
        }
    }

}
