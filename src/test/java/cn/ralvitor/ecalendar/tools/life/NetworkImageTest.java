/*
 * Checks that the post detail screen for post 3001 ends up showing, in its avatar view and in its
 * single picture view, the same images the server serves at their URLs. The test first downloads
 * and decodes both images itself. It then starts LifeDetailsActivity and polls through
 * LifeDetailsActivityTest.waitFor until both views match. Finally it asserts each match on its
 * own, so a failure names the view that differs. Matching is approximate, done by same from size
 * and centre pixel.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertTrue;

/** C22: a post's avatar (ETNetworkImageView) and picture (ETNetworkCustomView) show the pictures the server serves. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NetworkImageTest {

    /**
     * JUnit applies this rule around each test method, so both the direct downloads in served and
     * the activity's own requests happen while it is active.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** The picture as the server hands it out. */
    private static Bitmap served(String url) throws Exception {
        // try-with-resources closes the response stream whether or not decoding throws.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Compares only the dimensions and the one pixel at each bitmap's centre, not every pixel; for
     * a 64x48 picture that is the pixel at (32, 24). A null shown bitmap, as before loading
     * finishes, counts as no match instead of throwing.
     */
    private static boolean same(Bitmap expected, Bitmap shown) {
        return shown != null && expected.getWidth() == shown.getWidth() && expected.getHeight() == shown.getHeight()
                && expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2)
                == shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Returns null while the view is not found, so the polling condition is simply false and
     * waitFor keeps trying.
     */
    private static Bitmap avatar(View root) {
        ETNetworkImageView avatar = (ETNetworkImageView) root.findViewById(R.id.imageView2);
        return avatar == null ? null : avatar.getImageBitmap();
    }

    /**
     * Only a layout holding exactly one child counts; with zero children or several, the result is
     * null and same reports no match.
     */
    private static Bitmap picture(View root) {
        LinearLayout pictures = (LinearLayout) root.findViewById(R.id.linearLayout_picture);
        return pictures == null || pictures.getChildCount() != 1 ? null
                : ((ETNetworkCustomView) pictures.getChildAt(0)).getImageBitmap();
    }

    @Test
    public void postAvatarAndPictureAreLoadedFromTheServer() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        final Bitmap avatarServed = served("http://static.example/img/u20001.png");
        final Bitmap pictureServed = served("http://static.example/img/p3001.png");
        // post 3001 of the seed: by user 20001 (avatar u20001.png), with picture p3001.png
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeDetailsActivity.class).putExtra("tid", "3001");
        LifeDetailsActivity activity = Robolectric.buildActivity(LifeDetailsActivity.class, intent).setup().get();
        final View root = activity.getWindow().getDecorView();
        // Polls until both views match; the two asserts below repeat the checks separately so a
        // failing run tells which view differs.
        LifeDetailsActivityTest.waitFor(() -> same(avatarServed, avatar(root)) && same(pictureServed, picture(root)));
        assertTrue("the avatar view shows the served picture", same(avatarServed, avatar(root)));
        assertTrue("the post's picture view shows the served picture", same(pictureServed, picture(root)));
    }
}
