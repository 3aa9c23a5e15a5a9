/*
 * Keeps the app's settings and device identifiers in a SettingsCache. Each value is a string under
 * its own numeric slot, and every call passes the false flag. Callers share one instance from
 * getInstance. Setters turn values into text (most flags as "1"/"0", numbers as decimal) and
 * getters turn them back, using a per-setting default when the slot is empty. Device identifiers
 * come from the cache, then a saved device-info file, then a system service, then a generator, and
 * a value found later is written back to the earlier layers. City details live as one JSON object
 * in slot 81, which several getters parse.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.FileUtils;
import cn.ralvitor.ecalendar.manager.SettingsCache;
import cn.ralvitor.ecalendar.push.PushNotifier;
import cn.ralvitor.ecalendar.sync.AccountManager2;

public class AppSettings {
    /**
     * Application context, used for system services, the content resolver, push tag registration
     * and the database and account lookups.
     */
    private Context context;
    /**
     * Backing store for every slot this class reads or writes.
     */
    private SettingsCache cache = null;
    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static AppSettings instance = null;

    /**
     * Private, so getInstance is the only way to build one. It keeps the application context, so
     * the long-lived instance does not hold on to a shorter-lived context such as an Activity.
     */
    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        this.cache = SettingsCache.getInstance(context.getApplicationContext());
    }

    /**
     * Only the first call uses its argument to build the instance. Later calls return that same
     * object whatever context they pass.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    // Looks in the cache, then the saved device info, then the device; falls back to a random value.
    public String getImei() {
        // A non-empty value in slot 12 is returned at once, and no file or device lookup happens.
        String imei = this.cache.getString(12, false);
        if (TextUtils.isEmpty(imei)) {
            String info = FileUtils.readDeviceInfo();
            if (!TextUtils.isEmpty(info)) {
                try {
                    // optString gives "" when the key is absent, so the device lookup below still
                    // runs. Malformed file text is printed and also falls through.
                    imei = new JSONObject(info).optString("imei");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(imei)) {
                imei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (TextUtils.isEmpty(imei)) {
                    // Fallback of "01" plus 13 random digits, 15 characters in all; drawing 4, 0,
                    // 7 first gives a value starting "01407".
                    String randomImei = "01";
                    Random rand = new Random();
                    for (int i = 0; i < 13; i++) {
                        randomImei = randomImei + rand.nextInt(10);
                    }
                    imei = randomImei;
                }
                // Runs only when the file had no value. A device or generated value is saved
                // there, so a later call that misses the cache finds the same value in the file.
                FileUtils.saveDeviceInfo("imei", imei);
            }
            // Every path that missed the cache ends here, so the next call returns at the first
            // check.
            this.cache.putString(12, imei, false);
        }
        return imei;
    }

    public String getImsi() {
        // Same layered lookup as getImei, using slot 13 and the "imsi" key in the device-info
        // file.
        String imsi = this.cache.getString(13, false);
        if (TextUtils.isEmpty(imsi)) {
            String info = FileUtils.readDeviceInfo();
            if (!TextUtils.isEmpty(info)) {
                try {
                    imsi = new JSONObject(info).optString("imsi");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(imsi)) {
                imsi = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                if (TextUtils.isEmpty(imsi)) {
                    // Fallback of "46001" plus 10 random digits, also 15 characters.
                    String randomImsi = "46001";
                    Random rand = new Random();
                    for (int i = 0; i < 10; i++) {
                        randomImsi = randomImsi + rand.nextInt(10);
                    }
                    imsi = randomImsi;
                }
                FileUtils.saveDeviceInfo("imsi", imsi);
            }
            this.cache.putString(13, imsi, false);
        }
        return imsi;
    }

    public String getMacAddress() {
        // Same layered lookup, using slot 80 and the "mac" key in the device-info file.
        String macAddress = this.cache.getString(80, false);
        if (TextUtils.isEmpty(macAddress)) {
            String info = FileUtils.readDeviceInfo();
            if (!TextUtils.isEmpty(info)) {
                try {
                    macAddress = new JSONObject(info).optString("mac");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = ((WifiManager) ApplicationManager.sContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                if (TextUtils.isEmpty(macAddress)) {
                    // An empty result is still saved, but the isEmpty checks treat "" as unset, so
                    // each later call repeats the file and Wi-Fi lookups.
                    macAddress = "";
                }
                FileUtils.saveDeviceInfo("mac", macAddress);
            }
            this.cache.putString(80, macAddress, false);
        }
        return macAddress;
    }

    public void setBackgroundPath(String data) {
        this.cache.putString(90, data, false);
    }

    public String getBackgroundPath() {
        String backgroundPath = this.cache.getString(90, false);
        // Only null becomes "". A stored empty string is returned as it is, and the other string
        // getters behave the same way.
        return backgroundPath == null ? "" : backgroundPath;
    }

    public void setSkinName(String data) {
        this.cache.putString(86, data, false);
    }

    public String getSkinName() {
        String skinName = this.cache.getString(86, false);
        return skinName == null ? "" : skinName;
    }

    /**
     * Text color goes to slot 83 and icon color to slot 84. Both are read back by
     * getThemeColor/getColorHexString and getThemeIconColor/getIconColorHexString.
     */
    public void setThemeTextAndIcon(String textColor, String iconColor) {
        this.cache.putString(83, textColor, false);
        this.cache.putString(84, iconColor, false);
    }

    /**
     * Title color goes to slot 104 and point color to slot 105. Like the other theme colors, they
     * are hex digits without "#", which the getters add.
     */
    public void setThemeTitleAndPoint(String titleColor, String pointColor) {
        this.cache.putString(104, titleColor, false);
        this.cache.putString(105, pointColor, false);
    }

    /**
     * An unset title color gives opaque white. A set value is prefixed with "#" and passed to
     * parseColor together with "FF", as for the other theme colors.
     */
    public int getThemeTitleColor() {
        String titleColor = this.cache.getString(104, false);
        if (TextUtils.isEmpty(titleColor)) {
            return Color.WHITE;
        }
        return CommonUtils.parseColor("#" + titleColor, "FF");
    }

    public String getPointColorHexString() {
        String pointColor = this.cache.getString(105, false);
        if (TextUtils.isEmpty(pointColor)) {
            // Matches the fallback in getThemePointColor: FF3322 is rgb(255, 51, 34).
            return "FF3322";
        }
        return pointColor;
    }

    public int getThemePointColor() {
        String pointColor = this.cache.getString(105, false);
        if (TextUtils.isEmpty(pointColor)) {
            return Color.rgb(255, 51, 34);
        }
        return CommonUtils.parseColor("#" + pointColor, "FF");
    }

    public String getIconColorHexString() {
        String iconColor = this.cache.getString(84, false);
        if (TextUtils.isEmpty(iconColor)) {
            // D03D3D is rgb(208, 61, 61), the same fallback getThemeIconColor uses.
            return "D03D3D";
        }
        return iconColor;
    }

    public String getColorHexString() {
        String textColor = this.cache.getString(83, false);
        if (TextUtils.isEmpty(textColor)) {
            // D03F3F is rgb(208, 63, 63), the same fallback getThemeColor uses.
            return "D03F3F";
        }
        return textColor;
    }

    public int getThemeColor() {
        String textColor = this.cache.getString(83, false);
        if (TextUtils.isEmpty(textColor)) {
            return Color.rgb(208, 63, 63);
        }
        return CommonUtils.parseColor("#" + textColor, "FF");
    }

    public int getThemeIconColor() {
        String iconColor = this.cache.getString(84, false);
        if (TextUtils.isEmpty(iconColor)) {
            return Color.rgb(208, 61, 61);
        }
        return CommonUtils.parseColor("#" + iconColor, "FF");
    }

    /**
     * Takes the same slot 83 text as getThemeColor but passes the caller's alpha instead of "FF".
     */
    public int getThemeColorWithAlpha(String alpha) {
        String textColor = this.cache.getString(83, false);
        // The alpha argument applies only when slot 83 holds a value. The unset fallback ignores
        // it.
        if (TextUtils.isEmpty(textColor)) {
            return Color.rgb(208, 63, 63);
        }
        return CommonUtils.parseColor("#" + textColor, alpha);
    }

    public void setSetting15(String data) {
        this.cache.putString(15, data, false);
    }

    public String getSetting15() {
        String setting15 = this.cache.getString(15, false);
        return setting15 == null ? "" : setting15;
    }

    public void setSetting16(String data) {
        this.cache.putString(16, data, false);
    }

    public String getSetting16() {
        String setting16 = this.cache.getString(16, false);
        return setting16 == null ? "" : setting16;
    }

    public void setSetting17(String data) {
        this.cache.putString(17, data, false);
    }

    public String getSetting17() {
        String setting17 = this.cache.getString(17, false);
        return setting17 == null ? "" : setting17;
    }

    /**
     * Name goes to slot 18 and key to slot 19. These are separate from the city JSON that
     * saveCityInfo writes to slot 81.
     */
    public void setCity(String cityName, String cityKey) {
        this.cache.putString(18, cityName, false);
        this.cache.putString(19, cityKey, false);
    }

    public String getCityName() {
        String cityName = this.cache.getString(18, false);
        return cityName == null ? "" : cityName;
    }

    public String getCityKey() {
        String cityKey = this.cache.getString(19, false);
        return cityKey == null ? "" : cityKey;
    }

    // When the value changes, the stored push tags are registered again.
    public void updatePushIds(String pushIds) {
        // The old id is read before it is overwritten, so the comparison is against the previous
        // value. getPushIds maps unset to "", so the first non-empty id always triggers
        // re-registration.
        String temp = getPushIds();
        this.cache.putString(102, pushIds, false);
        if (!temp.equals(pushIds)) {
            String pushTags = getPushTags();
            if (!TextUtils.isEmpty(pushTags)) {
                try {
                    // Tags are stored as JSON array text. For example, ["a","b"] is registered as
                    // the list a, b. Malformed text is printed and nothing is registered, but the
                    // new id has already been saved.
                    JSONArray jsonArray = new JSONArray(pushTags);
                    int len = jsonArray.length();
                    ArrayList<String> tags = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        tags.add(jsonArray.optString(i));
                    }
                    PushNotifier.setPushTags(this.context, tags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getPushIds() {
        String pushIds = this.cache.getString(102, false);
        return pushIds == null ? "" : pushIds;
    }

    public void setPushTags(String data) {
        this.cache.putString(101, data, false);
    }

    public String getPushTags() {
        String pushTags = this.cache.getString(101, false);
        return pushTags == null ? "" : pushTags;
    }

    public void setRefreshIntervalMillis(long data) {
        // Stored as decimal text. Long.valueOf in the getter throws on any non-numeric text, as do
        // the other numeric getters, except getSavedDate.
        this.cache.putString(20, data + "", false);
    }

    public long getRefreshIntervalMillis() {
        String refreshInterval = this.cache.getString(20, false);
        if (TextUtils.isEmpty(refreshInterval)) {
            // 21600000 ms is six hours.
            return 21600000;
        }
        return Long.valueOf(refreshInterval).longValue();
    }

    public void setTopFestivalId(int id) {
        this.cache.putString(21, id + "", false);
    }

    public int getTopFestivalId() {
        String topFestivalId = this.cache.getString(21, false);
        if (TextUtils.isEmpty(topFestivalId)) {
            return 0;
        }
        // Integer.valueOf throws NumberFormatException if the slot holds non-numeric text.
        return Integer.valueOf(topFestivalId).intValue();
    }

    public String getWidgetBgPath() {
        String widgetSkinPath = this.cache.getString(22, false);
        return widgetSkinPath == null ? "" : widgetSkinPath;
    }

    public void setPassword(String password) {
        this.cache.putString(23, password, false);
    }

    public String getPassword() {
        String password = this.cache.getString(23, false);
        return password == null ? "" : password;
    }

    public void setWidgetClickApp(String appName, String packageName, String className) {
        this.cache.putString(25, appName, false);
        this.cache.putString(26, packageName, false);
        this.cache.putString(27, className, false);
    }

    public String getWidgetClickAppName() {
        String appName = this.cache.getString(25, false);
        // When slot 25 was never set, this returns a fixed fallback label, and
        // getWidgetClickPackage returns "default". An empty stored string is returned unchanged.
        return appName == null ? "未设置" : appName;
    }

    public String getWidgetClickPackage() {
        String packageName = this.cache.getString(26, false);
        return packageName == null ? "default" : packageName;
    }

    public String getWidgetClickClass() {
        String className = this.cache.getString(27, false);
        return className == null ? "" : className;
    }

    public boolean isWidgetUse24Hours() {
        String use24Hours = this.cache.getString(32, false);
        if (!TextUtils.isEmpty(use24Hours)) {
            // Only the exact text "1" counts as true. Any other non-empty text reads as false.
            return use24Hours.equals("1");
        }
        return false;
    }

    public void setAutoLocationOn(boolean on) {
        this.cache.putString(33, on ? "1" : "0", false);
    }

    public boolean isAutoLocationOn() {
        String autoLocation = this.cache.getString(33, false);
        if (!TextUtils.isEmpty(autoLocation)) {
            return autoLocation.equals("1");
        }
        return false;
    }

    public void setWeekStartDay(int pos) {
        this.cache.putString(34, pos + "", false);
    }

    /**
     * 0 when unset. The value is whatever int setWeekStartDay stored, with no range check.
     */
    public int getWeekStartDay() {
        String weekStartDay = this.cache.getString(34, false);
        if (TextUtils.isEmpty(weekStartDay)) {
            return 0;
        }
        return Integer.valueOf(weekStartDay).intValue();
    }

    public void setSetting35(boolean show) {
        this.cache.putString(35, show ? "1" : "0", false);
    }

    public boolean isSetting35() {
        String setting35 = this.cache.getString(35, false);
        if (!TextUtils.isEmpty(setting35)) {
            return setting35.equals("1");
        }
        return false;
    }

    @Deprecated
    public void setDeprecatedFlag(boolean haveGrid) {
    }

    @Deprecated
    public boolean isDeprecatedFlag() {
        return false;
    }

    public void setPeriodConfig(String day) {
        this.cache.putString(36, day, false);
    }

    public String getPeriodConfig() {
        String periodConfig = this.cache.getString(36, false);
        return periodConfig == null ? "" : periodConfig;
    }

    public void setWeatherNotificationOn(boolean show) {
        this.cache.putString(37, show ? "1" : "0", false);
    }

    public boolean isWeatherNotificationOn() {
        String weatherNotification = this.cache.getString(37, false);
        // An unset flag reads as true here, as in isExtraNotificationOn, isSystemFestivalRemindOn,
        // isRecordsShownInCalendar, isSetting110 and isSetting111. isAutoLocationOn and isSetting35
        // read an unset flag as false.
        if (TextUtils.isEmpty(weatherNotification)) {
            return true;
        }
        return weatherNotification.equals("1");
    }

    public void setExtraNotificationOn(boolean show) {
        this.cache.putString(76, show ? "1" : "0", false);
    }

    public boolean isExtraNotificationOn() {
        String extraNotification = this.cache.getString(76, false);
        if (TextUtils.isEmpty(extraNotification)) {
            return true;
        }
        return extraNotification.equals("1");
    }

    public void setWeeklyNotificationOn(boolean isShow) {
        this.cache.putString(73, isShow ? "1" : "0", false);
    }

    public boolean isWeeklyNotificationOn() {
        String weeklyNotification = this.cache.getString(73, false);
        if (!TextUtils.isEmpty(weeklyNotification)) {
            return weeklyNotification.equals("1");
        }
        return false;
    }

    public void setNotificationColor(int position) {
        this.cache.putString(38, position + "", false);
    }

    public int getNotificationColor() {
        String notificationColor = this.cache.getString(38, false);
        if (TextUtils.isEmpty(notificationColor)) {
            // -1 marks an unset choice. The weekly and almanac notification color getters use the
            // same sentinel.
            return -1;
        }
        return Integer.valueOf(notificationColor).intValue();
    }

    public void setWeeklyNotificationColor(int position) {
        this.cache.putString(77, position + "", false);
    }

    public int getWeeklyNotificationColor() {
        String weeklyNotificationColor = this.cache.getString(77, false);
        if (TextUtils.isEmpty(weeklyNotificationColor)) {
            return -1;
        }
        return Integer.valueOf(weeklyNotificationColor).intValue();
    }

    public void setSystemFestivalRemindOn(boolean on) {
        this.cache.putString(41, on ? "1" : "0", false);
    }

    public boolean isSystemFestivalRemindOn() {
        String systemFestivalRemind = this.cache.getString(41, false);
        if (TextUtils.isEmpty(systemFestivalRemind)) {
            return true;
        }
        return systemFestivalRemind.equals("1");
    }

    public boolean isAlwaysEnabled() {
        return true;
    }

    public void setWeatherRefreshTime(long time) {
        this.cache.putString(44, time + "", false);
    }

    public long getWeatherRefreshTime() {
        String weatherRefreshTime = this.cache.getString(44, false);
        if (TextUtils.isEmpty(weatherRefreshTime)) {
            return 0;
        }
        return Long.valueOf(weatherRefreshTime).longValue();
    }

    public void setSetting45(boolean isSound) {
        this.cache.putString(45, isSound ? "1" : "0", false);
    }

    public void setRingName(String name) {
        this.cache.putString(46, name, false);
    }

    public String getRingName() {
        String ringName = this.cache.getString(46, false);
        return ringName == null ? "" : ringName;
    }

    public void setRingPath(String path) {
        this.cache.putString(71, path, false);
    }

    public String getRingPath() {
        String ringPath = this.cache.getString(71, false);
        return ringPath == null ? "" : ringPath;
    }

    public void setWidgetSkinPath(String value) {
        this.cache.putString(22, value, false);
    }

    public String getWidgetSkinPath() {
        String widgetSkinPath = this.cache.getString(22, false);
        return widgetSkinPath == null ? "" : widgetSkinPath;
    }

    public void setSetting47(int hour) {
        this.cache.putString(47, hour + "", false);
    }

    public int getSetting47() {
        String setting47 = this.cache.getString(47, false);
        if (TextUtils.isEmpty(setting47)) {
            return 0;
        }
        return Integer.valueOf(setting47).intValue();
    }

    public void setSetting48(int min) {
        this.cache.putString(48, min + "", false);
    }

    public int getSetting48() {
        String setting48 = this.cache.getString(48, false);
        if (TextUtils.isEmpty(setting48)) {
            return 0;
        }
        return Integer.valueOf(setting48).intValue();
    }

    public void saveDate(int year, int month, int day) {
        // Packs the three parts into decimal digits as year·10000 + month·100 + day; month 11, day
        // 7 adds 1100 + 7 = 1107 to the year part. Packed values sort in date order while month
        // and day each stay below 100.
        this.cache.putString(56, String.valueOf((year * 10000) + (month * 100) + day), false);
    }

    public int getSavedDate() {
        String code = this.cache.getString(56, false);
        if (TextUtils.isEmpty(code)) {
            return 0;
        }
        int savedDate = 0;
        try {
            // A parse failure is swallowed and leaves 0, the same result as an unset slot.
            savedDate = Integer.valueOf(code).intValue();
        } catch (Exception e) {
        }
        return savedDate;
    }

    public void setDaytime(boolean daytime) {
        // Unlike the other flags, this stores "true" or "false". Boolean.valueOf accepts "true" in
        // any letter case, and any other text reads as false.
        this.cache.putString(55, daytime + "", false);
    }

    public boolean isDaytime() {
        String daytime = this.cache.getString(55, false);
        if (TextUtils.isEmpty(daytime)) {
            return false;
        }
        return Boolean.valueOf(daytime).booleanValue();
    }

    public void setHolidayCheckDate(String date) {
        this.cache.putString(65, date, false);
    }

    public String getHolidayCheckDate() {
        // Returns null when unset, unlike most string getters here; getSetting100 does the same.
        return this.cache.getString(65, false);
    }

    // Creates and stores 15 random lowercase letters on first use.
    public String getOrCreateRandomKey() {
        String randomKey = this.cache.getString(70, false);
        if (TextUtils.isEmpty(randomKey)) {
            StringBuffer key = new StringBuffer();
            Random rand = new Random();
            for (int i = 0; i < 15; i++) {
                // nextInt(26) gives 0–25, and adding 97, the code of 'a', maps that onto 'a'–'z'.
                key.append((char) (rand.nextInt(26) + 97));
            }
            // Once stored, the key is reused on every later call, so it stays stable until the
            // slot is cleared.
            this.cache.putString(70, key.toString(), false);
            randomKey = key.toString();
        }
        return randomKey;
    }

    /**
     * Builds a fresh object and replaces the whole of slot 81. The lot parameter is stored under
     * "lon". A null argument makes put drop that key, so the matching getter returns "".
     */
    public void saveCityInfo(String city1, String cityKey1, String city2, String cityKey2, String lat, String lot, String address) {
        try {
            JSONObject json = new JSONObject();
            json.put("city1", city1);
            json.put("cityKey1", cityKey1);
            json.put("city2", city2);
            json.put("cityKey2", cityKey2);
            json.put("lat", lat);
            json.put("lon", lot);
            json.put("address", address);
            this.cache.putString(81, json.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getCityInfo() {
        JSONObject json = null;
        try {
            String cityInfo = this.cache.getString(81, false);
            if (!TextUtils.isEmpty(cityInfo)) {
                // An empty slot yields an empty object. Unparsable text is printed and leaves json
                // null, which is why every caller checks for null.
                json = new JSONObject(cityInfo);
            } else {
                json = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getCityLat() {
        JSONObject json = getCityInfo();
        // optString returns "" when the key is missing, so an unset or partial record reads as
        // empty strings.
        return json != null ? json.optString("lat") : "";
    }

    public String getCityLon() {
        JSONObject json = getCityInfo();
        return json != null ? json.optString("lon") : "";
    }

    public String getCityKey2() {
        JSONObject json = getCityInfo();
        return json != null ? json.optString("cityKey2") : "";
    }

    public void setCalendarMode(int data) {
        this.cache.putString(82, data + "", false);
    }

    public int getCalendarMode() {
        String calendarMode = this.cache.getString(82, false);
        if (TextUtils.isEmpty(calendarMode)) {
            return 0;
        }
        return Integer.valueOf(calendarMode).intValue();
    }

    public void setWeekViewMode(int data) {
        this.cache.putString(103, data + "", false);
    }

    public int getWeekViewMode() {
        String weekViewMode = this.cache.getString(103, false);
        if (TextUtils.isEmpty(weekViewMode)) {
            return 0;
        }
        return Integer.valueOf(weekViewMode).intValue();
    }

    public void setSetting100(String fontName) {
        this.cache.putString(100, fontName, false);
    }

    public String getSetting100() {
        return this.cache.getString(100, false);
    }

    public void setRecordsShownInCalendar(boolean isShow) {
        this.cache.putString(91, isShow ? "1" : "0", false);
    }

    public boolean isRecordsShownInCalendar() {
        String recordsShown = this.cache.getString(91, false);
        if (TextUtils.isEmpty(recordsShown)) {
            return true;
        }
        return recordsShown.equals("1");
    }

    /**
     * Writes "1"/"0" to any slot id. Passing an id that a numeric accessor also uses would make
     * that accessor's parse throw.
     */
    public void setSettingFlag(int id, boolean flag) {
        this.cache.putString(id, flag ? "1" : "0", false);
    }

    public boolean isSettingFlag(int id) {
        String str = this.cache.getString(id, false);
        if (TextUtils.isEmpty(str)) {
            // An unset slot reads as true here.
            return true;
        }
        return str.equals("1");
    }

    public void setAlmanacNotificationColor(int days) {
        this.cache.putString(108, days + "", false);
    }

    public int getAlmanacNotificationColor() {
        String almanacNotificationColor = this.cache.getString(108, false);
        if (TextUtils.isEmpty(almanacNotificationColor)) {
            return -1;
        }
        return Integer.valueOf(almanacNotificationColor).intValue();
    }

    public void setAlmanacNotificationOn(boolean hide) {
        this.cache.putString(107, hide ? "1" : "0", false);
    }

    public boolean isAlmanacNotificationOn() {
        String almanacNotification = this.cache.getString(107, false);
        if (TextUtils.isEmpty(almanacNotification)) {
            return false;
        }
        return almanacNotification.equals("1");
    }

    public long getSetting109() {
        String setting109 = this.cache.getString(109, false);
        if (TextUtils.isEmpty(setting109)) {
            return 0;
        }
        return Long.valueOf(setting109).longValue();
    }

    public void setSetting109(long value) {
        this.cache.putString(109, value + "", false);
    }

    public boolean isSetting110() {
        String setting110 = this.cache.getString(110, false);
        if (TextUtils.isEmpty(setting110)) {
            return true;
        }
        return setting110.equals("1");
    }

    public void setSetting110(boolean isShow) {
        this.cache.putString(110, isShow ? "1" : "0", false);
    }

    public boolean isSetting111() {
        String setting111 = this.cache.getString(111, false);
        if (TextUtils.isEmpty(setting111)) {
            return true;
        }
        return setting111.equals("1");
    }

    public void setSetting111(boolean isShow) {
        this.cache.putString(111, isShow ? "1" : "0", false);
    }

    public long getSetting112() {
        String setting112 = this.cache.getString(112, false);
        if (TextUtils.isEmpty(setting112)) {
            // 1800000 ms is thirty minutes. The setter also substitutes it for values under 5000.
            return 1800000;
        }
        return Long.valueOf(setting112).longValue();
    }

    // Values below 5000 are replaced by the default of 1800000.
    public void setSetting112(long value) {
        if (value < 5000) {
            value = 1800000;
        }
        this.cache.putString(112, value + "", false);
    }

    public JSONObject getLocationJson() { return getCityInfo(); }

    public String getLocationName() {
        JSONObject json = getCityInfo();
        return json != null ? json.optString("city1") : "";
    }

    public String getDeviceId() { return getImei(); }

    public String getAndroidId() {
        String androidId = this.cache.getString(113, false);
        if (TextUtils.isEmpty(androidId)) {
            // An empty system value is returned without caching, so the next call queries the
            // system again.
            androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId)) {
                return "";
            }
            this.cache.putString(113, androidId, false);
        }
        return androidId;
    }

    // A preset theme "bg_xxx" is reported with the id "xxx".
    public String getSkinId() {
        String theme = getSkinName();
        // Any other name, including an unset one, gives "".
        return theme.startsWith("bg_") ? theme.substring("bg_".length()) : "";
    }

    /** Reports a weather city the user added (events statistics). */
    public void recordAddedCity(String cityName, String cityKey) { UmengStats.logEventsStart(context, "weather_add_city", cityName + "," + cityKey); }

    public void setNoteChanged(boolean changed) {
        this.cache.putString(114, changed ? "1" : "0", false);
    }

    public void setSdCardAvailable(boolean available) {
        this.cache.putString(115, available ? "1" : "0", false);
    }

    public String getSyncToken() {
        String syncToken = this.cache.getString(116, false);
        return syncToken == null ? "" : syncToken;
    }

    public void setDayCount(String count) {
        this.cache.putString(117, count, false);
    }

    public String getDayCount() {
        String dayCount = this.cache.getString(117, false);
        return dayCount == null ? "" : dayCount;
    }

    public void setSelectedAstro(String index) {
        this.cache.putString(118, index, false);
    }

    public String getSelectedAstro() {
        String selectedAstro = this.cache.getString(118, false);
        return selectedAstro == null ? "" : selectedAstro;
    }

    public void setUserTag(String tag) {
        this.cache.putString(119, tag, false);
    }

    public String getUserTag() {
        String userTag = this.cache.getString(119, false);
        return userTag == null ? "" : userTag;
    }

    public String getSkinIconUrl() {
        String skinIconUrl = this.cache.getString(124, false);
        return skinIconUrl == null ? "" : skinIconUrl;
    }

    public void setBirthdayKey(String key) {
        this.cache.putString(125, key, false);
    }

    public String getBirthdayKey() {
        String birthdayKey = this.cache.getString(125, false);
        return birthdayKey == null ? "" : birthdayKey;
    }

    /**
     * Not stored in a slot; the count is read from the database on each call.
     */
    public int getUnreadCount() { return DBManager.getInstance(this.context).countUnreadMessages(); }
    /**
     * Also not stored here; it is taken from the sync account on each call.
     */
    public String getSyncUserId() { return AccountManager2.getInstance(this.context).getUid(); }

    public void setChargingBgImage(String image) {
        this.cache.putString(120, image, false);
    }

    public void setChargingBgColor(int color) {
        // Stored as signed decimal text, so an opaque color such as white, int -1, is saved as
        // "-1".
        this.cache.putString(121, color + "", false);
    }

    public void setChargingTextColor(int color) {
        this.cache.putString(122, color + "", false);
    }

    public void setChargingStyle(int style) {
        this.cache.putString(123, style + "", false);
    }
}
