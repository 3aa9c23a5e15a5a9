package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

/**
 * Calendar settings: the first day of the week (setting 34: 0 Sunday, 1 Monday), which the month
 * and week pages read when they lay out their rows, the week view on turning the phone sideways
 * (setting 103: 1 on), records shown in the calendar, and the calendar's look.
 */
public class CalendarSettingActivity extends EFragmentActivity implements View.OnClickListener {

    private LinearLayout rootLayout;
    private View weekStartRow;
    private TextView weekStartValue;
    private View weekViewRow;
    private TextView weekViewValue;
    private View recordsRow;
    private View personalizeRow;
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("日历设置");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 30);
        title.setTextColor(Color.WHITE);
        rootLayout.addView(title);
        weekStartRow = addRow("每周起始日");
        weekStartValue = (TextView) ((LinearLayout) weekStartRow).getChildAt(1);
        weekViewRow = addRow("横屏显示周视图");
        weekViewValue = (TextView) ((LinearLayout) weekViewRow).getChildAt(1);
        recordsRow = addRow("日历中显示的记录");
        personalizeRow = addRow("个性化日历");
        setContentView(rootLayout);
        setTheme(rootLayout);
        showWeekStart();
        showWeekView();
    }

    private View addRow(String label) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(40, 36, 40, 36);
        TextView labelText = new TextView(this);
        labelText.setText(label);
        labelText.setTextSize(16);
        labelText.setTextColor(Color.BLACK);
        row.addView(labelText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView valueText = new TextView(this);
        valueText.setTextColor(Color.GRAY);
        row.addView(valueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 1;
        rootLayout.addView(row, lp);
        return row;
    }

    private void showWeekStart() {
        weekStartValue.setText(settings.getWeekStartDay() == 0 ? "周日" : "周一");
    }

    private void showWeekView() {
        weekViewValue.setText(settings.getWeekViewMode() == 1 ? "开启" : "关闭");
    }

    @Override
    public void onClick(View v) {
        if (v == weekStartRow) {
            // Two choices: a tap switches to the other one.
            settings.setWeekStartDay(settings.getWeekStartDay() == 0 ? 1 : 0);
            showWeekStart();
        } else if (v == weekViewRow) {
            settings.setWeekViewMode(settings.getWeekViewMode() == 1 ? 0 : 1);
            // the calendar already open reads it on its next turn
            CalendarFragment.weekViewMode = settings.getWeekViewMode();
            showWeekView();
        } else if (v == recordsRow) {
            startActivity(new Intent(this, RecordInCalSettingActivity.class));
        } else if (v == personalizeRow) {
            Intent intent = new Intent(this, CustomCalendarSettingActivity.class);
            intent.putExtra("personlize_num", "0");
            startActivity(intent);
        }
    }
}
