/*
 * Registers an orientation sensor and opens the compass with a list of god directions. It checks
 * the shown direction before any tap and after tapping 福神, then feeds one heading event to the
 * dial and reads its heading.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.testutil.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cn.ralvitor.ecalendar.R;

import java.time.Duration;

/** T4: the compass shows the day's god directions and turns with the phone's heading. */
@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

    @Test
    public void godDirectionsAndHeading() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Added to the sensor manager before the activity is built, so the sensor is already
        // present when the activity starts.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        // a 甲 day: 财神 东北, 喜神 东北, 福神 东南, 阳贵 西南, 阴贵 东北
        String[] zhuShen = AlmanacDataProvider.getInstance().getZhuShen(40).split("&");
        Intent intent = new Intent(context, CompassActivity.class).putExtra("zhushen", zhuShen)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("date", 10);
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView direction = (TextView) activity.findViewById(R.id.tv_god_dirct);
        // Before any tap the label must end with 东北; after tapping iv_fu it must end with 福神's 东南.
        assertTrue(direction.getText().toString().endsWith("方位:东北"));

        activity.findViewById(R.id.iv_fu).performClick();
        assertTrue(direction.getText().toString().endsWith("方位:东南"));

        CompassView dial = Views.find(activity.getWindow().getDecorView(), CompassView.class);
        // Only one event is sent, so the dial has taken a single easing step: 360 − 0.09 × 90 =
        // 351.9.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{90f, 0f, 0f}).build());
        // facing east (90°): the dial eases 9% of the way towards -90°
        assertEquals(351.9f, dial.getHeading(), 0.01f);
    }
}
