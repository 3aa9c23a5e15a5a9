package cn.ralvitor.ecalendar.tools.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.testutil.AlmanacAssets;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;

/**
 * The almanac data the pages read: the bundled tables installed from the asset, 宜/忌 by the
 * day's 建除 officer and 彭祖 taboos, and the day's gods by the traditional rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AlmanacDataTest {
    private Context context;
    private final CnNongLiManager nongLi = new CnNongLiManager();

    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AlmanacAssets.install(context);
    }

    @Test
    public void springFestival2024IsAManDayOfJiaChen() {
        long[] l = nongLi.calGongliToNongli(2024, 2, 10);
        assertEquals("丙寅", nongLi.cyclicalm((int) l[4]));
        assertEquals("甲辰", nongLi.cyclicalm((int) l[5]));
        AlmanacDay day = AlmanacDatabase.getInstance(context).getAlmanacDay((int) l[4], (int) l[5], context);
        // 满日: 宜 祭祀 祈福 嫁娶 开市 ...; 甲 adds 开仓 and 辰 adds 安葬 to 忌
        assertEquals("祭祀 祈福 嫁娶 开市 交易 纳财 裁衣 会亲友", day.yi);
        assertEquals("栽种 安葬 上任 动土 求医 开仓", day.ji);
        AlmanacDataProvider p = AlmanacDataProvider.getInstance();
        assertEquals("满日(吉)", p.getShiErShen((int) l[4], (int) l[5]));
        assertEquals("金匮(黄道)", p.getZhiShen((int) l[4], (int) l[5]));
        assertEquals("财神—东北&喜神—东北&福神—东南&阳贵—西南&阴贵—东北", p.getZhuShen((int) l[5]));
        assertEquals("甲不开仓财物耗散 辰不哭泣必主重丧", p.getPengZu((int) l[5]));
        assertEquals("冲狗(戊戌)煞南", p.getChongSha((int) l[5]));
        assertEquals("金匮", AlmanacDatabase.getInstance(context).getJiShenXiongShen((int) l[4], (int) l[5])[0]);
        assertTrue(AlmanacDatabase.getInstance(context).getBaiHuaText("嫁娶").contains("结婚"));
    }

    @Test
    public void everyDayOfAYearHasItsYiJi() {
        // includes the days whose ganzhi index is below the month's (the key once went negative)
        AlmanacDatabase db = AlmanacDatabase.getInstance(context);
        for (int m = 1; m <= 12; m++) {
            for (int d = 1; d <= 28; d++) {
                long[] l = nongLi.calGongliToNongli(2025, m, d);
                String[] yiJi = db.getLunarDayTexts((int) l[4], (int) l[5]);
                assertFalse("2025-" + m + "-" + d, yiJi[0].isEmpty() || yiJi[1].isEmpty());
            }
        }
    }

    @Test
    public void dayListCarriesTheRangeWithTheirOfficers() {
        ArrayList<AlmanacDay> days = AlmanacDatabase.getInstance(context)
                .getAlmanacList(2024, 2, 1, 2024, 3, 31, nongLi, context);
        assertTrue(days.size() >= 60);
        for (AlmanacDay day : days) {
            if (day.yi.contains("嫁娶")) {
                // only 满 定 执 成 收 开 days allow weddings, and never on a 亥 day
                assertTrue(day.month + "-" + day.date + " " + day.shiErShen, "满定执成收开".contains(day.shiErShen.substring(0, 1)));
                long[] l = nongLi.calGongliToNongli(day.year, day.month, day.date);
                assertFalse(l[5] % 12 == 11);
            }
        }
        assertEquals(10, days.get(9).date);
        assertEquals("满日(吉)", days.get(9).shiErShen);
    }
}
