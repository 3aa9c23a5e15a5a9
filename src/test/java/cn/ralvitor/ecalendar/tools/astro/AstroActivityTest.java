/*
 * Checks that the horoscope page for an 8 August birthday shows the server's leo reading for
 * today. The test builds AstroActivity from an intent carrying the month and day, then asks the
 * server rule's horoscope route for the same day, sign and period. The reading arrives after
 * setup, so the test runs the main looper until the reading view is filled. Only then does it
 * compare three text views with fields of the server's JSON.
 */
package cn.ralvitor.ecalendar.tools.astro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.ToolsRoutes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** T6: the horoscope page of a birthday's sign shows the server's reading of that sign for today. */
@RunWith(RobolectricTestRunner.class)
public class AstroActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void leoBirthdayShowsTheLeoReadingOfToday() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 8 August is a 狮子座 (leo) birthday
        Intent intent = new Intent(context, AstroActivity.class).putExtra("month", 8).putExtra("date", 8);
        AstroActivity activity = Robolectric.buildActivity(AstroActivity.class, intent).setup().get();
        // This is the day key the route takes. Locale.ROOT keeps the format from depending on the
        // device's default locale.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        JsonObject expected = server.server().routes(ToolsRoutes.class).horoscope(today, "leo", "day");
        final TextView reading = (TextView) activity.findViewById(R.id.textView_astro_yunshijiedu);
        // The wait lasts at most 400 rounds of 25 ms sleep, about 10 seconds of wall time. It ends
        // as soon as the reading is non-empty. idle() runs work posted to the main thread, such as
        // a callback that sets the text. The sleep gives background work time to post it.
        for (int i = 0; i < 400 && reading.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(expected.get("星运解读").getAsString(), reading.getText().toString());
        // Only the reading view was waited on, so the other two views must be set no later than
        // it.
        assertEquals(expected.get("速配星座").getAsString(),
                ((TextView) activity.findViewById(R.id.TextView_astro_supeixingzuo)).getText().toString());
        assertEquals(expected.get("爱情运").getAsString(),
                ((TextView) activity.findViewById(R.id.TextView_astro_aiqingyun)).getText().toString());
    }
}
