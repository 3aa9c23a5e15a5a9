/*
 * Picks the second refresh-interval option in the weather settings and checks that it is stored as
 * one hour and shown as that option's label. It then uses the weather route's per-city served
 * count to check that WeatherLoader.getWeather reuses a fresh cache and fetches again once the
 * stored time is two hours old.
 */
package cn.ralvitor.ecalendar.tools.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.settings.WeatherSettingActivity;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.WeatherRoutes;

/**
 * The refresh interval chosen in the weather settings decides when cached weather is fetched
 * again: only once it is older than the interval.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshIntervalTest {

    /**
     * The server rule supplies the routes whose request counts are read below.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void cachedWeatherIsFetchedAgainOnlyAfterTheChosenInterval() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WeatherSettingActivity settings = Robolectric.buildActivity(WeatherSettingActivity.class).setup().get();
        // Opens the interval dialog; its list is found through the dialog window's decor view.
        settings.findViewById(R.id.linearLayout_widgetSettings_weatherCycle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = WeatherMainTest.findList(dialog.getWindow().getDecorView());
        // Position 1 is the second entry of the weatherCycle array.
        shadowOf(list).performItemClick(1);
        // 60 × 60 × 1000 = 3,600,000 ms, one hour.
        assertEquals(60 * 60 * 1000L, AppSettings.getInstance(context).getRefreshIntervalMillis());
        assertEquals(context.getResources().getStringArray(R.array.weatherCycle)[1],
                ((TextView) settings.findViewById(R.id.textView_widgetSettings_weatherCycle)).getText().toString());

        // Counts the requests the server has answered for each city code.
        WeatherRoutes weather = server.server().routes(WeatherRoutes.class);
        DBManager.getInstance(context).addCity("101010100", "北京", "", 0, 0);
        // No cache exists yet, so this call must reach the server, bringing the count to 1.
        WeatherLoader.getWeather(context, "北京", "101010100");
        assertEquals(1, weather.servedCount("101010100"));
        // fresh cache: no request
        WeatherData cached = WeatherLoader.getWeather(context, "北京", "101010100");
        assertEquals("北京", cached.city);
        assertEquals(1, weather.servedCount("101010100"));
        // two hours old: fetched again
        long old = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        cached.updateTime = old;
        DBManager.getInstance(context).updateWeatherContent("101010100", "北京", cached.toCacheString(), old);
        WeatherLoader.getWeather(context, "北京", "101010100");
        assertEquals(2, weather.servedCount("101010100"));
    }
}
