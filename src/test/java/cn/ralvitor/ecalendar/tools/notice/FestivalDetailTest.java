package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;

/** U4 / U5: the birthday / countdown detail (FestivalDetailActivity) shows the next date and the days left. */
@RunWith(RobolectricTestRunner.class)
public class FestivalDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        long[] l = lunar.calGongliToNongli(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        int lunarYear = (int) l[0];
        if (l[1] > 8 || (l[1] == 8 && l[2] > 15)) {
            lunarYear++;
        }
        long[] s = lunar.nongliToGongli(lunarYear, 8, 15, false);
        String expected = s[0] + "年" + String.format("%02d", s[1]) + "月" + String.format("%02d", s[2]) + "日";
        String shown = ((TextView) activity.findViewById(R.id.tv_time_detail)).getText().toString();
        assertTrue(shown, shown.contains("八月十五"));
        assertTrue(shown + " / " + expected, shown.contains(expected));
    }

    @Test
    public void countdownShowsDaysLeft() {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DATE, 10);
        int id = save(1005, true, target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), 0);
        FestivalDetailActivity activity = open(id, 1005);

        assertEquals("10", ((TextView) activity.findViewById(R.id.tv_remain_num)).getText().toString());
    }
}
