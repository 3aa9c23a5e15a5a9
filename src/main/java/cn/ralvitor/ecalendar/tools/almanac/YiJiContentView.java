package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.Calendar;

/**
 * Head of the 宜忌 query page: today's date with its lunar date, 宜 and 忌, refreshed on resume
 * (so it follows the date across midnight).
 */
public class YiJiContentView {
    private final Activity activity;
    private final LinearLayout contentView;
    private final TextView dateText, yiText, jiText;
    private ScrollView scrollView;
    private View stickyView;
    private String shownDay = "";

    public YiJiContentView(Activity activity) {
        this.activity = activity;
        int pad = CommonUtils.dip2px(activity, 15);
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(pad, pad, pad, pad / 2);
        dateText = new TextView(activity);
        dateText.setTextSize(15);
        dateText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        yiText = new TextView(activity);
        yiText.setTextColor(Color.rgb(0x4A, 0x92, 0x3E));
        jiText = new TextView(activity);
        jiText.setTextColor(Color.rgb(0xD4, 0x44, 0x29));
        contentView.addView(dateText);
        contentView.addView(yiText);
        contentView.addView(jiText);
        refresh();
    }

    /** The page's scroll view and an optional view kept in sight while it scrolls. */
    public void setScrollView(ScrollView scrollView, View stickyView) {
        this.scrollView = scrollView;
        this.stickyView = stickyView;
    }

    public View getContentView() {
        return contentView;
    }

    public void onResume() {
        refresh();
    }

    public void onPause() {
    }

    private void refresh() {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        String key = y + "-" + m + "-" + d;
        if (key.equals(shownDay)) {
            return;
        }
        shownDay = key;
        CnNongLiManager nongLi = new CnNongLiManager();
        long[] l = nongLi.calGongliToNongli(y, m, d);
        AlmanacDay day = AlmanacDatabase.getInstance(activity).getAlmanacDay((int) l[4], (int) l[5], activity);
        dateText.setText(y + "年" + m + "月" + d + "日 农历" + (l[6] == 1 ? "闰" : "")
                + CnNongLiManager.lunarMonth[(int) l[1] - 1] + CnNongLiManager.lunarDate[(int) l[2] - 1]);
        yiText.setText("今日宜：" + day.yi);
        jiText.setText("今日忌：" + day.ji);
    }
}
