/*
 * Robolectric test that deleting an alarm which is already synced keeps its database row and marks
 * it as deleted and unsynced. It inserts the alarm through DBManager with a server id, flag 5 and
 * isSyn 1, then opens UGCDataListActivity at list position 4. The row whose adapter item text
 * contains the title is long-pressed, and deletion is confirmed through two dialogs in turn.
 * Finally the row is read back by id and must have flag 7 and isSyn 0. Two helpers search the view
 * tree: one by exact text, one for the first shown view of a given type.
 */
package cn.ralvitor.ecalendar.tools.record;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

/** U8 / C6: deleting a synced alarm from its list keeps the row, marked deleted (7) and unsynced. */
@RunWith(RobolectricTestRunner.class)
public class ItemDeleteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deletingASyncedItemMarksItForSync() {
        AlarmItemBean alarm = new AlarmItemBean();
        alarm.lineType = 5;
        alarm.subCatId = 5001;
        alarm.title = "起床";
        alarm.sid = "srv-7";
        alarm.flag = 5;
        alarm.isSyn = 1;
        alarm.shour = 7;
        alarm.alarmData = new DataAlarmBean();
        // data is the JSON form of the empty DataAlarmBean, so it must be taken after alarmData is
        // set.
        alarm.data = alarm.getAlarmDataStr();
        // insertSchedule returns the new row id as a long; it is narrowed to int for
        // queryScheduleById below.
        int id = (int) DBManager.getInstance(context).insertSchedule(alarm);

        Intent intent = new Intent(context, UGCDataListActivity.class).putExtra("intent_pos", 4);
        UGCDataListActivity activity = Robolectric.buildActivity(UGCDataListActivity.class, intent).setup().get();
        // Runs the queued main-thread work so the list has its rows before it is searched.
        ShadowLooper.idleMainLooper();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        int row = -1;
        // Matches on String.valueOf(item), so the item's toString must include the title. The last
        // match wins; with no match row stays -1 and getView below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains("起床")) {
                row = i;
            }
        }
        View item = list.getAdapter().getView(row, null, list);
        // Calls the long-click listener directly, passing the row index as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, item, row, row);
        // The order matters: the first dialog offers the "删除" action, and clicking it opens a
        // second dialog whose R.string.delete button confirms. Each lookup takes whichever dialog
        // is latest at that moment.
        click(ShadowDialog.getLatestDialog(), "删除");
        click(ShadowDialog.getLatestDialog(), context.getString(R.string.delete));
        ShadowLooper.idleMainLooper();

        // Querying the same id proves the row was kept and only rewritten.
        Cursor c = DBManager.getInstance(context).queryScheduleById(id);
        c.moveToFirst();
        assertEquals(7, c.getInt(c.getColumnIndexOrThrow("flag")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isSyn")));
        c.close();
    }

    private static void click(Dialog dialog, String text) {
        TextView view = findText(dialog.getWindow().getDecorView(), text);
        view.performClick();
    }

    private static TextView findText(View root, String text) {
        // contentEquals compares characters, so styled or Spanned text also matches. The match is
        // exact, not a substring match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View root, Class<T> type) {
        // isShown needs the view and all its ancestors to be visible, so lists on hidden pages are
        // passed over.
        if (type.isInstance(root) && ((View) root).isShown()) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
