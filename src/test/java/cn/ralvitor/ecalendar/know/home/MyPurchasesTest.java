/*
 * Logs a user in by setting the account's uid and token, and records topic 101 in that user's
 * know_bought list on the server rule. The test then opens the purchase record page. It waits
 * until the adapter holds more than the header and footer, then checks the single bought-topic row
 * and that the empty view stays hidden.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

/** L22: my purchases lists the topics the logged-in user bought, as the server reports them. */
@RunWith(RobolectricTestRunner.class)
public class MyPurchasesTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        // The uid set here is the same user whose know_bought list is filled below, so the page's
        // request finds that purchase.
        account.setUid("hknow-buyer");
        account.setAcctk("hknow-token");
        JsonObject bought = new JsonObject();
        // Only the id is recorded; the title asserted in the row comes from what the server
        // reports for topic 101.
        bought.addProperty("id", 101L);
        server.server().users().user("hknow-buyer").list("know_bought").add(bought);
    }

    @Test
    public void listsTheBoughtTopics() throws Exception {
        final KnowMyBuyRecordActivity activity = Robolectric.buildActivity(KnowMyBuyRecordActivity.class)
                .setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A count above 2 means the header, the loading footer and at least one topic row
                // are present.
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        }));
        // One header row, the bought topic, the loading footer.
        assertEquals(3, list.getAdapter().getCount());
        // Index 1 skips the header row.
        View row = list.getAdapter().getView(1, null, list);
        String shown = KnowTestUtil.texts(row);
        assertTrue(shown, shown.contains("古诗词里的二十四节气"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_empty).getVisibility());
    }
}
