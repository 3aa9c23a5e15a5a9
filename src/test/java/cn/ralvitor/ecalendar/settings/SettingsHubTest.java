package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.update.UpdatePreferences;

/** U19: the settings hub opens its screens and checks the server for a newer version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // getNextStartedActivity takes the oldest queued intent off the list, so each assertion
        // uses the intent from the click just before it.
        hub.findViewById(R.id.text_settings_calendar).performClick();
        assertEquals(CalendarSettingActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.text_settings_account_data).performClick();
        assertEquals(AccountAndDataActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.tv_cover_story).performClick();
        assertEquals(cn.ralvitor.ecalendar.settings.cover.CoverStoryActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionCheckShowsTheNewerVersion() throws Exception {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final TextView versionText = (TextView) hub.findViewById(R.id.tv_more_isnewversion_code);
        hub.findViewById(R.id.et_checkUpdate).performClick();
        // waitFor idles the main looper up to 200 times with 25 ms pauses, which gives the
        // background reply about five seconds to arrive.
        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return "9.0.0".equals(versionText.getText().toString());
            }
        }));
        assertEquals("9.0.0", UpdatePreferences.getInstance(hub).getNewVersionName());
    }
}
