/*
 * Lets the user pick a date and, when showTime is set, a time, by swapping a date picker and a
 * time picker in one container. bindData copies an event's date fields into the dialog's year,
 * month, day, hour and minute fields. Tapping a tab posts a message to the handler, which restyles
 * the tabs and builds a fresh picker from those fields, and the picker callbacks write each change
 * back into the same fields. Confirm dismisses the dialog and hands the collected values to the
 * listener, while skip or cancel dismisses it and calls onCancel. bindData has to run before a tab
 * is opened, because the pickers are built from the bound fields.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.picker.DatePickerView;
import cn.ralvitor.ecalendar.tools.picker.TimePickerView;
import cn.ralvitor.ecalendar.view.BaseDialog;

import java.util.Calendar;

/**
 * 节日日程提醒时间选择对话框
 */
public class FestivalDateTimeDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout cancelRepeatLayout; // 跳过
    private LinearLayout submitRepeatLayout; // 确认
    private LinearLayout containerLayout; // 核心内容布局

    private TextView dayView; // 日期
    private TextView timeView; // 时间
    private TextView repeatBackView; // 跳过
    private TextView repeatSubmitView; // 确认

    private DatePickerView datePicker;
    private TimePickerView timePicker;

    private LinearLayout skipLayout; // 跳过布局
    private boolean showTime; // 显示时间tab

    private int year; // 年
    private int month; // 月
    private int day; // 日
    private int hour; // 时
    private int minute; // 分

    /**
     * Set from the bound event's isNormal being 1 and later from the date picker callback; it goes
     * to DatePickerView and comes back as the first argument of onSubmit.
     */
    private boolean isLunar; // 等于 0 是公历，显示 公历，等于 1 是农历，显示 农历（只针对年月日）。默认是 false

    private boolean showRepeat; // 是否显示重复，true 显示

    private boolean showSkip; // 是否显示跳过，true 显示

    /**
     * True when the bound event's syear is 0; year then holds the current year so the picker still
     * has a value to show.
     */
    private boolean yearUnset; // 是否不限年

    /**
     * Passed unchanged to each new DatePickerView.
     */
    private boolean isSelectionSet;

    /**
     * Passed to DatePickerView, can be replaced by its onDateChanged callback, and is returned in
     * onSubmit.
     */
    private int extra;

    private Context context;
    private View rootView;

    private OnDateTimeSelectedListener callback;

    /**
     * Only inflates and wires the views; no picker appears until selectTab or a tab tap posts a
     * handler message.
     */
    public FestivalDateTimeDialog(Context context, boolean showTime) {
        super(context, R.style.no_background_dialog);
        this.showTime = showTime;
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.festival_select_date_time_dialog, null);
        initViews();
        setContentView(rootView);
    }

    /**
     * The cast makes the call resolve to the CalendarEvent overload; without it this method would
     * call itself. joinDate runs first, so the date fields read below come after it.
     */
    public void bindData(FestivalItemBean data, boolean showSkip, boolean showRepeat, boolean isSelectionSet, int extra) { data.joinDate(); bindData((CalendarEvent) data, showSkip, showRepeat, isSelectionSet, extra); }

    /**
     * Alias that goes through the FestivalItemBean overload, so joinDate also runs.
     */
    public void bindMemorial(FestivalItemBean data, boolean showSkip, boolean showRepeat, boolean isSelectionSet, int extra) { bindData(data, showSkip, showRepeat, isSelectionSet, extra); }

    /**
     * Another alias with the same effect as bindMemorial.
     */
    public void setData(FestivalItemBean data, boolean showSkip, boolean showRepeat, boolean isSelectionSet, int extra) { bindData(data, showSkip, showRepeat, isSelectionSet, extra); }

    public void bindData(CalendarEvent data, boolean showSkip, boolean showRepeat, boolean isSelectionSet, int extra) {
        Calendar c = Calendar.getInstance();
        // A stored syear of 0 makes year the current calendar year, and yearUnset below records
        // that the year was not set.
        year = data.syear == 0 ? c.get(Calendar.YEAR) : data.syear;
        month = data.smonth;
        day = data.sdate;
        hour = data.shour;
        minute = data.sminute;
        isLunar = data.isNormal == 1;
        this.showSkip = showSkip;
        this.showRepeat = showRepeat;
        this.isSelectionSet = isSelectionSet;
        yearUnset = data.syear == 0;
        this.extra = extra;
    }

    /**
     * Alias for setListener; the later call replaces any earlier listener.
     */
    public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener callback) { setListener(callback); }

    public void setListener(OnDateTimeSelectedListener callback) {
        this.callback = callback;
    }

    /**
     * Runs from the constructor before setContentView, so every view is looked up on rootView
     * directly. Skip and cancel share one onClick path.
     */
    private void initViews() {
        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);

        setRootLayout(contentLayout);

        skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
        skipLayout.setOnClickListener(this);

        dayView = (TextView) rootView.findViewById(R.id.tv_day);
        dayView.setOnClickListener(this);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        timeView.setOnClickListener(this);

        submitRepeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_repeat);
        repeatSubmitView = (TextView) rootView.findViewById(R.id.btn_repeat_submit);
        repeatSubmitView.setBackgroundColor(AppConfig.buttonColor);
        submitRepeatLayout.setOnClickListener(this);

        cancelRepeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_repeat);
        repeatBackView = (TextView) rootView.findViewById(R.id.btn_repeat_back);
        repeatBackView.setBackgroundColor(AppConfig.buttonColor);
        cancelRepeatLayout.setOnClickListener(this);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_container);

        // With the time tab gone, selectTab(2) and taps on the time tab cannot happen, and only
        // the date picker is ever shown.
        timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
    }

    /**
     * 1 为选择 日期，2 为 选择 时间
     */
    private int pickerState = 0;

    /**
     * Type 2 opens the time tab only when showTime is true; every other value opens the date tab.
     */
    public void selectTab(int type) {
        if (type == 2) {// 选择时间
            if (showTime) {
                onClick(timeView);
            }
        } else {
            onClick(dayView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == dayView) {
            // pickerState starts at 0, so the first tap on either tab always posts; tapping the
            // tab already open does not rebuild its picker.
            if (pickerState != 1) {
                handler.sendEmptyMessage(1000);
            }
        } else if (v == timeView) {
            if (pickerState != 2) {
                handler.sendEmptyMessage(1001);
            }
        } else if (v == cancelRepeatLayout || v == skipLayout) {// 跳过
            // Dismisses before calling onCancel, so the listener runs after the dialog is closed.
            dismiss();
            if (callback != null) {
                callback.onCancel();
            }
        } else if (v == submitRepeatLayout) {// 确定
            dismiss();
            // Reports whatever the fields hold now: the bound values, unless a picker callback has
            // changed them.
            submitSelection();
        }
    }

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the dialog. Message 1000 shows the date picker and 1001 the time picker.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000: {// 选择日期
                    pickerState = 1;
                    // With both tabs present they are drawn as a pair with rounded outer corners,
                    // the active one filled with the theme color; with no time tab the day label
                    // gets a plain style.
                    if (showTime) {
                        CommonUtils.setRoundBackground(dayView, 1, AppConfig.themeColor, AppConfig.themeColor, AppConfig.themeColor, AppConfig.themeColor, CommonUtils.dip2px(context, 2), 0, 0, CommonUtils.dip2px(context, 2));
                        dayView.setTextColor(context.getResources().getColor(R.color.white));
                        dayView.setTextSize(14);

                        CommonUtils.setRoundBackground(timeView, 1, AppConfig.themeColor, AppConfig.themeColor, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), 0, CommonUtils.dip2px(context, 2),
                                CommonUtils.dip2px(context, 2), 0);
                        timeView.setTextColor(AppConfig.themeColor);
                    } else {
                        dayView.setBackgroundColor(Color.TRANSPARENT);
                        dayView.setTextSize(16);
                        dayView.setTextColor(context.getResources().getColor(R.color.color_222222));
                    }
                    // Built anew from the current fields each time, so a date chosen earlier is
                    // kept after switching to the time tab and back.
                    datePicker = new DatePickerView(context, isLunar, showSkip, yearUnset, showRepeat, year, month, day, extra, isSelectionSet);
                    datePicker.setListener(new DatePickerView.DatePickerListener() {

                        @Override
                        public void onDateChanged(int year, int month, int day, boolean isLunar, boolean yearUnset, int extra) {
                            FestivalDateTimeDialog.this.year = year;
                            FestivalDateTimeDialog.this.month = month;
                            FestivalDateTimeDialog.this.day = day;
                            FestivalDateTimeDialog.this.isLunar = isLunar;
                            FestivalDateTimeDialog.this.yearUnset = yearUnset;
                            FestivalDateTimeDialog.this.extra = extra;
                        }

                        @Override
                        public void onWeekChanged(String weekStr) {

                        }
                    });
                    // Clearing first keeps only one picker in the container.
                    containerLayout.removeAllViews();
                    containerLayout.addView(datePicker.getView());

                }
                break;
                case 1001: {// 选择时间
                    pickerState = 2;
                    CommonUtils.setRoundBackground(dayView, 1, AppConfig.themeColor, AppConfig.themeColor, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), CommonUtils.dip2px(context, 2), 0, 0,
                            CommonUtils.dip2px(context, 2));
                    dayView.setTextColor(AppConfig.themeColor);
                    CommonUtils.setRoundBackground(timeView, 1, AppConfig.themeColor, AppConfig.themeColor, AppConfig.themeColor, AppConfig.themeColor, 0, CommonUtils.dip2px(context, 2), CommonUtils.dip2px(context, 2), 0);
                    timeView.setTextColor(context.getResources().getColor(R.color.white));
                    // Starts from hour and minute, which hold the bound values or the last time
                    // chosen.
                    timePicker = new TimePickerView(context, hour, minute);
                    timePicker.setListener(new TimePickerView.TimePickerListener() {

                        @Override
                        public void onTimeChanged(int hour, int minute) {
                            FestivalDateTimeDialog.this.hour = hour;
                            FestivalDateTimeDialog.this.minute = minute;
                        }
                    });
                    containerLayout.removeAllViews();
                    containerLayout.addView(timePicker.getView());
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * 确定
     */
    public void submitSelection() {
        if (callback != null) {
            callback.onSubmit(isLunar, yearUnset, year, month, day, hour, minute, extra);
        }
    }

    public interface OnDateTimeSelectedListener {

        void onCancel();

        /**
         * Default forwards to onDateTimeSelected, whose first parameter, though named isSolar,
         * receives the isLunar value. A listener that overrides onSubmit bypasses
         * onDateTimeSelected.
         */
        default void onSubmit(boolean isLunar, boolean yearUnset, int year, int month, int day, int hour, int minute, int extra) { onDateTimeSelected(isLunar, yearUnset, year, month, day, hour, minute, extra); }

        /**
         * Empty by default, so a listener only has to implement onCancel.
         */
        default void onDateTimeSelected(boolean isSolar, boolean yearUnset, int year, int month, int day, int hour, int minute, int extra) { }
    }

}
