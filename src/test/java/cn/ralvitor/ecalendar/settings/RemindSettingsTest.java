/*
 * Drives RemindSettingActivity. Tapping the festival-time row opens a ChoiceDialog; clicking its
 * second option must store 900, close the dialog, and put a label containing "9" on the screen.
 * Tapping the solar-term row must flip the stored flag read through DateSaver, and the checkbox
 * must show the new value. findList locates the option list inside the dialog's views.
 */
package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.DateSaver;

/** U13: the festival reminder time is chosen from a list and stored; the solar-term reminder switches off. */
@RunWith(RobolectricTestRunner.class)
public class RemindSettingsTest {

    @Test
    public void festivalTimeIsChosenAndSolarTermRemindersSwitchOff() {
        Application app = RuntimeEnvironment.getApplication();
        RemindSettingActivity screen = Robolectric.buildActivity(RemindSettingActivity.class).setup().get();

        screen.findViewById(R.id.linearLayout_me_festival_time).performClick();
        // The dialog opened by the tap is read back as the latest dialog shown, cast to the app's
        // ChoiceDialog.
        ChoiceDialog dialog = (ChoiceDialog) ShadowDialog.getLatestDialog();
        ListView options = findList(dialog.getWindow().getDecorView());
        // Clicks position 1 of the list.
        shadowOf(options).performItemClick(1);   // 9:00
        // Idling runs the work the click posted, so the stored value and the dialog state are read
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, AppPreferences2.getInstance(app).getFestivalRemindTime());
        assertFalse(dialog.isShowing());
        // Only the presence of "9" in the label is checked, not its full text.
        assertTrue(((TextView) screen.findViewById(R.id.tv_me_festival_time)).getText().toString().contains("9"));

        // The current value is read first, so the test holds whichever way the flag starts; one
        // tap must invert it.
        boolean before = new DateSaver(app).getJieqiRemind();
        screen.findViewById(R.id.linearLayout_jieqi).performClick();
        assertEquals(!before, new DateSaver(app).getJieqiRemind());
        assertEquals(!before, ((CheckBox) screen.findViewById(R.id.cb_jieqi)).isChecked());
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
