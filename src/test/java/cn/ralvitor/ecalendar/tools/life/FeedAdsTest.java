package cn.ralvitor.ecalendar.tools.life;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** L16: a feed with an ad slot whose ad SDK serves no ad shows all its articles and no empty ad row. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedAdsTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void noAdLeavesNoEmptyRow() throws Exception {
        // The list's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Tab 4 of the server: six articles with an ad slot (source gdt) third.
        LifeTabFragment fragment = LifeTabFragment.newInstance(4, 3, false, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        fragment.loadPage(1);
        LifeTabFragmentTest.waitFor(() -> LifeTabFragmentTest.rows(list) >= 7);
        assertEquals("six articles and the ad slot", 7, LifeTabFragmentTest.rows(list));

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> shown = new ArrayList<String>();
        for (int position = 1; position <= 7; position++) {
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row.getHeight() > 0) {
                shown.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("睡个好觉", "散步的好处", "喝茶", "立夏尝新", "小暑", "白露"), shown);
    }
}
