package cn.ralvitor.ecalendar.sign;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Coin tasks and the daily check-in. A task (ZHWNL_READ, ZHWNL_SHARE, ZHWNL_LIFE_SERVICE...) pays
 * once a day: it is available to a logged-in user whose last done time (kept per user in the
 * preferences) is not today. doTask/reportTask send it to the credit server on a worker thread and
 * hand the answer text to the callback; callers save the time on status 1000. The check-in works
 * the same way on its own URL and answers a SignResult.
 */
public class SignManager {
    private static final String PREFIX = "sign_task_time_";
    /** Set by a page that showed a task's coin toast. */
    public static boolean taskCompleted = false;
    private static SignManager instance;
    private final Context context;
    private final AppPreferences2 prefs;

    /**
     * What a task or check-in answers. A caller overrides the one it uses: onResult for tasks
     * (the answer text, and whether any came back), checkIn for the check-in.
     */
    public static abstract class SignCallback {
        public void onResult(String result, boolean success) {
        }

        public boolean checkIn(boolean isSuccess, SignResult result) {
            return false;
        }
    }

    /** The same callback under the share sheet's name. */
    public static abstract class TaskCallback extends SignCallback {
    }

    private SignManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.prefs = AppPreferences2.getInstance(this.context);
    }

    public static synchronized SignManager getInstance(Context context) {
        if (instance == null) {
            instance = new SignManager(context);
        }
        return instance;
    }

    private String uid() {
        return AccountManager2.getInstance(context).getUid();
    }

    private String key(String task) {
        return PREFIX + uid() + "_" + task;
    }

    private static boolean isToday(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether the task can still pay today: logged in and not yet done today. */
    public boolean isTaskAvailable(String task) {
        return !TextUtils.isEmpty(uid()) && !isToday(prefs.getLong(key(task), 0));
    }

    public boolean needDoTask(String task) {
        return isTaskAvailable(task);
    }

    public boolean needCheckIn(String task) {
        return isTaskAvailable(task);
    }

    public void saveTaskTime(String task, long time) {
        prefs.putLong(key(task), time);
    }

    public void setTaskTime(String task, long time) {
        saveTaskTime(task, time);
    }

    public void saveCheckInTime(String task, long time) {
        saveTaskTime(task, time);
    }

    /** Forgets the done times of the current user (at logout). */
    public void clear() {
        for (String task : new String[]{"ZHWNL_READ", "ZHWNL_SHARE", "ZHWNL_LIFE_SERVICE", "ZHWNL_CHECKIN"}) {
            prefs.putLong(key(task), 0);
        }
        taskCompleted = false;
    }

    public void doTask(String task, SignCallback callback) {
        reportTask(task, callback, "");
    }

    public void doTask(String task, SignCallback callback, String objectId) {
        reportTask(task, callback, objectId);
    }

    /** Reports a done task (objectId: the post or item it was done on) to the credit server. */
    public void reportTask(final String task, final SignCallback callback, final String objectId) {
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                CommonParams.addCommonParams(context, params);
                params.put("uid", uid());
                params.put("acctk", AccountManager2.getInstance(context).getAccessToken());
                params.put("task_code", task);
                params.put("object_id", objectId == null ? "" : objectId);
                params.put("app_sign", CommonUtils.getAppSign(params));
                String result = "";
                try {
                    result = CommonParams.getInstance().post(ApiUrls.upTaskUrl, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(result == null ? "" : result, !TextUtils.isEmpty(result));
                }
            }
        });
    }

    /** The daily check-in; the callback gets whether it went through and its coins. */
    public void startCheckIn(final SignCallback callback) {
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                CommonParams.addCommonParams(context, params);
                params.put("uid", uid());
                params.put("acctk", AccountManager2.getInstance(context).getAccessToken());
                params.put("app_sign", CommonUtils.getAppSign(params));
                SignResult result = null;
                try {
                    String text = CommonParams.getInstance().post(ApiUrls.checkinUrl, params);
                    if (!TextUtils.isEmpty(text)) {
                        JSONObject json = new JSONObject(text);
                        result = new SignResult();
                        result.status = json.optInt("status");
                        result.desc = json.optString("desc");
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            result.coins = data.optInt("credits", data.optInt("coins"));
                            result.continuousDays = data.optInt("continuous_days");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.checkIn(result != null && result.status == 1000, result);
                }
            }
        });
    }
}
