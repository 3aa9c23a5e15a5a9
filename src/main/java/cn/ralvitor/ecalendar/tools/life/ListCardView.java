/*
 * Builds in code a white card whose rows list a day's CalendarEvent items, and rebuilds them on
 * each setDataToView call. Each row is a single-line TextView that joins a time from timeOf and a
 * title from titleOf. A tap on a row hands its event to a new ItemActionHandler. A null or empty
 * list gets one grey row that starts UGCDataAddActivity instead. getRoot returns the card for the
 * caller to place.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.ArrayList;

/**
 * The card of the day page that lists the chosen day's own items (schedules, notes, birthdays,
 * memorial days...): one row each with its time and title, a tap opening the item. A day
 * without items shows a line that opens the add screen.
 */
public class ListCardView {
    private final Activity activity;
    private final LinearLayout root;
    /**
     * rows holds only the item rows, so clearing it leaves the padded root card in place.
     */
    private final LinearLayout rows;

    public ListCardView(Activity activity) {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // AbsListView layout params let the card be added directly as a row or header of a list
        // view: full width, with its height wrapping the rows.
        root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = CommonUtils.dip2px(activity, 14);
        // 14dp left and right and 6dp top and bottom, each converted to pixels for the screen
        // density.
        root.setPadding(pad, CommonUtils.dip2px(activity, 6), pad, CommonUtils.dip2px(activity, 6));
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public View getRoot() {
        return root;
    }

    /** events: the day's CalendarEvent list (null or empty for a day without items). */
    public void setDataToView(ArrayList events) {
        // Clears the previous day's rows first, so repeated calls replace the rows instead of
        // appending to them.
        rows.removeAllViews();
        if (events == null || events.isEmpty()) {
            TextView empty = makeRow("", "今天没有安排，点击添加", 0xff999999);
            empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, UGCDataAddActivity.class));
                }
            });
            rows.addView(empty);
            return;
        }
        // The list is raw. Entries that are not CalendarEvent are skipped, and if every entry is
        // skipped the card has no rows and no empty-day line.
        for (Object o : events) {
            if (!(o instanceof CalendarEvent)) {
                continue;
            }
            // Declared final so the click listener below can capture this row's own event.
            final CalendarEvent event = (CalendarEvent) o;
            TextView row = makeRow(timeOf(event), titleOf(event), 0xff333333);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ItemActionHandler(activity).onItemClick(event);
                }
            });
            rows.addView(row);
        }
    }

    private TextView makeRow(String time, String title, int color) {
        TextView row = new TextView(activity);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        // Each row is at least 44dp tall, however short its text.
        row.setMinHeight(CommonUtils.dip2px(activity, 44));
        // Time and title are joined by two spaces, e.g. "08:30" and "Meeting" give "08:30
        // Meeting". An empty time, as on the empty-day row, shows the title alone.
        row.setText(TextUtils.isEmpty(time) ? title : time + "  " + title);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** "全天" for all-day items and items without a time, else the start time. */
    private static String timeOf(CalendarEvent event) {
        // A non-empty timeText is shown as it is, ahead of the all-day flags and the start hour.
        if (!TextUtils.isEmpty(event.timeText)) {
            return event.timeText;
        }
        if (event.allDay || event.hasTime == 0 || event.shour < 0) {
            return "全天";
        }
        // Otherwise the start hour and minute, each passed through CommonUtils.formatNumber, are
        // joined by a colon.
        return CommonUtils.formatNumber(event.shour) + ":" + CommonUtils.formatNumber(event.sminute);
    }

    private static String titleOf(CalendarEvent event) {
        // A title counts only if it has something besides whitespace, and it is shown trimmed,
        // e.g. "  Dentist " becomes "Dentist". Without one the note is used, then the name.
        if (!TextUtils.isEmpty(event.title) && !TextUtils.isEmpty(event.title.trim())) {
            return event.title.trim();
        }
        if (!TextUtils.isEmpty(event.note)) {
            return event.note.trim();
        }
        return event.name;
    }
}
