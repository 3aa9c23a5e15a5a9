package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.StartSteps;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** L1, L2: the home screen's 头条 and 视频 tabs, as the server's tab list offers them from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeFeedTabsTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** Starts the app from the launcher (the splash caches the server's tabs) and taps the named tab. */
    private static MainActivity openTab(String name) throws Exception {
        // the calendar's feed footer spinner turns without end; frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        ECalendar splash = Robolectric.buildActivity(ECalendar.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = StartSteps.waitForNextActivity(splash, Duration.ofSeconds(5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the start's loads come back before the user taps
        StartSteps.settle(Duration.ofSeconds(2));
        // the tab bar is the home screen's last view
        ViewGroup root = (ViewGroup) main.findViewById(android.R.id.content);
        View tab = Views.findText(((ViewGroup) root.getChildAt(0)).getChildAt(2), name);
        assertNotNull("the " + name + " tab is there", tab);
        ((View) tab.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void videoTabShowsTheChannelsAndTheFirstVideos() throws Exception {
        MainActivity main = openTab("视频");
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("main_tab_video");
        final ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
        MainLooperWait.until(Duration.ofMillis(100), () -> rows(firstChannel(pager)) >= 10);
        RecyclerView list = firstChannel(pager);
        assertEquals("the server's three channels", 3, pager.getAdapter().getCount());
        assertEquals("the first 10 of the channel's 12 videos", 10, rows(list));

        LifeTabFragmentTest.layout(list);
        View first = list.getLayoutManager().findViewByPosition(1);
        assertEquals("三分钟学会做早餐", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void headlineTabShowsItsChannelTabs() throws Exception {
        MainActivity main = openTab("头条");
        final View page = main.getSupportFragmentManager().findFragmentByTag("main_tab_life").getView();
        final ViewPager pager = (ViewPager) page.findViewById(R.id.viewPager);
        MainLooperWait.until(Duration.ofMillis(100), () -> pager.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_nav).getVisibility());
        Views.findText(page.findViewById(R.id.indicator), "健康").performClick();
        assertEquals("健康", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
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
