/*
 * Robolectric tests that turn on the landscape week view in the calendar settings screen, launch
 * the app into MainActivity, and then turn the phone with accelerometer readings sent through the
 * shadow sensor manager. openWeekView does this shared setup and returns the WeekActivity that
 * MainActivity asked for. Each test then either taps a day or moves to the next week and turns the
 * phone upright. assertCalendarGets checks that the week screen finished with RESULT_OK and that
 * the calendar fragment moved to the returned date. openWeekView fills the fields that later steps
 * read, so it must run first, and restoreSetting writes back the mode it saved.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.WeekDayView;
import cn.ralvitor.ecalendar.settings.CalendarSettingActivity;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C4: with the week view turned on in calendar settings, turning the phone sideways on the calendar
 * opens the week view; a tapped day, or turning back upright, takes its date back to the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeekViewTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    /**
     * Sends one reading with z fixed at 0; the tests use x near 9.8 with y near 0 for sideways and
     * the reverse for upright.
     */
    private static void tilt(ShadowSensorManager sensors, Sensor accelerometer, float x, float y) throws Exception {
        // the calendar reads the accelerometer at most every 80 ms (wall clock)
        Thread.sleep(120);
        // The timestamp is the current elapsed time, so each event carries a fresh time, not zero.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Holds the week-view mode as it was before openWeekView changed it; if setup never reached
     * that point it stays 0, and restoreSetting writes that.
     */
    private int oldWeekViewMode;

    /** The settings singleton outlives the test: the week-view setting is put back. */
    @After
    public void restoreSetting() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setWeekViewMode(oldWeekViewMode);
    }

    private MainActivity main;
    private CalendarFragment calendar;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    /**
     * The request MainActivity started; its intent is reused when the week view's answer is handed
     * back to MainActivity.
     */
    private ShadowActivity.IntentForResult toWeek;

    /** Turns the week view on in calendar settings, starts the app and turns the phone sideways. */
    private WeekActivity openWeekView() throws Exception {
        StartSteps.pauseFrames();
        Context app = RuntimeEnvironment.getApplication();
        // Saved before the mode is forced to 0, so the single click below can be checked to switch
        // it to 1.
        oldWeekViewMode = AppSettings.getInstance(app).getWeekViewMode();
        AppSettings.getInstance(app).setWeekViewMode(0);
        CalendarSettingActivity settings = Robolectric.buildActivity(CalendarSettingActivity.class).setup().get();
        TextView label = Views.findText(settings.getWindow().getDecorView(), "横屏显示周视图");
        ((View) label.getParent()).performClick();
        assertEquals(1, AppSettings.getInstance(app).getWeekViewMode());
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the app is launched.
        sensors.addSensor(accelerometer);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // ECalendar is started as from the launcher; waitForNextActivity waits up to 5 s for the
        // intent it starts next, which is then built as MainActivity.
        Intent next = StartSteps.waitForNextActivity(
                Robolectric.buildActivity(ECalendar.class, launcher).setup().get(), Duration.ofSeconds(5));
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StartSteps.settle(Duration.ofSeconds(2));
        // The fragment whose selected year, month and date assertCalendarGets reads.
        calendar = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_calendar");

        // upright, then sideways
        tilt(sensors, accelerometer, -0.5f, 9.8f);
        tilt(sensors, accelerometer, 9.8f, -0.5f);
        toWeek = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("turning sideways opens the week view", toWeek);
        assertEquals(WeekActivity.class.getName(), toWeek.intent.getComponent().getClassName());
        // The request code confirms the week view was started for a result, not with a plain
        // start.
        assertEquals(10001, toWeek.requestCode);

        WeekActivity week = Robolectric.buildActivity(WeekActivity.class, toWeek.intent).setup().get();
        StartSteps.settle(Duration.ofSeconds(1));
        // Laid out so the shown week has a real width for the tap position computed in the first
        // test.
        StartSteps.layout(week.getWindow().getDecorView());
        return week;
    }

    /** The week view closed with a date, which the calendar moves to. */
    private void assertCalendarGets(WeekActivity week, CalendarDay chosen) throws Exception {
        assertTrue("the week view closes", week.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(week).getResultCode());
        // Results do not travel between built activities by themselves, so the week screen's code
        // and intent are handed to MainActivity as the answer to toWeek.
        shadowOf(main).receiveResult(toWeek.intent, Activity.RESULT_OK, shadowOf(week).getResultIntent());
        StartSteps.settle(Duration.ofMillis(500));
        // CalendarDay months are 1-based, the same as the fields compared here.
        assertEquals(chosen.year, calendar.selectedYear);
        assertEquals(chosen.month, calendar.selectedMonth);
        assertEquals(chosen.day, calendar.selectedDate);
    }

    @Test
    public void sidewaysOpensTheWeekAndTheTappedDayComesBack() throws Exception {
        WeekActivity week = openWeekView();
        // The week page currently on screen; its data holds the seven days shown.
        WeekDayView shown = (WeekDayView) ((MyFlowViewHorizontal) week.findViewById(R.id.myflowview)).getNowSelectView();
        ArrayList<CalendarDay> days = shown.getData();
        assertEquals("a week of days", 7, days.size());
        Calendar today = Calendar.getInstance();
        int todayColumn = -1;
        for (int i = 0; i < days.size(); i++) {
            CalendarDay d = days.get(i);
            // Calendar.MONTH counts from 0 while CalendarDay months count from 1, hence the +1.
            if (d.year == today.get(Calendar.YEAR) && d.month == today.get(Calendar.MONTH) + 1
                    && d.day == today.get(Calendar.DAY_OF_MONTH)) {
                todayColumn = i;
            }
        }
        assertTrue("the week of the calendar's day (today)", todayColumn >= 0);

        // tap another day of the week
        int column = todayColumn == 0 ? 1 : todayColumn - 1;
        // Picks the column left of today, or column 1 when today is in column 0, so the tapped
        // date always differs from today's; for example, todayColumn 3 gives column 2.
        CalendarDay chosen = days.get(column);
        // The middle of the column: for a 700 px wide view and column 2, x = 2.5 * 700 / 7 = 250.
        float x = (column + 0.5f) * shown.getWidth() / days.size();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap at y = 50.
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
        assertCalendarGets(week, chosen);
    }

    @Test
    public void turningUprightReturnsTheShownWeeksDay() throws Exception {
        WeekActivity week = openWeekView();
        MyFlowViewHorizontal flow = (MyFlowViewHorizontal) week.findViewById(R.id.myflowview);
        // Moves one week ahead; the animation is run for 800 ms so the page change is done before
        // the shown view is read.
        flow.showNext();
        StartSteps.animate(week.getWindow().getDecorView(), Duration.ofMillis(800));
        // The first day of the newly shown week is the date expected back.
        CalendarDay chosen = ((WeekDayView) flow.getNowSelectView()).getData().get(0);
        // The phone is already sideways here; a sideways reading followed by an upright one turns
        // it back.
        tilt(sensors, accelerometer, 9.8f, -0.5f);
        tilt(sensors, accelerometer, -0.5f, 9.8f);
        assertCalendarGets(week, chosen);
    }
}
