package cn.ralvitor.ecalendar.tools.device;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The phone maker as the vendor-specific code asks for it: "HUAWEI", "XIAOMI", "OPPO", "VIVO",
 * otherwise the upper-case Build.MANUFACTURER ("" when unknown). Honor phones count as HUAWEI and
 * Redmi as XIAOMI.
 */
public class DeviceBrand {

    public static String getBrand() {
        String m = Build.MANUFACTURER;
        if (TextUtils.isEmpty(m)) {
            m = Build.BRAND;
        }
        if (TextUtils.isEmpty(m)) {
            return "";
        }
        String brand = m.trim().toUpperCase(Locale.ROOT);
        if (brand.contains("HUAWEI") || brand.contains("HONOR")) {
            return "HUAWEI";
        }
        if (brand.contains("XIAOMI") || brand.contains("REDMI")) {
            return "XIAOMI";
        }
        if (brand.contains("OPPO")) {
            return "OPPO";
        }
        if (brand.contains("VIVO")) {
            return "VIVO";
        }
        return brand;
    }
}
