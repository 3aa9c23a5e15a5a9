/*
 * Drives the weather screen under Robolectric with two cities saved in the database and the first
 * one set as current. Helpers walk a page's ListView and build each adapter row fresh with
 * getView, so a test can read the visible text, find a text view to click, or count the days in
 * the trend row. Weather loads off the main thread, so the tests poll these helpers through
 * waitFor. The offline tests first fetch and cache a forecast, then set the http.proxyPort system
 * property so later requests fail and the screen must fall back to the cache. The last test draws
 * a TemperatureView onto a Canvas that records where its labels go.
 */
package cn.ralvitor.ecalendar.tools.weather;

import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * T9/C15: the weather screen pages through the saved cities; each page shows the city's current
 * weather and the 15-day trend, fetched from the weather server, or the cached weather when the
 * server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherMainTest {

    /**
     * The server rule wraps each test, and every fetch below depends on it answering.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Hands polling to AddCityTest's helper, so both test classes wait on a condition in the same
     * way.
     */
    private static void waitFor(Condition c) throws InterruptedException {
        AddCityTest.waitFor(c);
    }

    /** Texts of every TextView in the page's rows. */
    static String pageText(View page) {
        // Each row is built again through getView with no view to reuse, so the text follows the
        // adapter's current data even if the ListView has not laid out its rows.
        StringBuilder sb = new StringBuilder();
        ListView list = findList(page);
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty string instead of an exception, which lets
        // waitFor keep polling a page that is still loading.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), sb);
        }
        return sb.toString();
    }

    /**
     * Depth-first search that returns the first ListView it meets, counting the view itself, or
     * null when the subtree has none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Visibility is checked only on each TextView, and hidden ViewGroups are still descended into.
     * The '|' after each text stops a search string from matching across two neighbouring views.
     */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * Rows are searched in adapter order, and the first visible TextView whose text contains the
     * string is returned. If no row has one, the test fails with an AssertionError. The view
     * returned belongs to a row built by getView.
     */
    static View findText(View page, String text) {
        ListView list = findList(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = findText(list.getAdapter().getView(i, null, list), text, 0);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Depth-first match on a visible TextView whose text contains the string; returns null when
     * the subtree holds none.
     */
    private static View findText(View v, String text, int depth) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text, depth + 1);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the child count of linearLayout1 in the first row that has it, which is one child
     * per forecast day. Returns -1 when no row has it, a value that never equals the 15 or 2 the
     * tests wait for.
     */
    static int trendDays(View page) {
        ListView list = findList(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View days = row.findViewById(R.id.linearLayout1);
            if (days != null) {
                return ((ViewGroup) days).getChildCount();
            }
        }
        return -1;
    }

    /**
     * Stores the two cities the screen pages through and makes the first one current, which is the
     * city the title shows on opening.
     */
    private static void saveCities(Context context) {
        DBManager db = DBManager.getInstance(context);
        db.addCity("101010100", "北京", "", 0, 0);
        db.addCity("101280101", "广州", "", 0, 1);
        AppSettings.getInstance(context).setCity("北京", "101010100");
    }

    /**
     * Covers the online path: the first city is fetched and read out, then a swipe brings in the
     * second city, which is fetched as well.
     */
    @Test
    public void showsEachCitysWeatherAndPagesToTheNext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveCities(context);
        // setup() runs create through resume, so loading starts here but finishes later, which is
        // why the checks below wait.
        WeatherMainActivity screen = Robolectric.buildActivity(WeatherMainActivity.class).setup().get();
        final MyFlowViewHorizontal flow = (MyFlowViewHorizontal) screen.findViewById(R.id.myflowview);
        assertEquals("北京", ((TextView) screen.findViewById(R.id.tv_city)).getText().toString());
        waitFor(new Condition() {
            public boolean met() {
                WeatherData d = ((WeatherView) flow.getNowSelectView()).getWeatherData();
                // fetched, and the page's rows show it
                return d != null && d.forecasts.size() == 15 && pageText(flow.getNowSelectView()).contains(d.temp + "°");
            }
        });
        WeatherData beijing = ((WeatherView) flow.getNowSelectView()).getWeatherData();
        assertEquals("北京", beijing.city);
        String text = pageText(flow.getNowSelectView());
        assertTrue(text, text.contains(beijing.temp + "°"));
        // Fifteen day columns in the trend row, matching the fifteen forecasts waited for above.
        assertEquals(15, trendDays(flow.getNowSelectView()));
        // read-out through the platform speech engine
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // The shadow leaves initialisation to the test. The init listener is called with SUCCESS
        // here, after the Chinese locale is marked available, so the screen finds a ready engine
        // when the button is pressed.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The read-out control is found by its label among the rows. The spoken text must open
        // with the city and hold the current temperature.
        findText(flow.getNowSelectView(), "\u64ad\u62a5").performClick();
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("北京，今天"));
        assertTrue(shadowOf(tts).getLastSpokenText().contains("现在" + beijing.temp + "度"));
        // fetched weather went to the cache
        assertEquals(beijing.temp, WeatherLoader.getCachedWeather(context, "101010100").temp);

        // the second city waits on the page beside (from its cache) and comes in on a swipe,
        // where its weather is fetched
        waitFor(new Condition() {
            public boolean met() {
                // The next page must have its data before the swipe, so the flip lands on a page
                // that already shows weather.
                return ((WeatherView) flow.getNextView()).getWeatherData() != null;
            }
        });
        // showNext only starts the slide; the selected page, title and indicator change once the
        // flip has finished.
        flow.showNext();
        // the page slides over 300 ms; the next draw pass after that ends the flip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // computeScroll is called directly in place of a draw pass. Idling afterwards lets posted
        // work run before the title and indicator are read.
        flow.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("广州", ((TextView) screen.findViewById(R.id.tv_city)).getText().toString());
        // The indicator counts from zero, so the second city is index 1.
        assertEquals(1, ((IndicatorView) screen.findViewById(R.id.indicatorView)).getIndex());
        // The fresh fetch after the swipe must replace the cached data with fifteen days for the
        // second city and show its temperature.
        waitFor(new Condition() {
            public boolean met() {
                WeatherData d = ((WeatherView) flow.getNowSelectView()).getWeatherData();
                return d != null && "广州".equals(d.city) && d.forecasts.size() == 15
                        && pageText(flow.getNowSelectView()).contains(d.temp + "°");
            }
        });
        assertEquals(15, trendDays(flow.getNowSelectView()));
    }

    /**
     * Covers the offline path: a stale cache and a failing server must still leave the cached
     * weather on screen.
     */
    @Test
    public void withoutTheServerTheCachedWeatherShows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveCities(context);
        // fetch once, then make the cached copy old enough to be refreshed
        WeatherData fetched = WeatherLoader.loadWeather(context, "北京", "101010100");
        assertNotNull(fetched);
        // Now minus 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours back.
        fetched.updateTime = System.currentTimeMillis() - 3 * 60 * 60 * 1000L;
        // The time is set on the object before toCacheString, so the stored text and the separate
        // time argument agree.
        DBManager.getInstance(context).updateWeatherContent("101010100", "北京", fetched.toCacheString(), fetched.updateTime);
        // the server can't be reached any more: requests go to a closed port
        System.setProperty("http.proxyPort", "1");

        WeatherMainActivity screen = Robolectric.buildActivity(WeatherMainActivity.class).setup().get();
        final MyFlowViewHorizontal flow = (MyFlowViewHorizontal) screen.findViewById(R.id.myflowview);
        waitFor(new Condition() {
            public boolean met() {
                return ((WeatherView) flow.getNowSelectView()).getWeatherData() != null;
            }
        });
        // The sleep and idle give the failed refresh time to finish and post back, so the checks
        // read what stays on screen after the attempt.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        WeatherData shown = ((WeatherView) flow.getNowSelectView()).getWeatherData();
        assertEquals("北京", shown.city);
        // The temperature shown equals the one fetched before the server went away, so the page
        // came from the cache.
        assertEquals(fetched.temp, shown.temp);
        assertEquals(15, trendDays(flow.getNowSelectView()));
        assertTrue(pageText(flow.getNowSelectView()).contains(fetched.temp + "°"));
    }

    @Test
    public void sharingWeatherWithoutTodaysForecastOpensTheShareSheet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveCities(context);
        // the cached forecast no longer holds today, and the server can't be reached
        WeatherData fetched = WeatherLoader.loadWeather(context, "北京", "101010100");
        // getTodayIndex is read before the removal, so the entry removed is the one for today.
        fetched.forecasts.remove(fetched.getTodayIndex());
        WeatherMainActivity screen = openOffline(context, fetched);
        final MyFlowViewHorizontal flow = (MyFlowViewHorizontal) screen.findViewById(R.id.myflowview);
        waitFor(new Condition() {
            public boolean met() {
                return ((WeatherView) flow.getNowSelectView()).getWeatherData() != null;
            }
        });
        // Lets the page finish binding the cached data before the button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.findViewById(R.id.btn_more).performClick();
        // The share dialog must open and be showing even though the forecast has no entry for
        // today.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTwoDayForecastDrawsItsTrendChart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveCities(context);
        // the cached forecast holds only today and tomorrow, and the server can't be reached
        WeatherData fetched = WeatherLoader.loadWeather(context, "北京", "101010100");
        int today = fetched.getTodayIndex();
        // subList(today, today + 2) keeps today and the next day; with today at index 1, that is
        // entries 1 and 2. It is copied into a new ArrayList because a subList is a view backed by
        // the original list.
        fetched.forecasts = new java.util.ArrayList<>(fetched.forecasts.subList(today, today + 2));
        WeatherMainActivity screen = openOffline(context, fetched);
        final MyFlowViewHorizontal flow = (MyFlowViewHorizontal) screen.findViewById(R.id.myflowview);
        waitFor(new Condition() {
            public boolean met() {
                // The wait needs exactly two day columns, not only data, so the trend row has been
                // built from the shortened forecast.
                return ((WeatherView) flow.getNowSelectView()).getWeatherData() != null && trendDays(flow.getNowSelectView()) == 2;
            }
        });
        // scroll the trend row into view and draw the screen
        ListView list = findList(flow.getNowSelectView());
        // setSelection is called on each row that holds temperatureView1, so the last such row is
        // the one scrolled to.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.temperatureView1) != null) {
                list.setSelection(i);
            }
        }
        View root = screen.getWindow().getDecorView();
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out the whole window at the display size gives the ListView real
        // bounds, so it creates its visible rows before the draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)));
        // isShown also requires every ancestor to be visible and the view to be attached, so it
        // proves the chart really sits in the drawn window.
        assertTrue(Views.find(root, TemperatureView4Detail.class).isShown());
    }

    @Test
    public void theTrendLineDrawsItsDateLabelsInsideTheView() {
        // Built without attributes and never measured; layout alone gives it the 720 × 400 px size
        // that onDraw reads.
        TemperatureView view = new TemperatureView(RuntimeEnvironment.getApplication(), null);
        ArrayList<DailyWeather> days = new ArrayList<>();
        // Six days with highs 20 to 25, lows 10 to 15 and date labels d0 to d5.
        for (int i = 0; i < 6; i++) {
            DailyWeather day = new DailyWeather();
            day.high = 20 + i;
            day.low = 10 + i;
            day.dateText = "d" + i;
            days.add(day);
        }
        view.setData(days, 0);
        view.layout(0, 0, 720, 400);
        final List<Float> dateBaselines = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is overridden, and it records
        // the baseline of every label starting with "d". Labels drawn through another overload
        // would go unrecorded, and the count check would fail.
        view.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.startsWith("d")) {
                    dateBaselines.add(y);
                }
            }
        });
        // One date label per day.
        assertEquals(6, dateBaselines.size());
        for (float y : dateBaselines) {
            // Each baseline must lie at or above the bottom edge at y = 400, so no label is drawn
            // below the view.
            assertTrue("date baseline " + y + " lies inside the 400 px view", y <= 400);
        }
    }

    /** Caches Beijing's forecast as given, makes the server unreachable and opens the weather screen. */
    private static WeatherMainActivity openOffline(Context context, WeatherData cached) {
        // Stamped with the current time, so the cache is fresh when the screen opens.
        cached.updateTime = System.currentTimeMillis();
        DBManager.getInstance(context).updateWeatherContent("101010100", "北京", cached.toCacheString(), cached.updateTime);
        // Set only after the cache is written, since the fetches above still need the server.
        System.setProperty("http.proxyPort", "1");
        return Robolectric.buildActivity(WeatherMainActivity.class).setup().get();
    }
}
