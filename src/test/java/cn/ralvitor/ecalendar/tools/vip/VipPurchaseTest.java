/*
 * Logs a user in, makes WeChat appear installed, and walks through a VIP purchase that the payment
 * SDK cancels. VipChargeActivity loads four goods, the first is bought through the WeChat option
 * of the pay dialog, and the launched SsyPayActivity2 intent is started by hand. The test builds
 * the Ping++ PaymentActivity that the checkout starts for a result and hands its result back to
 * the checkout. It then waits for the cancel message. Finally it asks the server's PayRoutes for
 * the order named in the charge and for the user's VIP entries, and checks the local VIP status.
 */
package cn.ralvitor.ecalendar.tools.vip;

import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.pay.SsyPayActivity2;
import cn.ralvitor.standin.PayRoutes;

/** T11 + T12: buying VIP goes to checkout, the payment SDK answers cancel, nothing is granted. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {

    private static final String UID = "10001";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();


    /**
     * Waits on the main looper through MainLooperWait.until with a 100 ms duration, and the
     * following lines rely on the condition holding once it returns.
     */
    static void waitFor(Condition c) throws InterruptedException {
        MainLooperWait.until(Duration.ofMillis(100), c);
    }

    @Before
    public void loggedInWithWeChatPay() {
        // The uid and token go into AccountManager2 before any activity is built, so that requests
        // made during setup already belong to this user.
        AccountManager2.getInstance(context).setUid(UID);
        AccountManager2.getInstance(context).setAcctk("token-" + UID);
        // Installing a PackageInfo named com.tencent.mm through the shadow package manager makes
        // WeChat look installed to the app.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(wx);
    }

    /**
     * A list with header or footer views wraps its adapter in HeaderViewListAdapter. Unwrapping it
     * makes position 0 the first good and the count exclude the headers.
     */
    private static ListAdapter goods(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void buyingVipEndsUnpaidAndGrantsNothing() throws Exception {
        VipChargeActivity vip = Robolectric.buildActivity(VipChargeActivity.class).setup().get();
        final ListView list = vip.findViewById(R.id.lv_list);
        // The goods arrive asynchronously, so the test waits for the adapter and for exactly four
        // goods before clicking one.
        waitFor(() -> list.getAdapter() != null && goods(list).getCount() == 4);

        goods(list).getView(0, null, list).findViewById(R.id.tv_buy).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.ll_wx).performClick();
        pay.findViewById(R.id.tv_confirm_pay).performClick();
        // Robolectric only records started activities, so the checkout intent is taken here and
        // built by the test on the next lines.
        Intent checkout = shadowOf(vip).getNextStartedActivity();
        assertEquals(SsyPayActivity2.class.getName(), checkout.getComponent().getClassName());
        assertEquals("wx", checkout.getStringExtra("pay_method"));

        final SsyPayActivity2 payScreen = Robolectric.buildActivity(SsyPayActivity2.class, checkout).setup().get();
        final ShadowActivity payShadow = shadowOf(payScreen);
        ShadowActivity.IntentForResult sdk =
                MainLooperWait.startedForResult(Duration.ofMillis(100), payShadow, PaymentActivity.class);
        PaymentActivity sdkPage = Robolectric.buildActivity(PaymentActivity.class, sdk.intent).setup().get();
        // The SDK page has already finished during setup, and its result code and intent are
        // handed to the checkout through receiveResult as the framework would.
        assertTrue(sdkPage.isFinishing());
        payShadow.receiveResult(sdk.intent, shadowOf(sdkPage).getResultCode(), shadowOf(sdkPage).getResultIntent());

        final TextView message = payScreen.findViewById(R.id.tv_content);
        waitFor(() -> message.getText().toString().contains("支付取消"));

        PayRoutes pay2 = server.server().routes(PayRoutes.class);
        // The order number comes from the "order_no" field of the charge JSON passed to the SDK
        // under Pingpp.EXTRA_CHARGE.
        JsonObject order = pay2.order(Long.parseLong(
                new org.json.JSONObject(sdk.intent.getStringExtra(com.pingplusplus.android.Pingpp.EXTRA_CHARGE))
                        .getString("order_no")));
        assertEquals(PayRoutes.ORDER_UNPAID, order.get("status").getAsInt());
        // An empty VIP entry set on the server shows that the cancelled payment granted nothing.
        assertTrue(pay2.vip(UID).entrySet().isEmpty());
        // Locally the user must not end up with VIP status 1 either.
        assertNotEquals(1, AccountManager.getInstance(context).getVipStatus());
    }
}
