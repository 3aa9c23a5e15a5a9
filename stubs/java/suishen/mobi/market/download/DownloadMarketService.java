/*
 * Stand-in for the download market SDK's download service
 * (suishen.mobi.market.download.DownloadMarketService). It really downloads: the given URL is
 * fetched with HttpURLConnection on a background thread into the given folder (or, with no
 * folder, to DownloadFileUtils.getApkPath(url)); a zip package is unpacked into that folder.
 * Start, progress and the end are reported on the main thread to the listener set with
 * setDownloadListener and the callback set with setCallback. It shows no notification.
 */
package suishen.mobi.market.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadMarketService {

    /**
     * Listener of the downloads. Every hook has an empty default, so a caller overrides only
     * the ones it uses; both naming families are called (onStart / onStatusChanged while
     * running, onSuccess and onDownloadSuccess at the end, onFail and onDownloadFailed on
     * failure).
     */
    public abstract static class DownloadListener {
        public void onStart(DownloadTask task) {
        }

        public void onStatusChanged(DownloadTask task) {
        }

        public void onSuccess(String title, String url) {
        }

        public void onDownloadSuccess(String packageName, String filePath) {
        }

        public void onFail(String title) {
        }

        public void onDownloadFailed(String packageName) {
        }

        public void onCancel(String title) {
        }

        public void onDownloadCancel(String packageName) {
        }
    }

    /** Callback of app-package downloads. */
    public interface DownloadCallback {
        void onStart(DownloadInfo downloadInfo);

        /** The saved package file, and the zip file when the package was a zip ("" otherwise). */
        void onComplete(String downloadApkPath, String downloadZipPath);

        void onError(String errMessage);

        void onMessage(String msg);
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final Set<String> RUNNING = new HashSet<>();

    private static volatile DownloadListener downloadListener;
    private static volatile DownloadCallback downloadCallback;

    private DownloadMarketService() {
    }

    public static void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public static void setCallback(DownloadCallback callback) {
        downloadCallback = callback;
    }

    /**
     * Downloads a package of a known size into dir.
     *
     * @param unzip       true when the package is a zip to unpack into dir
     * @param fileSize    expected size in bytes (0 or less when unknown); a different size fails
     * @param packageName reported back to the listener
     */
    public static void startDownload(Context context, String url, boolean unzip, String dir, long fileSize,
            String packageName) {
        start(DownloadFileUtils.fileName(url), unzip, dir, url, packageName, fileSize);
    }

    /**
     * Downloads url into dir ("" for the default place of app packages).
     *
     * @param title       name of what is downloaded, reported back to the listener
     * @param unzip       true when the package is a zip to unpack into dir
     * @param packageName reported back to the listener
     * @param silent      true when the download runs without a notification (none is shown here)
     */
    public static void startDownload(Context context, String title, boolean unzip, String dir, String url,
            String packageName, boolean silent) {
        start(title, unzip, dir, url, packageName, -1);
    }

    private static void start(final String title, final boolean unzip, String dir, final String url,
            final String packageName, final long expectedSize) {
        final DownloadListener listener = downloadListener;
        final DownloadCallback callback = downloadCallback;
        if (TextUtils.isEmpty(url)) {
            reportFailure(listener, callback, title, packageName, "empty url");
            return;
        }
        synchronized (RUNNING) {
            // The same URL is fetched only once at a time.
            if (!RUNNING.add(url)) {
                return;
            }
        }
        final File target;
        if (TextUtils.isEmpty(dir)) {
            target = new File(DownloadFileUtils.getApkPath(url));
        } else {
            target = new File(dir, DownloadFileUtils.fileName(url));
        }
        final DownloadTask task = new DownloadTask(url, title, target.getAbsolutePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.state = DownloadTask.STATE_DOWNLOADING;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart(task);
                                listener.onStatusChanged(task);
                            }
                            if (callback != null) {
                                callback.onStart(new DownloadInfo(url, title, task.filePath));
                            }
                        }
                    });
                    fetch(task, target, listener);
                    if (expectedSize > 0 && target.length() != expectedSize) {
                        target.delete();
                        throw new IOException("size " + target.length() + " differs from " + expectedSize);
                    }
                    String zipPath = "";
                    String savedPath = target.getAbsolutePath();
                    if (unzip) {
                        unzip(target, target.getParentFile());
                        zipPath = target.getAbsolutePath();
                        savedPath = target.getParentFile().getAbsolutePath();
                        target.delete();
                    }
                    task.state = DownloadTask.STATE_FINISHED;
                    final String finalSavedPath = savedPath;
                    final String finalZipPath = zipPath;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStatusChanged(task);
                                listener.onSuccess(title, url);
                                listener.onDownloadSuccess(packageName, finalSavedPath);
                            }
                            if (callback != null) {
                                callback.onComplete(finalSavedPath, finalZipPath);
                            }
                        }
                    });
                } catch (IOException e) {
                    task.state = DownloadTask.STATE_FAILED;
                    reportFailure(listener, callback, title, packageName, String.valueOf(e.getMessage()));
                } finally {
                    synchronized (RUNNING) {
                        RUNNING.remove(url);
                    }
                }
            }
        }, "download-" + title).start();
    }

    private static void fetch(final DownloadTask task, File target, final DownloadListener listener) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create " + parent);
        }
        File part = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + task.url);
            }
            task.totalBytes = connection.getContentLength();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int lastReported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    task.downloadedBytes += read;
                    int progress = task.getProgress();
                    // Progress goes to the listener at most every 5 percent.
                    if (progress >= lastReported + 5) {
                        lastReported = progress;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onStatusChanged(task);
                                }
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot save " + target);
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new java.io.FileInputStream(zip)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry may not leave the target folder.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void reportFailure(final DownloadListener listener, final DownloadCallback callback,
            final String title, final String packageName, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(title);
                    listener.onDownloadFailed(packageName);
                }
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
