/*
 * Checks that the almanac card on today's day page shows the same 宜 and 忌 as the almanac database
 * for today. The test installs the almanac assets and builds MainActivity with frames paused. It
 * polls the view tree until a list's adapter offers an almanac row. It then converts today's date
 * with CnNongLiManager, loads that AlmanacDay and compares its fields with the card's two text
 * views.
 */
package cn.ralvitor.ecalendar.tools.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.LifeListAdapter;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Calendar;

/** L17: the almanac card of today's day page shows today's 宜 and 忌 from the almanac data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlmanacCardTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void dayPageCardShowsTodaysYiJi() throws Exception {
        // Once paused, frames run only when idleFor moves the clock.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class))
                .setup().get();
        View card = null;
        // The wait lasts up to 50 rounds, each sleeping 20 ms and moving the clock 100 ms. The
        // search is repeated every round because the list may not yet have its adapter.
        for (int i = 0; i < 50 && card == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card = almanacCard(main.getWindow().getDecorView());
        }
        assertNotNull("the day page has an almanac card", card);

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get the month in the range 1 to 12.
        long[] l = new CnNongLiManager().calGongliToNongli(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // Elements 4 and 5 of the conversion result are what getAlmanacDay is given here.
        AlmanacDay day = AlmanacDatabase.getInstance(context).getAlmanacDay((int) l[4], (int) l[5], context);
        // If the day had only the zanwu text, the card and the database could both show it and the
        // equality checks below would pass without proving anything.
        assertNotEquals(context.getString(R.string.zanwu), day.yi);
        assertEquals(day.yi, ((TextView) card.findViewById(R.id.tx_yi)).getText().toString());
        assertEquals(day.ji, ((TextView) card.findViewById(R.id.tx_ji)).getText().toString());
    }

    /** The almanac row of the day page's list, as its adapter draws it. */
    private static View almanacCard(View v) {
        // A ListView's adapter is unwrapped from HeaderViewListAdapter to reach LifeListAdapter.
        // The first item of view type 2 is built fresh with a null convertView, so its texts can
        // be read even if the row is off screen. A list without such an item falls through to the
        // child search below.
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof android.widget.HeaderViewListAdapter) {
                adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof LifeListAdapter) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItemViewType(i) == 2) {
                        return adapter.getView(i, null, list);
                    }
                }
            }
        }
        // ListView is itself a ViewGroup, so its attached rows are searched too when no match came
        // from its adapter.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = almanacCard(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
