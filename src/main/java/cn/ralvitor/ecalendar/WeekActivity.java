/*
 * Shows a full-screen week view and returns a chosen day to its caller. The starting day comes
 * from the nowView extras, or today if any of them is missing. The activity finishes with year,
 * month and date extras in two cases: when the view reports result 0 with kind 1, or when the
 * accelerometer shows the device turned back to near 0 degrees after being in another orientation.
 * The sensor listener lives from onResume to onPause, and the month listener from onCreate to
 * onDestroy.
 */
package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

import java.util.Calendar;

public class WeekActivity extends EFragmentActivity {

    private WeekViewController weekController;

    private int todayYear, todayMonth, todayDay, selectedYear, selectedMonth, selectedDay;

    /**
     * Holds -1 before any usable reading, 1 while near 0 degrees, and 0 in any other orientation.
     */
    private int rotationState = -1;

    private SensorManager sensorManager;

    private long lastSensorTime;

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            long current = System.currentTimeMillis();
            // Readings that arrive less than 80 ms after the last handled one are dropped.
            if (current - lastSensorTime < 80) {
                return;
            }

            lastSensorTime = current;
            float X = -event.values[0];
            float Y = -event.values[1];
            float Z = -event.values[2];
            float DaV = X * X + Y * Y;
            // Skips readings taken while the device lies mostly flat and keeps the previous state.
            // For example, X=1, Y=1, Z=9.7 gives 4·2=8, which is less than 94, so the reading is
            // skipped.
            if (DaV * 4 < Z * Z) {
                return;
            }

            // device rotation angle in degrees, normalized to [0, 360)
            int orientation = 90 - Math.round((float) Math.atan2(-Y, X) * 57.29578F);
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }

            // Accepts 351–359 or 0–9 degrees. Exactly 350 and 10 count as the other state.
            if ((orientation > 350 && orientation < 360) || (orientation >= 0 && orientation < 10)) {
                // The activity closes only when the state passes from another orientation into
                // this range. The first reading after resume, or staying upright, just sets the
                // state to 1.
                if (rotationState != -1 && rotationState != 1) {
                    Intent intent = new Intent();
                    intent.putExtra("year", selectedYear);
                    intent.putExtra("month", selectedMonth);
                    intent.putExtra("date", selectedDay);
                    setResult(RESULT_OK, intent);
                    close();
                }

                rotationState = 1;
            } else {
                rotationState = 0;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    private ApplicationManager.MonthChangeListener monthListener = new ApplicationManager.MonthChangeListener() {
        @Override
        public void onMonthChanged(boolean forward, int year, int month) {
            // Month changes elsewhere in the app resize the week controller to the new year and
            // month.
            if (weekController != null) weekController.updateSize(year, month);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag is set before the base onCreate runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        appManager.addMonthListener(monthListener);

        Calendar calendar = Calendar.getInstance();
        todayYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added to give 1..12, matching the intent extras.
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        selectedYear = getIntent().getIntExtra("nowView_year", 0);
        selectedMonth = getIntent().getIntExtra("nowView_month", 0);
        selectedDay = getIntent().getIntExtra("nowView_date", 0);

        // If any one of the three extras is 0, all three are replaced by today.
        if (selectedDay == 0 || selectedMonth == 0 || selectedYear == 0) {
            selectedYear = todayYear;
            selectedMonth = todayMonth;
            selectedDay = todayDay;
        }

        weekController = new WeekViewController(this, true, weekSelectListener, selectedYear, selectedMonth, selectedDay);

        this.setContentView(weekController.getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered on each resume and unregistered in onPause, so readings arrive only while the
        // page is in front.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }

    }

    @Override
    protected void onDestroy() {
        appManager.removeMonthListener(monthListener);
        if (this.weekController != null) {
            this.weekController.refreshViews();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isUseStatusBarTint() {
        return false;
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    private OnWeekSelectListener weekSelectListener = new OnWeekSelectListener() {
        @Override
        public void onDaySelected(int result, int dateKind, int year, int month, int date, String name, int dayAttribute, int dayType) {

            // The day is stored on every callback, so a later rotation close returns the last
            // touched day even when this callback does not close.
            selectedYear = year;
            selectedMonth = month;
            selectedDay = date;
            if (result == 0) {
                // Only result 0 with dateKind 1 returns the day at once; other combinations just
                // update the selection.
                if (dateKind == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("year", selectedYear);
                    intent.putExtra("month", selectedMonth);
                    intent.putExtra("date", selectedDay);
                    setResult(RESULT_OK, intent);
                    close();
                }
            }
        }

        @Override
        public void onDayLongClicked(CalendarDay date) {

        }
    };

    /**
     * Implemented by the activity's listener and passed to WeekViewController in onCreate.
     */
    interface OnWeekSelectListener {
        void onDaySelected(int result, int dateResult, int year, int month, int date, String name,
                           int dayAttribute, int dayType);

        void onDayLongClicked(CalendarDay date);
    }
}
