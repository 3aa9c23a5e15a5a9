/*
 * A plain holder, not a View subclass: the constructor builds a padded vertical LinearLayout with
 * two white text lines, and getView hands it to the host. setDate fills both lines from a solar
 * date. A click anywhere on the layout goes to the listener, if one is set.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.Calendar;

/**
 * Mini almanac card on a weather page opened from outside the calendar: the date, weekday and lunar
 * date with the year's ganzhi and animal. A tap goes to the calendar (AlmanacListener).
 */
public class AlmanacView {

    public interface AlmanacListener {
        void onAlmanacClick();
    }

    private LinearLayout rootView;
    private TextView dateText;
    private TextView lunarText;
    private AlmanacListener listener;

    public AlmanacView(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // AbsListView.LayoutParams let the layout be added to a ListView as a row or header.
        rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        int pad = CommonUtils.dip2px(context, 15);
        rootView.setPadding(pad, pad, pad, pad);
        // Alpha 13 of 255 gives a black tint of about five percent over the page.
        rootView.setBackgroundColor(Color.argb(13, 0, 0, 0));
        dateText = new TextView(context);
        dateText.setTextColor(Color.WHITE);
        dateText.setTextSize(16);
        lunarText = new TextView(context);
        lunarText.setTextColor(Color.WHITE);
        lunarText.setTextSize(14);
        rootView.addView(dateText);
        rootView.addView(lunarText);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAlmanacClick();
                }
            }
        });
    }

    public void setListener(AlmanacListener listener) {
        this.listener = listener;
    }

    public void setVisibleState(int visibility) {
        rootView.setVisibility(visibility);
    }

    public void setDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // month arrives 1-based and Calendar wants 0-based. DAY_OF_WEEK runs from 1 for Sunday to
        // 7, so minus 1 indexes weekDays from 0.
        c.set(year, month - 1, day);
        dateText.setText(year + "\u5e74" + month + "\u6708" + day + "\u65e5 "
                + CnNongLiManager.weekDays[c.get(Calendar.DAY_OF_WEEK) - 1]);
        CnNongLiManager lunar = new CnNongLiManager();
        // Of n: [1] and [2] are 1-based indexes into lunarMonth and lunarDate, [3] goes to
        // cyclicalm, [0] goes to AnimalsYear, and [6] equal to 1 adds one prefix character.
        long[] n = lunar.calGongliToNongli(year, month, day);
        String text = lunar.cyclicalm((int) n[3]) + "\u5e74(" + lunar.AnimalsYear((int) n[0]) + ") "
                + (n[6] == 1 ? "\u95f0" : "") + CnNongLiManager.lunarMonth[(int) n[1] - 1]
                + CnNongLiManager.lunarDate[(int) n[2] - 1];
        lunarText.setText(text);
    }

    public View getView() {
        return rootView;
    }

    public void updateLayout() {
        rootView.requestLayout();
    }
}
