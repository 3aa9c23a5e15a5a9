/*
 * Holds one alarm row together with its computed next reminder and its snooze state. The
 * alarm-specific JSON lives in a DataAlarmBean that getAlarmDataStr and parseJson create on first
 * use, so neither of them meets a null alarmData. parseSnoozeAtTime reads the snooze time from the
 * inherited data string. getAlarmDescription turns cycle, cycleWeek and skip_holiday into a
 * display label.
 */
package cn.ralvitor.ecalendar.refactoring.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmItemBean extends CalendarEvent {

    /**
     * 即可能的下一条提醒
     */
    public int nextYear;
    public int nextMonth;
    public int nextDate;
    public int nextHour;
    public int nextMinute;
    public int jiangeDays = 0;
    public String nextString = "";
    /**
     * Created on first use by the two methods below. Serialising an item that was never parsed
     * therefore yields a freshly built DataAlarmBean's string.
     */
    public DataAlarmBean alarmData;
    /**
     * 下一次提醒时间的毫秒数
     */
    public long nextRemindTimeMills = 0;
    public int alarmFlag;
    /**
     * 是否为今日要提醒的但是时刻已经过去了
     */
    public boolean isTodayAlarmButPassed = false;
    /**
     * 是否正在由用户操作稍后提醒
     */
    public boolean isSnoozing = false;
    /**
     * 稍后提醒时的时间
     */
    public String snoozeAtTime = "";

    public String getAlarmDataStr() {
        if (alarmData == null) {
            alarmData = new DataAlarmBean();
        }
        return alarmData.getDataStr();
    }

    @Override
    public void parseJson(String jsonStr) {
        if (alarmData == null) {
            alarmData = new DataAlarmBean();
        }
        alarmData.json2DataBean(jsonStr);
    }

    /**
     * 解析稍后提醒的时间
     */
    public void parseSnoozeAtTime() {
        // snoozeAtTime falls back to "0" when data is empty, when the JSON lacks the key, or when
        // parsing fails. Setting it before the parse keeps "0" if the parse throws.
        if (TextUtils.isEmpty(data)) {
            snoozeAtTime = "0";
            return;
        }
        snoozeAtTime = "0";
        try {
            JSONObject json = new JSONObject(data);
            snoozeAtTime = json.has("snoozeAtTime") ? json.getString("snoozeAtTime") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "EcalendarTableDataAlarmBean{" +
                "nextYear=" + nextYear +
                ", nextMonth=" + nextMonth +
                ", nextDate=" + nextDate +
                ", nextHour=" + nextHour +
                ", nextMinute=" + nextMinute +
                ", jiangeDays=" + jiangeDays +
                ", nextString='" + nextString + '\'' +
                ", nextRemindTimeMills=" + nextRemindTimeMills +
                ", isTodayAlarmButPassed=" + isTodayAlarmButPassed +
                ", isSoozing=" + isSnoozing +
                ", snoozeAtTime='" + snoozeAtTime + '\'' +
                ", dataAlarmBean=" + alarmData +
                '}';
    }

    /**
     * @return 闹钟的描述
     */
    public String getAlarmDescription() {
        String[] alarm_select = ApplicationManager.sContext.getResources().getStringArray(R.array.alarm_select_new);
        // The order of checks matters. A cycle or week mask of 0 gives the first label.
        // skip_holiday wins over any mask. 127 has all seven low bits set, and 124 is binary
        // 1111100. Any other mask is spelled out day by day.
        if (cycle == 0 || cycleWeek == 0) {
            return alarm_select[0];
        } else if (alarmData != null && alarmData.skip_holiday == 1) {
            return alarm_select[3];
        } else if (cycleWeek == 127) {
            return alarm_select[1];
        } else if (cycleWeek == 124) {
            return alarm_select[2];
        } else {
            // toBinaryString drops leading zeros; for example 5 gives "101". The string then goes
            // through padBinary and formatWeekDays, and a one-character result gets the str_week
            // prefix.
            String mWeekBits = Integer.toBinaryString(cycleWeek);
            mWeekBits = CommonUtils.formatWeekDays(CommonUtils.padBinary(mWeekBits));
            if (mWeekBits.length() == 1) {
                mWeekBits = ApplicationManager.sContext.getResources().getString(R.string.str_week) + mWeekBits;
            }
            return mWeekBits;
        }
    }
}
