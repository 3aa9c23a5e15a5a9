/*
 * Robolectric tests for the daily ad refresh and the statistics calls. The first test schedules
 * the alarm and checks its evening hour and the stored schedule date. It then checks that a second
 * call on the same day still leaves one alarm, and that running the receiver directly records
 * today as the update date. The second test only needs the statistics calls to run without
 * throwing, and checks that the home image dialog shows nothing when given no ad.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.service.AdUpdatePerDayReceiver;

/** C21: the daily ad refresh is planned for one evening time; the refresh and the statistics run without an ad. */
@RunWith(RobolectricTestRunner.class)
public class AdStatsPlumbingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dailyAdUpdateIsPlannedOnceForTheEvening() throws Exception {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        AdUpdateScheduler.scheduleDailyAdUpdate(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        int hour = at.get(Calendar.HOUR_OF_DAY);
        // Any trigger hour from 19 through 22 inclusive passes.
        assertTrue("hour " + hour, hour >= 19 && hour <= 22);

        int[] d = CommonUtils.getToday();
        // The three numbers are joined with dashes and no padding; for example, 2025, 1, 9 gives
        // "2025-1-9".
        String today = d[0] + "-" + d[1] + "-" + d[2];
        assertEquals(today, AppPreferences.getInstance(context).getAdScheduleDate());
        AdUpdateScheduler.scheduleDailyAdUpdate(context);
        // Calling again on the same day must not add a second alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        Intent fired = new Intent("cn.ralvitor.ecalendar_ACTION_UPDATE_AD_PER_DAY");
        // The receiver is invoked directly with the action string, with no alarm firing;
        // afterwards today must be stored as the ad update date.
        new AdUpdatePerDayReceiver().onReceive(context, fired);
        assertEquals(today, AppPreferences.getInstance(context).getAdUpdateDate());
        Thread.sleep(200);
    }

    @Test
    public void statisticsAreAcceptedAndNoBannerShowsWithoutAnAd() {
        // These calls have no assertion; the test fails only if one of them throws.
        UmengStats.logEvent(context, "detail", "1", "Sharewx");
        UmengStats.logHomeEvent(context, "search", "resultClick");
        AnalyticsHelper.logShare("weixin");
        AnalyticsHelper.logAppLaunchEvents();
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Given a null ad, showAd must not bring up any dialog.
        new HomeImageDialog(activity).showAd(null, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
