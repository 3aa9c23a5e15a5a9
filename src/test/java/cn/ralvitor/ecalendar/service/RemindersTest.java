/*
 * Drives the app's reminder chain through broadcasts and checks what it leaves in the shadow alarm
 * and notification managers. An item saved by TestItems is announced with an add broadcast.
 * waitForAlarm then polls until background work sets an alarm with the item's request code and
 * show action. That alarm's saved intent is broadcast back to check the reminder activity, its
 * notification and the ring service. Other tests check three things: cancelling a snooze notice
 * removes only that snooze, a repeated time-change broadcast keeps the holiday-check alarm, and
 * boot starts MyService, whose run sets the item's alarm again. All tests share the application's
 * database, settings and alarm list, so each one matches alarms by request code and action rather
 * than counting them.
 */
package cn.ralvitor.ecalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.remind.AlarmRemindActivity;

/** C7: a saved item's reminder is set at its time, fires its screen and notification; boot sets it again. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The action the item's reminder alarm must carry; waitForAlarm matches it together with the
     * request code, so an alarm with the same code but another action is not taken for the
     * reminder.
     */
    private static final String SHOW = "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_ShowNotice";

    /** Waits (idling the main thread) for the receivers' worker threads to set the item's alarm. */
    static ShadowAlarmManager.ScheduledAlarm waitForAlarm(Context context, int requestCode) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // At most 300 rounds of idle plus a 100 ms sleep, about 30 seconds, before null is
        // returned; callers turn null into a failure with assertNotNull.
        for (int i = 0; i < 300; i++) {
            // Idling first runs any main-looper work posted so far, so the alarm list read just
            // after reflects it.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                // The alarm list is read again on every round, because alarms are added while this
                // loop waits.
                if (shadowOf(a.operation).getRequestCode() == requestCode
                        && SHOW.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                    return a;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void itemAlarmIsSetAtItsTimeAndItsBroadcastShowsTheReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] saved = TestItems.saveItemInAFewMinutes(app, "Dentist");
        // saved is {id, reminder time in ms} as TestItems returns it; the id is narrowed to int
        // for getAlarmRequestCode and the intent's int extra.
        int id = (int) saved[0];

        // the app tells the reminder receiver that an item was added
        app.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_AddOneNotice"));
        // Request code for the item with 1 as the last argument; the snooze test builds a second
        // code for the same id with 2.
        int requestCode = CommonUtils.getAlarmRequestCode(app, id, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm(app, requestCode);
        assertNotNull("no alarm for the item", alarm);
        // Compared in whole seconds: the saved time has seconds and millis cleared, so a trigger
        // of 1,700,000,040,250 ms still matches a saved 1,700,000,040,000 ms, both giving
        // 1,700,000,040.
        assertEquals(saved[1] / 1000, alarm.triggerAtTime / 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The default 0 makes a missing id extra fail the check unless the id itself is 0.
        assertEquals(id, fired.getIntExtra("id", 0));

        // the alarm goes off: the reminder screen opens and posts the item's notification
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen);
        assertEquals(AlarmRemindActivity.class.getName(), screen.getComponent().getClassName());
        // Building the activity from the started intent hands it the same extras; setup runs it
        // through create, start and resume, so its title view is filled before it is read.
        AlarmRemindActivity activity = Robolectric.buildActivity(AlarmRemindActivity.class, screen).setup().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // The notification appears some time after the activity starts, so it is polled for up to
        // 50 rounds of 100 ms, looked up under the same request code as the alarm.
        for (int i = 0; i < 50 && n == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(requestCode);
        }
        assertNotNull("no notification", n);
        assertEquals("Dentist", shadowOf(n).getContentTitle().toString());
        assertEquals("Dentist", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        // and rings
        boolean rings = false;
        // getNextStartedService pops one started service at a time, so the whole queue is drained
        // and any RingService among them counts.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            rings |= RingService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(rings);
    }

    @Test
    public void cancellingAPublicNoticeSnoozeCancelsThatSnoozeOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = (int) TestItems.saveItemInAFewMinutes(app, "Pay rent")[0];
        app.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_AddOneNotice"));
        // Waiting for the item's own alarm first means the final check sees an alarm that existed
        // before the cancel.
        assertNotNull("no alarm for the item", waitForAlarm(app, CommonUtils.getAlarmRequestCode(app, id, 1)));

        // a public notice with the same id is put off 10 minutes, as its reminder screen does
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Code for a public notice with the item's id, built with 2 where the item's reminder uses
        // 1.
        int snoozeCode = CommonUtils.getAlarmRequestCode(app, id, 2);
        long at = System.currentTimeMillis() + 10 * 60 * 1000;
        am.set(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(app, snoozeCode,
                new Intent("cn.ralvitor.ecalendar_ACTION_PUBLIC_NOTICE_SHOW"), PendingIntent.FLAG_CANCEL_CURRENT));
        // The snooze notice is posted under snoozeCode with its cancel action first, which is what
        // the next step reads as actions[0].
        ReminderScheduler.getInstance().showSnoozeNotice(app, at, id, "Notice");

        // the user taps cancel in the snooze notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the action's PendingIntent acts as the tap; the idle below lets the broadcast it
        // causes run on the main looper.
        shadowOf(nm).getNotification(snoozeCode).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Any alarm still holding snoozeCode counts, whatever its action.
        boolean snoozeLeft = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            snoozeLeft |= shadowOf(a.operation).getRequestCode() == snoozeCode;
        }
        assertFalse("the snooze is still set", snoozeLeft);
        // The cancel must leave the item's reminder alarm in place.
        assertNotNull("the item's reminder was cancelled", waitForAlarm(app, CommonUtils.getAlarmRequestCode(app, id, 1)));
    }

    @Test
    public void aSecondTimeChangeTheSameDayKeepsTheHolidayCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first time change of a new day (earlier tests may have had theirs today)
        AppSettings.getInstance(app).setHolidayCheckDate("");
        Intent timeChanged = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged");
        app.sendBroadcast(timeChanged);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no 19:00 holiday check", holidayCheckSet(app));
        // the background service sends this again, e.g. when it restarts later that day
        app.sendBroadcast(timeChanged);
        shadowOf(Looper.getMainLooper()).idle();
        // A second time-change broadcast on the same day must not remove the alarm the first one
        // set.
        assertTrue("the 19:00 holiday check was dropped", holidayCheckSet(app));
    }

    /**
     * True when any scheduled alarm's saved intent has the holiday-check action, regardless of its
     * time or request code.
     */
    private static boolean holidayCheckSet(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_Jiaban".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootSetsTheAlarmAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] saved = TestItems.saveItemInAFewMinutes(app, "Call mum");
        int requestCode = CommonUtils.getAlarmRequestCode(app, (int) saved[0], 1);

        // Boot is simulated by broadcasting the standard boot-completed action to the app's
        // receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // 15 s after boot the background service is started
        Intent service = null;
        // Polls up to 200 rounds of 100 ms, about 20 seconds, to cover the delayed start; each
        // poll pops one started service and drops any that is not MyService.
        for (int i = 0; i < 200 && service == null; i++) {
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && MyService.class.getName().equals(next.getComponent().getClassName())) {
                service = next;
            }
        }
        assertNotNull("MyService not started after boot", service);
        // Builds MyService from the started intent and runs onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        // its first tick tells the reminder receiver that the time changed; it sets the alarms
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm(app, requestCode);
        assertNotNull("no alarm after boot", alarm);
        // The same whole-second comparison as in the first test.
        assertEquals(saved[1] / 1000, alarm.triggerAtTime / 1000);
    }
}
