/*
 * Builds the screen that creates or edits a shift-rotation alarm: a header with the cycle length,
 * the per-day PollAlarmListView, and a footer with title, ring, snooze, vibration and start date.
 * The constructor runs initManagers, initViews and initData in that order, because initData writes
 * into views that initViews creates. Every edit goes into one AlarmItemBean, and its
 * alarmData.pollAlarmBeans list is shared with the list view, which changes the beans in place.
 * save validates the input, then saveAlarm sets fixed category fields, computes the trigger time,
 * inserts or updates the row through DBManager and notifies RefreshManager. The ring picker runs
 * as a separate activity, and its result is read through refreshRing.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.settings.NewChooseRingActivity;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notice.FestivalDateTimeDialog;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮班闹钟
 */
public class PollAlarmSettingPanel implements View.OnClickListener, HandlerHelper.MessageCallback {
    private View view;
    private Activity activity;
    private AppPreferences2 settingManager;
    private AppPreferences2 alarmCacheManager;
    private EditText titleEdit;
    private TextView ringText;
    private TextView sleepTimeText;
    private LinearLayout ringChooseLayout;
    private LinearLayout sleepTimeLayout;
    private LinearLayout vibrationLayout;
    private CheckBox rbVibration;
    private LinearLayout cycleLayout;
    private TextView cycleText;
    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    /**
     * A value of -1 means a new alarm; any other value loads that alarm and saves by updating the
     * same id.
     */
    private int alarmId = -1;
    /**
     * Guards save against running twice; it goes back to false only when the title check fails, so
     * after a successful save every further call returns false.
     */
    private boolean isSaving = false;
    /**
     * Values 0..11 mean (index + 1) * 5 minutes, -1 means no snooze, and 12 means the interval is
     * shown as it is stored.
     */
    private int snoozeIndex = 0;
    /**
     * Set when the ring picker is launched, so that refreshRing takes the temporary ring path only
     * after that launch.
     */
    private boolean isSelectRing = false;
    private AlarmItemBean alarmItem;
    private PollAlarmListView pollView;

    /**
     * Message 1000 redraws the start date text from alarmItem.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    public PollAlarmSettingPanel(Activity activity, int alarmId) {
        this.activity = activity;
        this.alarmId = alarmId;
        initManagers();
        initViews();
        initData();
    }

    public View getRootView() {
        return view;
    }

    private void initManagers() {
        settingManager = AppPreferences2.getInstance(activity);
        alarmCacheManager = AppPreferences2.getInstance(activity);
    }

    private void initViews() {
        view = activity.getLayoutInflater().inflate(R.layout.fragment_add_poll_alarm, null);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        View headView = activity.getLayoutInflater().inflate(R.layout.view_add_poll_alarm_head, null);
        contentLayout.addView(headView);
        pollView = new PollAlarmListView(activity);
        contentLayout.addView(pollView.getRootView());
        View footView = activity.getLayoutInflater().inflate(R.layout.view_add_poll_alarm_foot, null);
        contentLayout.addView(footView);

        ringText = (TextView) footView.findViewById(R.id.tv_alarmsetting_ringchose);
        sleepTimeText = (TextView) footView.findViewById(R.id.tv_alarmsetting_sleeptime);
        titleEdit = (EditText) footView.findViewById(R.id.edt_alarmsetting_title);
        ringChooseLayout = (LinearLayout) footView.findViewById(R.id.ll_alarmsetting_ringchose);
        ringChooseLayout.setOnClickListener(this);
        sleepTimeLayout = (LinearLayout) footView.findViewById(R.id.ll_alarmsetting_sleeptime);
        sleepTimeLayout.setOnClickListener(this);
        vibrationLayout = (LinearLayout) footView.findViewById(R.id.ll_vibration);
        vibrationLayout.setOnClickListener(this);
        rbVibration = (CheckBox) footView.findViewById(R.id.checkBox_vibration);
        // Not clickable itself, so taps reach vibrationLayout, which keeps alarmItem.vibrate and
        // the check mark in step.
        rbVibration.setClickable(false);
        //循环周期
        cycleLayout = (LinearLayout) headView.findViewById(R.id.ll_cycle);
        cycleLayout.setOnClickListener(this);
        cycleText = (TextView) headView.findViewById(R.id.text_cycle);
        //起始日期
        startTimeLayout = (LinearLayout) footView.findViewById(R.id.ll_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) footView.findViewById(R.id.text_start_time);
    }

    /**
     * Defaults are today's date, 08:00, the polling flag and a 300-second snooze; loading an
     * existing alarm replaces the whole bean, so none of these defaults survive a successful load.
     */
    private void initData() {
        alarmItem = new AlarmItemBean();
        alarmItem.alarmData = new DataAlarmBean();
        int[] dates = CommonUtils.getToday();
        alarmItem.syear = dates[0];
        alarmItem.smonth = dates[1];
        alarmItem.sdate = dates[2];
        alarmItem.shour = 8;
        alarmItem.sminute = 0;
        alarmItem.alarmData.is_polling = 1;
        alarmItem.alarmData.interval = 300;
        if (alarmId == -1) {
            fillDefaults();
        } else {
            loadExistingAlarm();
        }
        // Runs after a load as well, so a stored alarm without any days still gets four default
        // days.
        ensurePollBeans();
    }

    private void ensurePollBeans() {
        if (alarmItem.alarmData.pollAlarmBeans.size() <= 0) {
            for (int i = 0; i < 4; i++) {
                PollAlarmBean pabean = new PollAlarmBean();
                alarmItem.alarmData.pollAlarmBeans.add(pabean);
            }
        }
        refreshPollList();
    }

    private void refreshPollList() {
        if (pollView != null) {
            pollView.setData(alarmItem.alarmData.pollAlarmBeans);
        }
        // The cycle text is the day count followed by the day suffix, for example 4 days gives "4"
        // plus that suffix.
        cycleText.setText(alarmItem.alarmData.pollAlarmBeans.size() + activity.getResources().getString(R.string.tian));
    }

    /**
     * Used for both new and loaded alarms to push alarmItem's values into the views.
     */
    private void fillDefaults() {
        if (!TextUtils.isEmpty(alarmItem.title)) {
            titleEdit.setText(alarmItem.title);
            titleEdit.setSelection(alarmItem.title.length());
        }
        // The start date text is set from the handler when message 1000 is processed, not directly
        // here.
        handler.sendEmptyMessage(1000);
        int sleepTime = 0;
        // This cache is written by saveAlarm with type, ring and time. The cached ring fills only
        // an empty ring. The cached time is used only when the interval is zero or below, so a new
        // alarm, which starts at 300, keeps 5 minutes. getInt throws when "time" is missing, and
        // then the ring is not read either.
        String alarmSetData = alarmCacheManager.getAlarmSetDate();
        if (!TextUtils.isEmpty(alarmSetData)) {
            try {
                JSONObject js = new JSONObject(alarmSetData);
                sleepTime = js.getInt("time");
                if (TextUtils.isEmpty(alarmItem.ring)) {
                    alarmItem.ring = js.getString("ring");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (sleepTime != 0 && alarmItem.alarmData.interval <= 0) {
            alarmItem.alarmData.interval = sleepTime;
        }
        // The interval is in seconds. 600 gives 10 minutes and index 1; 420 gives 7 minutes, not a
        // multiple of 5, so index 12; 4200 gives 70 minutes, over 60, so index 12. A positive
        // interval under 60 seconds gives 0 minutes and index -1, which is shown as no snooze.
        if ((alarmItem.alarmData.interval / 60) > 60) {
            snoozeIndex = 12;
        } else if (alarmItem.alarmData.interval <= 0) {
            snoozeIndex = -1;
        } else if ((alarmItem.alarmData.interval / 60) % 5 == 0) {
            snoozeIndex = ((alarmItem.alarmData.interval / 60) / 5) - 1;
        } else {
            snoozeIndex = 12;
        }
        updateSnoozeText();
        updateRingText();
        rbVibration.setChecked(alarmItem.vibrate == 2);
    }

    /**
     * An existing file is shown by its name without the extension, cut to 15 characters plus "..".
     * For example "/a/b/ringtone.mp3" shows "ringtone". An empty path or a missing file shows the
     * default ring text, and a path of one character leaves the text as it was.
     */
    private void updateRingText() {
        if (TextUtils.isEmpty(alarmItem.ring)) {
            ringText.setText(R.string.defaultRing);
        } else {
            File file = new File(alarmItem.ring);
            if (file.exists()) {
                if (alarmItem.ring.length() <= 1) {
                    return;
                }
                String name = alarmItem.ring.substring(alarmItem.ring.lastIndexOf("/") + 1);
                if (name.lastIndexOf(".") >= 0) {
                    name = name.substring(0, name.lastIndexOf("."));
                }
                if (name.length() > 15) {
                    ringText.setText(name.substring(0, 15) + "..");
                } else {
                    ringText.setText(name);
                }
            } else {
                ringText.setText(R.string.defaultRing);
            }
        }
    }

    /**
     * Index 2 shows 15 minutes, and index 12 shows interval / 60, for example 4200 seconds as 70
     * minutes.
     */
    private void updateSnoozeText() {
        if (snoozeIndex < 0) {
            sleepTimeText.setText(R.string.alarmsetting_snooze_no);
        } else if (snoozeIndex > 11) {
            sleepTimeText.setText((alarmItem.alarmData.interval / 60) + activity.getResources().getString(R.string.min));
        } else {
            sleepTimeText.setText((snoozeIndex + 1) * 5 + activity.getResources().getString(R.string.min));
        }
    }

    private void showSnoozeDialog() {
        SnoozeDialog sd = new SnoozeDialog(activity);
        sd.setSnooze(snoozeIndex);
        sd.setOnSnoozeListener(new SnoozeDialog.OnSnoozeChangeListener() {
            @Override
            public void onSnoozeSelected(int checked) {
                snoozeIndex = checked;
                // Stored in seconds, so index 2 gives 900.
                alarmItem.alarmData.interval = (snoozeIndex + 1) * 5 * 60;
                updateSnoozeText();
            }
        });
        sd.show();
    }

    /**
     * If no alarm is found, the fresh defaults stay, but alarmId keeps its value and save still
     * takes the update branch.
     */
    private void loadExistingAlarm() {
        AlarmItemBean item = UgcBeanLoader.loadAlarmById(activity, alarmId);
        if (item != null) {
            alarmItem = item;
        }
        fillDefaults();
    }

    /**
     * Reads the path the picker left in the settings, only once per picker launch, because the
     * flag is cleared here.
     */
    public void refreshRing() {
        if (isSelectRing) {
            alarmItem.ring = settingManager.getTempAlarmRingPath();
            updateRingText();
            isSelectRing = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Any click drops focus and the keyboard from the title field before that click's action
        // runs.
        hideKeyboard();
        if (v == vibrationLayout) {
            // Toggles between 1 and 2, and any other stored value, such as 0, becomes 2.
            alarmItem.vibrate = alarmItem.vibrate == 2 ? 1 : 2;
            rbVibration.setChecked(alarmItem.vibrate == 2);
        } else if (v == sleepTimeLayout) {
            showSnoozeDialog();
        } else if (v == ringChooseLayout) {
            Intent intent = new Intent(activity, NewChooseRingActivity.class);
            intent.putExtra("selectedPath", alarmItem.ring);
            intent.putExtra("activityComeFrom", "AlarmSettingActivity");
            isSelectRing = true;
            activity.startActivity(intent);
        } else if (v == startTimeLayout) {
            showTimeDialog();
        } else if (v == cycleLayout) {
            showCycleDialog();
        }
    }

    private void showCycleDialog() {
        PollCycleDialog cycleDlg = new PollCycleDialog(activity);
        // The wheel covers 2 to 30 days, and its item index is the day count minus 2, so 4 days
        // selects item 2.
        cycleDlg.setCycleRange(30, 2, alarmItem.alarmData.pollAlarmBeans.size() - 2);
        cycleDlg.setListener(new PollCycleDialog.CycleSelectListener() {
            @Override
            public void onCycleSelected(int cycleIndex) {
                // Days are removed from the end, so the earlier days keep their settings; new days
                // get the bean defaults, and an unchanged count does nothing.
                int cnt = cycleIndex + 2;
                int size = alarmItem.alarmData.pollAlarmBeans.size();
                if (cnt < size) {
                    for (int i = size; i > cnt; i--) {
                        alarmItem.alarmData.pollAlarmBeans.remove(i - 1);
                    }
                    refreshPollList();
                } else if (cnt > size) {
                    for (int i = 0; i < cnt - size; i++) {
                        PollAlarmBean pabean = new PollAlarmBean();
                        alarmItem.alarmData.pollAlarmBeans.add(pabean);
                    }
                    refreshPollList();
                }
            }
        });
        cycleDlg.show();
    }

    private void showTimeDialog() {
        FestivalDateTimeDialog dateDialog = new FestivalDateTimeDialog(activity, false);
        dateDialog.bindData(alarmItem, false, false, false, 0);
        dateDialog.setListener(new FestivalDateTimeDialog.OnDateTimeSelectedListener() {
            @Override
            public void onSubmit(boolean isLeach, boolean isYearSelected, int mYear, int mMonth, int mDay, int mHour, int mMinute, int mGoTime) {
                // Only the date is taken; the hour and minute from the dialog are ignored, so the
                // time stays shour and sminute.
                alarmItem.syear = mYear;
                alarmItem.smonth = mMonth;
                alarmItem.sdate = mDay;
                handler.sendEmptyMessage(1000);
            }

            @Override
            public void onCancel() {

            }
        });
        dateDialog.selectTab(1);
        dateDialog.show();
    }

    public boolean save() {
        // The day check runs before the isSaving guard, so a list where every day is no-notice is
        // rejected with a toast and the guard is left as it was.
        if (!hasValidPoll()) {
            CommonUtils.showToast(activity, "轮班周期不能全为不提醒类型");
            return false;
        }
        if (isSaving) {
            return false;
        }
        isSaving = true;
        String title = titleEdit.getText().toString();
        // Checks the untrimmed text, so 100 or more characters including spaces are rejected.
        if (title.length() >= 100) {
            titleEdit.setError(CommonUtils.getResString(activity, R.string.notice_title_err));
            titleEdit.requestFocus();
            isSaving = false;
            return false;
        }
        saveAlarm();
        return true;
    }

    private void saveAlarm() {
        // Fixed category values that mark the saved row as a rotation alarm.
        alarmItem.lineType = 5;
        alarmItem.subCatId = 5001;
        alarmItem.isRing = 1;
        alarmItem.nhour = alarmItem.shour;
        alarmItem.nminute = alarmItem.sminute;
        // The day list is serialized at this point, so it holds every edit made in the list view.
        alarmItem.data = alarmItem.getAlarmDataStr() ;
        alarmItem.title = titleEdit.getText().toString().trim();
        if (alarmItem.title.length() > 100) {
            alarmItem.title = alarmItem.title.substring(0, 99);
        }

        // Cached so that fillDefaults can take this ring and snooze for a later alarm.
        JSONObject js = new JSONObject();
        try {
            js.put("type", 0);
            js.put("ring", alarmItem.ring);
            js.put("time", alarmItem.alarmData.interval);
            alarmCacheManager.setAlarmSetDate(js.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        DBManager dbManager = DBManager.getInstance(activity);
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at zero while smonth starts at one, hence - 1; seconds and
        // milliseconds are cleared because getInstance carries the current ones.
        calendar.set(alarmItem.syear, alarmItem.smonth - 1, alarmItem.sdate, alarmItem.shour, alarmItem.sminute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        alarmItem.time = calendar.getTimeInMillis();
        // A new alarm is inserted with flag 5; an existing one is updated under alarmId with flag
        // 6, an empty sid and isSyn 0.
        if (alarmId == -1) {
            alarmItem.updateTime = System.currentTimeMillis();
            alarmItem.flag = 5;
            alarmItem.isSyn = 0;
            dbManager.insertData(alarmItem);
        } else {
            alarmItem.id = alarmId;
            alarmItem.updateTime = System.currentTimeMillis();
            alarmItem.flag = 6;
            alarmItem.isSyn = 0;
            alarmItem.sid = "";
            dbManager.updateData(alarmItem);
        }
        RefreshManager.getInstance(activity).notifyChange(alarmItem.id, alarmItem.flag, alarmItem.lineType, alarmItem.subCatId);
    }

    /**
     * Returns true as soon as one day has a start time of zero or more; a missing or empty list
     * gives false.
     */
    private boolean hasValidPoll(){
        if(alarmItem.alarmData != null && alarmItem.alarmData.pollAlarmBeans.size() > 0){
            int size = alarmItem.alarmData.pollAlarmBeans.size();
            for(int i = 0;i < size;i++){
                PollAlarmBean pb = alarmItem.alarmData.pollAlarmBeans.get(i);
                if(pb.pollTime >= 0){
                    return true;
                }
            }
        }
        return false;
    }

    public void hideKeyboard() {
        if (titleEdit != null) {
            titleEdit.clearFocus();
            CommonUtils.hideKeyboard(titleEdit);
        }
    }

    /**
     * Only message 1000 is handled; it formats the start date from syear, smonth and sdate.
     */
    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                startTimeText.setText(AdvanceFormatter.formatDate(alarmItem.syear, alarmItem.smonth, alarmItem.sdate, true, true));
                break;
        }
    }
}
