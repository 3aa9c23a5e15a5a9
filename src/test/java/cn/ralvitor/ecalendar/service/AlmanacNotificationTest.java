/*
 * Drives the almanac and weather notifications through their settings screens and checks what the
 * posted ongoing notification shows. A switch test clicks a status row, waits for the matching
 * service to be started, builds that service from the same intent and runs it, then inflates the
 * notification's remote views and compares their text with values worked out here from the lunar
 * converter, the almanac database or the cached weather. Settings and the database persist between
 * tests, so the tests that change the colour or the city put them back in a finally block.
 */
package cn.ralvitor.ecalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.settings.WeatherNotificationSettingActivity;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/**
 * C9: switching the almanac (or weather) notification on in the notification settings posts an
 * ongoing notification with today's content: lunar date and 宜/忌 from the almanac data, or the
 * city's weather from the weather server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlmanacNotificationTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void switchedOnShowsTodaysYiJi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Almanac data is installed first; the assertion below rules out the zanwu text in place
        // of today's 宜.
        AlmanacAssets.install(app);
        WeatherNotificationSettingActivity settings =
                Robolectric.buildActivity(WeatherNotificationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so this empty loop drains the
        // queue and waitForService then sees only what the click starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the settings page started on its own
        }
        // The click switches the almanac notification on, which should lead to the almanac service
        // being started.
        settings.findViewById(R.id.LinearLayout_almanac_notification_status).performClick();
        Intent started = waitForService(app, NotificationServiceAlmanac.class);
        assertNotNull("the receiver starts the almanac notification service", started);
        // The service is run from the intent the app started it with, so it sees the same extras.
        Robolectric.buildService(NotificationServiceAlmanac.class, started).create().startCommand(0, 1);

        View shown = waitForNotification(app, -90600);
        assertNotNull(shown);

        Calendar today = Calendar.getInstance();
        long[] l = new CnNongLiManager().calGongliToNongli(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // The expected 宜 and 忌 are read from the almanac database using two fields of the lunar
        // result for today.
        AlmanacDay day = AlmanacDatabase.getInstance(app).getAlmanacDay((int) l[4], (int) l[5], app);
        assertNotEquals(app.getString(R.string.zanwu), day.yi);
        assertEquals(day.yi, text(shown, R.id.tx_yi));
        assertEquals(day.ji, text(shown, R.id.tx_ji));
        // lunarMonth and lunarDate are indexed from 0 while the lunar result counts from 1, so
        // lunar month 1, day 1 reads index 0 of each.
        assertTrue(text(shown, R.id.tv_nongli).endsWith(
                CnNongLiManager.lunarMonth[(int) l[1] - 1] + CnNongLiManager.lunarDate[(int) l[2] - 1]));
    }

    @Test
    public void chosenTextColourShowsInTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(app);
        // The switch is set directly here; only the colour picker is driven by clicks.
        AppSettings.getInstance(app).setAlmanacNotificationOn(true);
        // the colour grid's third swatch (朱砂, stored as 2) for the almanac notification
        Intent pick = new Intent(app, cn.ralvitor.ecalendar.settings.ConfigureNotificationActivity.class)
                .putExtra("EXTRA_NOTIFICATION_TYPE_KEY", 1);
        // Notification type 1 opens the colour picker for the almanac notification.
        android.app.Activity picker = Robolectric.buildActivity(cn.ralvitor.ecalendar.settings.ConfigureNotificationActivity.class, pick).setup().get();
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) picker.findViewById(R.id.recyclerView);
        // Outside a window the RecyclerView has no size; measuring and laying it out at 720 by
        // 1000 makes it create the swatch views that getChildAt reads.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1000);
        grid.getChildAt(2).performClick();
        // The click stores the swatch's index, 2, not a colour value.
        assertEquals(2, AppSettings.getInstance(app).getAlmanacNotificationColor());

        int color;
        try {
            Robolectric.buildService(NotificationServiceAlmanac.class, new Intent(app, NotificationServiceAlmanac.class)).create().startCommand(0, 1);
            color = ((TextView) waitForNotification(app, -90600).findViewById(R.id.tx_yi)).getCurrentTextColor();
        } finally {
            // the settings outlive the test: the other tests start from the defaults
            AppSettings.getInstance(app).setAlmanacNotificationOn(false);
            AppSettings.getInstance(app).setAlmanacNotificationColor(-1);
        }
        // The stored index 2 read as a colour int would have alpha 0, so full alpha shows the
        // index was turned into a real colour.
        assertEquals("an opaque colour, not the stored id", 255, android.graphics.Color.alpha(color));
        assertTrue("vermilion", android.graphics.Color.red(color) > 2 * android.graphics.Color.blue(color));
    }

    @Test
    public void weatherSwitchedOnShowsTheCitysWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The city is saved in the database as well as in the settings; the finally block below
        // removes it again.
        DBManager.getInstance(app).addCity("101010100", "北京", "", 0, 0);
        AppSettings.getInstance(app).setCity("北京", "101010100");
        try {
            showsTheCitysWeather(app);
        } finally {
            // the database outlives the test: the weather tests start from no city
            DBManager.getInstance(app).deleteCity("101010100");
        }
    }

    private static void showsTheCitysWeather(Application app) throws Exception {
        // Starting from off makes the click below switch the weather notification on rather than
        // off.
        AppSettings.getInstance(app).setWeatherNotificationOn(false);
        WeatherNotificationSettingActivity settings =
                Robolectric.buildActivity(WeatherNotificationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
            // services the settings page started on its own
        }
        settings.findViewById(R.id.LinearLayout_weather_notification_status).performClick();
        Intent started = waitForService(app, NotificationService.class);
        assertNotNull("the receiver starts the weather notification service", started);
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        View shown = waitForNotification(app, -90000);
        assertNotNull(shown);
        // The expected temperature comes from the weather cached under the city key, so it matches
        // whatever the weather server returned.
        WeatherData fetched = WeatherLoader.getCachedWeather(app, "101010100");
        assertEquals("北京", text(shown, R.id.city_tv));
        assertEquals(fetched.temp + "°", text(shown, R.id.temper_tv));
        assertTrue(text(shown, R.id.weather_tv).length() > 0);
        Calendar today = Calendar.getInstance();
        long[] l = new CnNongLiManager().calGongliToNongli(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // Only the lunar day name is checked on the weather notification, not the month.
        assertTrue(text(shown, R.id.nongli_tv).endsWith(CnNongLiManager.lunarDate[(int) l[2] - 1]));
    }

    /** The service the app started (through the notification receiver), within about five seconds. */
    private static Intent waitForService(Application app, Class<?> service) throws InterruptedException {
        // Each of up to 100 rounds idles the main looper, drains every started-service intent and
        // sleeps 50 ms, about five seconds in all; intents for other services are dropped as they
        // are read.
        for (int n = 0; n < 100; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                // Intents without a component are skipped, which also keeps getClassName from a
                // null component.
                if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The posted notification's content as it shows, within about ten seconds; else null. */
    private static View waitForNotification(Application app, int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 200 rounds of 50 ms, about ten seconds; the main looper is idled each round so
        // work posted to it can run.
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification posted = shadowOf(nm).getNotification(id);
            if (posted != null) {
                // A posted notification that is not ongoing fails the test here instead of being
                // returned.
                assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
                // The notification's RemoteViews are inflated against a throwaway FrameLayout
                // parent so its text views can be read like ordinary views.
                return posted.contentView.apply(app, new FrameLayout(app));
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
