package cn.ralvitor.eloader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;

/**
 * Loads pictures from http(s) addresses, local files, content:// and asset addresses on a small
 * background pool. Decoded bitmaps are kept in a memory LRU cache; downloaded files are kept in
 * the app's cache dir ("eloader"), named by the MD5 of their address. Results and errors reach
 * the listener on the main thread; a memory-cache hit is handed over at once, on the calling
 * thread, with fromCache = true.
 */
public class ImageLoader {

    /**
     * Callers name the two callbacks differently; each name hands on to the next, so a listener
     * overrides whichever pair it uses.
     */
    public interface ImageLoadListener {
        default void onResult(ImageResult result, boolean fromCache) {
            onResponse(result, fromCache);
        }

        default void onResponse(ImageResult result, boolean fromCache) {
            onLoaded(result, fromCache);
        }

        default void onLoaded(ImageResult result, boolean fromCache) {
            onLoadComplete(result, fromCache);
        }

        default void onLoadComplete(ImageResult result, boolean fromCache) {
            onSuccess(result, fromCache);
        }

        default void onSuccess(ImageResult result, boolean fromCache) {
        }

        default void onError(LoadError error) {
            onFailed(error);
        }

        default void onFailed(LoadError error) {
            onLoadFailed(error);
        }

        default void onLoadFailed(LoadError error) {
            onFailure(error);
        }

        default void onFailure(LoadError error) {
        }
    }

    /**
     * One request and, once loaded, its picture. type is "gif" only when the caller accepts GIFs
     * and the data is one; getData() then holds the file's bytes (for a GifDrawable), and
     * getBitmap() its first frame.
     */
    public static class ImageResult {
        private final String url;
        private volatile boolean cancelled;
        private Future<?> future;
        private String type = "jpg";
        private byte[] data;
        private Bitmap bitmap;

        ImageResult(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public byte[] getData() {
            return data;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The listener is not called after this; a download under way is interrupted.
         */
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Context context;
    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    /** Addresses known to be GIFs, so a memory hit is not used where the animation is wanted. */
    private final Set<String> gifUrls = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.cacheDir = new File(this.context.getCacheDir(), "eloader");
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * Starts loading url decoded for maxWidth pixels (0 or less: the screen width).
     * keepPlaceholder concerns only the calling view (whether its placeholder is shown while this
     * loads); the loader itself does the same either way.
     */
    public ImageResult load(String url, final ImageLoadListener listener, int maxWidth, ImageOptions.LoadMode loadMode,
                            boolean keepPlaceholder, boolean supportGif) {
        final ImageOptions options = new ImageOptions(url, maxWidth > 0 ? maxWidth
                : context.getResources().getDisplayMetrics().widthPixels, loadMode, supportGif);
        final ImageResult result = new ImageResult(url);
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onError(new LoadError(LoadError.EMPTY_URL, "empty url"));
            }
            return result;
        }
        Bitmap cached = memoryCache.get(options.getCacheKey());
        if (cached != null && !cached.isRecycled() && !(supportGif && gifUrls.contains(url))) {
            result.bitmap = cached;
            if (listener != null) {
                listener.onResult(result, true);
            }
            return result;
        }
        result.future = executor.submit(new Runnable() {
            @Override
            public void run() {
                final LoadError error = fill(result, options);
                if (result.cancelled || listener == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.cancelled) {
                            return;
                        }
                        if (error == null) {
                            listener.onResult(result, false);
                        } else {
                            listener.onError(error);
                        }
                    }
                });
            }
        });
        return result;
    }

    public ImageResult loadImage(String url, ImageLoadListener listener, int maxWidth, ImageOptions.LoadMode loadMode,
                                 boolean keepPlaceholder, boolean supportGif) {
        return load(url, listener, maxWidth, loadMode, keepPlaceholder, supportGif);
    }

    /**
     * Loads path (a local file, or an address) for maxWidth on the calling thread, through and
     * into the memory cache. Returns null when it can't be read or decoded.
     */
    public Bitmap loadBitmap(String path, int maxWidth) {
        ImageOptions options = new ImageOptions(path, maxWidth > 0 ? maxWidth
                : context.getResources().getDisplayMetrics().widthPixels, ImageOptions.LoadMode.AUTO, false);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap cached = memoryCache.get(options.getCacheKey());
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        ImageResult result = new ImageResult(path);
        return fill(result, options) == null ? result.bitmap : null;
    }

    /**
     * The local file that holds url: the file itself for a local path, the disk-cache copy for a
     * downloaded address, or url unchanged while nothing is on disk yet.
     */
    public String getCachedPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (!isRemote(url)) {
            return url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        }
        File file = getCacheFile(url);
        return file.exists() ? file.getAbsolutePath() : url;
    }

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://");
    }

    private File getCacheFile(String url) {
        return new File(cacheDir, md5(url));
    }

    /** Reads and decodes; returns null on success. */
    private LoadError fill(ImageResult result, ImageOptions options) {
        byte[] data;
        try {
            data = readBytes(options);
        } catch (IOException e) {
            return new LoadError(LoadError.NETWORK, e.toString());
        }
        if (data == null || data.length == 0) {
            return new LoadError(LoadError.NETWORK, "no data: " + options.url);
        }
        boolean gif = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
        Bitmap bitmap = decode(data, options.maxWidth);
        if (bitmap == null) {
            if (isRemote(options.url)) {
                getCacheFile(options.url).delete();
            }
            return new LoadError(LoadError.DECODE, "not an image: " + options.url);
        }
        if (gif) {
            gifUrls.add(options.url);
        }
        if (gif && options.supportGif) {
            result.type = "gif";
            result.data = data;
        } else {
            // a GIF taken as a still picture is handed on as its first frame only
            result.type = typeOf(data);
        }
        result.bitmap = bitmap;
        memoryCache.put(options.getCacheKey(), bitmap);
        return null;
    }

    private static String typeOf(byte[] data) {
        if (data.length > 2 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N') {
            return "png";
        }
        if (data.length > 1 && data[0] == 'B' && data[1] == 'M') {
            return "bmp";
        }
        return "jpg";
    }

    private byte[] readBytes(ImageOptions options) throws IOException {
        String url = options.url;
        if (isRemote(url)) {
            File file = getCacheFile(url);
            if (file.exists()) {
                return readAll(new FileInputStream(file));
            }
            byte[] data = download(url);
            if (data != null && options.loadMode == ImageOptions.LoadMode.AUTO) {
                writeCache(file, data);
            }
            return data;
        }
        if (url.startsWith("content://") || url.startsWith("android.resource://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
            return in == null ? null : readAll(in);
        }
        if (url.startsWith("assets://")) {
            return readAll(context.getAssets().open(url.substring("assets://".length())));
        }
        String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        File file = new File(path);
        return file.isFile() ? readAll(new FileInputStream(file)) : null;
    }

    private static byte[] download(String address) throws IOException {
        URLConnection connection = new URL(address).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            return readAll(connection.getInputStream());
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + address);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private void writeCache(File file, byte[] data) {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that still leaves the picture at least
     * maxWidth wide (and no taller than 4096 px).
     */
    static Bitmap decode(byte[] data, int maxWidth) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / sample > 4096) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
