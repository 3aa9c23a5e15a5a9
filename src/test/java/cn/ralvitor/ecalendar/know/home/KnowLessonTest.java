/*
 * Robolectric tests of a knowledge lesson screen: paid, trial and text lessons, and ordering a
 * course. open builds KnowClassDetailActivity for one item under topic 101 and waits until the buy
 * frame shows with a ¥ price, so every call to it also asserts that the lesson is still locked.
 * Playback is checked through the static player of KnowMediaService, whose URL and state show what
 * the screen asked to play. orderCourse walks the purchase path: lesson, pay dialog, checkout
 * activity, then the payment SDK page started for a result. That page's result is fed back to
 * checkout, and the order is read from the server's pay routes. Login and the payment result set
 * for the SDK are shared state; cancelAgain clears the latter after each test.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.pay.SsyPayActivity2;
import cn.ralvitor.standin.PayRoutes;

import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * L20: a paid lesson of a topic the user has not bought does not play (the purchase check holds,
 * the buy frame shows); its trial lesson plays. Ordering the course goes through checkout; the
 * Ping++ stand-in answers cancel, so the lesson stays locked; only once the server records the
 * order paid (a test's own call) do the lesson and My Purchases open up.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowLessonTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
        KnowTestUtil.onWifi(RuntimeEnvironment.getApplication());
        // Registers media info for the two audio lessons' URLs, 8000 ms long with no preparation
        // delay, so the shadow player can load them; lesson 1013 gets none.
        for (long id : new long[]{1011, 1012}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(id)), new ShadowMediaPlayer.MediaInfo(8000, 0));
        }
        // The player is a singleton, so it is reset to keep one test's playback out of the next.
        VideoPlayer.getInstance().reset();
        // Creates the media service before each test; the tests read its static player.
        Robolectric.buildService(KnowMediaService.class).create();
    }

    @After
    public void cancelAgain() {
        // Clears the result the paid test sets, so the payment SDK page of a later test answers
        // cancel again.
        Pingpp.setTestPayResult(null);
    }

    private static String media(long id) {
        // For example, id 1011 gives the base URL followed by "/media/know/1011.wav".
        return ApiUrls.wlhxBaseUrl + "/media/know/" + id + ".wav";
    }

    private KnowClassDetailActivity open(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowClassDetailActivity.class);
        intent.putExtra("item_id", id);
        intent.putExtra("topic_id", 101L);
        final KnowClassDetailActivity activity = Robolectric.buildActivity(KnowClassDetailActivity.class, intent)
                .setup().get();
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.fl_buy).getVisibility() == View.VISIBLE
                        && ((TextView) activity.findViewById(R.id.tv_price)).getText().toString().startsWith("¥");
            }
        }));
        return activity;
    }

    @Test
    public void paidLessonRefusesToPlayWhileUnpaid() throws Exception {
        KnowClassDetailActivity activity = open(1012);
        // After the play tap, the main looper is idled 20 times for 20 ms each, with short sleeps
        // between, so work on other threads can answer.
        activity.findViewById(R.id.img_play).performClick();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A refused lesson leaves the player on URL "-1" with state 1, not on the lesson's media.
        assertEquals("-1", KnowMediaService.player.getUrl());
        assertEquals(1, KnowMediaService.player.getState());
    }

    @Test
    public void textLessonShowsNoPlayer() throws Exception {
        KnowClassDetailActivity activity = open(1013);
        // Lesson 1013 is the text lesson, so its media frame is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_media).getVisibility());
    }

    @Test
    public void trialLessonPlays() throws Exception {
        open(1011);
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The trial lesson needs no purchase: the player must reach the lesson's own URL
                // with state 3.
                return KnowMediaService.player.getUrl().equals(media(1011))
                        && KnowMediaService.player.getState() == 3;
            }
        }));
    }

    /**
     * The logged-in user orders the lesson's course with Alipay through checkout; paid: the payment
     * channel's notice reaches the server. Returns the server's order after checkout has answered.
     */
    private JsonObject orderCourse(KnowClassDetailActivity lesson, boolean paid) throws Exception {
        lesson.findViewById(R.id.ll_buy).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.ll_ali).performClick();
        // Buy opens the pay dialog; ll_ali picks that pay method, and confirm starts the checkout
        // screen.
        pay.findViewById(R.id.tv_confirm_pay).performClick();
        Intent checkout = shadowOf(lesson).getNextStartedActivity();
        SsyPayActivity2 payScreen = Robolectric.buildActivity(SsyPayActivity2.class, checkout).setup().get();
        ShadowActivity.IntentForResult sdk =
                MainLooperWait.startedForResult(Duration.ofMillis(20), shadowOf(payScreen), PaymentActivity.class);
        PayRoutes payRoutes = server.server().routes(PayRoutes.class);
        // The order number is read from the "order_no" field of the charge JSON passed to the SDK.
        long orderNo = Long.parseLong(new JSONObject(sdk.intent.getStringExtra(Pingpp.EXTRA_CHARGE)).getString("order_no"));
        if (paid) {
            // Only in the paid case does the server mark the order paid, before the SDK page gives
            // its answer.
            payRoutes.paid(orderNo);
        }
        PaymentActivity sdkPage = Robolectric.buildActivity(PaymentActivity.class, sdk.intent).setup().get();
        // The SDK page's result code and intent are handed back to checkout as the answer to its
        // request.
        shadowOf(payScreen).receiveResult(sdk.intent, shadowOf(sdkPage).getResultCode(), shadowOf(sdkPage).getResultIntent());
        final TextView message = payScreen.findViewById(R.id.tv_content);
        // Checkout must show the success string when paid and "支付取消" otherwise.
        final String answer = paid ? payScreen.getString(R.string.ssy_pay_success) : "支付取消";
        assertTrue(KnowTestUtil.waitFor(() -> message.getText().toString().contains(answer)));
        // The order as the server now records it, for the caller's status checks.
        return payRoutes.order(orderNo);
    }

    /** A logged-in user with Alipay installed (checkout then goes through the Ping++ SDK). */
    private static void loggedIn() {
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setUid("20001");
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setAcctk("token-20001");
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
    }

    @Test
    public void cancelledCourseOrderLeavesTheLessonLocked() throws Exception {
        loggedIn();
        JsonObject order = orderCourse(open(1012), false);
        // The order is for item 9101, the course, not for lesson 1012 itself, and it stays unpaid.
        assertEquals(9101L, order.get("item_id").getAsLong());
        assertEquals(PayRoutes.ORDER_UNPAID, order.get("status").getAsInt());
        // Opening the lesson again passes only if the buy frame and price still show, so the
        // lesson is still locked.
        open(1012);
    }

    @Test
    public void paidCourseOrderUnlocksTheLessonAndMyPurchases() throws Exception {
        loggedIn();
        // The SDK page then answers success; cancelAgain clears this after the test.
        Pingpp.setTestPayResult("success");
        assertEquals(PayRoutes.ORDER_PAID, orderCourse(open(1012), true).get("status").getAsInt());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowClassDetailActivity.class);
        intent.putExtra("item_id", 1012L);
        intent.putExtra("topic_id", 101L);
        KnowClassDetailActivity lesson = Robolectric.buildActivity(KnowClassDetailActivity.class, intent).setup().get();
        // The reopened lesson now plays its own media with state 3, and its buy frame is gone.
        assertTrue(KnowTestUtil.waitFor(() -> KnowMediaService.player.getUrl().equals(media(1012))
                && KnowMediaService.player.getState() == 3));
        assertEquals(View.GONE, lesson.findViewById(R.id.fl_buy).getVisibility());
        KnowMyBuyRecordActivity bought = Robolectric.buildActivity(KnowMyBuyRecordActivity.class).setup().get();
        final ListView list = (ListView) bought.findViewById(R.id.listView);
        // Waits for more than two rows; row 1 must show the bought topic's title.
        assertTrue(KnowTestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2));
        assertTrue(KnowTestUtil.texts(list.getAdapter().getView(1, null, list)).contains("古诗词里的二十四节气"));
    }
}
