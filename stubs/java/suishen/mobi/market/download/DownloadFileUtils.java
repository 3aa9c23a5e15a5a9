/*
 * Stand-in for the download market SDK's file helper (suishen.mobi.market.download): where a
 * downloaded package lives when no folder is given.
 */
package suishen.mobi.market.download;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public final class DownloadFileUtils {

    private static final String TAG = "DownloadMarket";

    private DownloadFileUtils() {
    }

    /** The file an .apk download of this URL is saved to. */
    public static String getApkPath(String url) {
        String name = fileName(url);
        if (!name.endsWith(".apk")) {
            name += ".apk";
        }
        return new File(defaultDir(), name).getAbsolutePath();
    }

    public static void onDownloadError(String message) {
        Log.w(TAG, "download failed: " + message);
    }

    static File defaultDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** The last path segment of the URL (query dropped), or a name made from its hash. */
    static String fileName(String url) {
        String path = url == null ? "" : url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (TextUtils.isEmpty(name) || name.startsWith(".")) {
            name = "download_" + Integer.toHexString(String.valueOf(url).hashCode()) + name;
        }
        return name;
    }
}
