/*
 * Builds a date picker from three NumberPicker wheels and reports each change to a listener. The
 * wheels always hold the date in the calendar shown (isLunar), and switchCalendar converts the
 * date through CnNongLiManager and rebuilds the wheels with setDate. Every change of a wheel, the
 * calendar or the year box goes through report, which sends the date and then the weekday of the
 * matching solar date.
 */
package cn.ralvitor.ecalendar.tools.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * Year / month / day wheels in the solar or the lunar calendar, with a button switching between
 * them (the date is converted). showSkip adds a "year unknown" box (year reported as 0). Every
 * change is reported with the date in the current calendar, whether it is solar, and extra (the
 * lunar date's leap-month flag).
 */
public class DatePickerView {

    public interface DatePickerListener {
        void onDateChanged(int year, int month, int day, boolean isSolar, boolean yearUnset, int extra);

        void onWeekChanged(String weekStr);
    }

    private final Context context;
    private final LinearLayout root;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final CheckBox yearUnsetBox;
    private final Button calendarButton;
    private final CnNongLiManager lunar = new CnNongLiManager();
    /**
     * True while the wheels hold lunar values; month and day names are then the lunar ones.
     */
    protected boolean isLunar;
    private boolean yearUnset;
    /**
     * The leap-month flag of the lunar date (1 means leap). It is cleared when the year or month
     * wheel moves, because the flag belongs to that one month.
     */
    private int extra;
    private DatePickerListener listener;

    public DatePickerView(Context context, boolean isSolar, boolean showSkip, boolean yearUnset, boolean showRepeat,
                          int year, int month, int day, int extra, boolean isSelectionSet) {
        this.context = context;
        this.isLunar = !isSolar;
        this.yearUnset = yearUnset;
        this.extra = extra;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        calendarButton = new Button(context);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCalendar();
            }
        });
        top.addView(calendarButton);
        yearUnsetBox = new CheckBox(context);
        yearUnsetBox.setText("忽略年份");
        yearUnsetBox.setChecked(yearUnset);
        yearUnsetBox.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        yearUnsetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DatePickerView.this.yearUnset = isChecked;
                yearPicker.setEnabled(!isChecked);
                report();
            }
        });
        top.addView(yearUnsetBox);
        root.addView(top);
        LinearLayout wheels = new LinearLayout(context);
        yearPicker = new NumberPicker(context);
        // The year range is 1901 to 2099; setDate clamps any year outside it.
        yearPicker.setMinValue(1901);
        yearPicker.setMaxValue(2099);
        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker = new NumberPicker(context);
        dayPicker.setMinValue(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wheels.addView(yearPicker, lp);
        wheels.addView(monthPicker, new LinearLayout.LayoutParams(lp));
        wheels.addView(dayPicker, new LinearLayout.LayoutParams(lp));
        root.addView(wheels);
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Moving the day keeps the leap flag; moving the year or month drops it.
                if (picker != dayPicker) {
                    DatePickerView.this.extra = 0;
                }
                // The day range is updated before reporting, so a day that no longer exists has
                // already been clamped.
                updateDays();
                report();
            }
        };
        yearPicker.setOnValueChangedListener(change);
        monthPicker.setOnValueChangedListener(change);
        dayPicker.setOnValueChangedListener(change);
        // A year of 0 or less, as stored when the year is unknown, is replaced by the current year
        // so that the wheel has a valid value.
        if (year <= 0) {
            year = Calendar.getInstance().get(Calendar.YEAR);
        }
        setDate(year, month, day);
        yearPicker.setEnabled(!yearUnset);
    }

    /**
     * Sets the month before updateDays, so the day limit fits the new month, and only then clamps
     * the day. Example: solar 2023-02-31 shows as 2023-02-28.
     */
    private void setDate(int year, int month, int day) {
        yearPicker.setValue(Math.max(1901, Math.min(2099, year)));
        monthPicker.setValue(Math.max(1, Math.min(12, month)));
        updateDays();
        dayPicker.setValue(Math.max(1, Math.min(dayPicker.getMaxValue(), day)));
        // Names are cleared first and set only in lunar mode, so solar months show as plain
        // numbers.
        monthPicker.setDisplayedValues(null);
        if (isLunar) {
            monthPicker.setDisplayedValues(CnNongLiManager.lunarMonth);
        }
        calendarButton.setText(isLunar ? "农历" : "公历");
    }

    private void updateDays() {
        // Lunar months always offer 30 days; solar months offer their real length for the chosen
        // year.
        int max = isLunar ? 30 : lunar.getGongliOneMonthDays(yearPicker.getValue(), monthPicker.getValue());
        int value = dayPicker.getValue();
        // Clears the day names before the range changes, so the names and the range never
        // disagree.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMaxValue(max);
        if (isLunar) {
            dayPicker.setDisplayedValues(java.util.Arrays.copyOf(CnNongLiManager.lunarDate, 30));
        }
        // Keeps the chosen day when it still exists, or takes the last day. Example: the 31st
        // moved to February 2024 becomes the 29th.
        dayPicker.setValue(Math.min(value, max));
    }

    private void switchCalendar() {
        int y = yearPicker.getValue();
        int m = monthPicker.getValue();
        int d = dayPicker.getValue();
        if (isLunar) {
            // Uses the stored leap flag to find the right lunar month; elements 0 to 2 of the
            // result are year, month and day.
            long[] s = lunar.nongliToGongli(y, m, d, extra == 1);
            isLunar = false;
            extra = 0;
            setDate((int) s[0], (int) s[1], (int) s[2]);
        } else {
            long[] l = lunar.calGongliToNongli(y, m, d);
            isLunar = true;
            // Element 6 of the lunar result becomes the leap flag for later conversions back to
            // solar.
            extra = (int) l[6];
            setDate((int) l[0], (int) l[1], (int) l[2]);
        }
        // Reports after the wheels are rebuilt, so the listener gets the converted date.
        report();
    }

    private void report() {
        if (listener == null) {
            return;
        }
        int y = yearPicker.getValue();
        int m = monthPicker.getValue();
        int d = dayPicker.getValue();
        onChanged(y, m, d);
        // Lunar dates are converted to solar first, so the weekday always comes from the solar
        // date.
        int[] s = isLunar ? toSolar(y, m, d) : new int[]{y, m, d};
        listener.onWeekChanged(CommonUtils.getWeekText(s[0], s[1], s[2], 0));
    }

    /** Hands the date to the listener; the year is 0 while "year unknown" is checked. */
    protected void onChanged(int y, int m, int d) {
        listener.onDateChanged(yearUnset ? 0 : y, m, d, !isLunar, yearUnset, extra);
    }

    private int[] toSolar(int y, int m, int d) {
        long[] s = lunar.nongliToGongli(y, m, d, extra == 1);
        return new int[]{(int) s[0], (int) s[1], (int) s[2]};
    }

    public void setListener(DatePickerListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return root;
    }
}
