/*
 * Builds a scrolling title/date/description layout and fills it once in show from the intent
 * extras. The item loaded by dataId supplies the first name, the description, and its own date
 * when no year was passed. Holidays of that month that fall on the same day are appended to the
 * title, skipping titles already in it. The date line joins the solar date, the weekday and the
 * lunar date from CnNongLiManager.
 */
package cn.ralvitor.ecalendar.tools.notice.festival;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

/**
 * A festival or solar term of the calendar (the read-only items 998 / 999) on a day: its name and
 * description (the item "dataId"), the day in solar and lunar terms, and the other holidays of
 * that day. Extras: year, month, date, dataId.
 */
public class FestivalDetailWebActivity extends EFragmentActivity {

    private TextView titleView;
    private TextView dateView;
    private TextView descView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 40, 40, 40);
        titleView = new TextView(this);
        titleView.setTextSize(22);
        dateView = new TextView(this);
        descView = new TextView(this);
        root.addView(titleView);
        root.addView(dateView);
        root.addView(descView);
        scroll.addView(root);
        setContentView(scroll);
        show();
    }

    private void show() {
        int year = getIntent().getIntExtra("year", 0);
        int month = getIntent().getIntExtra("month", 0);
        int date = getIntent().getIntExtra("date", 0);
        int dataId = getIntent().getIntExtra("dataId", -1);
        StringBuilder names = new StringBuilder();
        String desc = "";
        // dataId -1 means no item, and only the passed date is used.
        CalendarEvent item = dataId == -1 ? null : UgcBeanLoader.load(this, dataId);
        if (item != null) {
            names.append(item.title);
            desc = item.note;
            // The item's solar date is used only when no positive year was passed, and it then
            // replaces the passed month and date too.
            if (year <= 0) {
                year = item.syear;
                month = item.smonth;
                date = item.sdate;
            }
        }
        // Without a month no holiday lookup or date line is made, which leaves the date text
        // empty.
        if (month > 0) {
            ArrayList<ExtraEvent> holidays = HolidayManager.getHolidayEvents(this, year, month);
            if (holidays != null) {
                for (ExtraEvent e : holidays) {
                    // indexOf on the joined names also skips a holiday whose title appears only as
                    // part of a longer name.
                    if (e.sdate == date && !TextUtils.isEmpty(e.title) && names.indexOf(e.title) < 0) {
                        if (names.length() > 0) {
                            names.append(" ");
                        }
                        names.append(e.title);
                    }
                }
            }
            // Elements 0 to 2 give the lunar year, month and day, and element 6 is passed to
            // formatDate as its last argument.
            long[] lunar = new CnNongLiManager().calGongliToNongli(year, month, date);
            dateView.setText(AdvanceFormatter.formatDate(year, month, date, true) + " "
                    + AdvanceFormatter.formatWeek(year, month, date, true) + "  农历"
                    + AdvanceFormatter.formatDate((int) lunar[0], (int) lunar[1], (int) lunar[2], false, false, (int) lunar[6]));
        }
        titleView.setText(names.toString());
        // Removes each shortest span from < to >, so tags such as <p> or <br/> go one at a time
        // while the text between them stays.
        descView.setText(desc == null ? "" : desc.replaceAll("<.*?>", ""));
    }
}
