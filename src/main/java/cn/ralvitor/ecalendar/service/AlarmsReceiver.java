/*
 * Keeps the system alarm manager in step with the app's reminder list. Read-next, database-changed
 * and close broadcasts refresh AlarmCalc on one shared single-thread executor and register a
 * wake-up alarm for each listed item. The snooze-cancel broadcast removes one alarm and then asks
 * for a reschedule. scheduleAlarm and cancelAlarm build the same action and request code, so both
 * address the same pending alarm.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.LogTags;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.manager.AlarmCalc;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmsReceiver extends BroadcastReceiver {
    /**
     * Static, so it spans receiver instances; it is false while a refresh from the changed/close
     * branch is queued or running.
     */
    private static boolean firstRun = true;
    /**
     * Created lazily and shared by every instance, so refreshes run one at a time in arrival
     * order.
     */
    private static ExecutorService executor;
    public AlarmCalc alarmData;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Reused when the same receiver instance handles more than one broadcast.
        if (alarmData == null)
            alarmData = AlarmCalc.getInstance(context);

        String action = intent.getAction();
        if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_READNEXTALARM".equals(action)) {
            MLog.d(LogTags.TAG, "闹钟", "☆alarm☆ACTION_SUISENT_READNEXTALARM(读取下一个闹钟)---start");
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
            // Queued on the executor so onReceive returns at once; the refreshed list is then
            // registered item by item.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    alarmData.refreshAlarms(false);
                    ArrayList<AlarmItemBean> findAlarms = alarmData.getAlarms();
                    if (findAlarms.size() != 0) {
                        for (AlarmItemBean alarmItem : findAlarms) {
                            MLog.d(LogTags.TAG, "闹钟", "☆alarm☆" + "--开启下一个闹钟:(id:" + alarmItem.id + ",标题："
                                    + alarmItem.title + ")___" + "其他信息:" + "间隔"
                                    + String.valueOf(alarmItem.jiangeDays) + "天，" + "提醒时间："
                                    + String.valueOf(alarmItem.nextYear) + "年"
                                    + String.valueOf(alarmItem.nextMonth) + "月"
                                    + String.valueOf(alarmItem.nextDate) + "日" + "("
                                    + String.valueOf(alarmItem.nextHour) + ":"
                                    + String.valueOf(alarmItem.nextMinute) + ")");
                            scheduleAlarm(context, alarmItem);
                        }
                    }
                }
            });
        } else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DBCHANGED".equals(action)
                || "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_CLOSE".equals(action)) {
            // Drops repeat broadcasts while a refresh is pending; the flag is set back only at the
            // end of the task, so a burst of changes leads to one refresh.
            if (firstRun) {
                firstRun = false;
                if (executor == null)
                    executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        alarmData.refreshAlarms(false);
                        ArrayList<AlarmItemBean> findAlarms = alarmData.getAlarms();
                        if (findAlarms.size() != 0) {
                            for (AlarmItemBean alarmItem : findAlarms) {
                                MLog.d(LogTags.TAG, "闹钟", "☆alarm☆--开启下一个闹钟:(id-" + alarmItem.id + ")"
                                        + alarmItem.title + ":" + alarmItem.title + "---其他信息:--间隔"
                                        + String.valueOf(alarmItem.jiangeDays) + "天" + "-----提醒时间："
                                        + String.valueOf(alarmItem.nextYear) + "-"
                                        + String.valueOf(alarmItem.nextMonth) + "-"
                                        + String.valueOf(alarmItem.nextDate) + "("
                                        + String.valueOf(alarmItem.nextHour) + ":"
                                        + String.valueOf(alarmItem.nextMinute) + ")");
                                MLog.d(LogTags.TAG, "闹钟", "接收到闹钟广播");
                                scheduleAlarm(context, alarmItem);
                            }
                        }
                        firstRun = true;
                    }
                });
            }
        } else if ("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMSNOOZE_CANCEL".equals(action)) {
            CommonUtils.showToast(context, R.string.cancelNotice);
            // Defaults to -1 when the extra is missing.
            int alarmId = intent.getIntExtra("alarmId", -1);
            cancelAlarm(context, alarmId, true);
            // Close is one of the actions the branch above handles, so if it is delivered here the
            // remaining alarms are rescheduled after this one's data is rewritten.
            context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_CLOSE"));
        }
    }

    private void scheduleAlarm(Context context, AlarmItemBean alarmItem) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // These extras reach the reminder broadcast when it fires; isDelay is added only for a
        // snoozing item.
        Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
        intent.putExtra("alarmId", alarmItem.id);
        if (alarmItem.isSnoozing)
            intent.putExtra("isDelay", true);
        // FLAG_CANCEL_CURRENT discards any earlier pending intent with this request code, so the
        // new extras replace the old ones instead of being ignored.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                CommonUtils.getAlarmRequestCode(context, alarmItem.id, 1), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP reads nextRemindTimeMills as wall-clock milliseconds and wakes the device.
        CommonUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, alarmItem.nextRemindTimeMills,
                sender);
    }

    /**
     * When isDeleteData is true, the alarm's stored data is rewritten before the system alarm is
     * cancelled.
     */
    public static void cancelAlarm(Context context, int id, boolean isDeleteData) {
        if (isDeleteData)
            DBManager.getInstance(context).rewriteOtherData(id);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
        // No extras are added; pending-intent matching ignores extras, so the same action and
        // request code as scheduleAlarm are enough to find it.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                CommonUtils.getAlarmRequestCode(context, id, 1), intent, 0);
        am.cancel(sender);
    }

}
