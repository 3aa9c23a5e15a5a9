/*
 * Stores a repeating schedule that started 30 days ago, is due at the current hour and minute, and
 * is set for the weekdays falling 3 and 5 days from today. It then opens RecordsDetailsActivity on
 * it. The countdown text must begin with the whole days until the nearer of those two days,
 * written with at least two digits.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;

/** U9: a weekly schedule's detail counts down to its next weekday. */
@RunWith(RobolectricTestRunner.class)
public class RecordsDetailsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weeklyScheduleCountsDownToItsNextWeekday() {
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.DATE, -30);
        Calendar in3 = (Calendar) now.clone();
        in3.add(Calendar.DATE, 3);
        Calendar in5 = (Calendar) now.clone();
        in5.add(Calendar.DATE, 5);
        CalendarEventBean bean = new CalendarEventBean();
        bean.lineType = 8;
        bean.subCatId = 8001;
        bean.title = "周会";
        bean.isNormal = 1;
        bean.isRing = 2;
        bean.syear = start.get(Calendar.YEAR);
        bean.smonth = start.get(Calendar.MONTH) + 1;
        bean.sdate = start.get(Calendar.DAY_OF_MONTH);
        bean.shour = now.get(Calendar.HOUR_OF_DAY);
        bean.sminute = now.get(Calendar.MINUTE);
        bean.cycle = 3;
        // Days 3 and 5 from now always fall on different weekdays, so the mask holds two bits and
        // the nearer one, three days out, is the next occurrence.
        bean.cycleWeek = bit(in3) | bit(in5);
        bean.recordData = new DataRecordBean();
        bean.data = bean.recordData.getDataStr();
        int id = (int) DBManager.getInstance(context).insertSchedule(bean);

        Intent intent = new Intent(context, RecordsDetailsActivity.class).putExtra("noteId", id);
        RecordsDetailsActivity activity = Robolectric.buildActivity(RecordsDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Calendar target = (Calendar) in3.clone();
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // With seconds and milliseconds zeroed, the target lies a little under three days ahead,
        // so the truncating division gives 2, formatted as 02 for the prefix check.
        long days = (target.getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
        String shown = ((TextView) activity.findViewById(R.id.tv_haiyou)).getText().toString();
        assertTrue(shown, shown.startsWith(String.format("%02d", days)));
    }

    /** Weekday bits: Monday 64 ... Sunday 1. */
    private static int bit(Calendar c) {
        int dow = c.get(Calendar.DAY_OF_WEEK); // Sunday 1 ... Saturday 7
        int mondayIndex = (dow + 5) % 7; // Monday 0 ... Sunday 6
        // Wednesday has DAY_OF_WEEK 4, (4 + 5) % 7 = 2 and 64 >> 2 = 16; Sunday gives (1 + 5) % 7
        // = 6 and 64 >> 6 = 1.
        return 64 >> mondayIndex;
    }
}
