/*
 * Logs a user in with Alipay apparently installed and opens WalletActivity, then taps the 30 cell
 * of the top-up grid, checking the pay dialog and the checkout intent it launches. The wallet is
 * paused while the test builds SsyPayActivity2 and the Ping++ PaymentActivity it starts for a
 * result, and feeds the SDK result back. It then waits for the cancel message. The server's
 * PayRoutes must show the order unpaid and the balance unchanged, and after the wallet resumes its
 * displayed balance must still read 5.00.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.pay.SsyPayActivity2;
import cn.ralvitor.standin.PayRoutes;

/** T13: a wallet top-up goes to checkout, the payment SDK answers cancel, the balance stays as it was. */
@RunWith(RobolectricTestRunner.class)
public class WalletTopUpTest {

    private static final String UID = "10001";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();


    static void waitFor(Condition c) throws InterruptedException {
        // Waits through MainLooperWait.until with a 100 ms duration, and the asserts after each
        // call assume the condition then holds.
        MainLooperWait.until(Duration.ofMillis(100), c);
    }

    @Before
    public void loggedInWithAlipay() {
        // Pausing the Choreographer keeps frames from running on their own, so idling the looper
        // only advances animations as the test's clock moves.
        ShadowChoreographer.setPaused(true);
        AccountManager2.getInstance(context).setUid(UID);
        AccountManager2.getInstance(context).setAcctk("token-" + UID);
        // Installing a package named com.eg.android.AlipayGphone makes Alipay look installed,
        // which is the method the checkout intent is expected to carry.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(context.getPackageManager()).installPackage(alipay);
    }

    @Test
    public void cancelledTopUpLeavesTheBalance() throws Exception {
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity wallet = controller.get();
        final TextView balance = wallet.findViewById(R.id.tv_money);
        final ViewGroup grid = wallet.findViewById(R.id.ll_content);
        // Both the balance and the top-up grid fill asynchronously, so the wait covers both before
        // any cell is read.
        waitFor(() -> "5.00".equals(balance.getText().toString()) && grid.getChildCount() > 0);

        // the second cell of the first row: 30 元
        TextView thirty = (TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
        // endsWith accepts any prefix before the amount, so the check holds whether or not the
        // label leads with a unit.
        assertTrue(thirty.getText().toString().endsWith("30"));
        thirty.performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog);
        // The ll_wallet row is hidden in this dialog, so paying a top-up from the wallet itself is
        // not offered.
        assertEquals(android.view.View.GONE, pay.findViewById(R.id.ll_wallet).getVisibility());
        pay.findViewById(R.id.tv_confirm_pay).performClick();
        Intent checkout = shadowOf(wallet).getNextStartedActivity();
        assertEquals(SsyPayActivity2.class.getName(), checkout.getComponent().getClassName());
        // 3002 is the item id that both the checkout intent and the server order must carry for
        // this cell.
        assertEquals(3002L, checkout.getLongExtra("item_id", 0));
        assertEquals("alipay", checkout.getStringExtra("pay_method"));
        // Pausing the wallet while checkout runs lets controller.resume() below take it through
        // onResume again, as returning from the checkout screen would.
        controller.pause();

        SsyPayActivity2 payScreen = Robolectric.buildActivity(SsyPayActivity2.class, checkout).setup().get();
        final ShadowActivity payShadow = shadowOf(payScreen);
        ShadowActivity.IntentForResult sdk =
                MainLooperWait.startedForResult(Duration.ofMillis(100), payShadow, PaymentActivity.class);
        PaymentActivity sdkPage = Robolectric.buildActivity(PaymentActivity.class, sdk.intent).setup().get();
        // The SDK page's result code and intent are handed to the checkout through receiveResult,
        // as the framework would after that page finishes.
        payShadow.receiveResult(sdk.intent, shadowOf(sdkPage).getResultCode(), shadowOf(sdkPage).getResultIntent());
        final TextView message = payScreen.findViewById(R.id.tv_content);
        waitFor(() -> message.getText().toString().contains("支付取消"));

        PayRoutes payRoutes = server.server().routes(PayRoutes.class);
        // The order number is read from the "order_no" field of the charge JSON given to the SDK
        // under Pingpp.EXTRA_CHARGE.
        long orderNo = Long.parseLong(new org.json.JSONObject(sdk.intent.getStringExtra(Pingpp.EXTRA_CHARGE))
                .getString("order_no"));
        JsonObject order = payRoutes.order(orderNo);
        assertEquals(3002L, order.get("item_id").getAsLong());
        assertEquals(PayRoutes.ORDER_UNPAID, order.get("status").getAsInt());
        // The server-side balance is still "5.00", so the cancelled payment credited nothing.
        assertEquals("5.00", payRoutes.balance(UID));

        controller.resume();
        // Advances the paused main looper by 500 ms so that work posted by the resume has run
        // before the displayed balance is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("5.00", balance.getText().toString());
    }
}
