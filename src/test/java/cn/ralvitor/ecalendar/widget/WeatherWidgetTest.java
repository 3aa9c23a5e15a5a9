/*
 * Caches one city's weather through a real fetch, then makes further requests fail. It then
 * creates a weather widget and goes through its configure screen: saving must store the widget's
 * setting, return RESULT_OK and finish. The widget's views are then polled until the temperature
 * text starts with the cached value, and the city name is checked. The finally block deletes the
 * saved city whether the test passes or fails.
 */
package cn.ralvitor.ecalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.settings.ConfigureWeatherActivity2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** C10 / U15: a weather widget set up through its configure screen shows the saved city and its cached temperature. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    /**
     * The server rule answers the one real fetch made before requests are cut off.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Reads the text of a TextView by id; the cast fails if the id names another kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs with WidgetsTest.NoWallpaper added to the shadows for this test.
     */
    @Test
    @Config(shadows = WidgetsTest.NoWallpaper.class)
    public void widgetShowsTheCitysCachedWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBManager.getInstance(app).addCity("101020100", "上海", "", 0, 0);
        try {
            AppSettings.getInstance(app).setCity("上海", "101020100");
            WeatherData cached = WeatherLoader.loadWeather(app, "上海", "101020100");
            // A non-empty temperature keeps the later startsWith check from matching on the degree
            // sign alone.
            assertFalse(cached.temp.isEmpty());
            // The fetch has already written the cache that the widget will read once the server is
            // gone.
            assertEquals(cached.temp, WeatherLoader.getCachedWeather(app, "101020100").temp);
            // from now on the widget has only the cache: the server can't be reached
            System.setProperty("http.proxyPort", "1");

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int id = widgets.createWidgets(myWidget_weather2.class, R.layout.widget_weather2, 1)[0];
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            ConfigureWeatherActivity2 screen =
                    Robolectric.buildActivity(ConfigureWeatherActivity2.class, configure).setup().get();
            ((SeekBar) screen.findViewById(R.id.sb_widgetset_seekBar)).setProgress(30);
            // Saving is what applies the settings to the widget and closes the screen.
            screen.findViewById(R.id.btn_widgetset_save).performClick();
            // The setting is stored under "widget" followed by the widget id.
            assertEquals("1178", AppPreferences2.getInstance(app).getStringValue("widget" + id));
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());

            // the widget loads the weather on a worker and draws on the main thread
            String temp = cached.temp + "° ";
            View view = null;
            // Up to 100 rounds of 50 ms test time plus a 50 ms sleep, about 5 s of real time in
            // all.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Read again each round, so the latest update to the widget is the one checked.
                view = widgets.getViewFor(id);
                if (text(view, R.id.tv_tianqi).startsWith(temp)) {
                    break;
                }
                Thread.sleep(50);
            }
            assertEquals("上海", text(view, R.id.tv_city));
            assertTrue(text(view, R.id.tv_tianqi), text(view, R.id.tv_tianqi).startsWith(temp));
        } finally {
            // Runs even when an assertion fails, so the saved city is always removed.
            DBManager.getInstance(app).deleteCity("101020100");
        }
    }
}
