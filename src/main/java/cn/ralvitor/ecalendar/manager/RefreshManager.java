/*
 * Spreads a data change to the rest of the app. It posts sync-status events on EventBus, sends
 * broadcasts for notices, widgets and festival tasks, reschedules or cancels reminder alarms, and
 * starts SynService. Every notifyChange overload funnels into the seven-argument version.
 * Broadcasts are debounced through a Handler: each send drops any pending message of the same kind
 * and posts a new one 1.5 s later, and when it fires, the broadcasts run on a short-lived
 * single-thread executor. Other methods send through the static application context, which
 * getInstance sets on every call, so getInstance must run first.
 */
package cn.ralvitor.ecalendar.manager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bus.event.SettingsChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.service.ReminderScheduler;
import cn.ralvitor.ecalendar.sync.SynService;
import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 同步、更新相关操作处理，增、删、改
 * 
 */
@SuppressLint("HandlerLeak")
public class RefreshManager {
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first calls getInstance; that thread must have a looper.
	 */
	private Handler handler;
	private static RefreshManager instance = null;
	private static Context appContext;

	public static RefreshManager getInstance(Context context){
		if (instance == null) {
			instance = new RefreshManager(context.getApplicationContext());
		}
		// Reassigned on every call, not only when the instance is first created.
		appContext = context.getApplicationContext();
		return instance;
	}

	private RefreshManager(Context context) {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 0 comes from sendRefreshMessage, with arg1 holding the change type and arg2
				// the record id.
				if (msg.what == 0) {
					final int noticeId = msg.arg2;
					final int type = msg.arg1;
					ExecutorService cachedThreadPool = Executors
							.newSingleThreadExecutor();
					cachedThreadPool.execute(new Runnable() {
						public void run() {
							CommonUtils.log("e", "RefreshManager",
									"Thread.start......");
							Intent noticeIntent = new Intent();
							noticeIntent.putExtra("noticeId", noticeId);
							// Type 7 maps to the delete action, 6 to update, and 5 or any other
							// value to add.
							switch (type) {
							case 7:
								noticeIntent.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DelOneNotice");
								break;
							case 5:
								noticeIntent.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_AddOneNotice");
								break;
							case 6:
								noticeIntent.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_UpdateOneNotice");
								break;
							default:
								noticeIntent.setAction("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_AddOneNotice");
								break;
							}
							appContext.sendBroadcast(noticeIntent);
							Intent intent = new Intent(
									"cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE");
							appContext.sendBroadcast(intent);
						    intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
					        appContext.sendBroadcast(intent);
							intent = new Intent(
									"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.FESTIVAL_TASK_HAS_CHANGED");
							appContext.sendBroadcast(intent);
							CommonUtils.log("e", "RefreshManager",
									"Thread.end......");
						}
					});
					// shutdown lets the queued task finish and then ends the thread, so each
					// message gets its own executor.
					cachedThreadPool.shutdown();
				} else if (msg.what == 1) {
					ExecutorService cachedThreadPool = Executors
							.newSingleThreadExecutor();
					cachedThreadPool.execute(new Runnable() {
						public void run() {
							Intent intent = new Intent(
									"cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DBCHANGED");
							appContext.sendBroadcast(intent);
							intent = new Intent(
									"cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE");
							appContext.sendBroadcast(intent);
							intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
					        appContext.sendBroadcast(intent);
							intent = new Intent(
									"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.FESTIVAL_TASK_HAS_CHANGED");
							appContext.sendBroadcast(intent);
						}
					});
					cachedThreadPool.shutdown();
				}
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * 直接调用
	 * 
	 * @param noticeId
	 * @param type
	 * @param noticeType
	 * @param syncType
	 */
	public void notifyChange(int noticeId, int type, int noticeType,
			int syncType) {
		// Delegates with forceHttpSync false and empty data, so an event is posted and SynService
		// is started.
		notifyChange(noticeId, type, noticeType, syncType, false, "");
	}

	public void notifyDataChanged(int noticeId, int type, int noticeType, int syncType) { notifyChange(noticeId, type, noticeType, syncType); }

	public void notifyChanged(int noticeId, int type, int noticeType, int syncType) { notifyChange(noticeId, type, noticeType, syncType); }

	/** A saved record: its sub-category text (a number, "" for none) is the notice type. */
	public void notifyRecordChanged(int noticeId, int type, String subCategory, int syncType) { notifyChange(noticeId, type, TextUtils.isDigitsOnly(subCategory) && subCategory.length() > 0 ? Integer.parseInt(subCategory) : 0, syncType); }

	/**
	 * Passes every argument on unchanged to the six-argument notifyChange.
	 */
	public void notifyDataChanged(int noticeId, int type, int noticeType, int syncType, boolean forceHttpSync, String data) { notifyChange(noticeId, type, noticeType, syncType, forceHttpSync, data); }
	
	/**
     * @param noticeId
     * @param type
     * @param noticeType
     * @param syncType
     * @param whiteSyncType
     */
	public void notifyChange(int noticeId, int type, int noticeType,int syncType,int whiteSyncType){
		notifyChange(noticeId, type, noticeType, syncType, false, "",whiteSyncType);
	}

	/**
	 * 
	 * @param noticeId
	 * @param type
	 * @param noticeType
	 * @param syncType
	 * @param forceHttpSync
	 * @param data 未使用
	 */
	public void notifyChange(int noticeId, int type, int noticeType,
			int syncType, boolean forceHttpSync, String data) {
		// data is replaced with an empty string here, so the data-carrying event variant is never
		// reached through this overload.
		notifyChange(noticeId, type, noticeType, syncType, forceHttpSync, "", 0);
	}
	
	/**
     * @param noticeId
     * @param type
     * @param noticeType
     * @param syncType
     * @param forceHttpSync 为true时不发送事件
     * @param data 
     * @param whiteSyncType 为1时不启动同步服务
     */
    public void notifyChange(int noticeId,int type, int noticeType,int syncType, boolean forceHttpSync, String data,int whiteSyncType){
        // Picks the event: whiteSyncType 1 posts an event with that mode; otherwise empty data
        // posts the plain event and non-empty data posts the data-carrying one.
        if(!forceHttpSync){
            if(whiteSyncType == 1){
                postNoticeEvent(type, noticeType, syncType, whiteSyncType);
            }else{
                if(TextUtils.isEmpty(data)){
                    postNoticeEvent(type, noticeType, syncType);
                }else{
                    postNoticeEvent(type, noticeType, syncType, data);
                }
            }
        }
        // noticeType 1 only notifies the notebook widget and skips the reminder and debounce
        // paths. Otherwise syncType 5001 takes the db-changed path and any other value takes the
        // refresh path.
        if(noticeType == 1){
        	Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
			appContext.sendBroadcast(intent);
        }else{
	        if(syncType == 5001){
	            sendDbChangedMessage(type, noticeId);
	        }else{
	            sendRefreshMessage(type, noticeId);
	        }
        }
        // whiteSyncType 1 is the only value that skips starting the sync service.
        if(whiteSyncType != 1)
	        SynService.startSync(appContext);     
        // Type 7 also posts a settings-change event.
        if(type == 7){
            EventBus.getDefault().post(new SettingsChangedEvent());
        }
    }
    
    /**
     * 刷新
     */
    public void refreshAll(){
        // Passes type 5 and id -1, so neither path touches reminders while both debounced
        // broadcast groups still go out.
        EventBus.getDefault().post(new SyncStatusEvent(9));
        Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
		appContext.sendBroadcast( intent);
        sendDbChangedMessage(5,-1);
        sendRefreshMessage(5,-1);
        SynService.startSync(appContext);
    }

	/**
	 * 
	 * @param type
	 *            Public类型
	 * @param noticeId
	 *            数据主键ID
	 */
	public void sendRefreshMessage(int type, int noticeId) {
		CommonUtils.log("w", "@@@", "refresh:" + System.currentTimeMillis());
		// Type 5 skips rescheduling; the alarm request code is derived from the record id.
		if (type != 5) {
			ReminderScheduler.getInstance().schedule(appContext, CommonUtils.getAlarmRequestCode(appContext, noticeId, 1));
		}
		// Dropping the pending message collapses calls made within 1.5 s into one broadcast set
		// carrying the latest type and id. For example, calls at 0 s and 1 s produce a single
		// broadcast at 2.5 s.
		handler.removeMessages(0);
		Message msg = handler.obtainMessage(0, type, noticeId);
		handler.sendMessageDelayed(msg, 1500);
	}

	/**
	 * 
	 * @param type
	 * @param noticeId
	 */
	private void sendDbChangedMessage(int type, int noticeId) {
		// An id of -1 means no particular record, so only the debounced broadcast is sent.
		if (noticeId != -1 && type != 5) {
			ReminderScheduler.getInstance().schedule(appContext, CommonUtils.getAlarmRequestCode(appContext, noticeId, 1));
			cancelReminder(appContext, noticeId, true);
		}
		handler.removeMessages(1);
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 1500);
	}
	
	/**
	 * 取消提醒闹钟
	 * @param context
	 * @param noticeId
	 * @param isOutDate 是否已过期
	 */
	private void cancelReminder(Context context,int noticeId,boolean isOutDate) {
		// When isOutDate is true, DBManager rewrites the record's extra data before the alarm is
		// cancelled.
		if (isOutDate)
			DBManager.getInstance(context).rewriteOtherData(noticeId);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(
				"cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
		// AlarmManager cancels only an alarm whose PendingIntent matches in action and request
		// code, so both must match where the alarm was set.
		PendingIntent pd = PendingIntent.getBroadcast(context, CommonUtils.getAlarmRequestCode(context, noticeId, 1),
				in, 0);
		am.cancel(pd);
	}
	/**
	 * @param type
	 * @param noticeType
	 * @param syncType
	 */
	private void postNoticeEvent(int type, int noticeType, int syncType) {
		// Posts a status-0 event carrying type, noticeType and syncType for subscribers.
		SyncStatusEvent event = new SyncStatusEvent(0);
		event.setParams(type, noticeType, syncType);
		EventBus.getDefault().post(event);
	}
	
	/**
	 * @param type
	 * @param noticeType
	 * @param syncType
	 * @param whiteSyncType
	 */
    private void postNoticeEvent(int type, int noticeType, int syncType,int whiteSyncType) {
        SyncStatusEvent event = new SyncStatusEvent(0);
        event.setParams(type, noticeType, syncType);
        // The mode lets subscribers tell a whiteSyncType 1 change apart from an ordinary one.
        event.setMode(whiteSyncType);
        EventBus.getDefault().post(event);
    }
	/**
	 * @param type
	 * @param noticeType
	 * @param syncType
	 * @param data
	 */
	private void postNoticeEvent(int type, int noticeType, int syncType,String data) {
		// Same as the plain event, but built with the data string attached.
		SyncStatusEvent event = new SyncStatusEvent(0,data);
		event.setParams(type, noticeType, syncType);
		EventBus.getDefault().post(event);
	}
}
