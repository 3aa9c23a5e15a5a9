package cn.ralvitor.ecalendar.tools.life;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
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

import static org.junit.Assert.assertEquals;

/** L2: the video tab shows the server's channels and the first page of videos of the first one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoFeedTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void firstPageOfVideos() throws Exception {
        // The list's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoMoreTagsFragment tab = new VideoMoreTagsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
        LifeTabFragmentTest.waitFor(() -> rows(firstChannel(pager)) >= 10);
        RecyclerView list = firstChannel(pager);
        assertEquals("the server's three channels", 3, pager.getAdapter().getCount());
        assertEquals("the first 10 of the channel's 12 videos", 10, rows(list));

        LifeTabFragmentTest.layout(list);
        View first = list.getLayoutManager().findViewByPosition(1);
        assertEquals("三分钟学会做早餐", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
    }

    /** The video list of the first channel's page, once the pager has pages and that one its view. */
    private static RecyclerView firstChannel(ViewPager pager) {
        Fragment page = pager.getAdapter().getCount() == 0 ? null : ((LifePagerAdapter) pager.getAdapter()).getItem(0);
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recyclerView);
    }

    private static int rows(RecyclerView list) {
        return list == null ? 0 : LifeTabFragmentTest.rows(list);
    }
}
