package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * Texts that the settings rows show for stored choices.
 */
public class WeatherWidgetTexts {

    /** The month page's layout (setting 82): 0 half screen, 1 full screen. */
    public static int getCalendarShowType() {
        return AppSettings.getInstance(ApplicationManager.sContext).getCalendarMode();
    }

    /**
     * The app that a tap on the weather widget's clock opens (settings 26/27: package and class;
     * "default" asks each time, "baidu" opens the web search, empty opens nothing).
     */
    public static String getWidgetClickAppName() {
        Context context = ApplicationManager.sContext;
        AppSettings settings = AppSettings.getInstance(context);
        String packageName = settings.getWidgetClickPackage();
        if (packageName == null || packageName.equals("default")) {
            return "每次询问";
        }
        if (packageName.equals("baidu")) {
            return "百度搜索";
        }
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(settings.getWidgetClickClass())) {
            return "不打开应用";
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }
}
