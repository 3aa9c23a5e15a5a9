/*
 * Runs the city list flow of AddCityActivity against the test server. addCity clicks add, builds
 * ChooseCityActivity from the recorded intent, searches by name, picks the single result and
 * returns its result to the list screen. After two cities are added, the test waits on
 * WeatherManager's city list until both have a current temperature. It then checks the weather
 * cached by WeatherLoader, the list rebuilt by a fresh screen, and what remains after deleting the
 * first city in edit mode.
 */
package cn.ralvitor.ecalendar.tools.weather;

import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.WeatherManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/**
 * T9/C15: the city list screen adds a city found through the city search, fetches its weather
 * (cached in the weather table) and shows it on the row; deleting a city drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();


    static void waitFor(Condition c) throws InterruptedException {
        // Waits through MainLooperWait.until with a 50 ms duration, and the asserts after each
        // call assume the condition then holds.
        MainLooperWait.until(Duration.ofMillis(50), c);
    }

    /** Adds a city from AddCityActivity through ChooseCityActivity, searching by name. */
    static void addCity(AddCityActivity screen, String search) throws Exception {
        // The add button launches ChooseCityActivity for a result, and the recorded request
        // supplies both the intent to build and the one to answer.
        screen.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ChooseCityActivity.class.getName(), choose.intent.getComponent().getClassName());
        final ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, choose.intent).setup().get();
        ((EditText) chooser.findViewById(R.id.et_city_search)).setText(search);
        final ListView results = (ListView) chooser.findViewById(R.id.lv_city_result);
        waitFor(new Condition() {
            public boolean met() {
                // The search runs asynchronously, and the wait ends once exactly one result is
                // listed, which becomes the row clicked next.
                return results.getAdapter().getCount() == 1;
            }
        });
        shadowOf(results).performItemClick(0);
        // Picking a result must finish the chooser with RESULT_OK, and that result intent is
        // passed back to the list screen as the framework would.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(screen).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    @Test
    public void addingCitiesFetchesTheirWeatherAndDeletingDropsOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AddCityActivity screen = Robolectric.buildActivity(AddCityActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_city);

        addCity(screen, "上海");
        addCity(screen, "广州");
        // The list reference is taken once and read repeatedly, and the later size checks on this
        // same reference show it follows both additions and deletions.
        final java.util.ArrayList<CityItem> cities = WeatherManager.getInstance(context).getCityList();
        waitFor(new Condition() {
            public boolean met() {
                // A non-empty currentTemp on both cities means each one's weather has been fetched
                // and applied.
                return cities.size() == 2 && cities.get(0).currentTemp.length() > 0 && cities.get(1).currentTemp.length() > 0;
            }
        });
        assertEquals("上海", cities.get(0).cityName);
        assertEquals("广州", cities.get(1).cityName);
        assertEquals(2, list.getAdapter().getCount());
        // The server must have served weather for 101020100 at least once, and the cache below
        // holds that city's data under the same id.
        assertTrue(server.server().routes(cn.ralvitor.standin.WeatherRoutes.class).servedCount("101020100") >= 1);

        // the fetched weather is cached: now, 15 days, today among them
        WeatherData cached = WeatherLoader.getCachedWeather(context, "101020100");
        assertNotNull(cached);
        assertEquals("上海", cached.city);
        assertEquals(15, cached.forecasts.size());
        assertTrue(cached.getTodayIndex() >= 0);
        assertEquals(cities.get(0).currentTemp, cached.temp);
        // different cities get different weather
        WeatherData other = WeatherLoader.getCachedWeather(context, "101280101");
        // The assertion fails only when the highs of days 1, 2 and 3 all match, so the two cities
        // must differ on at least one of those days.
        assertFalse(cached.forecasts.get(1).high.equals(other.forecasts.get(1).high)
                && cached.forecasts.get(2).high.equals(other.forecasts.get(2).high)
                && cached.forecasts.get(3).high.equals(other.forecasts.get(3).high));

        // reopened, the list reads the cities from the cache, each with its weather icon
        ListView reopened = (ListView) Robolectric.buildActivity(AddCityActivity.class).setup().get().findViewById(R.id.lv_city);
        assertEquals(android.view.View.VISIBLE,
                reopened.getAdapter().getView(1, null, reopened).findViewById(R.id.iv_city_weather).getVisibility());

        // delete the first city in edit mode
        screen.findViewById(R.id.btn_city_edit).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_city_delete).performClick();
        assertEquals(1, cities.size());
        assertEquals("广州", cities.get(0).cityName);
        // Deleting a city also drops its cached weather, so the lookup by its id returns null.
        assertEquals(null, WeatherLoader.getCachedWeather(context, "101020100"));
        // Reloading the cities from storage still gives one city, so the deletion was persisted
        // and not only applied in memory.
        WeatherManager.getInstance(context).loadCities();
        assertEquals(1, WeatherManager.getInstance(context).getCityList().size());
    }
}
