/*
 * Tests the life-circle publish screen against the server the rule provides. The first test sends
 * whitespace-only text and checks for the refusal toast and that no request went to the posting
 * URL. The second taps the "+" tile and follows the picker chain through DealImageActivity. It
 * answers that activity's own request with a generated PNG behind a registered content URI, then
 * passes its result back to the publish screen. Once a picture tile replaces "+", it publishes and
 * checks that the upload URL is among the server's requests.
 */
package cn.ralvitor.ecalendar.tools.life;

import cn.ralvitor.ecalendar.testutil.Views;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.notebook.ImageItemView;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;

/**
 * L7: a life-circle post with neither text nor pictures is refused before anything is sent; a
 * picture picked through "+" is uploaded and published with the post.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LifePublishActivityTest {

    /**
     * JUnit builds a fresh rule for each test method, so the requests list only holds this test's
     * traffic.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Both uid and token are set before setup, so the screen opens as a logged-in user.
     */
    private static LifePublishActivity openPublisher() {
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        account.setUid("20001");
        account.setAcctk("token-20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifePublishActivity.class);
        intent.putExtra("flag", 0);
        return Robolectric.buildActivity(LifePublishActivity.class, intent).setup().get();
    }

    @Test
    public void emptyPostIsRefused() {
        LifePublishActivity activity = openPublisher();
        ((EditText) activity.findViewById(R.id.editText_content)).setText("   ");
        activity.findViewById(R.id.btn_ok).performClick();
        // Runs the main-thread work the click posted, so the toast exists before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.canNotNull), ShadowToast.getTextOfLatestToast());
        String posting = ApiUrls.postingUrl.replaceFirst("^https?://", "");
        // An empty request list passes this loop trivially.
        for (String request : server.server().requests()) {
            assertFalse("nothing is published", request.contains(posting));
        }
    }

    @Test
    public void pickedPictureIsUploadedAndPublished() throws Exception {
        LifePublishActivity activity = openPublisher();
        final View grid = activity.findViewById(R.id.ll_detials_picture);
        // Before any picture is added, the first ImageItemView in the grid is the "+" tile.
        final ImageItemView plus = Views.find(grid, ImageItemView.class);
        plus.findViewById(R.id.iv_image).performClick();
        // The picker launch is only recorded by Robolectric; its intent is reused to build
        // DealImageActivity.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        // the gallery hands back one picture
        File png = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 40 x 30 bitmap saved as PNG gives the content resolver real image bytes to return.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver answers any open of this URI with the PNG's stream.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(png));
        DealImageActivity deal = Robolectric.buildActivity(DealImageActivity.class, picker.intent).setup().get();
        // DealImageActivity starts its own request for a picture; the test answers it with
        // RESULT_OK and the URI, as a gallery would.
        shadowOf(deal).receiveResult(shadowOf(deal).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // DealImageActivity's recorded result code and data become the answer to the publish
        // screen's original request.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(deal).getResultCode(), shadowOf(deal).getResultIntent());

        // Once the first ImageItemView found differs from the "+" tile, the picture tile has been
        // placed ahead of it.
        MainLooperWait.until(Duration.ZERO, () -> Views.find(grid, ImageItemView.class) != plus);

        ((EditText) activity.findViewById(R.id.editText_content)).setText("今天的晚霞很好看，随手拍一张");
        activity.findViewById(R.id.btn_ok).performClick();
        final String published = activity.getString(R.string.life_publish_success);
        // The success toast marks the end of publishing, after which the request log can be read.
        MainLooperWait.until(Duration.ZERO, () -> published.equals(ShadowToast.getTextOfLatestToast()));
        String upload = ApiUrls.fileUploadUrl.replaceFirst("^https?://", "");
        boolean uploaded = false;
        for (String request : server.server().requests()) {
            // With |=, a single matching request is enough.
            uploaded |= request.contains(upload);
        }
        assertTrue("the picture was uploaded", uploaded);
    }
}
