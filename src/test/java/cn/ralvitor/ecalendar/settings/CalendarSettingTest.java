/*
 * Checks that the week start chosen in CalendarSettingActivity decides where the month grid places
 * day 1. firstCells loads September 2024 through ApplicationManager and returns the fresh result.
 * With the default start 0, day 1 is the first cell. After the settings row is tapped, the start
 * is 1, the first six cells are blanks with day 0, and day 1 is the seventh cell.
 */
package cn.ralvitor.ecalendar.settings;

import static cn.ralvitor.ecalendar.settings.SettingsTestUtil.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.bean.CalendarDay;

/** U19: the week start changed in calendar settings is what the month grid is laid out by. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingTest {

    @Test
    public void weekStartChosenInSettingsShiftsTheMonthGrid() throws Exception {
        // September 2024 begins on a Sunday
        assertEquals(0, AppSettings.getInstance(ApplicationManager.sContext).getWeekStartDay());
        // With start 0 and September 1 on a Sunday, no blanks come before day 1, so it fills cell
        // 0.
        assertEquals(1, firstCells(2024, 9).get(0).day);

        CalendarSettingActivity screen = Robolectric.buildActivity(CalendarSettingActivity.class).setup().get();
        row(screen.getWindow().getDecorView(), "每周起始日").performClick();
        assertTrue(row(screen.getWindow().getDecorView(), "周一") != null);
        // One tap on the row is expected to set the start to 1, with no further choice needed.
        assertEquals(1, AppSettings.getInstance(ApplicationManager.sContext).getWeekStartDay());

        ArrayList<CalendarDay> grid = firstCells(2024, 9);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, grid.get(i).day); // blanks Monday..Saturday
        }
        // With the week starting on Monday, Sunday falls in the seventh cell, index 6.
        assertEquals(1, grid.get(6).day);
    }

    /**
     * Calls loadMonthData and keeps only a callback with fresh set to true, ignoring any earlier
     * one; the one-element array lets the anonymous listener set the done flag.
     */
    private static ArrayList<CalendarDay> firstCells(int year, int month) throws Exception {
        final ArrayList<CalendarDay> result = new ArrayList<>();
        final boolean[] done = {false};
        ApplicationManager.getInstance().loadMonthData(year, month, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> days, boolean fresh) {
                if (fresh) {
                    result.clear();
                    result.addAll(days);
                    done[0] = true;
                }
            }
        }, new Handler(Looper.getMainLooper()), true);
        // Blocks until the listener has run, so the returned list is complete; if it never runs,
        // the assert fails.
        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return done[0];
            }
        }));
        return result;
    }
}
