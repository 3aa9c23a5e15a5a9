/*
 * Robolectric tests for the share sheet. openSheet shows a ShareDialog over a plain Activity with
 * a fixed title, text, an empty third value and a URL. Each test clicks one target and waits for
 * its result: an ACTION_SEND intent; a clipboard link with a toast and a "/stats/share" request on
 * the server; or a not-installed toast with no activity started. One test reaches the sheet
 * through a deep link that DealIntentActivity handles, rather than through openSheet.
 */
package cn.ralvitor.ecalendar.tools.share;

import java.time.Duration;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ralvitor.ecalendar.DealIntentActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** L14 share sheet: text share, copy link and WeChat (not installed here). */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private static final String TITLE = "端午节";
    private static final String TEXT = "端午节吃粽子赛龙舟";
    private static final String URL = "http://share.example/s/12345";

    @Rule
    public StandInServerRule server = new StandInServerRule();


    /**
     * Every wait in this class calls MainLooperWait.until with a zero Duration; ShareTargetsTest
     * passes 50 ms instead.
     */
    static void waitFor(Condition c) throws InterruptedException {
        MainLooperWait.until(Duration.ZERO, c);
    }

    /**
     * Set by openSheet and by the deep-link test, so the lambdas and assertions can reach the host
     * activity.
     */
    private Activity activity;

    private ShareDialog openSheet() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setShareContent(TITLE, TEXT, "", URL);
        dialog.show();
        return dialog;
    }

    @Test
    public void textShareSendsTheItemsTextToThePlatform() throws Exception {
        ShareDialog dialog = openSheet();
        dialog.findViewById(R.id.ll_other).performClick();
        // peek leaves the intent queued; getNextStartedActivity below takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with the item text and end with the link; anything between
        // them is not checked.
        assertTrue(text, text.startsWith(TEXT) && text.endsWith(URL));
        // The sheet must close once the share intent has gone out.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboardAndReportsTheShare() throws Exception {
        ShareDialog dialog = openSheet();
        dialog.findViewById(R.id.ll_copy2clip).performClick();
        final ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> cm.hasPrimaryClip());
        ClipData clip = cm.getPrimaryClip();
        assertEquals(URL, clip.getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_succuss), ShadowToast.getTextOfLatestToast());
        // Copying also reports the share; the test passes once any server request path contains
        // "/stats/share".
        waitFor(this::requestsHaveShare);
    }

    @Test
    public void shareLinkCopiesItsDecodedLink() throws Exception {
        // Uri.encode percent-encodes the title and the ':' and '/' in the URL, so the copied link
        // must come out decoded to exactly URL.
        String link = "zhwnl://tools/share?title=" + Uri.encode(TITLE) + "&url=" + Uri.encode(URL);
        activity = Robolectric.buildActivity(DealIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // DealIntentActivity opens the sheet during setup, so the sheet is the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_copy2clip).performClick();
        final ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> cm.hasPrimaryClip());
        assertEquals(URL, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private boolean requestsHaveShare() {
        for (String r : server.server().requests()) {
            // Substring match on each recorded request string; the first hit ends the scan.
            if (r.contains("/stats/share")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void weChatShareSaysNotInstalled() throws Exception {
        ShareDialog dialog = openSheet();
        dialog.findViewById(R.id.ll_wxpy).performClick();
        final String notInstalled = activity.getString(R.string.wx_not_installed);
        // String.valueOf turns a missing toast into the text "null" rather than throwing, so the
        // wait simply keeps polling.
        waitFor(() -> notInstalled.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotNull(notInstalled);
        // No activity may be started when the WeChat target is not available.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
