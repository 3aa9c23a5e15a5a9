package cn.ralvitor.ecalendar.common;

import android.os.Bundle;
import android.widget.Toast;

import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;

/**
 * Base of the main screen's own tabs. Such a tab takes every sync event: it says whether the
 * result is shown to the user (needShowSyncResult: a short toast while the tab is on screen) and
 * reacts in onSyncFinish. handleBack lets the tab use the back key first; onDataRefresh reloads it.
 */
public class BaseMainFragment extends BaseFragment {
    /** Set once onCreate has run. */
    protected boolean isCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isCreated = true;
        super.onCreate(savedInstanceState);
    }

    /** True when the tab used the back key itself. */
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean needsRefresh(SyncStatusEvent event) {
        return true;
    }

    @Override
    public void onDataChanged(SyncStatusEvent event) {
        if (needShowSyncResult(event) && isVisible() && getActivity() != null) {
            Toast.makeText(getActivity(), event.result == 0 ? "同步完成" : "同步失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        onSyncFinish(event);
    }

    public boolean needShowSyncResult(SyncStatusEvent event) {
        return false;
    }

    public void onSyncFinish(SyncStatusEvent event) {
    }
}
