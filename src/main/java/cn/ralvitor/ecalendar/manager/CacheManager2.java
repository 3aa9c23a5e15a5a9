package cn.ralvitor.ecalendar.manager;

import android.text.TextUtils;

import java.io.File;

/** Clears the cache folders (settings' "clear cache"): the folder stays, its content goes. */
public class CacheManager2 {
    public static void deleteFiles(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                FileUtils.deleteTree(child);
            }
        }
    }
}
