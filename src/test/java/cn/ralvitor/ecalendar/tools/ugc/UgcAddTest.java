/*
 * Drives UGCDataAddActivity under Robolectric for each tab index passed as the "selectType" extra,
 * fills in that tab's fields, taps save and reads ecalendarTableData back through DBManager's
 * database. Every test follows the same order: open the screen, type or pick values, click save,
 * idle the main looper, then assert on the latest toast, on whether the activity is finishing and
 * on the stored row's columns. The open, rows and col helpers are shared by all tests. Dialogs
 * opened by a click are fetched as the newest dialog from ShadowDialog, and their controls are
 * located with the Views helper.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import cn.ralvitor.ecalendar.testutil.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.tools.task.dialog.DateTimePickerDialog;

/** U1 / U3: items written in the add screen (UGCDataAddActivity) land in ecalendarTableData. */
@RunWith(RobolectricTestRunner.class)
public class UgcAddTest {
    /**
     * The application context, shared with DBManager and AppPreferences2, so the test reads the
     * same database and preferences that the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity with the tab index in the intent, runs setup() to take it through
     * create, start and resume, then idles the main looper so that work posted during startup has
     * run before the test touches any view. The tests pass 0, 1, 2 and 3.
     */
    private UGCDataAddActivity open(int tab) {
        Intent intent = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", tab);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The rows of that kind with that title (the database may outlive one test). */
    private Cursor rows(int subCatId, String title) {
        // Both values are bound as query arguments, and the integer becomes a string by
        // concatenation with "". The caller owns the returned cursor and must close it.
        return DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where sub_catid=? and title=?", new String[]{"" + subCatId, title});
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, so a renamed
     * column fails the test at once instead of reading index -1.
     */
    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void scheduleWithTitleIsSavedForSyncInAnHourAndToasted() {
        UGCDataAddActivity activity = open(0);
        ((EditText) activity.findViewById(R.id.editText_content)).setText("项目评审会");
        // The save and its toast run through the main looper, so it is idled before anything is
        // asserted.
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Cursor c = rows(8001, "项目评审会");
        // A count of exactly one also catches a save that wrote the row twice.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("8", col(c, "lineType"));
        assertEquals("5", col(c, "flag"));
        assertEquals("0", col(c, "isSyn"));
        // a new schedule starts one hour from now
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 when comparing with smonth. The added hour
        // can change the day: at 23:30 on the 5th the expected sdate is the 6th.
        today.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(today.get(Calendar.YEAR), c.getInt(c.getColumnIndexOrThrow("syear")));
        assertEquals(today.get(Calendar.MONTH) + 1, c.getInt(c.getColumnIndexOrThrow("smonth")));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), c.getInt(c.getColumnIndexOrThrow("sdate")));
        c.close();
    }

    @Test
    public void scheduleWithoutTitleIsRefused() {
        UGCDataAddActivity activity = open(0);
        // Nothing was typed, so the content box is empty when save is clicked.
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("请添加内容后进行保存", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the screen open instead of finishing it.
        assertFalse(activity.isFinishing());
        // Querying for an empty title confirms that no row was written for the refused item.
        Cursor c = rows(8001, "");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void todoSubItemTickedInItsDialogIsSavedDone() throws Exception {
        UGCDataAddActivity activity = open(2);
        // On tab 2 the list's header row holds the et_title box and its footer holds editText1,
        // where new sub-items are typed.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ((EditText) list.findViewById(R.id.et_title)).setText("周末大扫除");
        EditText footer = (EditText) list.findViewById(R.id.editText1);
        footer.setText("擦窗户");
        // Sending IME_ACTION_DONE to the footer box is what adds the typed text as a sub-item,
        // which becomes list row 1.
        footer.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();

        // the sub-item is row 1 (row 0 is the header): tick it in its dialog
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox done = Views.find(dialog.getWindow().getDecorView(), CheckBox.class);
        // The tick is set before confirm() so the dialog hands a done sub-item back to the list
        // before save.
        done.setChecked(true);
        ((cn.ralvitor.ecalendar.tools.todo.TodoItemDialog) dialog).confirm();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = rows(4001, "周末大扫除");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("5", col(c, "flag"));
        // The data column holds JSON with a "list" array of sub-items, each carrying "text" and
        // "done", plus an "isDone" flag. With its only sub-item ticked, the whole item reads
        // isDone 1.
        JSONObject data = new JSONObject(col(c, "data"));
        assertEquals("擦窗户", data.getJSONArray("list").getJSONObject(0).getString("text"));
        assertEquals(1, data.getJSONArray("list").getJSONObject(0).getInt("done"));
        assertEquals(1, data.getInt("isDone"));
        c.close();
    }

    @Test
    public void todoHeaderTapOpensNoSubItem() {
        UGCDataAddActivity activity = open(2);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // row 0 is the header with the title box
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();

        // Tapping the header must neither close the screen nor open a sub-item, and the screen
        // still being open is what this test checks.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void todoWhoseOnlySubItemIsDeletedInItsDialogIsSavedNotDone() throws Exception {
        UGCDataAddActivity activity = open(2);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ((EditText) list.findViewById(R.id.et_title)).setText("换季收纳");
        EditText footer = (EditText) list.findViewById(R.id.editText1);
        footer.setText("冬衣");
        footer.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's delete button removes the only sub-item, leaving the list empty when the
        // item is saved.
        Views.findText(dialog.getWindow().getDecorView(), "删除").performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = rows(4001, "换季收纳");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // With no sub-items left the item is stored with isDone 0, unlike the ticked case, where
        // it is 1.
        assertEquals(0, new JSONObject(col(c, "data")).getInt("isDone"));
        c.close();
    }

    @Test
    public void todoWithOnlySpacesAsTitleIsRefused() {
        UGCDataAddActivity activity = open(2);
        ((EditText) activity.findViewById(R.id.et_title)).setText("   ");
        // Three spaces must count as an empty name, so a check on the raw text length alone would
        // let this save through.
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("待办名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noteWithTitleAndTextIsSaved() {
        // Tab 1 is the note form, with editText_title for the title and an editor inside
        // et_new_content for the body.
        UGCDataAddActivity activity = open(1);
        ((EditText) activity.findViewById(R.id.editText_title)).setText("读书笔记");
        // et_new_content is a container, so the EditText used for the body is looked up inside it
        // by class.
        EditText body = Views.find(activity.findViewById(R.id.et_new_content), EditText.class);
        body.setText("第一章 读完");
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // a note keeps its html in the title column and its title in the note column
        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where lineType=1 and note=?", new String[]{"读书笔记"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The assertion uses contains rather than equals, because the title column holds the body
        // wrapped in HTML.
        assertTrue(col(c, "title").contains("第一章 读完"));
        assertEquals("5", col(c, "flag"));
        c.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void birthdayIsSavedAsABirthday() throws Exception {
        // Tab 3 with no sub-category extra opens the birthday form, and its row is looked up under
        // sub_catid 1003.
        UGCDataAddActivity activity = open(3);
        ((EditText) activity.findViewById(R.id.et_birthday_name)).setText("外婆");
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // the birthday's own data (its reminder advances) goes with its sub-category
        Cursor c = rows(1003, "外婆");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("2", col(c, "lineType"));
        // The test never sets a reminder, so the two entries in "advances" are the ones a new
        // birthday is saved with.
        assertEquals(2, new JSONObject(col(c, "data")).getJSONArray("advances").length());
        c.close();
    }

    @Test
    public void newCountdownKeepsItsDefaultReminder() {
        // Still tab 3, but the data_sub_catid extra of 1005 selects the countdown form, whose
        // title box is et_countdown_title.
        Intent intent = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", 3).putExtra("data_sub_catid", 1005);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.et_countdown_title)).setText("考研");
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = rows(1005, "考研");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Any non-zero isRing means the reminder is on, even though the test never touched the
        // reminder setting.
        assertTrue(c.getInt(c.getColumnIndexOrThrow("isRing")) != 0);
        c.close();
    }

    @Test
    public void allDayReminderStaysWhenItsDialogIsConfirmedUnchanged() {
        UGCDataAddActivity activity = open(0);
        ((EditText) activity.findViewById(R.id.editText_content)).setText("外婆寿宴");
        // Opens the DateTimePickerDialog. Its checkbox is the all-day switch, and confirm()
        // applies it before the reminder dialog is opened, so the all-day reminder options are the
        // ones shown.
        activity.findViewById(R.id.rl_start_time).performClick();
        DateTimePickerDialog times = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        Views.find(times.getWindow().getDecorView(), CheckBox.class).setChecked(true); // 全天
        times.confirm();
        // one day ahead, then the reminder dialog opened again and confirmed as it is
        activity.findViewById(R.id.rl_notice).performClick();
        // btn_notice_select_allday_3 is the option the comment above calls one day ahead, and the
        // second submit, with nothing changed, must keep it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_notice_select_allday_3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_submit_notice).performClick();
        activity.findViewById(R.id.rl_notice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_submit_notice).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = rows(8001, "外婆寿宴");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // 86400 is 24 × 60 × 60 seconds, which is one day, stored in advance after the unchanged
        // second confirm.
        assertEquals(86400, c.getLong(c.getColumnIndexOrThrow("advance")));
        c.close();
    }

    @Test
    public void repeatOptionPickedAfterReopeningTheRepeatTabIsSaved() {
        UGCDataAddActivity activity = open(0);
        ((EditText) activity.findViewById(R.id.editText_content)).setText("交房租");
        // rl_cycle opens the repeat dialog. Its decor view is kept because every later tap in this
        // test happens in that same dialog.
        activity.findViewById(R.id.rl_cycle).performClick();
        ShadowLooper.idleMainLooper();
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Views.findText(dialog, "每月重复").performClick();
        ShadowLooper.idleMainLooper();
        Views.findText(dialog, "每三月").performClick();
        // the repeat tab tapped again, then another option
        dialog.findViewById(R.id.tv_repeat).performClick();
        ShadowLooper.idleMainLooper();
        Views.findText(dialog, "每六月").performClick();
        dialog.findViewById(R.id.ll_submit_repeat).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = rows(8001, "交房租");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // "4" and "6" are the cycle and cycleweek values the test expects for monthly repeat with
        // the six-month option, the second pick.
        assertEquals("4", col(c, "cycle"));
        assertEquals("6", col(c, "cycleweek"));
        c.close();
    }

    @Test
    public void rotatingTheScreenIsNotLeavingIt() {
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        // The stored default is seeded as 1, while the intent asks for tab 2, so an overwrite on
        // rotation would show as 2.
        prefs.setUgcSelectType(1);
        Intent intent = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", 2);
        // recreate() destroys and rebuilds the activity as a configuration change such as a
        // rotation does, and that must not count as leaving the screen.
        Robolectric.buildActivity(UGCDataAddActivity.class, intent).setup().recreate();
        ShadowLooper.idleMainLooper();
        // the tab is kept as the next default only when the user leaves
        assertEquals(1, prefs.getUgcSelectType());
    }
}
