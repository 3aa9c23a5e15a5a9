/*
 * Saves notes straight into the app database, opens the search screen, types a word into its
 * search box and waits until the result list fills. Each test begins from an empty schedule store,
 * so the note holding the word is the only possible hit, and the second note shows that notes
 * without the word are left out.
 */
package cn.ralvitor.ecalendar.search;

import java.time.Duration;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.SearchAllDataActivityNew;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

/** L25 / C19: the search screen finds a saved note by a word of its text. */
@RunWith(RobolectricTestRunner.class)
public class SearchNotesTest {

    private final Context context = RuntimeEnvironment.getApplication();


    /**
     * Waits by way of MainLooperWait.until with a 100 ms duration, since results are not in the
     * list right after the search text is set.
     */
    static void waitFor(Condition c) throws InterruptedException {
        MainLooperWait.until(Duration.ofMillis(100), c);
    }

    @Before
    public void startWithNoItems() {
        // Both the edited and the saved schedules are cleared so no note from an earlier test can
        // add a hit.
        DBManager db = DBManager.getInstance(context);
        db.clearEditedSchedules();
        db.clearSchedules();
    }

    private void saveNote(String text) {
        Calendar now = Calendar.getInstance();
        CalendarEventBean bean = new CalendarEventBean();
        bean.lineType = 1;
        // The title is left empty so only the note's text can match the search word.
        bean.title = "";
        bean.note = text;
        bean.isNormal = 1;
        bean.syear = now.get(Calendar.YEAR);
        bean.smonth = now.get(Calendar.MONTH) + 1;
        bean.sdate = now.get(Calendar.DAY_OF_MONTH);
        bean.shour = now.get(Calendar.HOUR_OF_DAY);
        bean.sminute = now.get(Calendar.MINUTE);
        // A positive return is the new row id; a failed insert fails the test here rather than
        // later as a missing search result.
        assertTrue(DBManager.getInstance(context).insertSchedule(bean) > 0);
    }

    @Test
    public void typingAWordListsTheNoteHoldingIt() throws Exception {
        saveNote("周末去超市买西红柿和鸡蛋");
        saveNote("给妈妈打电话");
        SearchAllDataActivityNew activity = Robolectric.buildActivity(SearchAllDataActivityNew.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_search)).setText("西红柿");
        final ListView list = activity.findViewById(R.id.lv_searchAllData);
        // The adapter is checked for null first, as it may not be set yet when the condition is
        // first tried.
        waitFor(() -> list.getAdapter() != null && adapter(list).getCount() > 0);
        RecordListAdapter results = adapter(list);
        assertEquals(1, results.getCount());
        assertEquals("周末去超市买西红柿和鸡蛋", results.records.get(0).note);
    }

    private static RecordListAdapter adapter(ListView list) {
        android.widget.ListAdapter a = list.getAdapter();
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so
        // the RecordListAdapter inside is taken out before the cast.
        if (a instanceof android.widget.HeaderViewListAdapter) {
            a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
        }
        return (RecordListAdapter) a;
    }
}
