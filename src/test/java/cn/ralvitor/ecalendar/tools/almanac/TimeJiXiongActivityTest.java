/*
 * Opens the double-hour screen for 2024-03-01 and checks that it lists twelve rows. The first row
 * must be 子时 with its ganzhi, luck and 宜/忌 texts, and the seventh must be 午时 with 嫁娶 among its 忌.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.ShiChenInfo;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;

/** T3: the twelve double hours of a day with their ganzhi, luck and 宜/忌 from the data. */
@RunWith(RobolectricTestRunner.class)
public class TimeJiXiongActivityTest {

    @Test
    public void twelveHoursOfAJiaZiDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The bundled tables must be installed before the activity reads its 宜/忌 data.
        AlmanacAssets.install(context);
        // 2024-03-01 is a 甲子 day: 子时 is 甲子 and 黄道 (金匮), 午时 clashes the day
        Intent intent = new Intent(context, TimeJiXiongActivity.class)
                .putExtra("year", 2024).putExtra("month", 3).putExtra("date", 1);
        TimeJiXiongActivity activity = Robolectric.buildActivity(TimeJiXiongActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(12, list.getAdapter().getCount());
        // Row 0 is 子时; luck 1 goes with its 黄道 hour.
        ShiChenInfo zi = (ShiChenInfo) list.getAdapter().getItem(0);
        assertTrue(zi.ganZhi.startsWith("甲子"));
        assertEquals(1, zi.luck);
        assertEquals("嫁娶 求财 开市 纳财 祭祀 交易", zi.yiText);
        assertEquals("词讼", zi.jiText);
        // Index 6 is 午时, the hour that clashes a 子 day, so weddings must be listed as 忌 there.
        ShiChenInfo wu = (ShiChenInfo) list.getAdapter().getItem(6);
        assertTrue(wu.jiText.contains("嫁娶"));
    }
}
