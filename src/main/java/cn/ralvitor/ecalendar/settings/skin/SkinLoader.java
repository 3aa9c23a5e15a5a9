package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Puts the chosen skin in force and keeps each downloaded skin's description. A downloaded skin
 * lives in AppConfig.skinDir + "bg_skin_" + id + "/" with its pictures and skin_info.json (the
 * server's ThemeInfo json, version included).
 */
public class SkinLoader {
    public static final String SKIN_INFO_FILE = "skin_info.json";

    /**
     * At start-up and after a change: the theme colours from the settings into AppConfig, and the
     * skin pictures read afresh. A downloaded skin whose folder is gone falls back to the default.
     */
    public static void load(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        String skin = settings.getSkinName();
        if (!TextUtils.isEmpty(skin) && skin.startsWith("bg_skin_")
                && !new File(AppConfig.skinDir + skin).exists()) {
            settings.setSkinName("");
        }
        AppConfig.loadThemeColors(context);
        SkinAssets.clearBitmapCache();
        if (ApplicationManager.getInstance() != null) {
            ApplicationManager.getInstance().setBackground(null, 0);
        }
    }

    /** The skin_info.json of the skin folder dir (ending in "/"), or "" when there is none. */
    public static String readSkinInfo(String dir) {
        File file = new File(dir + SKIN_INFO_FILE);
        if (!file.exists()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean saveSkinInfo(String dir, String json) {
        try {
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(new File(folder, SKIN_INFO_FILE));
            out.write(json.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
