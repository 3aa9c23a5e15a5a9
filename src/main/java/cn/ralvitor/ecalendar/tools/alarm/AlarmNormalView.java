/*
 * Builds the normal alarm editor in code around one AlarmItemBean, loaded by id or created fresh
 * for 08:00 today with vibration on. The seven weekday check boxes map to bits with 64 >> i, so
 * box 0 (一) is 64 and box 6 (日) is 1; weekBits reads them back and refresh shows the repeat text
 * whenever the time or a box changes. save copies the form into the bean, works out the first
 * ringing date, inserts or updates the row and then tells RefreshManager, in that order.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

/**
 * The normal alarm clock editor (not a shift alarm): time, name, the weekdays it repeats on
 * (none = once, at the next such time), snooze 5 minutes, vibration. Saved as lineType 5 / sub
 * 5001 with is_polling 0; repeating alarms use cycle 3 with the weekday bits (Monday = 64 ...
 * Sunday = 1).
 */
public class AlarmNormalView {
    /**
     * Labels of the boxes, Monday first; index i stands for bit 64 >> i.
     */
    private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};

    private final Activity activity;
    /**
     * -1 means a new alarm; save uses it again to choose insert over update.
     */
    private final int alarmId;
    private final LinearLayout root;
    private final EditText titleEdit;
    private final TimePicker timePicker;
    private final CheckBox[] dayBoxes = new CheckBox[7];
    private final CheckBox vibrateBox;
    private final TextView nextText;
    private AlarmItemBean alarmItem;

    public AlarmNormalView(Activity activity, int alarmId) {
        this.activity = activity;
        this.alarmId = alarmId;
        // A new bean is used when the id is -1 or loading returns nothing.
        AlarmItemBean loaded = alarmId == -1 ? null : UgcBeanLoader.loadAlarmById(activity, alarmId);
        if (loaded != null) {
            alarmItem = loaded;
        } else {
            alarmItem = new AlarmItemBean();
            Calendar c = Calendar.getInstance();
            alarmItem.shour = 8;
            alarmItem.sminute = 0;
            alarmItem.syear = c.get(Calendar.YEAR);
            alarmItem.smonth = c.get(Calendar.MONTH) + 1;
            alarmItem.sdate = c.get(Calendar.DAY_OF_MONTH);
            // vibrate 2 is on and 1 is off, the same mapping vibrateBox and save use.
            alarmItem.vibrate = 2;
        }
        if (alarmItem.alarmData == null) {
            alarmItem.alarmData = new DataAlarmBean();
            // 300 is the 5-minute snooze; only set when the bean has no alarm data yet.
            alarmItem.alarmData.interval = 300;
        }
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        titleEdit = new EditText(activity);
        titleEdit.setHint("闹钟名称");
        titleEdit.setText(alarmItem.title);
        root.addView(titleEdit);
        timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(alarmItem.shour);
        timePicker.setMinute(alarmItem.sminute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                refresh();
            }
        });
        root.addView(timePicker);
        LinearLayout days = new LinearLayout(activity);
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = new CheckBox(activity);
            dayBoxes[i].setText(WEEK[i]);
            // A box starts checked only for a weekly alarm (cycle 3) whose bit is set; for example
            // cycleWeek 80 (64 | 16) checks 一 and 三.
            dayBoxes[i].setChecked(alarmItem.cycle == 3 && (alarmItem.cycleWeek & (64 >> i)) != 0);
            dayBoxes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            days.addView(dayBoxes[i]);
        }
        root.addView(days);
        vibrateBox = new CheckBox(activity);
        vibrateBox.setText("振动");
        vibrateBox.setChecked(alarmItem.vibrate == 2);
        root.addView(vibrateBox);
        nextText = new TextView(activity);
        root.addView(nextText);
        refresh();
    }

    public View getRootView() {
        return root;
    }

    /**
     * ORs 64 >> i for each checked box; Monday and Sunday give 64 | 1 = 65, and no box gives 0,
     * which save stores as a one-time alarm.
     */
    private int weekBits() {
        int bits = 0;
        for (int i = 0; i < 7; i++) {
            if (dayBoxes[i].isChecked()) {
                bits |= 64 >> i;
            }
        }
        return bits;
    }

    /** Shows the repeat ("每周一、三" / "只响一次"). */
    public void refresh() {
        int bits = weekBits();
        // Weekday bits are shown through the same cycle type 3 that save stores.
        nextText.setText(bits == 0 ? "只响一次" : CommonUtils.getCycleText(3, bits));
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboard(titleEdit);
    }

    /** Saves the alarm; false (nothing saved) when the name is 100 characters or more. */
    public boolean save() {
        String title = titleEdit.getText().toString().trim();
        // On rejection the error is shown on the field and focus moved there; the bean keeps its
        // old values.
        if (title.length() >= 100) {
            titleEdit.setError("内容过长");
            titleEdit.requestFocus();
            return false;
        }
        alarmItem.title = title;
        alarmItem.lineType = 5;
        alarmItem.subCatId = 5001;
        alarmItem.isRing = 1;
        alarmItem.isNormal = 1;
        alarmItem.shour = timePicker.getHour();
        alarmItem.sminute = timePicker.getMinute();
        alarmItem.vibrate = vibrateBox.isChecked() ? 2 : 1;
        int bits = weekBits();
        // The first ringing time is today at the chosen hour and minute, moved to tomorrow when
        // that is not after now; at 09:30 an 08:00 alarm becomes tomorrow 08:00, a 10:00 alarm
        // stays today. The weekday bits do not shift this date.
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, alarmItem.shour);
        at.set(Calendar.MINUTE, alarmItem.sminute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (!at.after(now)) {
            at.add(Calendar.DATE, 1);
        }
        if (bits == 0) {
            alarmItem.cycle = 0;
            alarmItem.cycleWeek = 0;
        } else {
            alarmItem.cycle = 3;
            alarmItem.cycleWeek = bits;
        }
        alarmItem.syear = at.get(Calendar.YEAR);
        alarmItem.smonth = at.get(Calendar.MONTH) + 1;
        alarmItem.sdate = at.get(Calendar.DAY_OF_MONTH);
        // The n* fields are set to the same moment as the s* fields.
        alarmItem.nyear = alarmItem.syear;
        alarmItem.nmonth = alarmItem.smonth;
        alarmItem.ndate = alarmItem.sdate;
        alarmItem.nhour = alarmItem.shour;
        alarmItem.nminute = alarmItem.sminute;
        // Must be set before getAlarmDataStr, so the serialized data carries is_polling 0; the
        // list shows "轮班" only for 1.
        alarmItem.alarmData.is_polling = 0;
        alarmItem.data = alarmItem.getAlarmDataStr();
        alarmItem.time = at.getTimeInMillis();
        alarmItem.updateTime = System.currentTimeMillis();
        alarmItem.isSyn = 0;
        DBManager db = DBManager.getInstance(activity);
        if (alarmId == -1) {
            // New rows get flag 5 and the id returned by insertSchedule, cast to int; edited rows
            // keep alarmId and get flag 6.
            alarmItem.flag = 5;
            alarmItem.id = (int) db.insertSchedule(alarmItem);
        } else {
            alarmItem.id = alarmId;
            alarmItem.flag = 6;
            db.updateSchedule(alarmItem);
        }
        // Runs after the write, so listeners that reload find the stored row.
        RefreshManager.getInstance(activity).notifyChange(alarmItem.id, alarmItem.flag, alarmItem.lineType, alarmItem.subCatId);
        return true;
    }
}
