package cn.ralvitor.ecalendar.manager;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers: the app's working folders, the device-info file (a JSON object with the imei, imsi
 * and mac values AppSettings worked out, kept in the files dir so it outlives a settings reset) and
 * deleting a file or folder tree.
 */
public class FileUtils {
    private static final String DEVICE_INFO_FILE = "device_info.json";

    /** Creates every working folder named in AppConfig that is missing. */
    public static void createDirs() {
        if (TextUtils.isEmpty(AppConfig.dataDir) && ApplicationManager.sContext != null) {
            AppConfig.init(ApplicationManager.sContext);
        }
        for (String dir : new String[]{AppConfig.dataDir, AppConfig.backupDir, AppConfig.CACHE_PATH,
                AppConfig.dataCacheDir, AppConfig.accountCacheDir, AppConfig.tempDir, AppConfig.tempImageDir,
                AppConfig.imageDir, AppConfig.imageCacheDir, AppConfig.shareImageDir, AppConfig.photoDir,
                AppConfig.downloadDir, AppConfig.skinDir}) {
            if (!TextUtils.isEmpty(dir)) {
                File f = new File(dir);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        }
    }

    /** The saved device-info JSON, or "" when none was saved. */
    public static synchronized String readDeviceInfo() {
        File file = deviceInfoFile();
        if (file == null || !file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new String(data, 0, off, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /** Stores one value in the device-info JSON, keeping the others. */
    public static synchronized void saveDeviceInfo(String key, String value) {
        File file = deviceInfoFile();
        if (file == null) {
            return;
        }
        JSONObject json;
        try {
            String old = readDeviceInfo();
            json = TextUtils.isEmpty(old) ? new JSONObject() : new JSONObject(old);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        FileOutputStream out = null;
        try {
            json.put(key, value);
            out = new FileOutputStream(file);
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /** Deletes a file, or a folder with everything in it. True when nothing is left at the path. */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        deleteTree(file);
        return !file.exists();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static File deviceInfoFile() {
        if (ApplicationManager.sContext == null) {
            return null;
        }
        return new File(ApplicationManager.sContext.getFilesDir(), DEVICE_INFO_FILE);
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
