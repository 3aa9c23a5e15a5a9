/*
 * Saves two weekly alarm-clock events, sends the broadcast that makes the app read its next alarm,
 * and then looks among the scheduled AlarmManager alarms for ones firing the reminder action. Only
 * the alarm saved with isRing 1 may appear, at 07:30 on the next weekday after now, with the
 * request code CommonUtils gives for its id.
 */
package cn.ralvitor.ecalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;

/** U6 / C7: a weekday alarm clock is set for its next weekday at its time; a switched-off one is not. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    /**
     * Builds an alarm clock at 07:30 starting 1 Jan 2020 with the given week bits and ring switch,
     * and returns the id insertSchedule gives the row.
     */
    private static long saveAlarm(Context context, int weekBits, int isRing) {
        CalendarEvent e = new CalendarEvent();
        e.lineType = 5;
        e.subCatId = 5001;
        e.flag = 5;
        e.title = "Get up";
        e.isRing = isRing;
        e.isNormal = 1;
        e.cycle = 3;
        e.cycleWeek = weekBits;
        e.syear = 2020;
        e.smonth = 1;
        e.sdate = 1;
        e.shour = 7;
        e.sminute = 30;
        return DBManager.getInstance(context).insertSchedule(e);
    }

    @Test
    public void weekdayAlarmIsSetForTheNextWeekdayMorning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int on = (int) saveAlarm(app, 124, 1);   // Monday to Friday
        // isRing 0 is what switches this one off.
        int off = (int) saveAlarm(app, 127, 0);  // switched off
        app.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_READNEXTALARM"));
        shadowOf(Looper.getMainLooper()).idle();

        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 7);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // Moves forward a day at a time until the time is in the future and not a weekend day; run
        // on a Friday at 08:00, Friday 07:30 has passed and Saturday and Sunday are skipped,
        // giving Monday 07:30.
        while (expected.getTimeInMillis() <= System.currentTimeMillis()
                || expected.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || expected.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm found = null;
        // The alarm may not be scheduled at once, so the list is read up to 50 times at 100 ms,
        // about five seconds.
        for (int i = 0; i < 50 && found == null; i++) {
            Thread.sleep(100);
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                Intent fired = shadowOf(a.operation).getSavedIntent();
                if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID".equals(fired.getAction())) {
                    // Checked on every pass, so the switched-off alarm fails the test as soon as
                    // it shows up, even before the other one is found.
                    assertTrue("switched-off alarm was set", fired.getIntExtra("alarmId", -1) != off);
                    if (fired.getIntExtra("alarmId", -1) == on) {
                        found = a;
                    }
                }
            }
        }
        assertNotNull(found);
        // An exact match to the millisecond holds because expected has its seconds and
        // milliseconds cleared.
        assertEquals(expected.getTimeInMillis(), found.triggerAtTime);
        assertEquals(CommonUtils.getAlarmRequestCode(app, on, 1), shadowOf(found.operation).getRequestCode());
    }
}
