/*
 * Runs a local backup and restore through the settings screens. An item is inserted and backed up
 * from AccountAndDataActivity, then deleted. The current-version backup row opens
 * BackUpDetailsActivity, which must list the item; its restore button must bring the item back and
 * close the screen. Rows are found by their label with SettingsTestUtil.row, and each asynchronous
 * step is awaited through its toast with waitForToast.
 */
package cn.ralvitor.ecalendar.settings;

import static cn.ralvitor.ecalendar.settings.SettingsTestUtil.row;
import static cn.ralvitor.ecalendar.settings.SettingsTestUtil.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.DBManager;

/** C18 + U12: a local backup, then the item is deleted, then restoring the backup brings it back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupThenRestoreBringsBackDeletedItem() throws Exception {
        DBManager db = DBManager.getInstance(ApplicationManager.sContext);
        CalendarEvent event = new CalendarEvent();
        event.lineType = 8;
        event.subCatId = 8001;
        event.title = "牙医复诊";
        event.syear = 2024;
        event.smonth = 9;
        event.sdate = 10;
        event.shour = 9;
        event.sminute = 30;
        event.data = "";
        event.flag = 5;
        // insertSchedule returns the row id as a long; it is kept so the same row can be deleted
        // after the backup.
        int id = (int) db.insertSchedule(event);

        ActivityController<AccountAndDataActivity> data = Robolectric.buildActivity(AccountAndDataActivity.class).setup();
        row(data.get().getWindow().getDecorView(), "立即备份到本机").performClick();
        // The backup must have completed before the delete, or the item would not be in it, so the
        // test blocks until the success toast appears.
        assertTrue(waitForToast("备份成功"));

        db.deleteScheduleById(id);
        assertFalse(exists(db));

        row(data.get().getWindow().getDecorView(), "当前版本的本机备份").performClick();
        Intent details = shadowOf(data.get()).getNextStartedActivity();
        // The details screen is opened with a version extra that must be 600; the default 0 fails
        // the check if the extra is missing.
        assertEquals(600, details.getIntExtra("version", 0));
        BackUpDetailsActivity detailsScreen = Robolectric.buildActivity(BackUpDetailsActivity.class, details).setup().get();
        ListView list = (ListView) detailsScreen.findViewById(R.id.lv_backUpData);
        boolean listed = false;
        // Scans every adapter item and passes if any has the inserted title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= "牙医复诊".equals(((CalendarEvent) list.getAdapter().getItem(i)).title);
        }
        assertTrue(listed);

        detailsScreen.findViewById(R.id.button1).performClick();
        // The restore runs asynchronously, so its toast is awaited before the database is checked.
        assertTrue(waitForToast("恢复1条数据"));
        assertTrue(exists(db));
        assertTrue(detailsScreen.isFinishing());
    }

    private static boolean exists(DBManager db) {
        Cursor c = db.queryScheduleByTitleDate("牙医复诊", 2024, 9, 10, 9, 30, "");
        // The item counts as present only if a row matches title, date, time and empty data, and
        // its third column (index 2) is not 7.
        boolean found = c != null && c.moveToFirst() && c.getInt(2) != 7;
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
        return found;
    }
}
