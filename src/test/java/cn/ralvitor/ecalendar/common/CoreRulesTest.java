/*
 * Robolectric checks of shared rules used across the app. Holiday data is imported from the
 * bundled asset and queried by date and region. Splash-ad show times are stored per ad id and
 * cleared together. A lunar-dated ordinary item must not appear in a month's festival query.
 * handleUrl takes in-app links itself and returns false for web links. The tests share the
 * DBManager and HolidayDatabase singletons, so the festival test removes the row it adds.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.DealIntentActivity;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;

/** Rules of the shared layer that every part leans on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void holidayAssetMarksRestAndWorkDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HolidayManager.importHolidaysFromAssets(app);
        HolidayDatabase db = HolidayDatabase.getInstance(app);
        // The import may finish later, so this polls the version up to 100 times at 50 ms, about 5
        // s, and stops once it is nonzero.
        for (int i = 0; i < 100 && db.getVersion() == 0; i++) {
            Thread.sleep(50);
        }
        // The three dates expect three different codes, 0, 1 and -1; the test's name ties the
        // first two to a rest day and a work day.
        assertEquals(0, HolidayManager.queryDayType(app, 2024, 2, 10, "cn"));
        assertEquals(1, HolidayManager.queryDayType(app, 2024, 2, 4, "cn"));
        assertEquals(-1, HolidayManager.queryDayType(app, 2024, 3, 6, "cn"));
    }

    @Test
    public void splashAdShowTimesAreKeptPerAdUntilCleared() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        db.insertAdShowTime(7, 1000L);
        db.insertAdShowTime(7, 2000L);
        db.insertAdShowTime(8, 3000L);
        // Two inserts for ad 7 and one for ad 8 give a count of 2 for ad 7, so records are kept
        // per ad id.
        assertEquals(2, db.getAdShowTimes(7).size());
        db.clearAdShowRecords();
        assertTrue(db.getAdShowTimes(7).isEmpty());
    }

    /** A lunar-dated ordinary item of the month is no festival. */
    @Test
    public void monthFestivalsLeaveOutLunarItems() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        CalendarEvent item = new CalendarEvent();
        item.lineType = 8;
        item.subCatId = 8001;
        item.title = "lunar birthday";
        item.isNormal = 0;
        item.syear = item.nyear = 2024;
        item.smonth = item.nmonth = 11;
        // Both date sets, the s fields and the n fields, are 2024-11-20.
        item.sdate = item.ndate = 20;
        // The new row's id is kept to look it up in the results and to delete it afterwards.
        long id = db.insertSchedule(item);
        Cursor c = db.queryFestivalsByMonth(3, 1, 11, 1);
        try {
            while (c.moveToNext()) {
                // None of the rows the month query returns may carry the inserted item's id.
                assertFalse(c.getLong(c.getColumnIndex("id")) == id);
            }
        } finally {
            c.close();
            // Runs even when an assertion fails, so the shared database does not keep the test
            // item for other tests.
            db.deleteScheduleById((int) id);
        }
    }

    @Test
    public void inAppLinksOpenTheLinkScreenAndWebLinksAreLeftToTheCaller() {
        Application app = RuntimeEnvironment.getApplication();
        // An in-app link returns true and starts DealIntentActivity with the whole link as its
        // data; a web link returns false.
        assertTrue(CommonUtils.handleUrl(app, "zhwnl://calendar?date=20250129"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DealIntentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("zhwnl://calendar?date=20250129", started.getDataString());
        assertFalse(CommonUtils.handleUrl(app, "https://www.app.example/page"));
    }
}
