package cn.ralvitor.ecalendar.tools.datepicker;

import android.content.Context;

/**
 * The date wheels of the repeat dialog's stop date: the picker of tools.picker (solar when
 * isSolar), answering with the date text and the date.
 */
public class DatePickerView extends cn.ralvitor.ecalendar.tools.picker.DatePickerView {

    public interface DatePickerListener {
        void onDateChanged(String stringDate);

        void onDateChanged(int year, int monthOfYear, int dayOfMonth, boolean isSolar, boolean isSlideChanged, int limitDay);
    }

    private DatePickerListener datePickerListener;

    public DatePickerView(Context context, boolean isSolar, boolean showSkip, boolean yearUnset, boolean showRepeat,
                          int year, int month, int day, int limitDay, boolean isSelectionSet) {
        super(context, isSolar, showSkip, yearUnset, showRepeat, year, month, day, limitDay, isSelectionSet);
    }

    public void setDatePickerListener(final DatePickerListener listener) {
        this.datePickerListener = listener;
        setListener(new cn.ralvitor.ecalendar.tools.picker.DatePickerView.DatePickerListener() {
            @Override
            public void onDateChanged(int year, int month, int day, boolean isSolar, boolean yearUnset, int extra) {
                listener.onDateChanged(year + "-" + month + "-" + day);
                listener.onDateChanged(year, month, day, isSolar, true, extra);
            }

            @Override
            public void onWeekChanged(String weekStr) {
            }
        });
    }
}
