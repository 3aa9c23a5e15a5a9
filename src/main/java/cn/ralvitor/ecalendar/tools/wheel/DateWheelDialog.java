package cn.ralvitor.ecalendar.tools.wheel;

import android.app.Activity;

/**
 * The birthday picker of the account centre: a date wheel dialog (WheelPickerDialog, solar or
 * lunar) that also carries the hour of birth it was opened with, so the picked date and that
 * hour are read from the same fields (year, month, day, hour, isSolar).
 */
public class DateWheelDialog extends WheelPickerDialog {

    public DateWheelDialog(Activity activity, boolean isSolar, int year, int month, int day, int hour) {
        super(activity, isSolar, year, month, day, 0);
        this.hour = hour;
        this.selectedHour = hour;
    }
}
