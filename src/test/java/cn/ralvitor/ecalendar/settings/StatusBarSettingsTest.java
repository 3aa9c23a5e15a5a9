/*
 * Robolectric test of the notification settings screen. A click on the weekly row must turn the
 * stored setting on and tick the matching checkbox. It must also start NotificationServiceWeekly,
 * which the test finds by draining the application's queue of started services.
 */
package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.service.NotificationServiceWeekly;

/** U14: switching the week-strip notification on stores it and has the notification redrawn. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarSettingsTest {

    @Test
    public void weeklySwitchIsStoredAndRefreshesTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        WeatherNotificationSettingActivity screen = Robolectric.buildActivity(WeatherNotificationSettingActivity.class).setup().get();
        // The setting starts off here, so a later true can only come from the click.
        assertFalse(AppSettings.getInstance(app).isWeeklyNotificationOn());

        screen.findViewById(R.id.LinearLayout_weekly_notification_status).performClick();
        // Runs whatever the click posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.getInstance(app).isWeeklyNotificationOn());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox_settings_weeklyStatus)).isChecked());
        Intent refresh = null;
        // Other services may be started as well, so every queued intent is taken off and the last
        // one naming NotificationServiceWeekly is kept. The loop ends when getNextStartedService
        // returns null.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (NotificationServiceWeekly.class.getName().equals(i.getComponent().getClassName())) {
                refresh = i;
            }
        }
        assertNotNull("week-strip notification not refreshed", refresh);
    }
}
