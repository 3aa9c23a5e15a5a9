/*
 * Opens the almanac page for 2024-02-10 and checks its Gregorian title, lunar date, 宜/忌 and day
 * officer, then taps next and checks the following day. The expected 宜/忌 are read from the same
 * AlmanacDatabase the page uses, keyed by the lunar conversion's entries at indexes 4 and 5, so
 * this checks the page's binding. The final literal pins the data itself.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.testutil.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** T1: the almanac page of a known date shows its lunar date and 宜/忌; "next" moves one day. */
@RunWith(RobolectricTestRunner.class)
public class AlmanacActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Casts without a check: a missing id makes getText throw NullPointerException, and a view
     * that is not a TextView throws ClassCastException, either failing the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @org.junit.Before
    public void pauseFrames() {
        // the list footer's loading clock turns forever; frames run only when the test moves time
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    @Test
    public void springFestivalPageAndNextDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(context);
        Intent intent = new Intent(context, AlmanacActivity.class)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("date", 10).putExtra("only_type", 0);
        AlmanacActivity activity = Robolectric.buildActivity(AlmanacActivity.class, intent).setup().get();
        // One second of main-looper time lets the page's delayed work run before the page is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The AlmanacView is the first one found depth first in the window; the text ids below are
        // then looked up inside it only.
        AlmanacView page = Views.find(activity.getWindow().getDecorView(), AlmanacView.class);
        assertNotNull(page);

        assertEquals("2024年02月10日", text(page, R.id.title_gtime));
        assertEquals("正月初一", text(page, R.id.tv_date));
        long[] l = new CnNongLiManager().calGongliToNongli(2024, 2, 10);
        AlmanacDay day = AlmanacDatabase.getInstance(context).getAlmanacDay((int) l[4], (int) l[5], context);
        assertEquals(day.yi, text(page, R.id.tx_yi));
        assertEquals(day.ji, text(page, R.id.tx_ji));
        // The officer is hard-coded here: 10 February 2024 is a 满 day.
        assertEquals("满日(吉)", text(page, R.id.tx_shieshen));

        page.findViewById(R.id.img_next_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024年02月11日", text(page, R.id.title_gtime));
        assertEquals("正月初二", text(page, R.id.tv_date));
        l = new CnNongLiManager().calGongliToNongli(2024, 2, 11);
        day = AlmanacDatabase.getInstance(context).getAlmanacDay((int) l[4], (int) l[5], context);
        assertEquals(day.yi, text(page, R.id.tx_yi));
        // Checked against a literal as well, so wrong data read by both the page and the test
        // would still fail.
        assertEquals("祭祀 修饰垣墙 平治道涂", day.yi);
    }
}
