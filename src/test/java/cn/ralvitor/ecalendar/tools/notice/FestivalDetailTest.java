/*
 * Covers FestivalDetailActivity for a lunar birthday and a solar countdown, and also a festival
 * added by a holiday-data update. save builds a FestivalItemBean for the given sub category,
 * ringing at the current hour and minute, stores it through DBManager and returns its id. open
 * launches the detail for that id and idles the main looper before views are read. The third test
 * waits for the first-start festival import, writes new festival JSON into AppPreferences2 and
 * rebuilds festivals. It then finds the resulting row by column position and opens
 * FestivalDetailWebActivity on it.
 */
package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.tools.notice.festival.FestivalDetailWebActivity;

/**
 * U4 / U5: the birthday / countdown detail (FestivalDetailActivity) shows the next date and the days left; a festival
 * of the holiday update rings and opens on its page.
 */
@RunWith(RobolectricTestRunner.class)
public class FestivalDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sub category 1003 picks the first title and attaches a DataFestival4BirBean; any other id
     * gets the second title and no birthday data. catId mirrors subCatId, and isNormal is 1 when
     * solar is true, 0 otherwise.
     */
    private int save(int subCatId, boolean solar, int y, int m, int d, int cycle) {
        FestivalItemBean bean = new FestivalItemBean();
        bean.lineType = 2;
        bean.subCatId = subCatId;
        bean.catId = subCatId;
        bean.title = subCatId == 1003 ? "外婆" : "高考";
        bean.isNormal = solar ? 1 : 0;
        bean.year = y;
        bean.month = m;
        bean.date = d;
        Calendar now = Calendar.getInstance();
        bean.shour = now.get(Calendar.HOUR_OF_DAY);
        bean.sminute = now.get(Calendar.MINUTE);
        bean.cycle = cycle;
        bean.isRing = 2;
        if (subCatId == 1003) {
            bean.birthdayData = new DataFestival4BirBean();
        }
        bean.data = bean.getDataStr();
        return (int) DBManager.getInstance(context).insertSchedule(bean);
    }

    private FestivalDetailActivity open(int id, int subCatId) {
        Intent intent = new Intent(context, FestivalDetailActivity.class)
                .putExtra("dataId", id).putExtra("sub_catid", subCatId);
        FestivalDetailActivity activity = Robolectric.buildActivity(FestivalDetailActivity.class, intent).setup().get();
        // Idling lets work the activity posted during setup run before the caller reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void lunarBirthdayShowsItsNextSolarDate() {
        int id = save(1003, false, 1950, 8, 15, 1);
        FestivalDetailActivity activity = open(id, 1003);

        // the next lunar 8/15 on or after today, as a solar date
        CnNongLiManager lunar = new CnNongLiManager();
        Calendar today = Calendar.getInstance();
        // l holds today's lunar year, month and day. The year is bumped once today is past lunar
        // 8/15: lunar 9/3 yields next year's 8/15, while lunar 8/15 itself stays in the current
        // year.
        long[] l = lunar.calGongliToNongli(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        int lunarYear = (int) l[0];
        if (l[1] > 8 || (l[1] == 8 && l[2] > 15)) {
            lunarYear++;
        }
        long[] s = lunar.nongliToGongli(lunarYear, 8, 15, false);
        // Month and day are zero-padded, so month 9 and day 7 appear as 09 and 07 between the year
        // and the 日 suffix.
        String expected = s[0] + "年" + String.format("%02d", s[1]) + "月" + String.format("%02d", s[2]) + "日";
        String shown = ((TextView) activity.findViewById(R.id.tv_time_detail)).getText().toString();
        assertTrue(shown, shown.contains("八月十五"));
        assertTrue(shown + " / " + expected, shown.contains(expected));
    }

    @Test
    public void countdownShowsDaysLeft() {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DATE, 10);
        // A solar date ten days ahead with cycle 0; the remaining-days view must read exactly 10.
        int id = save(1005, true, target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), 0);
        FestivalDetailActivity activity = open(id, 1005);

        assertEquals("10", ((TextView) activity.findViewById(R.id.tv_remain_num)).getText().toString());
    }

    /** A festival of the holiday update rings at its time and opens with its description. */
    @Test
    public void updatedFestivalRingsAndShowsItsDescription() throws Exception {
        // the app puts the first start's system festivals in on a worker; the update comes after
        for (int i = 0; i < 300 && context.getSharedPreferences("mySP", 0).getInt("sysFestivalsVersion", 0) == 0; i++) {
            // Up to 300 sleeps of 10 ms, about 3 seconds, until sysFestivalsVersion in the mySP
            // preferences is non-zero; the test goes on even if it stays 0.
            Thread.sleep(10);
        }
        // One public festival and an empty cn list; its desc text is what the web detail must
        // later show, and its fire time is 9:00.
        AppPreferences2.getInstance(context).setFestivalsData("{\"pub\":[{\"n\":\"元旦\",\"gl\":1,\"m\":1,\"d\":1,"
                + "\"desc\":\"新年的第一天\",\"fire\":\"9:00\",\"cal\":1,\"pop\":1}],\"cn\":[]}");
        HolidayManager.rebuildFestivals(context);
        Cursor c = DBManager.getInstance(context).queryFestivalSchedules();
        // Columns are read by position; column 6 is compared with the festival name. The empty
        // loop body only advances the cursor to that row, or past the end if none matches, in
        // which case the read below fails.
        while (c.moveToNext() && !"元旦".equals(c.getString(6))) {
        }
        assertEquals("元旦", c.getString(6));
        assertEquals(1, c.getInt(9));     // isRing
        assertEquals(9, c.getInt(15));   // its own time, as no festival time is chosen
        assertEquals(0, c.getInt(16));
        // Column 0 supplies the id passed as dataId; it is read before the cursor is closed.
        Intent intent = new Intent(context, FestivalDetailWebActivity.class).putExtra("dataId", c.getInt(0));
        c.close();
        FestivalDetailWebActivity page = Robolectric.buildActivity(FestivalDetailWebActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, "新年的第一天", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the description, so it is shown once and not repeated.
        assertEquals(1, found.size());
    }
}
