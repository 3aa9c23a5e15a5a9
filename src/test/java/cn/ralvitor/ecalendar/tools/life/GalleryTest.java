/*
 * Checks that the life circle lists the server's posts with their texts and that a tapped post
 * opens in the full-screen gallery. The test starts LifeTimeGalleryCycleActivity for circle "27".
 * It reads every data row by building that row's view through the adapter and collecting its
 * visible texts. It polls until a known post appears, then checks the four posts. Last, it builds
 * the first data row, clicks its left post and checks that the intent given to
 * LifeTimeGalleryDetailActivity points at the post whose text was tapped.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryCycleActivity;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * L10: the life circle ("time" gallery) lists the server's posts as pictures with their texts; a
 * tapped post opens in the full-screen gallery.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalleryTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** The texts shown in the list's rows past the headers. */
    private static List<String> shownTexts(ListView list) {
        // An absent adapter gives an empty list, so the polling loop can begin before the activity
        // sets one.
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return texts;
        }
        // Only data rows are read. For example, with 1 header, 2 data rows and 1 footer the count
        // is 4, and i takes the values 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // Each call builds a new view with a null convertView, so rows that are not on screen
            // are read too.
            collect(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Texts are gathered depth-first. A group that is not VISIBLE hides the texts of all its
        // descendants. TextView subclasses count as texts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void circleShowsTheServersPosts() throws Exception {
        // the loading spinners repeat forever; they run only when drawn, as on a device
        ShadowView.setUseRealViewAnimations(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeTimeGalleryCycleActivity.class);
        intent.putExtra("circle_id", "27");
        LifeTimeGalleryCycleActivity activity =
                Robolectric.buildActivity(LifeTimeGalleryCycleActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_post);
        List<String> texts = shownTexts(list);
        // The wait runs up to 300 rounds, each moving the paused looper 50 ms and sleeping 20 ms.
        // The texts are rebuilt every round because the adapter's data changes as posts arrive.
        for (int i = 0; i < 300 && !texts.contains("一碗好汤的秘诀是小火慢炖。"); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            texts = shownTexts(list);
        }
        // the four seeded posts, newest first, two a row
        assertTrue("posts shown: " + texts, texts.contains("一碗好汤的秘诀是小火慢炖。"));
        assertTrue("posts shown: " + texts, texts.contains("节气里的老传统：雨水这天要回娘家。"));
        assertTrue("posts shown: " + texts, texts.contains("早起散步半小时，空气很好，推荐大家试试。"));
        assertTrue("posts shown: " + texts, texts.contains("今天立春，家里包了春卷，配一碗小米粥。"));

        // the first row's left post is tapped: the gallery opens on that post
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.et_layout_0).performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LifeTimeGalleryDetailActivity.class.getName(), opened.getComponent().getClassName());
        // If the position extra were missing, the default of -1 would make getJSONObject throw a
        // JSONException.
        org.json.JSONObject shown = new org.json.JSONArray(opened.getStringExtra("array"))
                .getJSONObject(opened.getIntExtra("position", -1));
        // Matching the row's description with the content field ties the opened position to the
        // post that was tapped.
        assertEquals(((TextView) row.findViewById(R.id.text_desc_0)).getText().toString(), shown.getString("content"));
    }
}
