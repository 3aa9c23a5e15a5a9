/*
 * Installs the almanac assets, registers an accelerometer with the shadow sensor manager, and
 * opens the drawing screen. Two sensor readings then count as a shake. The shake must start
 * ResultActivity for a result with a stick id found in the almanac database, and must store one
 * sign record holding that stick's number. The result screen is then built from the same intent
 * and pumped until its content holds the stick's title and poem read from the database.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.manager.DBManager;

import java.time.Duration;

/** T8: a shake draws a stick; its page shows the stick as the data holds it; it is kept in the history. */
@RunWith(RobolectricTestRunner.class)
public class WongTaiSinActivityTest {

    @Test
    public void shakingDrawsAStickFromTheData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before the activity opens, so the stick data can be read when the shake
        // happens.
        AlmanacAssets.install(context);
        android.hardware.SensorManager sm = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the activity is built, so the screen finds an accelerometer
        // to listen to.
        shadowOf(sm).addSensor(acc);
        WongTaiSinActivity draw = Robolectric.buildActivity(WongTaiSinActivity.class).setup().get();
        // two accelerometer readings 100 ms apart with a change of 20 m/s² make a shake
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{0f, 0f, 9.8f}).setTimestamp(1).build());
        // both the real and the test clock move on 100 ms
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{20f, 0f, 9.8f}).setTimestamp(2).build());
        // Two seconds of test time let any delayed work after the shake run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ShadowActivity.IntentForResult started = shadowOf(draw).getNextStartedActivityForResult();
        assertEquals(ResultActivity.class.getName(), started.intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check that follows.
        int qianId = started.intent.getIntExtra("qianId", -1);
        assertTrue(qianId >= 1);
        // Columns 2, 4 and 5 of the stick's row are read as the number, title and poem that the
        // later checks compare against.
        Cursor c = AlmanacDatabase.getInstance(context).getDaXianQianCursor(String.valueOf(qianId));
        c.moveToFirst();
        String title = c.getString(4), poem = c.getString(5), number = c.getString(2);
        c.close();
        // Exactly one record, and it holds the number of the stick that was drawn.
        assertEquals(1, DBManager.getInstance(context).querySignRecords(1, 0).size());
        assertEquals(number, DBManager.getInstance(context).querySignRecords(1, 0).get(0).qianNum);

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, started.intent).setup().get();
        // About 2 s of real time in 10 ms steps, idling the main looper each step, so work done on
        // another thread can post back its text.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TextView content = (TextView) result.findViewById(R.id.tv_content);
        assertTrue(content.getText().toString().contains(title));
        assertTrue(content.getText().toString().contains(poem));
    }
}
