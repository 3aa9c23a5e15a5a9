package cn.ralvitor.ecalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import cn.ralvitor.ecalendar.common.AppSettings;

/**
 * C11: the background service tells the app the time changed on its first tick, asks for a forced weather
 * refresh on a later minute once the refresh interval has passed, has the weather widgets check every minute
 * while the screen is on (not while it is off), and starts itself again when stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private static final String TIME_CHANGED = "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged";
    private static final String WEATHER_UPDATE = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE";
    private static final String WIDGET_CHECK = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK";

    private static Intent lastSent(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static int count(Application app, String action) {
        int n = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // by index: the app's worker threads may send broadcasts meanwhile
        for (int i = 0; i < sent.size(); i++) {
            n += action.equals(sent.get(i).getAction()) ? 1 : 0;
        }
        return n;
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private String oldCity;
    private String oldCityKey;
    private long oldUpdate;

    /** The settings singleton outlives the test: what this test set is put back. */
    @After
    public void restoreSettings() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setCity(oldCity.isEmpty() ? null : oldCity, oldCityKey.isEmpty() ? null : oldCityKey);
        settings.setWeatherRefreshTime(oldUpdate);
    }

    @Test
    public void ticksRefreshWeatherKeepWidgetsCurrentAndRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        oldCity = settings.getCityName();
        oldCityKey = settings.getCityKey();
        oldUpdate = settings.getWeatherRefreshTime();
        settings.setCity("北京", "101010100");
        // the weather was last brought up to date 7 h ago (the refresh interval is 6 h)
        settings.setWeatherRefreshTime(System.currentTimeMillis() - 7 * 60 * 60 * 1000L);
        // the first tick comes 100 ms after the start and the next one at the turn of the wall clock's
        // minute: start clear of that turn, or both ticks fall into the first wait
        long toNextMinute = 60000 - System.currentTimeMillis() % 60000;
        if (toNextMinute < 1000) {
            Thread.sleep(toNextMinute + 50);
        }

        ServiceController<MyService> service = Robolectric.buildService(MyService.class,
                new Intent(app, MyService.class)).create().startCommand(0, 1);
        // first tick: the time changed (the reminder receiver then notes today's date)
        idle(Duration.ofMillis(200));
        assertNotNull("first tick announces the time", lastSent(app, TIME_CHANGED));
        assertNull(lastSent(app, WEATHER_UPDATE));

        // the next minute's tick finds the weather out of date: a forced refresh
        for (int i = 0; i < 50 && lastSent(app, WEATHER_UPDATE) == null; i++) {
            Thread.sleep(100);
            idle(Duration.ofSeconds(61));
        }
        Intent weather = lastSent(app, WEATHER_UPDATE);
        assertNotNull("a weather refresh is asked for", weather);
        assertEquals(1, weather.getIntExtra("isQiangzhi", 0));

        // every minute while the screen is on the weather widgets check; with the screen off they don't
        int checks = count(app, WIDGET_CHECK);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(Duration.ofMillis(10));
        assertEquals(checks + 1, count(app, WIDGET_CHECK));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(Duration.ofMillis(10));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(Duration.ofMillis(10));
        assertEquals(checks + 1, count(app, WIDGET_CHECK));

        // stopped, it comes back
        shadowOf(app).clearStartedServices();
        service.destroy();
        assertFalse(MyService.isRunning);
        idle(Duration.ofMillis(200));
        boolean restarted = false;
        // the app's worker threads may start services meanwhile: read a copy, again if one came in
        List<Intent> all = null;
        for (int i = 0; i < 100 && all == null; i++) {
            try {
                all = new ArrayList<Intent>(shadowOf(app).getAllStartedServices());
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
        for (Intent started : all) {
            restarted |= MyService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue("it starts itself again", restarted);
    }
}
