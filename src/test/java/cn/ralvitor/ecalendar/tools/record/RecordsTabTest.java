/*
 * Robolectric tests that check saved items appear on the home screen's records tab and on the
 * record list screens. save() builds a CalendarEvent dated today plus a number of days at 09:00,
 * with the notice time equal to the start, and inserts it through DBManager. Each test opens
 * MainActivity, UGCDataListActivity or RecordFutureActivity and polls in rounds. A round sleeps 20
 * ms, moves the paused main looper on by 100 ms and reads the list's data rows as one string
 * through rows(). The Choreographer is paused, so frames come only as that clock moves. The last
 * test checks that a screen catches up after EventBus events are posted while it is paused.
 */
package cn.ralvitor.ecalendar.tools.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Calendar;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import de.greenrobot.event.EventBus;

/** U7: the records tab of the home screen lists a saved undone to-do, a birthday, a coming schedule and a note; the records list shows the schedule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordsTabTest {
    /**
     * None of these tests reads the rule; they only need it in place while the screens load.
     */
    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every saved row has flag 5 and isNormal 1, with its start and notice both at 09:00 on the
     * chosen day.
     */
    private void save(int lineType, int subCatId, String title, String note, String data, int daysAhead) {
        Calendar now = Calendar.getInstance();
        // Calendar rolls the month and year over. For example, 30 January plus 3 days gives 2
        // February.
        now.add(Calendar.DAY_OF_MONTH, daysAhead);
        CalendarEvent e = new CalendarEvent();
        e.lineType = lineType;
        e.subCatId = subCatId;
        e.flag = 5;
        e.title = title;
        e.note = note;
        e.data = data;
        e.isNormal = 1;
        // Subcategory 1003, used here for the birthdays, gets cycle 1 and the start year 1960.
        // Every other row gets cycle 0 and the current year.
        e.cycle = subCatId == 1003 ? 1 : 0;
        e.syear = subCatId == 1003 ? 1960 : now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 stores a month from 1 to 12.
        e.smonth = now.get(Calendar.MONTH) + 1;
        e.sdate = now.get(Calendar.DAY_OF_MONTH);
        e.shour = 9;
        // no advance: the notice is at the start, as the add screen stores it
        e.nyear = e.syear;
        e.nmonth = e.smonth;
        e.ndate = e.sdate;
        e.nhour = e.shour;
        // time is the current instant moved by daysAhead; unlike shour, it is not set to 09:00.
        e.time = now.getTimeInMillis();
        e.updateTime = System.currentTimeMillis();
        // A positive return value is the new row id; anything else fails the test at once.
        assertTrue(DBManager.getInstance(context).insertSchedule(e) > 0);
    }

    @Test
    public void savedItemsAreListed() throws Exception {
        // The data JSON has isDone 0, so this to-do is saved as not done.
        save(4, 4001, "交水电费", "", "{\"isDone\":0,\"star\":0,\"list\":[]}", 0);
        save(2, 1003, "妈妈生日", "", "", 0);
        // Three days ahead. The row is later expected to contain "3", then the tianhou string,
        // then " 09:00", built from this offset and save's hour of 9.
        save(8, 8001, "季度复盘会", "", "", 3);
        save(1, 0, "<p>体检报告已取回</p>", "体检", "", 0);

        // the tab's loading spinners animate without end: frames only come as the clock moves
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(context, MainActivity.class).putExtra("currentTabPosition", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = null;
        String shown = "";
        // At most 50 rounds; the loop stops as soon as all four titles appear in the rows' text.
        for (int i = 0; i < 50 && !(shown.contains("交水电费") && shown.contains("妈妈生日") && shown.contains("季度复盘会") && shown.contains("体检")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The list is looked up again each round because it may not exist until the tab has
            // loaded; until then the rows' text is empty.
            list = (ListView) main.findViewById(R.id.lv_list);
            shown = list == null ? "" : rows(list);
        }
        assertTrue(shown, shown.contains("交水电费"));
        assertTrue(shown, shown.contains("妈妈生日"));
        assertTrue(shown, shown.contains("季度复盘会"));
        assertTrue(shown, shown.contains("体检"));
        // the birthday's row gives its date in the other (lunar) calendar beside it
        Calendar today = Calendar.getInstance();
        // calGongliToNongli takes a 1-based month. Elements 1 and 2 of its result are the 1-based
        // lunar month and day, so they index the name tables after subtracting 1. For example,
        // month 8 day 15 reads lunarMonth[7] and lunarDate[14].
        long[] lunar = new CnNongLiManager().calGongliToNongli(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertTrue(shown, shown.contains(CnNongLiManager.lunarMonth[(int) lunar[1] - 1] + CnNongLiManager.lunarDate[(int) lunar[2] - 1]));
        // the schedule's row dates its next notice from today
        assertTrue(shown, shown.contains("3" + context.getString(R.string.tianhou) + " 09:00"));
    }

    @Test
    public void recordsListShowsAScheduleUnderItsMonth() throws Exception {
        save(8, 8001, "季度复盘会", "", "", 3);

        ShadowChoreographer.setPaused(true);
        // intent_pos selects which list UGCDataListActivity shows; this test reads it from
        // lv_main.
        Intent intent = new Intent(context, UGCDataListActivity.class).putExtra("intent_pos", 1);
        UGCDataListActivity screen = Robolectric.buildActivity(UGCDataListActivity.class, intent).setup().get();
        String shown = "";
        for (int i = 0; i < 50 && !shown.contains("季度复盘会"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = (ListView) screen.findViewById(R.id.lv_main);
            shown = list == null || list.getAdapter() == null ? "" : rows(list);
        }
        assertTrue(shown, shown.contains("季度复盘会"));
    }

    @Test
    public void comingBirthdayAtTheTopShowsItsYearOverAMemorialPassedToday() throws Exception {
        // Clears every row with sub_catid from 1003 to 1005 first, so the list holds only the two
        // rows saved in this test.
        DBManager.getInstance(context).getDatabase().delete("ecalendarTableData", "sub_catid between 1003 and 1005", null);
        save(2, 1004, "搬家纪念", "", "", 0);
        // the memorial was at midnight, so it has passed today; the birthday stays coming all day
        DBManager.getInstance(context).getDatabase().execSQL("update ecalendarTableData set shour=0 where title=?", new Object[]{"搬家纪念"});
        save(2, 1003, "爸爸生日", "", "", 0);

        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(context, UGCDataListActivity.class).putExtra("intent_pos", 5);
        UGCDataListActivity screen = Robolectric.buildActivity(UGCDataListActivity.class, intent).setup().get();
        // Waits for the memorial's row, which is expected below the birthday.
        String shown = waitForRow(screen, R.id.lv_notice_all_list, "搬家纪念");
        // The joined rows must begin with the current year followed by the str_year string and a
        // space, which is the top row's year, and the birthday's title must come before the
        // memorial's.
        assertTrue(shown, shown.startsWith(Calendar.getInstance().get(Calendar.YEAR) + context.getString(R.string.str_year) + " ")
                && shown.indexOf("爸爸生日") < shown.indexOf("搬家纪念"));
    }

    @Test
    public void futureListCatchesUpOnAScheduleSavedWhilePaused() throws Exception {
        save(8, 8001, "季度复盘会", "", "", 0);

        ShadowChoreographer.setPaused(true);
        // The controller is kept rather than only the activity, so the test can pause and resume
        // the screen itself.
        ActivityController<RecordFutureActivity> screen = Robolectric.buildActivity(RecordFutureActivity.class,
                new Intent(context, RecordFutureActivity.class)).setup();
        String shown = waitForRow(screen.get(), R.id.lv_main, "季度复盘会");
        assertTrue(shown, shown.contains("季度复盘会"));

        // another screen saves a schedule, then a note, while this one is paused
        screen.pause();
        save(8, 8001, "年度总结会", "", "", 0);
        SyncStatusEvent schedule = new SyncStatusEvent(0);
        schedule.setParams(5, 8, 8001);
        EventBus.getDefault().post(schedule);
        SyncStatusEvent note = new SyncStatusEvent(0);
        note.setParams(5, 1, 0);
        EventBus.getDefault().post(note);
        // After resume, the list must show the schedule saved during the pause.
        screen.resume();

        shown = waitForRow(screen.get(), R.id.lv_main, "年度总结会");
        assertTrue(shown, shown.contains("年度总结会"));
    }

    /**
     * Returns the last rows text it read, whether or not the text appeared; the caller's assertion
     * decides the result.
     */
    private static String waitForRow(android.app.Activity screen, int listId, String text) throws Exception {
        String shown = "";
        for (int i = 0; i < 50 && !shown.contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = (ListView) screen.findViewById(listId);
            shown = list == null || list.getAdapter() == null ? "" : rows(list);
        }
        return shown;
    }

    /** The texts of the list's data rows, as the adapter draws them. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Walks only the data rows, between the headers and the footers.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null) {
                texts(row, sb);
            }
            // Every row, even a null one, ends with " | ", so texts from neighbouring rows stay
            // apart.
            sb.append(" | ");
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Visibility is checked on each TextView only, not on its parents; the walk goes on into
        // every child group.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
