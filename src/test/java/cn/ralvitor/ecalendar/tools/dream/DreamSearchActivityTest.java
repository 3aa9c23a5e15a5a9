/*
 * Checks that searching "蛇" lists exactly one dream entry and that opening it shows its
 * interpretation. The test installs the almanac assets and starts DreamSearchActivity with the
 * key. It waits until the result list has rows, then clicks the single row. It builds
 * DreamResultActivity from the intent the click recorded and waits until the interpretation text
 * appears. Both waits go through waitFor.
 */
package cn.ralvitor.ecalendar.tools.dream;

import java.time.Duration;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DreamItemBean;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** T7: a keyword finds its dream entry, and the entry page shows its interpretation. */
@RunWith(RobolectricTestRunner.class)
public class DreamSearchActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();


    /**
     * Shared by both waits. It hands the condition to MainLooperWait.until with a zero Duration as
     * its first argument.
     */
    static void waitFor(Condition c) throws InterruptedException {
        MainLooperWait.until(Duration.ZERO, c);
    }

    @Test
    public void snakeFindsItsEntryAndItsMeaning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The assets are installed before the activity is built, so anything the activity reads
        // during setup is already in place.
        AlmanacAssets.install(context);
        Intent intent = new Intent(context, DreamSearchActivity.class).putExtra("searchKey", "蛇");
        DreamSearchActivity search = Robolectric.buildActivity(DreamSearchActivity.class, intent).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.lv_search_result);
        waitFor(new Condition() {
            public boolean met() {
                // The adapter is checked for null first, because the list can be without one until
                // results arrive.
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("梦见蛇", ((DreamItemBean) list.getAdapter().getItem(0)).name);

        // Robolectric records the started activity rather than launching it. That is why the
        // intent is read back below and the result activity is built by hand from it.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(DreamResultActivity.class.getName(), open.getComponent().getClassName());
        final DreamResultActivity result = Robolectric.buildActivity(DreamResultActivity.class, open).setup().get();
        final TextView meaning = (TextView) result.findViewById(R.id.tv_dream_result);
        waitFor(new Condition() {
            public boolean met() {
                return meaning.getText().length() > 0;
            }
        });
        // Only the prefix is checked, so the rest of the interpretation may differ without failing
        // the test.
        assertEquals(true, meaning.getText().toString().startsWith("梦见蛇，传统上与财运、智慧相关"));
    }
}
