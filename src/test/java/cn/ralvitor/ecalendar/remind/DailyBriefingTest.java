package cn.ralvitor.ecalendar.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.WeatherNoticeScheduler;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.RingService;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** C8 / T10: the morning briefing is set for the user's minute and opens over the lock screen, ringing if chosen. */
@RunWith(RobolectricTestRunner.class)
public class DailyBriefingTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void briefingIsSetAtTheChosenMinuteAndShowsTheDay() throws Exception {
        // the slide-up hint animates for ever; frames run only when the test moves the clock
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // the scheduler keeps the first context it saw; this test's app is a new one
        java.lang.reflect.Field instance = WeatherNoticeScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        AppPreferences2 prefs = AppPreferences2.getInstance(app);
        prefs.setDailyRemind(true);
        prefs.setDailyRemindTime(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        prefs.setRemindWay(1);   // 提醒方式: ringing, as the reminder settings store it

        WeatherNoticeScheduler.getInstance(app).scheduleWeatherNotice();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == -90200) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyRemindActivity.class.getName(), screen.getComponent().getClassName());
        DailyRemindActivity activity = Robolectric.buildActivity(DailyRemindActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long[] lunar = new CnNongLiManager().calGongliToNongli(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH));
        // the cover's date line (the feed below the cover has its own)
        String date = ((TextView) activity.findViewById(R.id.daily_remind_container).findViewById(R.id.date_info_view)).getText().toString();
        assertTrue(date, date.endsWith(CnNongLiManager.lunarMonth[(int) lunar[1] - 1] + CnNongLiManager.lunarDate[(int) lunar[2] - 1]));
        // it rings, and the feed still lies under the cover
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), ring.getComponent().getClassName());
        assertTrue(ring.getBooleanExtra("KEY_DAILY_REMIND", false));
        assertTrue(((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0).getId() != R.id.daily_remind_container);
        // shown once a day
        assertEquals(at.get(Calendar.YEAR) + "-" + (at.get(Calendar.MONTH) + 1) + "-" + at.get(Calendar.DAY_OF_MONTH), prefs.getDailyRemindDate());
    }
}
