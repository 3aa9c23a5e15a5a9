/*
 * Checks that tools opened through AdReporter appear in the tools history, ordered by how often
 * they were used and shown with their counts. The test reports one click for the date tool and two
 * for the dream tool, then opens HistoryToolsRecordActivity. In PAUSED looper mode the main looper
 * runs only when the test idles it, so the test idles it until two data rows exist.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.widget.ListView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.ToolsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** L13: tools opened from the "Mine" tab show in the tools history, most used first, with their counts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HistoryToolsRecordActivityTest {

    /**
     * Builds an AdBean of action type "inner" that names an inner module. Only these fields are
     * set.
     */
    private static AdBean tool(int id, String title, String module) {
        AdBean ad = new AdBean();
        ad.id = id;
        ad.title = title;
        ad.actionType = "inner";
        ad.innerModule = module;
        return ad;
    }

    @Test
    public void openedToolsAreListedByUse() throws Exception {
        Robolectric.buildActivity(android.app.Activity.class).setup();
        AdBean dream = tool(71, "周公解梦", "ETStream");
        AdBean days = tool(72, "日期计算", "ETGetDays");
        // The date tool is clicked first but only once. Putting the dream tool first therefore
        // shows the order comes from the count (2 against 1), not from first use.
        AdReporter.onAdClicked(days);
        AdReporter.onAdClicked(dream);
        AdReporter.onAdClicked(dream);

        HistoryToolsRecordActivity activity = Robolectric.buildActivity(HistoryToolsRecordActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Header views are subtracted so only data rows count. The wait runs up to 200 rounds of
        // 20 ms.
        for (int i = 0; i < 200 && (list.getAdapter() == null
                || list.getAdapter().getCount() - list.getHeaderViewsCount() < 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The first data row sits at the index just past the headers.
        ToolsRecord first = (ToolsRecord) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("周公解梦", first.ad.title);
        assertEquals(2, first.count);
        assertEquals("ETStream", first.ad.innerModule);
    }
}
