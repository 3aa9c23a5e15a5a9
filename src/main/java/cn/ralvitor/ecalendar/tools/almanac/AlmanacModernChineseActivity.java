package cn.ralvitor.ecalendar.tools.almanac;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The almanac of one day in plain words (现代文): the date, 宜 and 忌 with the meaning of each
 * term, and the god panel items. Extras year/month/date; jumpToItem scrolls to a section: 1 dates,
 * 2 宜忌, 3 冲煞, 4 值神, 5 五行, 6 吉神, 7 凶神, 8 胎神, 9 彭祖, 10 十二神, 11 星宿.
 */
public class AlmanacModernChineseActivity extends EFragmentActivity {
    private ScrollView scrollView;
    private final ArrayList<View> sections = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar c = Calendar.getInstance();
        int year = getIntent().getIntExtra("year", c.get(Calendar.YEAR));
        int month = getIntent().getIntExtra("month", c.get(Calendar.MONTH) + 1);
        int date = getIntent().getIntExtra("date", c.get(Calendar.DAY_OF_MONTH));
        final int jumpToItem = getIntent().getIntExtra("jumpToItem", 0);

        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);
        setContentView(scrollView);

        TextView title = new TextView(this);
        title.setText(year + "年" + month + "月" + date + "日 黄历详解");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        int pad = CommonUtils.dip2px(this, 12);
        title.setPadding(pad, pad, pad, pad);
        container.addView(title);

        for (AlmanacItemData data : buildItems(year, month, date)) {
            AlmanacDetailView detailView = new AlmanacDetailView(this);
            detailView.bindItems(data);
            sections.add(detailView.getView());
            container.addView(detailView.getView());
        }
        if (jumpToItem >= 1 && jumpToItem <= sections.size()) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, sections.get(jumpToItem - 1).getTop());
                }
            });
        }
    }

    private ArrayList<AlmanacItemData> buildItems(int year, int month, int date) {
        CnNongLiManager nongLi = new CnNongLiManager();
        long[] l = nongLi.calGongliToNongli(year, month, date);
        int monthIndex = (int) l[4], dayIndex = (int) l[5];
        AlmanacDataProvider provider = AlmanacDataProvider.getInstance();
        AlmanacDatabase db = AlmanacDatabase.getInstance(this);
        AlmanacDay day = db.getAlmanacDay(monthIndex, dayIndex, this);
        String[] shen = db.getJiShenXiongShen(monthIndex, dayIndex);
        ArrayList<AlmanacItemData> items = new ArrayList<AlmanacItemData>();

        AlmanacItemData dates = new AlmanacItemData(0);
        dates.add("公历", year + "年" + month + "月" + date + "日");
        dates.add("农历", (l[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) l[1] - 1]
                + CnNongLiManager.lunarDate[(int) l[2] - 1]);
        dates.add("干支", nongLi.cyclicalm((int) l[3]) + "年 " + nongLi.cyclicalm(monthIndex) + "月 "
                + nongLi.cyclicalm(dayIndex) + "日 [属" + nongLi.AnimalsYear((int) l[0]) + "]");
        dates.add("道历", AlmanacUtil.getDaoliText(year, month, date));
        items.add(dates);

        AlmanacItemData yiji = new AlmanacItemData(1);
        for (String term : day.yi.split(" ")) {
            if (term.length() > 0) {
                yiji.add("宜 " + term, db.getBaiHuaText(term));
            }
        }
        for (String term : day.ji.split(" ")) {
            if (term.length() > 0) {
                yiji.add("忌 " + term, db.getBaiHuaText(term));
            }
        }
        items.add(yiji);

        items.add(item("冲煞", provider.getChongSha(dayIndex), "当日地支所冲的生肖与煞神所在方位，属相相冲者当日宜谨慎。"));
        items.add(item("值神", provider.getZhiShen(monthIndex, dayIndex), "值日之神，青龙、明堂、金匮、天德、玉堂、司命为黄道吉日，其余为黑道日。"));
        items.add(item("五行", provider.getWuXing(monthIndex, dayIndex), "当日干支的纳音五行与建除值位。"));
        items.add(item("吉神宜趋", shen[0], "当日值守的吉神，所值之事多顺遂。"));
        items.add(item("凶神宜忌", shen[1], "当日值守的凶煞，所忌之事宜回避。"));
        items.add(item("胎神", provider.getTaiShen(dayIndex), "胎神当日所在的位置，孕妇宜避免在此处动土、搬动。"));
        items.add(item("彭祖百忌", provider.getPengZu(dayIndex), "按当日天干地支所忌之事。"));
        items.add(item("十二神", provider.getShiErShen(monthIndex, dayIndex), "建除十二值星，依月建与日支推定，用以择吉。"));
        items.add(item("星宿", provider.getXingXiu(dayIndex), "二十八宿轮值，吉宿宜办事，凶宿宜谨慎。"));
        return items;
    }

    private static AlmanacItemData item(String name, String value, String meaning) {
        AlmanacItemData data = new AlmanacItemData(0);
        data.add(name, value + "\n" + meaning);
        return data;
    }
}
