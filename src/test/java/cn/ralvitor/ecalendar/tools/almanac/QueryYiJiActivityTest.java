/*
 * Checks the 宜/忌 query flow. Tapping 嫁娶 on the query screen starts the day list with that item
 * selected. For 2024-02-01 to 2024-05-01 the list must hold exactly the days whose 宜 contains 嫁娶,
 * and the end-date picker must refuse an end before the start. The second test switches the picker
 * to the lunar calendar and moves the year across a leap-month year to check that the chosen month
 * survives. findText walks the drawn views so buttons and labels can be pressed by their text.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.testutil.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/** T5: picking "嫁娶" lists exactly the days in the range whose 宜 holds it; an end before the start is refused. */
@RunWith(RobolectricTestRunner.class)
public class QueryYiJiActivityTest {

    /**
     * Depth first, the root included; returns the first TextView whose whole text equals the given
     * one, or null.
     */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void weddingDaysOfTheNextThreeMonths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(context);
        Intent intent = new Intent(context, QueryYiJiActivity.class)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("date", 1);
        QueryYiJiActivity query = Robolectric.buildActivity(QueryYiJiActivity.class, intent).setup().get();
        findText(query.findViewById(R.id.ll_content), "嫁娶").performClick();
        // Under Robolectric the tap only records the started intent; the day list is then built
        // from that same intent.
        Intent choose = shadowOf(query).getNextStartedActivity();
        assertEquals(ChooseDayActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("嫁娶", choose.getStringExtra("selectedYiji"));

        ChooseDayActivity days = Robolectric.buildActivity(ChooseDayActivity.class, choose).setup().get();
        ListView list = (ListView) days.findViewById(R.id.lv_result);
        // Waits up to 400 rounds for the result adapter to exist and to count more than 2 entries,
        // header and footer rows included.
        for (int i = 0; i < 400 && !(list.getAdapter() != null && list.getAdapter().getCount() > 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // expected: the days 2024-02-01 .. 2024-05-01 whose 宜 holds 嫁娶
        CnNongLiManager nongLi = new CnNongLiManager();
        AlmanacDatabase db = AlmanacDatabase.getInstance(context);
        int expected = 0;
        java.util.Calendar c = java.util.Calendar.getInstance();
        // clear() drops the current time so the walk starts at midnight; Calendar months count
        // from 0, so set(2024, 1, 1) is 1 February and month 4 is May.
        c.clear();
        c.set(2024, 1, 1);
        // Stopping on 2 May makes 1 May the last day counted, so the range includes both ends.
        while (!(c.get(java.util.Calendar.MONTH) == 4 && c.get(java.util.Calendar.DAY_OF_MONTH) == 2)) {
            long[] l = nongLi.calGongliToNongli(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                    c.get(java.util.Calendar.DAY_OF_MONTH));
            if (db.getAlmanacDay((int) l[4], (int) l[5], context).yi.contains("嫁娶")) {
                expected++;
            }
            c.add(java.util.Calendar.DATE, 1);
        }
        ListAdapter adapter = list.getAdapter();
        // Header and footer rows are subtracted, and the loop below indexes items starting after
        // the headers.
        int shown = adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        assertEquals(expected, shown);
        for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + shown; i++) {
            assertTrue(((AlmanacDay) adapter.getItem(i)).yi.contains("嫁娶"));
        }
        assertEquals(String.valueOf(expected), ((TextView) days.findViewById(R.id.text_total)).getText().toString());

        // an end a year before the start is refused with a toast, and the range stays
        TextView end = (TextView) days.findViewById(R.id.end_time);
        String endBefore = end.getText().toString();
        days.findViewById(R.id.ll_end_time).performClick();
        WheelPickerDialog picker = (WheelPickerDialog) ShadowDialog.getLatestDialog();
        // Wheel items start at CommonUtils.MIN_YEAR, so index 2023 − MIN_YEAR selects 2023; the
        // first WheelView found is the year wheel.
        Views.find(picker.getWindow().getDecorView(), WheelView.class).setCurrentItem(2023 - CommonUtils.MIN_YEAR);
        findText(picker.getWindow().getDecorView(), days.getString(R.string.btn_ok)).performClick();
        assertEquals("结束时间不能在开始时间之前，请重新选择", ShadowToast.getTextOfLatestToast());
        assertEquals(endBefore, end.getText().toString());
    }

    @Test
    public void lunarEndMonthStaysWhenTheYearLosesItsLeapMonth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(context);
        Intent intent = new Intent(context, QueryYiJiActivity.class)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("date", 1);
        QueryYiJiActivity query = Robolectric.buildActivity(QueryYiJiActivity.class, intent).setup().get();
        findText(query.findViewById(R.id.ll_content), "嫁娶").performClick();
        ChooseDayActivity days = Robolectric.buildActivity(ChooseDayActivity.class,
                shadowOf(query).getNextStartedActivity()).setup().get();

        // the end (2024.05.01) in the lunar calendar: lunar 2023 (with 闰二月), its 5th month, back to 2024
        days.findViewById(R.id.ll_end_time).performClick();
        WheelPickerDialog picker = (WheelPickerDialog) ShadowDialog.getLatestDialog();
        View dialog = picker.getWindow().getDecorView();
        // Switches the picker to the lunar calendar before the wheels are read.
        findText(dialog, "农历").performClick();
        WheelView yearWheel = Views.find(dialog, WheelView.class);
        // The month wheel is taken as the year wheel's sibling at index 1 in the same parent.
        WheelView monthWheel = (WheelView) ((ViewGroup) yearWheel.getParent()).getChildAt(1);
        // Year 2023, month item 5, then year 2024. With 2023's leap second month in the list, item
        // 5 is the fifth month, and after the switch the fifth month must still be the one
        // selected even though 2024's list has one item fewer.
        yearWheel.setCurrentItem(2023 - CommonUtils.MIN_YEAR);
        monthWheel.setCurrentItem(5);
        yearWheel.setCurrentItem(2024 - CommonUtils.MIN_YEAR);
        findText(dialog, days.getString(R.string.btn_ok)).performClick();

        // Expected end: day 23 of lunar 2024's fifth month (not leap), converted to Gregorian and
        // written as yyyy.MM.dd with two-digit month and day; the label only has to start with it.
        long[] end = new CnNongLiManager().nongliToGongli(2024, 5, 23, false);
        String expected = end[0] + "." + CommonUtils.formatTwoDigits((int) end[1]) + "."
                + CommonUtils.formatTwoDigits((int) end[2]);
        String shown = ((TextView) days.findViewById(R.id.end_time)).getText().toString();
        assertTrue(shown, shown.startsWith(expected));
    }
}
