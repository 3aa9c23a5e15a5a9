/*
 * Checks the content provider that other apps query, which answers through getType with a JSON
 * string rather than through query. Each test registers the provider under its authority, then
 * reads a path of the form kind/yyyyMMdd: nongli for the lunar date, tixing for that day's
 * reminders, weather for the chosen city's weather. Reminders come from rows the test writes to
 * the app database first, and the weather city from the app settings, so both must be in place
 * before the provider is asked.
 */
package cn.ralvitor.ecalendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.service.TestItems;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** C14: other apps ask the provider for a day's lunar date, its reminders and its weather. */
@RunWith(RobolectricTestRunner.class)
public class EcalendarProviderTest {
    /**
     * JUnit applies this rule around every test in the class, so it is in force before the
     * provider is set up.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void answersLunarDateAndTodaysReminders() throws Exception {
        // Registers the provider with Robolectric under the authority the URIs below use; without
        // it the resolver would not route these URIs to it.
        Robolectric.setupContentProvider(EcalendarProvider.class, "cn.ralvitor.ecalendar.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // 10 Feb 2024 is the lunar new year of 甲辰
        JSONObject lunar = new JSONObject(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/nongli/20240210")));
        assertEquals("正月", lunar.getString("nong_month"));
        assertEquals("初一", lunar.getString("nong_date"));
        assertEquals("甲辰", lunar.getString("nong_year_gz"));

        // The reminder is written for a few minutes ahead, so it lies on today, and the tixing
        // answer for today's key should list it, unless the test runs just before midnight.
        TestItems.saveItemInAFewMinutes(RuntimeEnvironment.getApplication(), "Dentist");
        Calendar now = Calendar.getInstance();
        // Builds the yyyyMMdd day key; Calendar.MONTH counts from 0, hence the +1, so 5 March 2024
        // gives 20240305.
        String day = String.format("%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        String tixing = new JSONObject(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/tixing/" + day))).getString("tixing");
        assertTrue(tixing, tixing.contains("Dentist"));

        // A path with no known kind yields null, not an empty JSON object.
        assertNull(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/unknown")));
    }

    @Test
    public void answersTodaysWeatherOfTheChosenCity() throws Exception {
        Robolectric.setupContentProvider(EcalendarProvider.class, "cn.ralvitor.ecalendar.provider");
        // The provider takes its city from the app settings, so the city is set before asking;
        // this name is what comes back in the city field.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setCity("上海", "101020100");
        Calendar now = Calendar.getInstance();
        String day = String.format("%04d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        JSONObject weather = new JSONObject(RuntimeEnvironment.getApplication().getContentResolver()
                .getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/weather/" + day)));
        assertEquals("1000", weather.getString("resultCode"));
        assertEquals("上海", weather.getString("city"));
        assertFalse(weather.getString("weather").isEmpty());
    }

    @Test
    public void tomorrowsBirthdayOnNewYearsEveCountsTheNewYear() throws Exception {
        Robolectric.setupContentProvider(EcalendarProvider.class, "cn.ralvitor.ecalendar.provider");
        CalendarEvent e = new CalendarEvent();
        e.lineType = 2;
        e.subCatId = 1003;
        e.flag = 5;
        e.title = "外婆生日";
        e.isNormal = 1;
        e.cycle = 1;
        e.syear = e.nyear = 1960;
        e.smonth = e.nmonth = 1;
        e.sdate = e.ndate = 1;
        e.shour = e.nhour = 9;
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // insertSchedule returns the new row's id as a long; it is kept as an int for
        // deleteScheduleById.
        int id = (int) db.insertSchedule(e);
        try {
            // Asking for 31 Dec 2024 should still list the next day's birthday, with the age
            // counted in that day's year: 2025 - 1960 = 65, not 64.
            String tixing = new JSONObject(RuntimeEnvironment.getApplication().getContentResolver()
                    .getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/tixing/20241231"))).getString("tixing");
            // 1 Jan 2025 is her 65th birthday
            assertTrue(tixing, tixing.contains("外婆生日[65周岁]"));
        } finally {
            // Removing the row in finally keeps this birthday out of later tests' reminder lists
            // even when the assertion fails.
            db.deleteScheduleById(id);
        }
    }
}
