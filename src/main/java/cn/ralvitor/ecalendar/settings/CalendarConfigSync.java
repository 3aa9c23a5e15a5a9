/*
 * Synchronizes app settings with a server config endpoint: single key/value pairs are uploaded,
 * and the whole config is fetched, each on a new background thread. A fetch builds a signed
 * request from the device, the access token and common parameters. When the reply has status 1000,
 * it applies the returned calendar theme, almanac text and period settings to local settings.
 * Changes are announced through EventBus, and a theme change also refreshes the global theme
 * colors and posts refresh events through a Handler. Every applied fetch then arms
 * ProfileSyncHelper with a days value and sends two broadcasts.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bus.event.CalendarRefreshEvent;
import cn.ralvitor.ecalendar.event.busEvent.PeriodChangedEvent;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.event.SyncEvent;
import cn.ralvitor.ecalendar.tools.mc.CycleLimits;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于同步程序配置
 */
public class CalendarConfigSync {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static CalendarConfigSync instance = null;

    public static CalendarConfigSync getInstance() {
        if (instance == null) {
            instance = new CalendarConfigSync();
        }
        return instance;
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this
     * object and throws if that thread has none, so the first getInstance call must happen on a
     * looper thread, normally the main one.
     */
    Handler mainHandler = new Handler();

    /**
     * Fire-and-forget: returns at once, and the value of sendRequest is ignored, so the caller
     * never learns whether the upload reached the server.
     */
    public void uploadConfigValue(final String key, final String configValue) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                AccountManager2 accountManager = AccountManager2.getInstance(ApplicationManager.sContext);

                // Hashtable throws NullPointerException on a null value, so a null key,
                // configValue, device or token ends this thread before any request is sent.
                Hashtable<String, String> ht4 = new Hashtable<>();
                ht4.put("up", "ANDROID");
                ht4.put("device", accountManager.getDevice());
                ht4.put("acctk", accountManager.getAccessToken());
                ht4.put("key", key);
                ht4.put("configValue", configValue);
                CommonParams.addCommonParams(ApplicationManager.sContext, ht4);
                // The sign is computed after the common params are added and before app_sign is
                // put, so it covers every other field; a field put after this line would not be
                // signed.
                String sign = CommonUtils.getAppSign(ht4);
                ht4.put("app_sign", sign);
                CommonParams.getInstance().sendRequest(ApiUrls.clientConfigSetUrl, ht4);
            }
        }.start();
    }


    /**
     * First start after install: the config kept on the server for this device (calendar theme,
     * almanac and period settings) is taken over, as on a fetch.
     */
    public void initDefaults() {
        fetchCalendarConfig();
    }

    public void putConfig(String key, String configValue) {
        uploadConfigValue(key, configValue);
    }

    /**
     * Each call starts its own thread, so overlapping calls run concurrently and both write the
     * same settings.
     */
    public void fetchCalendarConfig() {

        new Thread(){
            @Override
            public void run() {
                super.run();
                final AppPreferences2 preferences = AppPreferences2.getInstance(ApplicationManager.sContext);
                AccountManager2 accountManager = AccountManager2.getInstance(ApplicationManager.sContext);
                AppSettings appSettings = AppSettings.getInstance(ApplicationManager.sContext);

                try {
                    boolean isSkinChange = false;
                    Hashtable<String, String> ht = new Hashtable<>();
                    ht.put("up", "ANDROID");
                    ht.put("device", accountManager.getDevice());
                    ht.put("acctk", accountManager.getAccessToken());
                    CommonParams.addCommonParams(ApplicationManager.sContext, ht);
                    String sign = CommonUtils.getAppSign(ht);
                    ht.put("app_sign", sign);
                    // Blocking request on this worker thread; a null or empty reply makes the
                    // whole fetch a no-op.
                    String result = CommonParams.getInstance().requestString(ApiUrls.clientConfigGetUrl, ht);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        // Only status 1000 with a data.config object is applied; any other reply
                        // leaves local settings untouched and sends no events or broadcasts.
                        if (object.optInt("status") == 1000) {
                            JSONObject data = object.optJSONObject("data");
                            if (data != null) {
                                JSONObject config = data.optJSONObject("config");
                                if (config  != null) {

                                    //当前皮肤不是bg_skin_开头的皮肤时才执行皮肤更改
                                    if (!appSettings.getSkinName().startsWith("bg_skin_")) {
                                        //日历主题
                                        if (config.has("calendar_theme")) {
                                            JSONObject theme = config.optJSONObject("calendar_theme");
                                            if (theme != null) {
                                                String text = theme.optString("text");
                                                String icon = theme.optString("icon");
                                                String point = theme.optString("point", "");
                                                // The text/icon pair is mapped back to a local theme
                                                // name, which is applied only if it starts with
                                                // "bg_"; isSkinChange then drives the color refresh
                                                // further down.
                                                String skinName = getThemeName(ApplicationManager.sContext, text, icon);
                                                if (!TextUtils.isEmpty(skinName) && skinName.startsWith("bg_")) {
                                                    isSkinChange = true;
                                                    appSettings.setSkinName(skinName);
                                                    appSettings.setThemeTextAndIcon(text, icon);
                                                    appSettings.setThemeTitleAndPoint("", point);
                                                }
                                            }
                                        }
                                    }

                                    //黄历信息
                                    if (config.has("huangli")) {
                                        // Stored as the raw string; an empty value is skipped so
                                        // existing almanac info is not cleared, and
                                        // ProfileSyncHelper later parses this same stored string.
                                        String huangli = config.optString("huangli");
                                        if (!TextUtils.isEmpty(huangli)) {
                                            preferences.setAlmanacInfo(huangli);
                                        }
                                    }

                                    //经期信息
                                    if (config.has("period")) {
                                        JSONObject periodIfo = config.optJSONObject("period");
                                        if(periodIfo != null && !TextUtils.isEmpty(periodIfo.optString("ldate"))) {

                                            // The period block is skipped unless parseDate yields
                                            // at least year, month and day.
                                            int[] beginDate = CommonUtils.parseDate(periodIfo.optString("ldate"));

                                            if(beginDate != null && beginDate.length >= 3){
                                                JSONObject object1 = new JSONObject();

                                                // Clamped into MIN_CYCLE..MAX_CYCLE and stored as an
                                                // offset from MIN_CYCLE, so a clamped value of
                                                // MIN_CYCLE + 5 is stored as 5 and MIN_CYCLE itself
                                                // as 0.
                                                int circle = periodIfo.optInt("circle", CycleLimits.DEFAULT_CYCLE);
                                                if (circle > CycleLimits.MAX_CYCLE ) {
                                                    circle = CycleLimits.MAX_CYCLE ;
                                                } else if (circle < CycleLimits.MIN_CYCLE) {
                                                    circle = CycleLimits.MIN_CYCLE;
                                                }
                                                object1.put("cycle",circle - CycleLimits.MIN_CYCLE);

                                                // Same clamp-and-offset scheme for the period
                                                // length, bounded by MIN_PERIOD and MAX_PERIOD.
                                                int ldays = periodIfo.optInt("ldays", CycleLimits.DEFAULT_PERIOD);
                                                if (ldays > CycleLimits.MAX_PERIOD ) {
                                                    ldays = CycleLimits.MAX_PERIOD ;
                                                } else if (ldays < CycleLimits.MIN_PERIOD) {
                                                    ldays = CycleLimits.MIN_PERIOD;
                                                }
                                                object1.put("period",ldays - CycleLimits.MIN_PERIOD);

                                                Calendar c = Calendar.getInstance();
                                                // The parsed month is 1-based and Calendar months
                                                // are 0-based, so a parsed 3 becomes index 2
                                                // (March). The time of day is set to midnight so
                                                // the same date always gives the same value.
                                                c.set(beginDate[0], beginDate[1]-1, beginDate[2], 0, 0, 0);
                                                c.set(Calendar.MILLISECOND, 0);
                                                // Epoch milliseconds of local midnight in the
                                                // device's default time zone.
                                                object1.put("lastDate",c.getTimeInMillis());

                                                // The comparison is textual, so the keys are put in
                                                // a fixed order; PeriodChangedEvent is posted from
                                                // this worker thread, unlike the theme events below.
                                                if(!appSettings.getPeriodConfig().equals(object1.toString())){
                                                    appSettings.setPeriodConfig(object1.toString());
                                                    EventBus.getDefault().post(new PeriodChangedEvent());
                                                }
                                            }
                                        }
                                    }

                                    // True only when a theme from the reply was mapped and applied
                                    // above.
                                    if(isSkinChange) {
                                        AppConfig.themeColor = appSettings.getThemeColor();
                                        AppConfig.themeColorLight = appSettings.getThemeIconColor();
                                        AppConfig.themeTitleColor = appSettings.getThemeTitleColor();
                                        AppConfig.themeBackground = appSettings.getThemePointColor();

                                        ApplicationManager.getInstance().setBackground(null, 0);
                                        MainActivity.skinChanged = true;

                                        // The refresh events go through mainHandler so their
                                        // subscribers receive them on the Handler's looper thread
                                        // rather than on this worker.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(new SyncEvent());
                                                EventBus.getDefault().post(new CalendarRefreshEvent());
                                            }
                                        });
                                    }


                                    // Supplies one of the two values ProfileSyncHelper waits for;
                                    // its merge runs only when the user is logged in and a cycle
                                    // value above zero is also set. Because it runs after the
                                    // almanac info may have been saved above, the merge sees the
                                    // fetched values.
                                    ProfileSyncHelper.getInstance().setDaysValue(1);
                                    String countDay = ""+ CommonUtils.getDayCount(ApplicationManager.sContext);
                                    String currCount = appSettings.getDayCount();
                                    // The stored day count is written only when the freshly
                                    // computed value differs.
                                    if(!currCount.equals(countDay)) {
                                        appSettings.setDayCount(countDay);
                                    }
                                    // Both broadcasts go out after every applied fetch, whether or
                                    // not any setting changed.
                                    ApplicationManager.sContext.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE"));
                                    ApplicationManager.sContext.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification"));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply stops processing here; settings already written before the
                    // failing step stay in place, and other runtime exceptions are not caught and
                    // end the thread.
                    e.printStackTrace();
                }
            }
        }.start();

    }

    // 根据主题文字和图标查找对应的主题名称
    private String getThemeName(Context context, String text, String icon) {

        // Both parts are needed for a match; an empty text or icon gives null, which the caller
        // treats as no theme.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(icon)) {
            return null;
        }

        // The three arrays are read as parallel by index, and the loop is bounded by themeName, so
        // themeIcon and themeText must be at least as long; the first matching index wins.
        String[] themeName = context.getResources().getStringArray(R.array.themes_name);
        String[] themeIcon = context.getResources().getStringArray(R.array.themes_icon);
        String[] themeText = context.getResources().getStringArray(R.array.themes_text);
        for (int i = 0; i < themeName.length; i++) {
            if (TextUtils.equals(text, themeText[i]) && TextUtils.equals(icon, themeIcon[i])) {
                return themeName[i];
            }
        }
        return null;
    }
}
