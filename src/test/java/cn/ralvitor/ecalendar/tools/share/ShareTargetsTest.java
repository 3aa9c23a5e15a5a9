/*
 * Robolectric tests for the middle share target, view ll_sms_life. Its label and action depend on
 * the host screen. Over a plain Activity it is labelled with the duanxin string and starts an SMS
 * composer intent; afterwards the server's PayRoutes must record a share on the "SMS" channel for
 * the logged-in user. Over CompassActivity it is labelled with the tool_life string and opens
 * LifePublishActivity with a picture file and prefilled text. A login is set before each test.
 */
package cn.ralvitor.ecalendar.tools.share;

import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacDataProvider;
import cn.ralvitor.ecalendar.tools.almanac.CompassActivity;
import cn.ralvitor.ecalendar.tools.life.LifePublishActivity;
import cn.ralvitor.standin.PayRoutes;

/** L14 share sheet: SMS opens the platform SMS composer with the item; life circle opens its publish screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {

    private static final String UID = "10001";
    private static final String TITLE = "端午节";
    private static final String TEXT = "端午节吃粽子赛龙舟";
    private static final String URL = "http://share.example/s/12345";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();


    static void waitFor(Condition c) throws InterruptedException {
        // Each wait passes 50 ms to MainLooperWait.until.
        MainLooperWait.until(Duration.ofMillis(50), c);
    }

    @Before
    public void loggedIn() {
        // Runs before each test, so every share the server records belongs to UID, and
        // routes.shares(UID) finds it.
        AccountManager2.getInstance(context).setUid(UID);
        AccountManager2.getInstance(context).setAcctk("token-" + UID);
    }

    @Test
    public void smsShareOpensTheSmsComposerWithTheItem() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setShareContent(TITLE, TEXT, "", URL);
        dialog.show();
        // The same view, tv_sms_life, is checked against tool_life in the compass test, so one
        // slot carries two labels.
        assertEquals(activity.getString(R.string.duanxin),
                ((TextView) dialog.findViewById(R.id.tv_sms_life)).getText().toString());

        dialog.findViewById(R.id.ll_sms_life).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The data is exactly "smsto:" with no number, so the user picks the recipient.
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The title, the text and the link must all be in the body; their order is not checked.
        assertTrue(body, body.contains(TEXT) && body.contains(URL) && body.contains(TITLE));
        assertTrue(!dialog.isShowing());

        final PayRoutes routes = server.server().routes(PayRoutes.class);
        waitFor(() -> !routes.shares(UID).isEmpty());
        // The first recorded share for the user must name the SMS channel.
        assertEquals("SMS", routes.shares(UID).get(0).get("channel").getAsString());
    }

    @Test
    public void lifeCircleShareOpensThePublishScreenWithTheContent() throws Exception {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Adds a TYPE_ORIENTATION sensor to the shadow SensorManager before the compass screen is
        // built.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // a 甲 day: 财神 东北
        String[] zhuShen = AlmanacDataProvider.getInstance().getZhuShen(40).split("&");
        // The zhushen extra is the almanac string for index 40, split on "&" into an array, and it
        // is sent together with year, month and date extras.
        Intent open = new Intent(context, CompassActivity.class).putExtra("zhushen", zhuShen)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("date", 10);
        final CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, open).setup().get();
        // Lets 200 ms of looper time pass so the compass screen finishes its start-up work before
        // share is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        compass.findViewById(R.id.iv_share).performClick();
        // The share button must have shown a ShareDialog as the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareDialog);
        assertEquals(compass.getString(R.string.tool_life),
                ((TextView) sheet.findViewById(R.id.tv_sms_life)).getText().toString());
        // the sheet takes its picture of the compass 100 ms after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        sheet.findViewById(R.id.ll_sms_life).performClick();
        waitFor(() -> shadowOf(compass).peekNextStartedActivity() != null);
        Intent publish = shadowOf(compass).getNextStartedActivity();
        assertEquals(LifePublishActivity.class.getName(), publish.getComponent().getClassName());
        // shareImgPath must name a file that already exists, which is the picture the sheet took.
        assertTrue(new File(publish.getStringExtra("shareImgPath")).isFile());

        LifePublishActivity screen = Robolectric.buildActivity(LifePublishActivity.class, publish).setup().get();
        // The publish screen is built from the very intent the sheet sent, so its text box shows
        // the content the compass screen shared.
        String text = ((EditText) screen.findViewById(R.id.editText_content)).getText().toString();
        assertTrue(text, text.endsWith("财神方位东北"));
    }
}
