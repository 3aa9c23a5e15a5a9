package cn.ralvitor.ecalendar.tools.picker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** Hour and minute wheels; each change is reported. */
public class TimePickerView {

    public interface TimePickerListener {
        void onTimeChanged(int hour, int minute);
    }

    private final LinearLayout root;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private TimePickerListener listener;

    public TimePickerView(Context context, int hour, int minute) {
        root = new LinearLayout(context);
        hourPicker = new NumberPicker(context);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(Math.max(0, Math.min(23, hour)));
        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(Math.max(0, Math.min(59, minute)));
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (listener != null) {
                    listener.onTimeChanged(hourPicker.getValue(), minutePicker.getValue());
                }
            }
        };
        hourPicker.setOnValueChangedListener(change);
        minutePicker.setOnValueChangedListener(change);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        root.addView(hourPicker, lp);
        root.addView(minutePicker, new LinearLayout.LayoutParams(lp));
    }

    public void setListener(TimePickerListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return root;
    }
}
