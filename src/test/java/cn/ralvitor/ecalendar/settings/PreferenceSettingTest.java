/*
 * Opens PreferenceSettingActivity while the JUnit rule provides a server, and waits for eight
 * topics to load. It lays out the topic list, taps the first topic and the male icon, then taps
 * finish. The test then looks through the server's user records for one whose tags are exactly the
 * chosen topic and gender keys.
 */
package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** U18: interest topics load from the server; the chosen topic and gender are saved there. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingTest {
    /**
     * The server is reached through server(), and its user records are read at the end of the
     * test.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void chosenTopicAndGenderAreSaved() throws Exception {
        final PreferenceSettingActivity screen = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
        final RecyclerView topics = (RecyclerView) screen.findViewById(R.id.topics_view);
        // The topics come from the server asynchronously, so the test waits until the adapter
        // holds exactly 8 items.
        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return topics.getAdapter().getItemCount() == 8;
            }
        }));
        assertEquals("男", ((TextView) screen.findViewById(R.id.male_text_view)).getText().toString());

        // RecyclerView creates no view holders until it is measured and laid out, so without this
        // findViewHolderForAdapterPosition(0) would have nothing to return.
        topics.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        topics.layout(0, 0, 480, 800);
        TextView first = (TextView) topics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tag_btn);
        assertEquals("养生", first.getText().toString());
        first.performClick();
        screen.findViewById(R.id.male_icon_view).performClick();
        // Finishing sends the choice to the server, and the screen closes afterwards, which the
        // wait below checks for.
        screen.findViewById(R.id.btn_finish).performClick();

        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return screen.isFinishing();
            }
        }));
        // the caller's choice as the server keeps it: the topic and the gender tag
        boolean saved = false;
        // No uid is known in advance, so every user is checked; one whose tags are exactly the two
        // keys "101" and "1" is enough.
        for (String key : server.server().users().uids()) {
            JsonObject tags = server.server().users().user(key).object("tags");
            saved |= tags.size() == 2 && tags.has("101") && tags.has("1");
        }
        assertTrue(saved);
    }
}
