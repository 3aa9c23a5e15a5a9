/*
 * Merges the account profile with the almanac profile kept in preferences, one field at a time. A
 * non-empty account field overwrites the almanac copy, and an empty account field is filled from
 * the almanac. The merge runs only for a logged-in user, either on demand or once a cycle value
 * and a days value above zero have both been set. Account changes are sent through
 * AccountHelper.requestLogin and stored locally only on success. Almanac changes are saved at once
 * and announced on the main thread.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.event.busEvent.ProfileUpdatedEvent;
import cn.ralvitor.ecalendar.bean.AccountInfo;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;
import de.greenrobot.event.EventBus;

/**
 * 在运势资料和个人资料之间互相补充，并通过事件通知主线程刷新
 */
public class ProfileSyncHelper {

    private static ProfileSyncHelper instance = null;
    /**
     * Bound to the main looper explicitly, so the instance can be created from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * cycleValue and daysValue are two gates; a sync fires only when both are above zero.
     */
    private int cycleValue = 0;
    private int daysValue = 0;

    private ProfileSyncHelper() {
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance.
     */
    public static ProfileSyncHelper getInstance() {
        synchronized (ProfileSyncHelper.class) {
            if (instance == null) {
                instance = new ProfileSyncHelper();
            }
        }
        return instance;
    }

    /**
     * Unlike setDaysValue, this has no login check, but syncProfile still returns early when the
     * user is logged out.
     */
    public void setCycleValue(int cycleValue) {
        this.cycleValue = cycleValue;
        syncIfReady();
    }

    /**
     * Ignored when logged out, so a days value cannot be armed before login.
     */
    public void setDaysValue(int daysValue) {
        if (AccountUtils.isLoggedIn(ApplicationManager.sContext)) {
            this.daysValue = daysValue;
            syncIfReady();
        }
    }

    public void reset() {
        cycleValue = 0;
        daysValue = 0;
    }

    /**
     * Clearing both values before syncing means the next sync needs both values set again: after
     * setCycleValue(3) and setDaysValue(1) one merge runs, and a later setDaysValue(1) alone does
     * nothing. The merge runs on the calling thread.
     */
    private synchronized void syncIfReady() {
        if (cycleValue > 0 && daysValue > 0) {
            reset();
            syncProfile(ApplicationManager.sContext, false);
        }
    }

    public void sync(Context context, boolean sync) {
        syncProfile(context, sync);
    }

    /**
     * With sync true the merge runs on a new thread; with false it runs on the caller's thread.
     */
    public void syncProfile(final Context context, boolean sync) {

        if (!AccountUtils.isLoggedIn(context)) {
            return;
        }

        if (sync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fillMissingProfile(context);
                }
            }).start();
        } else {
            fillMissingProfile(context);
        }

    }

    private void fillMissingProfile(final Context context) {

        try {
            boolean isAccountChanged = false, isAlmanacChanged = false;
            // Snapshot of the account fields; the *Changed flags on it mark which groups were
            // filled from the almanac.
            final AccountInfo info = new AccountInfo();
            final AccountManager accountManager = AccountManager.getInstance(context);
            info.nickName = accountManager.getNickName();
            info.avatar = accountManager.getAvatar();
            info.realName = accountManager.getRealName();
            info.birthPlace = accountManager.getBirthPlace();
            info.sex = accountManager.getSex();
            info.birthCalendarType = accountManager.getCalendarType();
            info.birthday = accountManager.getBirthday();
            info.birthTime = accountManager.getBirthTime();
            info.job = accountManager.getJob();
            info.maritalStatus = accountManager.getMaritalStatus();


            AlmanacData almanacData = new AlmanacData();
            almanacData.parse(AppPreferences2.getInstance(context).getAlmanacInfo());

            // 更新资料元素
            if (!TextUtils.isEmpty(info.realName)) {
                // For each field the account side wins when it is non-empty; the almanac side is
                // used only to fill an empty account field.
                if (!TextUtils.equals(info.realName, almanacData.realName)) {
                    almanacData.realName = info.realName;
                    isAlmanacChanged = true;
                }
            } else {
                if (!TextUtils.isEmpty(almanacData.realName)) {
                    info.realName = almanacData.realName;
                    info.realNameChanged = true;
                    isAccountChanged = true;
                }
            }

            if (!TextUtils.isEmpty(info.birthPlace)) {
                if (!TextUtils.equals(info.birthPlace, almanacData.birthPlace)) {
                    almanacData.birthPlace = info.birthPlace;
                    isAlmanacChanged = true;
                }

            } else {
                if (!TextUtils.isEmpty(almanacData.birthPlace)) {
                    info.birthPlace = almanacData.birthPlace;
                    info.birthPlaceChanged = true;
                    isAccountChanged = true;
                }
            }

            // -1 is treated as the unset marker for sex and calendar type on both sides.
            if (info.sex != -1) {
                if (info.sex != almanacData.sex) {
                    almanacData.sex = info.sex;
                    isAlmanacChanged = true;
                }

            } else {
                if (almanacData.sex != -1) {
                    info.sex = almanacData.sex;
                    info.sexChanged = true;
                    isAccountChanged = true;
                }
            }

            // Calendar type, birthday and birth time all raise the same birthdayChanged flag.
            if (info.birthCalendarType != -1) {
                if (info.birthCalendarType != almanacData.birthCalendarType) {
                    almanacData.birthCalendarType = info.birthCalendarType;
                    isAlmanacChanged = true;
                }

            } else {
                if (almanacData.birthCalendarType != -1) {
                    info.birthCalendarType = almanacData.birthCalendarType;
                    info.birthdayChanged = true;
                    isAccountChanged = true;
                }
            }

            if (!TextUtils.isEmpty(info.birthday)) {
                // The account birthday is dash-separated and the almanac one is not, so YYYY-MM-DD
                // is compared and stored as YYYYMMDD.
                if (!TextUtils.equals(info.birthday.replace("-", ""), almanacData.birthday)) {

                    almanacData.birthday = info.birthday.replace("-", "");
                    isAlmanacChanged = true;
                }

            } else {
                if (!TextUtils.isEmpty(almanacData.birthday)) {
                    // Needs at least eight characters; a shorter almanac birthday throws, and the
                    // catch below then aborts the whole merge before anything is saved.
                    info.birthday = almanacData.birthday.substring(0, 4) + "-" + almanacData.birthday.substring(4, 6) + "-" + almanacData.birthday.substring(6, 8);
                    info.birthdayChanged = true;
                    isAccountChanged = true;
                }
            }

            if (!TextUtils.isEmpty(info.birthTime)) {
                if (!TextUtils.equals(info.birthTime, almanacData.birthTime)) {
                    almanacData.birthTime = info.birthTime;
                    isAlmanacChanged = true;
                }
            } else {
                if (!TextUtils.isEmpty(almanacData.birthTime)) {
                    info.birthTime = almanacData.birthTime;
                    info.birthdayChanged = true;
                    isAccountChanged = true;
                }
            }

            // Job and marital status share the extraInfoChanged flag.
            if (!TextUtils.isEmpty(info.job)) {
                if (!TextUtils.equals(info.job, almanacData.job)) {
                    almanacData.job = info.job;
                    isAlmanacChanged = true;
                }
            } else {
                if (!TextUtils.isEmpty(almanacData.job)) {
                    info.job = almanacData.job;
                    info.extraInfoChanged = true;
                    isAccountChanged = true;
                }
            }

            if (!TextUtils.isEmpty(info.maritalStatus)) {
                if (!TextUtils.equals(info.maritalStatus, almanacData.maritalStatus)) {
                    almanacData.maritalStatus = info.maritalStatus;
                    isAlmanacChanged = true;
                }
            } else {
                if (!TextUtils.isEmpty(almanacData.maritalStatus)) {
                    info.maritalStatus = almanacData.maritalStatus;
                    info.extraInfoChanged = true;
                    isAccountChanged = true;
                }
            }

            // On success all eight merged fields are written back to the local account, unchanged
            // ones included; on failure nothing local changes.
            if (isAccountChanged) {
                AccountHelper.requestLogin(info, new AccountHelper.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        accountManager.setRealName(info.realName);
                        accountManager.setBirthPlace(info.birthPlace);
                        accountManager.setSex(info.sex);
                        accountManager.setCalendarType(info.birthCalendarType);
                        accountManager.setBirthday(info.birthday);
                        accountManager.setBirthTime(info.birthTime);
                        accountManager.setJob(info.job);
                        accountManager.setMaritalStatus(info.maritalStatus);

                        EventBus.getDefault().post(new ProfileUpdatedEvent());
                        MLog.e("运势资料成功补充到个人资料");
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                }, context);
            }
            // Saved regardless of how the account request turns out.
            if (isAlmanacChanged) {

                String data = almanacData.serialize();
                AppPreferences2.getInstance(context).setAlmanacInfo(data);
                // Posted to the main looper so the event and broadcast leave from the main thread;
                // FortuneLoader.isLoading is set before the event goes out.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FortuneLoader.isLoading = true;
                        AlmanacNotifyEvent event = new AlmanacNotifyEvent();
                        event.refresh = true;
                        EventBus.getDefault().post(event);
                        context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification"));
                    }
                });
                MLog.e("个人资料覆盖了运势资料");
            }
        } catch (Exception ex) {
            // Any exception during the merge is only logged; no partial result is saved because
            // saving happens after all fields are compared.
            MLog.e("资料同步失败: " + ex);
            ex.printStackTrace();
        }
    }
}
