package cn.ralvitor.ecalendar.tools.task.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import cn.ralvitor.ecalendar.bean.DateTimeInfo;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * Picks the start (or the end) date and time of a schedule, with "all day" and "lunar" switches.
 * The pickers show solar dates; with "lunar" on, the chosen day is handed back as a lunar date.
 * Confirm answers onSelected(1, info, isEndDate); cancel answers nothing.
 */
public class DateTimePickerDialog extends Dialog {

    public interface OnDateTimeSelectedListener {
        /** type 1 = confirmed; hasEndDate = the end was edited. */
        void onSelected(int type, DateTimeInfo dateTime, boolean hasEndDate);
    }

    private final Context context;
    private OnDateTimeSelectedListener listener;
    private DateTimeInfo info = new DateTimeInfo();
    private boolean isEndDate;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private CheckBox allDayBox;
    private CheckBox lunarBox;
    private final CnNongLiManager lunar = new CnNongLiManager();

    public DateTimePickerDialog(Context context) {
        super(context);
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        allDayBox = new CheckBox(context);
        allDayBox.setText("全天");
        allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timePicker.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        lunarBox = new CheckBox(context);
        lunarBox.setText("农历");
        LinearLayout switches = new LinearLayout(context);
        switches.addView(allDayBox);
        switches.addView(lunarBox);
        root.addView(switches);
        root.addView(datePicker);
        root.addView(timePicker);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
    }

    public void setListener(OnDateTimeSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the start (isEndDate false) or the end of info. */
    public void setData(DateTimeInfo info, boolean isEndDate) {
        this.info = info;
        this.isEndDate = isEndDate;
        int y = isEndDate ? info.endYear : info.year;
        int m = isEndDate ? info.endMonth : info.month;
        int d = isEndDate ? info.endDate : info.date;
        if (!isEndDate && info.calendarType != 1) {
            long[] s = lunar.nongliToGongli(y, m, d, false);
            y = (int) s[0];
            m = (int) s[1];
            d = (int) s[2];
        }
        datePicker.updateDate(y, m - 1, d);
        timePicker.setHour(isEndDate ? info.endHour : info.hour);
        timePicker.setMinute(isEndDate ? info.endMinute : info.minute);
        allDayBox.setChecked(info.isAllDay);
        lunarBox.setChecked(info.calendarType != 1);
        lunarBox.setEnabled(!isEndDate);
    }

    /** Takes the pickers' values into the info and answers the listener. */
    public void confirm() {
        int y = datePicker.getYear();
        int m = datePicker.getMonth() + 1;
        int d = datePicker.getDayOfMonth();
        int h = allDayBox.isChecked() ? 0 : timePicker.getHour();
        int min = allDayBox.isChecked() ? 0 : timePicker.getMinute();
        info.isAllDay = allDayBox.isChecked();
        if (isEndDate) {
            info.endYear = y;
            info.endMonth = m;
            info.endDate = d;
            info.endHour = h;
            info.endMinute = min;
        } else {
            info.calendarType = lunarBox.isChecked() ? 0 : 1;
            if (info.calendarType == 0) {
                long[] l = lunar.calGongliToNongli(y, m, d);
                info.year = (int) l[0];
                info.month = (int) l[1];
                info.date = (int) l[2];
            } else {
                info.year = y;
                info.month = m;
                info.date = d;
            }
            info.hour = h;
            info.minute = min;
            // the end keeps at least the start
            java.util.Calendar start = java.util.Calendar.getInstance();
            start.set(y, m - 1, d, h, min, 0);
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.set(info.endYear, info.endMonth - 1, info.endDate, info.endHour, info.endMinute, 0);
            if (end.before(start)) {
                info.endYear = y;
                info.endMonth = m;
                info.endDate = d;
                info.endHour = h;
                info.endMinute = min;
            }
        }
        dismiss();
        if (listener != null) {
            listener.onSelected(1, info, isEndDate);
        }
    }
}
