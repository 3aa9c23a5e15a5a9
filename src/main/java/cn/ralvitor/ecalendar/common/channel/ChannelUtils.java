/*
 * Gathers install and device details: the channel, the version, the phone model, the system
 * version and the operator. getChannel caches the channel in a static field on first read, so
 * later calls with any context return that same value for the rest of the process. The version
 * getters query the package manager on every call and fall back to 0 or "" when the lookup fails.
 * getMobile and getOperator are static and need no instance.
 */
package cn.ralvitor.ecalendar.common.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Install facts sent with requests and stats: the distribution channel (the manifest meta-data
 * "UMENG_CHANNEL", or "default" when the build names none), the app's version code and name, and
 * the phone's model, system version and network operator.
 */
public class ChannelUtils {
    private static final String DEFAULT_CHANNEL = "default";
    private static String channel;

    private final Context context;

    public ChannelUtils(Context context) {
        // Keeps the application context when there is one, so this object does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getChannel(Context context) {
        if (channel == null) {
            String value = null;
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                if (meta != null) {
                    Object v = meta.get("UMENG_CHANNEL");
                    // A meta-data value that is not a string, such as a number, is turned into its
                    // text form.
                    value = v == null ? null : String.valueOf(v);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing bundle, missing key, empty value or failed lookup all end as "default",
            // and that result is cached too, so it is never looked up again.
            channel = TextUtils.isEmpty(value) ? DEFAULT_CHANNEL : value;
        }
        return channel;
    }

    public String getChannel() {
        return getChannel(context);
    }

    public int getVersionCode() {
        PackageInfo info = packageInfo();
        // 0 stands for a failed package lookup.
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The version code, as sent in local_svc_version. */
    public int getLocalVersion() {
        // Same value as getVersion; both return versionCode.
        return getVersionCode();
    }

    public int getVersion() {
        return getVersionCode();
    }

    public String getClientVersion() {
        return getVersionName();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMobile() {
        return Build.MODEL;
    }

    /** The network operator's name, or "" without a SIM. */
    public static String getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager, a null name or a thrown exception all give "".
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
