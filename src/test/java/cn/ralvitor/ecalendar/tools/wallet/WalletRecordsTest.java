/*
 * Logs a user in, opens WalletActivity and waits for the balance loaded from the server, then
 * opens the payment records screen through its button. The launched intent is built by hand into
 * PaymentRecordActivity. Once the records list fills asynchronously, the test checks its count and
 * the fields of the first row. The header-unwrapping helper makes positions start at the first
 * record.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** T13: the wallet shows the user's balance and its records list the server's records, newest first. */
@RunWith(RobolectricTestRunner.class)
public class WalletRecordsTest {

    private static final String UID = "10001";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();


    static void waitFor(Condition c) throws InterruptedException {
        // Blocks on MainLooperWait.until with a 100 ms duration, and the following asserts rely on
        // the condition holding when it returns.
        MainLooperWait.until(Duration.ofMillis(100), c);
    }

    @Before
    public void loggedIn() {
        // The records list's footer turns a clock forever; frames come only as the test's clock moves.
        ShadowChoreographer.setPaused(true);
        // The uid and token are set before the activities are built, so the balance and records
        // requests carry this user's identity.
        AccountManager2.getInstance(context).setUid(UID);
        AccountManager2.getInstance(context).setAcctk("token-" + UID);
    }

    /**
     * Unwraps HeaderViewListAdapter so the count and row 0 refer to records, not to header or
     * footer views.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void paymentRecordsListTheUsersRecords() throws Exception {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        final TextView balance = wallet.findViewById(R.id.tv_money);
        // The balance text comes back asynchronously, so the test waits for exactly "5.00" rather
        // than reading it once.
        waitFor(() -> "5.00".equals(balance.getText().toString()));

        wallet.findViewById(R.id.tv_payment_record).performClick();
        // The click only records the started intent, and the test builds the records activity from
        // it itself.
        Intent open = shadowOf(wallet).getNextStartedActivity();
        PaymentRecordActivity records = Robolectric.buildActivity(PaymentRecordActivity.class, open).setup().get();
        final ListView list = records.findViewById(R.id.lv_record);
        // Records load after setup, so the wait needs both a non-null adapter and at least one row
        // before the count is checked.
        waitFor(() -> list.getAdapter() != null && rows(list).getCount() > 0);

        assertEquals(10, rows(list).getCount());
        View newest = rows(list).getView(0, null, list);
        // The expected order id is built through the order_id_ string resource, so the test
        // follows that resource's format instead of hard-coding its text.
        assertEquals(records.getString(R.string.order_id_, "T2025000012"),
                ((TextView) newest.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("钱包充值", ((TextView) newest.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("+30.00", ((TextView) newest.findViewById(R.id.tv_money)).getText().toString());
    }
}
